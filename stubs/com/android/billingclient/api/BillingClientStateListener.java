// Stand-in for the Play billing service (com.android.billingclient.api), answering unpaid: see
// BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
