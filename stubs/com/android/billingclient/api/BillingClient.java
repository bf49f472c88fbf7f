// Stand-in for the Play billing service (com.android.billingclient.api), answering unpaid: only the
// members that InAppPurchase calls. launchBillingFlow answers BILLING_UNAVAILABLE and no purchase
// reaches the listener. answerPurchasedForTests is a test-only hook: only tests set it (no main code
// does); while it is true, launchBillingFlow answers OK and hands the listener one purchased item.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {

    /** Test-only hook: only tests set it. */
    public static boolean answerPurchasedForTests = false;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!answerPurchasedForTests) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        }
        BillingResult ok = new BillingResult(BillingResponseCode.OK);
        listener.onPurchasesUpdated(ok,
                Collections.singletonList(new Purchase(Purchase.PurchaseState.PURCHASED)));
        return ok;
    }
}
