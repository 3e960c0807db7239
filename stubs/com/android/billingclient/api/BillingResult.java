/*
 * Stand-in for the Play Billing Library's BillingResult (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult() {
        this(BillingClient.BillingResponseCode.OK);
    }

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Always empty here; the library returns the service's message.
     */
    public String getDebugMessage() {
        return "";
    }
}
