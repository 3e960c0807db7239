/*
 * Stand-in for the Play Billing Library's AccountIdentifiers (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

public class AccountIdentifiers {

    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
