/* Stand-in for the billing client's purchase (com.android.billingclient.api). */
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String sku, String orderId, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Always false in this stub; the billing library reports whether the purchase was actually
     * acknowledged.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
