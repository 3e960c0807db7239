/*
 * Tests the in-app purchase module against the in-memory store of the billing stubs by checking
 * exact reply strings and pushed events. Recorder keeps replies by callbackId and events in
 * arrival order. call() gives each call a fresh id and fails unless a reply came before
 * callHostFunc returned. buy() and completePurchaseFlow stand in for the user paying.
 * storeUndelivered seeds the preferences the way an earlier run would have left them.
 */
package com.zallelix.xcahost.module.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zallelix.xcahost.module.ModuleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the handler as the host app does: init(callback), bind(activity), then script calls
 * through callHostFunc. Each test has its own application, so its own store account.
 */
@RunWith(RobolectricTestRunner.class)
public class XCInAppPurchaseHandlerTest {

    /** What the script side receives. */
    private static class Recorder implements ModuleCallback {
        /**
         * Keyed by callbackId, so a second reply on one id would replace the first.
         */
        final Map<Integer, String> replies = new HashMap<>();
        /**
         * Each event is flattened to "module name json", the form that purchased() takes apart.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void callJsFunc(int callbackId, String json) {
            replies.put(callbackId, json);
        }

        @Override
        public void callJs(String module, String name, String json) {
            events.add(module + " " + name + " " + json);
        }

        /**
         * For "inapppurchase purchased [{...}]", the text after the prefix is parsed as a JSON
         * array that must hold exactly one purchase.
         */
        JSONObject purchased(int index) throws Exception {
            String prefix = "inapppurchase purchased ";
            String event = events.get(index);
            assertTrue(event, event.startsWith(prefix));
            JSONArray purchases = new JSONArray(event.substring(prefix.length()));
            assertEquals(1, purchases.length());
            return purchases.getJSONObject(0);
        }
    }

    private Recorder recorder;
    private XCInAppPurchaseHandler handler;
    private Activity activity;
    /**
     * JUnit makes a new instance for every test, so ids restart at 1 in each test.
     */
    private int nextCallbackId = 1;

    @Before
    public void setUp() {
        recorder = new Recorder();
        handler = XCInAppPurchaseHandler.init(recorder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.bind(activity);
    }

    /**
     * Reads the reply right after callHostFunc returns, so a function that answers any later fails
     * here.
     */
    private String call(String funcName, String json) throws Exception {
        int callbackId = nextCallbackId++;
        handler.callHostFunc(activity, funcName, json, callbackId);
        String reply = recorder.replies.get(callbackId);
        assertNotNull(funcName + " gave no reply", reply);
        return reply;
    }

    /** buyProduct, then the user pays; returns the purchased event. */
    private JSONObject buy(String productId) throws Exception {
        // buyProduct answers "{}" at once while the flow is still unpaid. Only
        // completePurchaseFlow adds the purchased event, which is taken as the last event.
        assertEquals("{}", call("buyProduct", "{\"productID\":\"" + productId + "\"}"));
        BillingClient.completePurchaseFlow(activity, Purchase.PurchaseState.PURCHASED);
        return recorder.purchased(recorder.events.size() - 1);
    }

    private String finish(JSONObject purchase) throws Exception {
        return call("finishPurchase", "{\"productId\":\"" + purchase.getString("productId")
                + "\",\"purchaseToken\":\"" + purchase.getString("purchaseToken") + "\"}");
    }

    private void storeUndelivered(String json) {
        // Writes under undeliveredpurchase in the activity's preferences, the same list that
        // getUndeliveredPurchase returns.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("undeliveredpurchase", json).commit();
    }

    @Test
    public void startPicksUpUnfinishedPurchaseAndScriptInitReplaysItAndTheStoredListOnce() throws Exception {
        // an earlier run: paid, but script never started, so never finished
        assertEquals("{}", call("buyProduct", "{\"productID\":\"remove_ads\"}"));
        BillingClient.completePurchaseFlow(activity, Purchase.PurchaseState.PURCHASED);
        // Without script init, no purchased event is sent, even though the store now owns
        // remove_ads.
        assertTrue(recorder.events.isEmpty());
        storeUndelivered("[{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"t1\"}]");

        recorder = new Recorder();
        // The new handler is bound to the same activity and so to the same application and store
        // account, where remove_ads is still owned and unfinished.
        handler = XCInAppPurchaseHandler.init(recorder);
        handler.bind(activity);
        // bind alone replays nothing; the replay waits for the script's init.
        assertTrue(recorder.events.isEmpty());

        assertEquals("{}", call("init", "{}"));
        // First comes the store's unfinished purchase, then the entry from the stored list.
        assertEquals(2, recorder.events.size());
        assertEquals("remove_ads", recorder.purchased(0).getString("productId"));
        assertEquals("GPA.1", recorder.purchased(1).getString("orderId"));

        // A second init finds nothing left to replay.
        assertEquals("{}", call("init", "{}"));
        assertEquals(2, recorder.events.size());
    }

    @Test
    public void getProductsInfoMergesInAppAndSubscriptionProducts() throws Exception {
        JSONObject value = new JSONObject(call("getProductsInfo", "{}")).getJSONObject("value");

        // Three keys: the two in-app products plus the subscription, so both product kinds are
        // queried and merged.
        assertEquals(3, value.length());
        // The exact string fixes the keys title, price and desc, in that order, and no others.
        assertEquals("{\"title\":\"Remove Ads\",\"price\":\"$1.99\",\"desc\":\"No more banners.\"}",
                value.getJSONObject("remove_ads").toString());
        assertEquals("100 Coins", value.getJSONObject("coins_100").getString("title"));
        assertEquals("$4.99", value.getJSONObject("vip_monthly").getString("price"));
    }

    @Test
    public void buyProductThenPaymentSendsPurchasedEvent() throws Exception {
        call("init", "{}");
        // A non-ASCII username checks that the name reaches the purchase unchanged.
        assertEquals("{}", call("buyProduct", "{\"productID\":\"remove_ads\",\"username\":\"Zoë Ørsted\"}"));
        // No event yet, because the flow is open but unpaid.
        assertTrue(recorder.events.isEmpty());

        BillingClient.completePurchaseFlow(activity, Purchase.PurchaseState.PURCHASED);
        JSONObject purchase = recorder.purchased(0);
        assertEquals("remove_ads", purchase.getString("productId"));
        assertFalse(purchase.getString("purchaseToken").isEmpty());
        assertFalse(purchase.getString("orderId").isEmpty());
        assertTrue(purchase.getLong("purchaseTime") > 0);
        assertEquals("Zoë Ørsted", purchase.getString("username"));
        assertEquals("android", purchase.getString("clientType"));
        assertFalse(purchase.getBoolean("subscription"));

        JSONObject subscription = buy("vip_monthly");
        assertTrue(subscription.getBoolean("subscription"));
        // No username was sent with this purchase, so the key is absent rather than empty.
        assertFalse(subscription.has("username"));
    }

    @Test
    public void pendingPaymentSendsNoEvent() throws Exception {
        call("init", "{}");
        assertEquals("{}", call("buyProduct", "{\"productID\":\"remove_ads\"}"));
        // A pending payment is owned by the store but is neither announced nor listed.
        BillingClient.completePurchaseFlow(activity, Purchase.PurchaseState.PENDING);
        assertEquals("{\"value\":[]}", call("getPurchasedProducts", "{}"));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void getPurchasedProductsListsFinishedProductsOfProductIDsOnly() throws Exception {
        call("init", "{}");
        JSONObject removeAds = buy("remove_ads");
        JSONObject subscription = buy("vip_monthly");
        // Purchases that are paid but not finished are not listed.
        assertEquals("{\"value\":[]}", call("getPurchasedProducts", "{}"));

        assertEquals("{}", finish(removeAds));
        assertEquals("{}", finish(subscription));
        // Both purchases are finished, yet vip_monthly is left out and only remove_ads is listed.
        assertEquals("{\"value\":[\"remove_ads\"]}", call("getPurchasedProducts", "{}"));
    }

    @Test
    public void finishPurchaseConsumesConsumableAndDropsItsStoredEntry() throws Exception {
        call("init", "{}");
        JSONObject coins = buy("coins_100");
        // The first stored entry carries the coins purchase's token, and the second carries
        // another token.
        storeUndelivered("[{\"orderId\":\"GPA.1\",\"purchaseToken\":\"" + coins.getString("purchaseToken")
                + "\"},{\"orderId\":\"GPA.2\",\"purchaseToken\":\"t2\"}]");

        assertEquals("{}", finish(coins));
        // Finishing a consumable consumes it, so the store no longer owns it and nothing is
        // listed.
        assertEquals("{\"value\":[]}", call("getPurchasedProducts", "{}"));
        // Only the entry whose purchaseToken matched the finished purchase is dropped, and GPA.2
        // stays.
        assertEquals("{\"value\":[{\"orderId\":\"GPA.2\",\"purchaseToken\":\"t2\"}]}",
                call("getUndeliveredPurchase", "{}"));
        // This passes only because the store no longer owns coins_100; an owned product gets
        // ITEM_ALREADY_OWNED, and buy's "{}" check would then fail.
        buy("coins_100");
    }

    @Test
    public void badArgumentsGetErrorReplies() throws Exception {
        // An empty productID is rejected as invalid, while a product missing from the catalog gets
        // the plain "failed" reply.
        assertEquals("{\"error\":\"invalid arguments\"}", call("buyProduct", "{\"productID\":\"\"}"));
        assertEquals("{\"error\":\"failed\"}", call("buyProduct", "{\"productID\":\"gold_bars\"}"));
        // finishPurchase also needs purchaseToken.
        assertEquals("{\"error\":\"invalid arguments\"}", call("finishPurchase", "{\"productId\":\"coins_100\"}"));
        assertEquals("{\"error\":\"has no order id\"}", call("purchaseDelivered", "{}"));
    }

    @Test
    public void purchaseDeliveredDropsEveryEntryWithThatOrderId() throws Exception {
        String stored = "[{\"orderId\":\"GPA.7\",\"productId\":\"remove_ads\"},{\"orderId\":\"GPA.8\"},"
                + "{\"productId\":\"coins_100\"},{\"orderId\":\"gpa.7\"}]";
        storeUndelivered(stored);
        // The stored text comes back unchanged as the value.
        assertEquals("{\"value\":" + stored + "}", call("getUndeliveredPurchase", "{}"));

        // "Gpa.7" drops both GPA.7 and gpa.7, so the order id is matched ignoring case. The entry
        // without an orderId and GPA.8 stay, in their old order.
        assertEquals("{\"value\":\"success\"}", call("purchaseDelivered", "{\"orderId\":\"Gpa.7\"}"));
        assertEquals("{\"value\":[{\"orderId\":\"GPA.8\"},{\"productId\":\"coins_100\"}]}",
                call("getUndeliveredPurchase", "{}"));
    }

    @Test
    public void restoreQueriesGiveFixedReplies() throws Exception {
        // These replies are fixed strings, given even before init.
        assertEquals("{\"value\":\"finish\"}", call("restorePurchasedProducts", "{}"));
        assertEquals("{\"restoring\":\"false\"}", call("isRestoring", "{}"));
        assertEquals("{\"value\":\"true\"}", call("purchasedOnce", "{}"));
    }

    @Test
    public void unbindLeavesNoBillingClient() throws Exception {
        handler.unbind();
        // Once unbound, the handler replies with an error instead of throwing.
        assertEquals("{\"error\":\"billing client is not set\"}", call("getProductsInfo", "{}"));
    }

    @Test
    public void unknownFunctionThrows() {
        // An unknown function name throws instead of replying, so no reply is recorded.
        assertThrows(NoSuchMethodException.class, () -> handler.callHostFunc(activity, "refund", "{}", 1));
    }
}
