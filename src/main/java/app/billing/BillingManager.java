/*
 * Connects a Play Billing client, finds out whether the "lifetime_license" in-app product or the
 * "extrem_edition_subscription" subscription is owned, and runs the purchase dialogs.
 * initBillingClient builds the client with this object as its purchase listener and connects. A
 * successful setup sets connected and queries owned purchases, which are reported through
 * onLifetimeStatus. A purchase click shows a confirmation dialog, fetches details for both
 * products in turn, lists them in a choice dialog and launches the billing flow for the picked
 * row. The outcome returns through onPurchasesUpdated, and the fields carry state between these
 * asynchronous callbacks.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.finddevice.ActivityUtils;

import app.theme.ThemeUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quasarel.bluetoothscanner.MainActivity;
import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.preferences.AppPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class BillingManager implements PurchasesUpdatedListener {
    private final MainActivity activity;
    private final PurchaseListener listener;
    /**
     * Supplies the color theme for both dialogs this class builds.
     */
    private final AppPreferences preferences;

    /**
     * Set only by a setup callback whose getResponseCode() is 0 and cleared by endConnection; purchase queries
     * and onPurchaseClick do nothing useful while it is false.
     */
    private boolean connected;
    /**
     * Gates only the error reported from the connection listener's onBillingServiceDisconnected() callback; it starts
     * enabled.
     */
    private boolean checkEnabled;
    /**
     * Written only from the signature check of a subscription purchase in state 1; while it or
     * lifetimePurchased is true, queryLifetimeProductDetails returns at once and no product list
     * is offered.
     */
    private boolean extremeSubscribed;
    /**
     * Written only from the signature check of an in-app "lifetime_license" purchase in state 1,
     * and is overwritten per matching purchase, so the last one checked decides it.
     */
    private boolean lifetimePurchased;
    /**
     * Holds the formatted setup failure text; onPurchaseClick toasts it only while not connected
     * and when non-empty, and a successful setup or endConnection empties it again.
     */
    private String errorMessage;
    /**
     * Null until initBillingClient builds it; connected can only become true after that, and the
     * paths that use the client are gated on connected directly or through the dialog
     * onPurchaseClick opens.
     */
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * Only stores collaborators; no billing work starts until initBillingClient is called.
     */
    public BillingManager(MainActivity activity, PurchaseListener onPurchaseCheckedListener, AppPreferences preferenceHelper) {
        this.activity = activity;
        this.listener = onPurchaseCheckedListener;
        this.preferences = preferenceHelper;

        // Disconnect errors are reported until setCheckEnabled(false) is called.
        this.checkEnabled = true;
        // Starts empty so onPurchaseClick shows no toast before any setup failure.
        this.errorMessage = "";
    }

    /**
     * Positive button of the confirmation dialog: starts the product-details chain, which ends in
     * the separate choice dialog, and closes this one.
     */
    private static final void onPurchaseConfirmed(BillingManager manager, DialogInterface dialog, int id) {
        manager.queryLifetimeProductDetails();
        dialog.cancel();
    }

    /**
     * Negative button of the confirmation dialog; unlike the choice dialog's cancel, it sends no
     * error callback.
     */
    private static final void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Dialogs must be shown on the main thread, and this is called from a helper thread, so show()
     * is posted through runOnUiThread.
     */
    private static final void showDialogOnUiThread(BillingManager manager, android.app.AlertDialog.Builder builder) {
        manager.activity.runOnUiThread(() -> {
            builder.show();
        });
    }

    /**
     * Only purchases whose getPurchaseState() is 1 are handled; any other value is dropped without a callback.
     */
    private final void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == 1) {
            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            // A failed check, including an IOException inside the verifier, reports
            // purchase_failed_text and skips acknowledgement.
            boolean verified = verifyPurchaseSignature(originalJson, signature);
            if(verified) {
                // Success is reported only from the acknowledgement callback, whose result code is
                // not inspected.
                if(!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams build = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    com.android.billingclient.api.BillingClient client = billingClient;
                    client.acknowledgePurchase(build, (BillingResult billingResult) -> {
                        // Re-queries with notification so the owned flags and onLifetimeStatus
                        // follow the new purchase; that query is asynchronous, so
                        // onPurchaseSuccess may arrive first.
                        queryLifetimePurchases(true);
                        listener.onPurchaseSuccess(purchase);
                    });
                } else if(purchase.isAcknowledged()) {
                    queryLifetimePurchases(true);
                    listener.onPurchaseSuccess(purchase);
                }
            } else {
                PurchaseListener purchaseListener = listener;
                String string = activity.getString(R.string.purchase_failed_text);
                purchaseListener.onPurchaseError(string);
            }
        }
    }

    /**
     * For "subs" the caller's offerToken is ignored and the offer is picked from the product
     * itself; for other types the caller's token wins, then the first one-time offer whose getFullPriceMicros() is
     * non-null. If nothing matches, no token is set.
     */
    private final void launchBillingFlow(ProductDetails productDetails, String offerToken) {
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if ("subs".equals(productDetails.getProductType())) {
            // Prefer the first offer with several pricing phases, else the first offer
            ProductDetails.SubscriptionOfferDetails firstHavingMultiplePricingPhases;
            // A null offer list leaves the token unset.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null) {
                Iterator<ProductDetails.SubscriptionOfferDetails> it = offers.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        firstHavingMultiplePricingPhases = null;
                        break;
                    }
                    ProductDetails.SubscriptionOfferDetails offer = it.next();
                    // An offer with, for example, an introductory phase followed by the regular
                    // phase has a list size of 2 and wins even if a single-phase offer comes
                    // earlier.
                    if (offer.getPricingPhases().getPricingPhaseList().size() > 1) {
                        firstHavingMultiplePricingPhases = offer;
                        break;
                    }
                }
                if(firstHavingMultiplePricingPhases == null) {
                    // No multi-phase offer: falls back to the first offer, or null for an empty
                    // list, in which case no token is set.
                    firstHavingMultiplePricingPhases = CollectionsKt.firstOrNull(offers);
                }
            } else {
                firstHavingMultiplePricingPhases = null;
            }

            if(firstHavingMultiplePricingPhases != null) {
                paramsBuilder.setOfferToken(firstHavingMultiplePricingPhases.getOfferToken());
            }
        } else if (offerToken != null) {
            paramsBuilder.setOfferToken(offerToken);
        } else {
            ProductDetails.OneTimePurchaseOfferDetails matching;
            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeOffers = productDetails.getOneTimePurchaseOfferDetailsList();
            if(oneTimeOffers != null) {
                Iterator<ProductDetails.OneTimePurchaseOfferDetails> iterator = oneTimeOffers.iterator();
                while (true) {
                    if(!iterator.hasNext()) {
                        matching = null;
                        break;
                    }
                    ProductDetails.OneTimePurchaseOfferDetails next = iterator.next();
                    // Offers with a null full price are skipped; the first one carrying a price
                    // supplies the token, but only if that token is non-null.
                    if(next.getFullPriceMicros() != null) {
                        matching = next;
                        break;
                    }
                }
            } else {
                matching = null;
            }
            if(matching != null) {
                String token = matching.getOfferToken();
                if(token != null) {
                    paramsBuilder.setOfferToken(token);
                }
            }
        }

        // Exactly one product goes into each flow; the outcome arrives later through
        // onPurchasesUpdated, not from this call.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(CollectionsKt.listOf(paramsBuilder.build())).build();
        com.android.billingclient.api.BillingClient client = billingClient;
        client.launchBillingFlow(activity, flowParams);
    }

    /**
     * The row index the click handler receives indexes productDetailsList, so the adapter must
     * list products in the same order.
     */
    private final void showProductChoices(List productDetailsList) {
        ProductDetailsAdapter adapter = new ProductDetailsAdapter(activity, R.layout.layout_sku, productDetailsList);
        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity, preferences.getColorTheme());
        builder.setTitle(activity.getString(R.string.btn_purchase));

        builder.setAdapter(adapter, (dialog, which) -> {
            ProductDetails productDetails = (ProductDetails) productDetailsList.get(which);
            String productId = productDetails.getProductId();
            // The token is looked up by product id; launchBillingFlow ignores it for
            // subscriptions.
            launchBillingFlow(productDetails, adapter.getOfferToken(productId));
        });

        // Cancelling ends the flow through onPurchaseError with an empty string instead of a
        // resource text.
        builder.setPositiveButton(activity.getString(android.R.string.cancel), (dialog, which) -> {
            PurchaseListener purchaseListener = listener;
            String string = "";
            purchaseListener.onPurchaseError(string);
            dialog.cancel();
        });
        // Not cancelable, so the only ways out are picking a row, which launches the billing flow,
        // or cancel, which reports an error.
        builder.setCancelable(false);

        // While the activity is finishing no dialog is shown and no callback follows.
        if (!activity.isFinishing()) {
            // The helper thread only posts show() to the UI thread, so the builder is never shown
            // off the main thread.
            new Thread(() -> {
                activity.runOnUiThread(() -> {
                    builder.show();
                });
            }).start();
        }
    }

    /**
     * On getResponseCode() == 0 the purchases are re-queried with notification. Any other code is stored for a
     * later toast, and listeners get an empty message.
     */
    private final void startConnection() {
        com.android.billingclient.api.BillingClient client = billingClient;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Code 0 is BillingResponseCode.OK.
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    errorMessage = "";
                    // Notifies so the listener learns the owned state right after connecting.
                    queryLifetimePurchases(true);
                } else {
                    Object[] objArr = new Object[3];
                    objArr[0] = activity.getString(R.string.unable_to_check_license_status);
                    objArr[1] = Integer.valueOf(billingResult.getResponseCode());
                    objArr[2] = billingResult.getDebugMessage();
                    // For example, code 3 gives "<label>, rc: 3, reason: <text from getDebugMessage()>".
                    String format = String.format("%s, rc: %s, reason: %s", Arrays.copyOf(objArr, 3));
                    errorMessage = format;
                    // The detailed text stays out of this callback and surfaces only later as a
                    // toast from onPurchaseClick.
                    listener.onPurchaseError("");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // connected is not changed here; only endConnection resets it.
                if (checkEnabled) {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.unable_to_check_license_status);
                    purchaseListener.onPurchaseError(string);
                }
            }
        });
    }

    /**
     * An IOException from the verifier is printed and counts as a failed check.
     */
    private final boolean verifyPurchaseSignature(String originalJson, String signature) {
        try {
            return SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", originalJson, signature);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks in-app purchases first and queries subscriptions only when that fails or returns
     * nothing; the flag decides only whether onLifetimeStatus is called, while the owned fields
     * are updated either way.
     */
    private void queryLifetimePurchases(boolean onResponseNotification) {
        // Before a successful setup nothing is queried and nothing is reported.
        if(connected) {
            QueryPurchasesParams build = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
            com.android.billingclient.api.BillingClient client = billingClient;
            client.queryPurchasesAsync(build, (BillingResult billingResult, List<Purchase> purchaseList) -> {
                // An in-app list that is non-empty but lacks "lifetime_license" does not fall
                // through to the subscription query, and then no status is sent.
                if (billingResult.getResponseCode() != 0 || purchaseList.isEmpty()) {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("subs").build();
                    com.android.billingclient.api.BillingClient client2 = billingClient;
                    client2.queryPurchasesAsync(queryPurchasesParams, (BillingResult billingResult2, List<Purchase> purchs) -> {
                        // Neither product type returned anything: reports not purchased and not
                        // upgraded.
                        if (billingResult2.getResponseCode() != 0 || purchs.isEmpty()) {
                            if (onResponseNotification) {
                                listener.onLifetimeStatus(false, false);
                            }
                            return;
                        }

                        // Each matching purchase sends its own status callback, so several matches
                        // notify several times.
                        for (Purchase purchase : purchs) {
                            List<String> products = purchase.getProducts();
                            // Locale.ROOT keeps lowercasing independent of the device locale; the
                            // id is already lowercase, so it is matched unchanged.
                            String lowerCase = "extrem_edition_subscription".toLowerCase(Locale.ROOT);
                            if (products.contains(lowerCase)) {
                                // Only state 1 (purchased) counts; a pending subscription leaves
                                // extremeSubscribed unchanged and sends no status.
                                if (purchase.getPurchaseState() == 1) {
                                    String originalJson = purchase.getOriginalJson();
                                    String signature = purchase.getSignature();
                                    boolean verified = verifyPurchaseSignature(originalJson, signature);
                                    extremeSubscribed = verified;
                                    if (onResponseNotification) {
                                        // A verified subscription is reported as both purchased
                                        // and extreme upgrade.
                                        listener.onLifetimeStatus(verified, verified);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    for (Purchase purchase : purchaseList) {
                        List<String> skus = purchase.getProducts();
                        String lowerCase = "lifetime_license"
                                .toLowerCase(Locale.ROOT);
                        if (skus.contains(lowerCase)) {
                            if (purchase.getPurchaseState() == 1) {
                                String originalJson = purchase.getOriginalJson();
                                String signature = purchase.getSignature();
                                boolean verified = verifyPurchaseSignature(originalJson, signature);
                                lifetimePurchased = verified;
                                if (onResponseNotification) {
                                    // A verified lifetime license is reported as purchased but not
                                    // as an extreme upgrade.
                                    listener.onLifetimeStatus(verified, false);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private final void queryLifetimeProductDetails() {
        // Owners get no product list; the confirmation dialog has already closed and nothing
        // further is reported.
        if(extremeSubscribed || lifetimePurchased) {
            return;
        }

        com.android.billingclient.api.QueryProductDetailsParams.Product product = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                .setProductId("lifetime_license")
                .setProductType("inapp").build();
        com.android.billingclient.api.QueryProductDetailsParams queryParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(CollectionsKt.listOf(product)).build();
        com.android.billingclient.api.BillingClient client = billingClient;
        client.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, com.android.billingclient.api.QueryProductDetailsResult queryProductDetailsResult) {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // Success with at least one product continues to the subscription query, carrying
                // the lifetime details along.
                if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                    queryExtremeProductDetails(productDetailsList);
                } else if (billingResult.getResponseCode() == 6 || billingResult.getResponseCode() == -1 || billingResult.getResponseCode() == 2) {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.purchase_failed_network_error_text);
                    purchaseListener.onPurchaseError(string);
                } else {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.dialog_purchase_not_available_title);
                    purchaseListener.onPurchaseError(string);
                }
            }
        });
    }

    /**
     * The choice dialog opens in every branch. On success the list becomes CollectionsKt.plus over both
     * lists; on failure the error is reported first and only the lifetime entries are offered.
     */
    private final void queryExtremeProductDetails(final List purchasables) {
        List subsProduct = CollectionsKt.listOf(com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                .setProductId("extrem_edition_subscription")
                .setProductType("subs").build());
        com.android.billingclient.api.QueryProductDetailsParams queryParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(subsProduct).build();
        com.android.billingclient.api.BillingClient client = billingClient;
        client.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, com.android.billingclient.api.QueryProductDetailsResult queryProductDetailsResult) {
                // Defaults to the lifetime entries alone.
                List products = purchasables;
                List productDetails = queryProductDetailsResult.getProductDetailsList();
                if (billingResult.getResponseCode() == 0 && !productDetails.isEmpty()) {
                    // For example, one lifetime entry plus one subscription entry gives a two-row
                    // list with the lifetime product first.
                    products = CollectionsKt.plus((Collection) purchasables, (Iterable) productDetails);
                } else if (billingResult.getResponseCode() == 6 || billingResult.getResponseCode() == -1 || billingResult.getResponseCode() == 2) {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.purchase_failed_network_error_text);
                    purchaseListener.onPurchaseError(string);
                } else {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.dialog_purchase_not_available_title);
                    purchaseListener.onPurchaseError(string);
                }

                showProductChoices(products);
            }
        });
    }

    /**
     * Confirmation step shown before any product query.
     */
    private final void showPurchaseDialog() {
        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity, preferences.getColorTheme());
        builder.setTitle(activity.getString(R.string.btn_purchase));
        builder.setMessage(activity.getString(R.string.product_extreme_edition_benefits));

        builder.setPositiveButton(activity.getString(R.string.purchase_text), (dialog, which) -> onPurchaseConfirmed(this, dialog, which));
        builder.setCancelable(false);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        // Same main-thread posting and finishing-activity guard as the choice dialog.
        if (!activity.isFinishing()) {
            new Thread(() -> showDialogOnUiThread(this, builder)).start();
        }
    }

    public final void onPurchaseClick() {
        if(connected) {
            // Refreshes the owned flags silently so the later product query can skip owners; the
            // flags change only once this asynchronous query answers.
            queryLifetimePurchases(false);
            showPurchaseDialog();
        } else if (errorMessage.length() > 0) {
            ActivityUtils.showToast(activity, errorMessage, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Passes this instance to the client builder and starts connecting; onPurchasesUpdated() below receives the
     * client's purchase callbacks.
     */
    public final void initBillingClient() {
        // Pending one-time purchases are enabled, so onPurchasesUpdated can receive purchases not
        // yet in state 1.
        com.android.billingclient.api.PendingPurchasesParams pendingParams = com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                .enablePendingPurchases(pendingParams)
                .setListener(this).build();
        // Connecting is asynchronous; connected stays false until onBillingSetupFinished reports
        // code 0.
        startConnection();
    }

    public final boolean isCheckEnabled() {
        return this.checkEnabled;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Code 0 with a null list falls through to the generic failure branch and reports "rc: 0".
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_text);
            purchaseListener.onPurchaseError(string);
        } else if (billingResult.getResponseCode() == 2 || billingResult.getResponseCode() == -1 || billingResult.getResponseCode() == -3) {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_network_error_text);
            String format = String.format(" rc: %s", Arrays.copyOf(new Object[]{Integer.valueOf(billingResult.getResponseCode())}, 1));
            purchaseListener.onPurchaseError(string + format);
        } else {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_text);
            // For example, code 7 gives "<failure text>, rc: 7".
            String format = String.format("%s, rc: %s", Arrays.copyOf(new Object[]{string, Integer.valueOf(billingResult.getResponseCode())}, 2));
            purchaseListener.onPurchaseError(format);
        }
    }

    /**
     * Only affects later disconnect callbacks; setup failures and purchase errors are reported
     * regardless.
     */
    public final void setCheckEnabled(boolean isEnabled) {
        checkEnabled = isEnabled;
    }

    /**
     * Does nothing unless connected and the client's isReady() is true. Afterwards onPurchaseClick stays
     * silent until initBillingClient connects again.
     */
    public final void endConnection() {
        if(!connected) {
            return;
        }

        com.android.billingclient.api.BillingClient client = billingClient;
        // If the client is not ready, connected stays true and a later call can try again.
        if (client.isReady()) {
            billingClient.endConnection();
            connected = false;
            errorMessage = "";
        }
    }
}
