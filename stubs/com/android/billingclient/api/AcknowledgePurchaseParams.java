/*
 * Stand-in for the Play Billing Library's AcknowledgePurchaseParams (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts an unset token here; the library's build() throws IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
