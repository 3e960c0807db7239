/*
 * Stand-in for the Play Billing Library's ConsumeParams (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Takes an unset token here; the library's build() throws IllegalArgumentException.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
