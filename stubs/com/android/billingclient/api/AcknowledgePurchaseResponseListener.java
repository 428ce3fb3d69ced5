/* Stand-in for the billing client's AcknowledgePurchaseResponseListener (com.android.billingclient.api). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
