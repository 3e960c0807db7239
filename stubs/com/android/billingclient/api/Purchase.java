/*
 * Stand-in for the Play Billing Library's Purchase (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

import java.util.List;

/** A purchase that the account owns in the store. */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final SkuDetails skuDetails;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String obfuscatedAccountId;
    /**
     * acknowledgePurchase sets this on the owned object itself, so Purchases handed out earlier
     * turn acknowledged too; the library's Purchase is parsed from JSON and never changes.
     */
    boolean acknowledged;

    Purchase(SkuDetails skuDetails, String purchaseToken, String orderId, long purchaseTime,
             int purchaseState, String obfuscatedAccountId) {
        this.skuDetails = skuDetails;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }
}
