/*
 * Stand-in for the Play Billing Library's SkuDetails (3.x API),
 * written for this project from XCInAppPurchaseHandler's calls; BillingClient tells the rest.
 */
package com.android.billingclient.api;

/** One entry of the store's catalog. */
public class SkuDetails {

    private final String sku;
    final String type;
    private final String title;
    private final String price;
    private final String description;

    SkuDetails(String sku, String type, String title, String price, String description) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
