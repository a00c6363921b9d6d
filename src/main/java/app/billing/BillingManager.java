package app.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.finddevice.AppUtils2;

import app.theme.ThemeUtilsKt;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.quasarel.bluetoothscanner.MainActivity;
import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.preferences.AppPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Drives one billing client for one activity, caches the lifetime and extreme-edition flags, shows
 * the purchase dialogs and reports every outcome through PurchaseListener.
 */
public final class BillingManager implements r2.g_2 {
    private final MainActivity activity;
    private final PurchaseListener listener;
    private final AppPreferences preferences;

    /**
     * Set only by a setup callback whose c() is 0 and cleared by endConnection; purchase queries
     * and onPurchaseClick do nothing useful while it is false.
     */
    private boolean connected;
    /**
     * Gates only the error reported from the connection listener's b() callback; it starts
     * enabled.
     */
    private boolean checkEnabled;
    private boolean extremeSubscribed;
    private boolean lifetimePurchased;
    /**
     * Empty means there is no setup failure to show; otherwise it holds the "label, rc: N, reason:
     * text" message shown by onPurchaseClick.
     */
    private String errorMessage;
    /**
     * Null until initBillingClient runs, and every method below dereferences it, so
     * initBillingClient must be called first.
     */
    private com.android.billingclient.api.a_2 billingClient;

    public BillingManager(MainActivity activity, PurchaseListener onPurchaseCheckedListener, AppPreferences preferenceHelper) {
        this.activity = activity;
        this.listener = onPurchaseCheckedListener;
        this.preferences = preferenceHelper;

        this.checkEnabled = true;
        this.errorMessage = "";
    }

    private static final void onPurchaseConfirmed(BillingManager manager, DialogInterface dialog, int id) {
        manager.queryLifetimeProductDetails();
        dialog.cancel();
    }

    private static final void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static final void showDialogOnUiThread(BillingManager manager, android.app.AlertDialog.Builder builder) {
        manager.activity.runOnUiThread(() -> {
            builder.show();
        });
    }

    /**
     * Only purchases whose d() is 1 are handled; any other value is dropped without a callback.
     */
    private final void handlePurchase(Purchase purchase) {
        if(purchase.d() == 1) {
            String originalJson = purchase.b();
            String signature = purchase.f();
            boolean verified = verifyPurchaseSignature(originalJson, signature);
            if(verified) {
                if(!purchase.h()) {
                    r2.a_2 build = r2.a_2.b().b(purchase.e()).a();
                    com.android.billingclient.api.a_2 client = billingClient;
                    // The result passed back is not checked, so the re-query and onPurchaseSuccess
                    // happen whatever the outcome.
                    client.a(build, (d_2 billingResult) -> {
                        queryLifetimePurchases(true);
                        listener.onPurchaseSuccess(purchase);
                    });
                } else if(purchase.h()) {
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
     * itself; for other types the caller's token wins, then the first one-time offer whose c() is
     * non-null. If nothing matches, no token is set.
     */
    private final void launchBillingFlow(f_2 productDetails, String offerToken) {
        c_2.b_2.a_2 paramsBuilder = c_2.b_2.b().c(productDetails);
        if ("subs".equals(productDetails.e())) {
            // Prefer the first offer with several pricing phases, else the first offer
            f_2.e_2 firstHavingMultiplePricingPhases;
            List orNull = productDetails.f();
            if (orNull != null) {
                Iterator it = orNull.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        firstHavingMultiplePricingPhases = null;
                        break;
                    }
                    Object firstOrNull = it.next();
                    if (((f_2.e_2) firstOrNull).b().a().size() > 1) {
                        firstHavingMultiplePricingPhases = (f_2.e_2) firstOrNull;
                        break;
                    }
                }
                if(firstHavingMultiplePricingPhases == null) {
                    firstHavingMultiplePricingPhases = (f_2.e_2) r8.m_2.u(orNull);
                }
            } else {
                firstHavingMultiplePricingPhases = null;
            }

            if(firstHavingMultiplePricingPhases != null) {
                paramsBuilder.b(firstHavingMultiplePricingPhases.a());
            }
        } else if (offerToken != null) {
            paramsBuilder.b(offerToken);
        } else {
            f_2.b_2 matching;
            List<f_2.b_2> oneTimeOffers = productDetails.c();
            if(oneTimeOffers != null) {
                Iterator iterator = oneTimeOffers.iterator();
                while (true) {
                    if(!iterator.hasNext()) {
                        matching = null;
                        break;
                    }
                    Object next = iterator.next();
                    if(((f_2.b_2) next).c() != null) {
                        matching = (f_2.b_2) next;
                        break;
                    }
                }
            } else {
                matching = null;
            }
            if(matching != null) {
                String token = matching.d();
                if(token != null) {
                    paramsBuilder.b(token);
                }
            }
        }

        // Each flow carries exactly one product.
        c_2 build = c_2.a().b(r8.m_2.b(paramsBuilder.a())).a();
        com.android.billingclient.api.a_2 client = billingClient;
        client.d(activity, build);
    }

    /**
     * The dialog cannot be dismissed outside; picking a row starts that row's flow, and Cancel
     * reports an empty error message.
     */
    private final void showProductChoices(List productDetailsList) {
        ProductDetailsAdapter adapter = new ProductDetailsAdapter(activity, R.layout.layout_sku, productDetailsList);
        AlertDialog.Builder builder = ThemeUtilsKt.createDialogBuilder(activity, preferences.getColorTheme());
        builder.setTitle(activity.getString(R.string.btn_purchase));

        builder.setAdapter(adapter, (dialog, which) -> {
            f_2 productDetails = (f_2) productDetailsList.get(which);
            String productId = productDetails.d();
            launchBillingFlow(productDetails, adapter.getOfferToken(productId));
        });

        builder.setPositiveButton(activity.getString(android.R.string.cancel), (dialog, which) -> {
            PurchaseListener purchaseListener = listener;
            String string = "";
            purchaseListener.onPurchaseError(string);
            dialog.cancel();
        });
        builder.setCancelable(false);

        if (!activity.isFinishing()) {
            // show() is posted to the UI thread whichever thread this runs on; nothing is shown
            // once the activity is finishing.
            new Thread(() -> {
                activity.runOnUiThread(() -> {
                    builder.show();
                });
            }).start();
        }
    }

    /**
     * On c() == 0 the purchases are re-queried with notification. Any other code is stored for a
     * later toast, and listeners get an empty message.
     */
    private final void startConnection() {
        com.android.billingclient.api.a_2 client = billingClient;
        client.h(new r2.d_2() {
            @Override
            public void a(d_2 billingResult) {
                if (billingResult.c() == 0) {
                    connected = true;
                    errorMessage = "";
                    queryLifetimePurchases(true);
                } else {
                    Object[] objArr = new Object[3];
                    objArr[0] = activity.getString(R.string.unable_to_check_license_status);
                    objArr[1] = Integer.valueOf(billingResult.c());
                    objArr[2] = billingResult.a();
                    // For example, code 3 gives "<label>, rc: 3, reason: <text from a()>".
                    String format = String.format("%s, rc: %s, reason: %s", Arrays.copyOf(objArr, 3));
                    errorMessage = format;
                    listener.onPurchaseError("");
                }
            }

            @Override
            public void b() {
                if (checkEnabled) {
                    PurchaseListener purchaseListener = listener;
                    String string = activity.getString(R.string.unable_to_check_license_status);
                    purchaseListener.onPurchaseError(string);
                }
            }
        });
    }

    /**
     * An IOException counts as unverified.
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
     * Does nothing unless connected. "inapp" is queried first, and "subs" only when that call
     * fails or returns nothing, so owning a lifetime purchase means the subscription flag is never
     * refreshed.
     */
    private void queryLifetimePurchases(boolean onResponseNotification) {
        if(connected) {
            r2.h_2 build = r2.h_2.b().b("inapp").a();
            com.android.billingclient.api.a_2 client = billingClient;
            client.g(build, (d_2 billingResult, List<Purchase> purchaseList) -> {
                // Flags are only ever assigned a verification result, never reset, so an empty
                // answer leaves the earlier values in place.
                if (billingResult.c() != 0 || purchaseList.isEmpty()) {
                    r2.h_2 queryPurchasesParams = r2.h_2.b().b("subs").a();
                    com.android.billingclient.api.a_2 client2 = billingClient;
                    client2.g(queryPurchasesParams, (d_2 billingResult2, List<Purchase> purchs) -> {
                        if (billingResult2.c() != 0 || purchs.isEmpty()) {
                            if (onResponseNotification) {
                                listener.onLifetimeStatus(false, false);
                            }
                            return;
                        }

                        for (Purchase purchase : purchs) {
                            List<String> products = purchase.c();
                            String lowerCase = "extrem_edition_subscription".toLowerCase(Locale.ROOT);
                            if (products.contains(lowerCase)) {
                                if (purchase.d() == 1) {
                                    String originalJson = purchase.b();
                                    String signature = purchase.f();
                                    boolean verified = verifyPurchaseSignature(originalJson, signature);
                                    // Each matching purchase overwrites the flag, so the last one
                                    // checked wins.
                                    extremeSubscribed = verified;
                                    if (onResponseNotification) {
                                        listener.onLifetimeStatus(verified, verified);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A non-empty "inapp" list without the lifetime id produces no
                    // onLifetimeStatus call, even when notification was asked for.
                    for (Purchase purchase : purchaseList) {
                        List<String> skus = purchase.c();
                        String lowerCase = "lifetime_license"
                                .toLowerCase(Locale.ROOT);
                        if (skus.contains(lowerCase)) {
                            if (purchase.d() == 1) {
                                String originalJson = purchase.b();
                                String signature = purchase.f();
                                boolean verified = verifyPurchaseSignature(originalJson, signature);
                                lifetimePurchased = verified;
                                if (onResponseNotification) {
                                    listener.onLifetimeStatus(verified, false);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns at once if either flag is already set. Otherwise it fetches the lifetime product and
     * chains into the subscription lookup.
     */
    private final void queryLifetimeProductDetails() {
        if(extremeSubscribed || lifetimePurchased) {
            return;
        }

        com.android.billingclient.api.g_2.b_2 product = com.android.billingclient.api.g_2.b_2.a()
                .b("lifetime_license")
                .c("inapp").a();
        com.android.billingclient.api.g_2 build = com.android.billingclient.api.g_2.a()
                .b(r8.m_2.b(product)).a();
        com.android.billingclient.api.a_2 client = billingClient;
        client.f(build, new r2.e_2() {
            @Override
            public void a(d_2 billingResult, com.android.billingclient.api.h_2 queryProductDetailsResult) {
                List<f_2> productDetailsList = queryProductDetailsResult.a();
                if (billingResult.c() == 0 && !productDetailsList.isEmpty()) {
                    queryExtremeProductDetails(productDetailsList);
                } else if (billingResult.c() == 6 || billingResult.c() == -1 || billingResult.c() == 2) {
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
     * The choice dialog opens in every branch. On success the list becomes r8.m_2.C over both
     * lists; on failure the error is reported first and only the lifetime entries are offered.
     */
    private final void queryExtremeProductDetails(final List purchasables) {
        List subsProduct = r8.m_2.b(com.android.billingclient.api.g_2.b_2.a()
                .b("extrem_edition_subscription")
                .c("subs").a());
        com.android.billingclient.api.g_2 queryParams = com.android.billingclient.api.g_2.a()
                .b(subsProduct).a();
        com.android.billingclient.api.a_2 client = billingClient;
        client.f(queryParams, new r2.e_2() {
            @Override
            public void a(d_2 billingResult, com.android.billingclient.api.h_2 queryProductDetailsResult) {
                List products = purchasables;
                List productDetails = queryProductDetailsResult.a();
                if (billingResult.c() == 0 && !productDetails.isEmpty()) {
                    products = r8.m_2.C((Collection) purchasables, (Iterable) productDetails);
                } else if (billingResult.c() == 6 || billingResult.c() == -1 || billingResult.c() == 2) {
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

    private final void showPurchaseDialog() {
        AlertDialog.Builder builder = ThemeUtilsKt.createDialogBuilder(activity, preferences.getColorTheme());
        builder.setTitle(activity.getString(R.string.btn_purchase));
        builder.setMessage(activity.getString(R.string.product_extreme_edition_benefits));

        builder.setPositiveButton(activity.getString(R.string.purchase_text), (dialog, which) -> onPurchaseConfirmed(this, dialog, which));
        builder.setCancelable(false);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        if (!activity.isFinishing()) {
            new Thread(() -> showDialogOnUiThread(this, builder)).start();
        }
    }

    /**
     * The refresh finishes in a callback, so a purchase confirmed soon after may still see the
     * earlier flags. When not connected and no error is stored, the click does nothing.
     */
    public final void onPurchaseClick() {
        if(connected) {
            queryLifetimePurchases(false);
            showPurchaseDialog();
        } else if (errorMessage.length() > 0) {
            AppUtils2.showToast(activity, errorMessage, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Passes this instance to the client builder and starts connecting; a() below receives the
     * client's purchase callbacks.
     */
    public final void initBillingClient() {
        com.android.billingclient.api.e_2 pendingParams = com.android.billingclient.api.e_2.c().b().a();
        billingClient = com.android.billingclient.api.a_2.e(activity)
                .b(pendingParams)
                .c(this).a();
        startConnection();
    }

    public final boolean isCheckEnabled() {
        return this.checkEnabled;
    }

    /**
     * Code 0 with a non-null list handles each purchase. Code 1 gets the plain failure text; 2, -1
     * and -3 get the network text plus the code, e.g. " rc: -3"; anything else gets "<failed
     * text>, rc: N".
     */
    @Override
    public void a(d_2 billingResult, List purchases) {
        if (billingResult.c() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.c() == 1) {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_text);
            purchaseListener.onPurchaseError(string);
        } else if (billingResult.c() == 2 || billingResult.c() == -1 || billingResult.c() == -3) {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_network_error_text);
            String format = String.format(" rc: %s", Arrays.copyOf(new Object[]{Integer.valueOf(billingResult.c())}, 1));
            purchaseListener.onPurchaseError(string + format);
        } else {
            PurchaseListener purchaseListener = listener;
            String string = activity.getString(R.string.purchase_failed_text);
            String format = String.format("%s, rc: %s", Arrays.copyOf(new Object[]{string, Integer.valueOf(billingResult.c())}, 2));
            purchaseListener.onPurchaseError(format);
        }
    }

    public final void setCheckEnabled(boolean isEnabled) {
        checkEnabled = isEnabled;
    }

    /**
     * Does nothing unless connected and the client's c() is true. Afterwards onPurchaseClick stays
     * silent until initBillingClient connects again.
     */
    public final void endConnection() {
        if(!connected) {
            return;
        }

        com.android.billingclient.api.a_2 client = billingClient;
        if (client.c()) {
            billingClient.b();
            connected = false;
            errorMessage = "";
        }
    }
}
