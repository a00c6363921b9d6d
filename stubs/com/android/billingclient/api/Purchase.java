// Stand-in for Google Play Billing Library's com.android.billingclient.api.Purchase. The Billing
// stand-in hands one out only after a test's own BillingClient.addTestPurchase call.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final int purchaseState;
    private final String originalJson;
    private final String signature;
    private final boolean acknowledged;
    private final String purchaseToken;
    private final List<String> products;

    /**
     * Fields are set directly and never read from originalJson, unlike the library, which parses
     * them from that JSON.
     */
    Purchase(int purchaseState, String originalJson, String signature, boolean acknowledged,
             String purchaseToken, List<String> products) {
        this.purchaseState = purchaseState;
        this.originalJson = originalJson;
        this.signature = signature;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
        this.products = products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }
}
