/* Stand-in for the billing client's product details (com.android.billingclient.api). */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku, String type) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
