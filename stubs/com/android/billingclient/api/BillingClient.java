/*
 * Stand-in for the Play Billing Library's BillingClient (3.x API), written for this project from
 * XCInAppPurchaseHandler's calls: Google Play's billing service is not run here. It plays the
 * store in memory. Its catalog is read from catalog.tsv beside this file; each application (each
 * Robolectric test has its own) is an account with its own purchases and its own open purchase
 * flow. Callbacks run at once, on the caller's thread. A launched purchase flow stays open and
 * unpaid: only a test's own call to completePurchaseFlow completes it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** What one account owns, and the purchase flow it has open. */
    private static final class Account {
        final List<Purchase> owned = new ArrayList<>();
        BillingClient flowClient;
        BillingFlowParams flow;
    }

    private static final List<SkuDetails> CATALOG = readCatalog();
    private static final Map<Context, Account> ACCOUNTS = new WeakHashMap<>();
    private static final AtomicLong ORDER_NUMBERS = new AtomicLong(1000);

    private final Account account;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.account = ACCOUNTS.computeIfAbsent(context.getApplicationContext(), key -> new Account());
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() also accepts a builder with no listener. The library's
         * build() throws IllegalArgumentException if pending purchases were not enabled or no
         * listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Neither this call nor the calls below check ready, so they answer as usual before
     * startConnection or after endConnection, where the library answers SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOG) {
            if (details.type.equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : account.owned) {
            if (purchase.skuDetails.type.equals(skuType)) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Opens the purchase screen, unless the account already owns that product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : account.owned) {
            if (purchase.getSku().equals(params.skuDetails.getSku())) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        account.flowClient = this;
        account.flow = params;
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        account.owned.remove(purchase);
        listener.onConsumeResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    /**
     * For tests alone: the user pays in the purchase flow open for this context's account, and the
     * purchase (PURCHASED, or PENDING while the payment clears) is owned from then on and handed to
     * the PurchasesUpdatedListener of the client that launched the flow.
     */
    public static void completePurchaseFlow(Context context, int purchaseState) {
        Account account = ACCOUNTS.get(context.getApplicationContext());
        if (account == null || account.flow == null) {
            throw new IllegalStateException("no purchase flow is open");
        }
        Purchase purchase = new Purchase(account.flow.skuDetails, UUID.randomUUID().toString(),
                "GPA." + ORDER_NUMBERS.incrementAndGet(), System.currentTimeMillis(), purchaseState,
                account.flow.obfuscatedAccountId);
        account.owned.add(purchase);
        BillingClient client = account.flowClient;
        account.flow = null;
        account.flowClient = null;
        client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(purchase));
    }

    private Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : account.owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static List<SkuDetails> readCatalog() {
        List<SkuDetails> catalog = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalog.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                catalog.add(new SkuDetails(fields[0], fields[1], fields[2], fields[3], fields[4]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalog;
    }
}
