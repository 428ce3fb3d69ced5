/* Stand-in for the billing client's BillingClientStateListener (com.android.billingclient.api). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
