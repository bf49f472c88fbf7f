// Stand-in for the Play billing service (com.android.billingclient.api), answering unpaid: see
// BillingClient.
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static final class Builder {
        /**
         * Sku and type are ignored here, unlike the library, whose params carry them.
         */
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
