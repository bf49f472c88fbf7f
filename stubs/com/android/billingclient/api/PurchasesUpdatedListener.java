// Stand-in for the Play billing service (com.android.billingclient.api), answering unpaid: see
// BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
