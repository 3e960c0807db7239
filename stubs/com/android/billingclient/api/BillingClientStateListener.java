/*
 * Stand-in for the Play Billing Library's BillingClientStateListener (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
