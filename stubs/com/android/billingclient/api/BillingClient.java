// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient (the
// library is not served by a public registry). It answers as for a user who has paid nothing:
// setup OK, no purchases, no products (unless a test adds one with addTestProduct /
// addTestPurchase), and every purchase flow ends USER_CANCELED without a purchase (or, after
// addTestPurchase, OK with the test's purchases). Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Test hook (not in the real library): the products queryProductDetailsAsync can answer with. */
    private static final List<ProductDetails> testProducts = new CopyOnWriteArrayList<>();

    /** Test hook (not in the real library): the purchases queryPurchasesAsync can answer with. */
    private static final List<Purchase> testPurchases = new CopyOnWriteArrayList<>();
    private static final List<String> testPurchaseTypes = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test hook (not in the real library): makes queryProductDetailsAsync return a product with
     * one offer ("inapp": a one-time offer; "subs": a monthly subscription offer).
     */
    public static void addTestProduct(String productId, String productType, String title, String description,
                                      String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        testProducts.add(new ProductDetails(productId, productType, title, description,
                formattedPrice, priceAmountMicros, priceCurrencyCode));
    }

    /** Test hook (not in the real library): back to no products. */
    public static void clearTestProducts() {
        testProducts.clear();
    }

    /**
     * Test hook (not in the real library): a purchased, unacknowledged purchase of productId that
     * queryPurchasesAsync returns for productType and a purchase flow answers with. The app's own
     * signature check decides whether it counts.
     */
    public static void addTestPurchase(String productId, String productType, String originalJson, String signature) {
        testPurchaseTypes.add(productType);
        testPurchases.add(new Purchase(1, originalJson, signature, false, "stand-in-token-" + productId,
                Collections.singletonList(productId)));
    }

    /** Test hook (not in the real library): back to no purchases. */
    public static void clearTestPurchases() {
        testPurchases.clear();
        testPurchaseTypes.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (int i = 0; i < testPurchases.size(); i++) {
            if (testPurchaseTypes.get(i).equals(params.productType)) {
                found.add(testPurchases.get(i));
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : testProducts) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!testPurchases.isEmpty()) {
            List<Purchase> purchases = new ArrayList<>(testPurchases);
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "stand-in: no purchase"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "stand-in: nothing is owned")));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
