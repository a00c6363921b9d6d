/*
 * Callbacks through which the billing code reports purchases, errors and ownership status.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener {
    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseError(String message);

    void onLifetimeStatus(boolean isPurchased, boolean isExtremeUpgrade);
}
