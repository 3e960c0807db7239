/*
 * Connects a JavaScript layer to Google Play Billing through one shared handler. callHostFunc maps
 * a function name sent from JavaScript to the same-named method, and each method answers with a
 * JSON string through the ModuleCallback, tagged with the caller's callbackId. The calls must come
 * in this order: the static init(callback) creates the singleton, bind(activity) builds and
 * connects the BillingClient, and the JavaScript-side init marks the handler ready and replays any
 * queued purchases. New purchases reach pendingPurchases, are pushed to JavaScript as "purchased"
 * events, and are then acknowledged or consumed by finishPurchase. Product ids are read from plist
 * assets, and undelivered purchase records are kept as a JSON array in the activity's preferences.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XCInAppPurchaseHandler implements Module, PurchasesUpdatedListener {

    /**
     * Singleton set by the static init; each call to init replaces it with a new handler.
     */
    private static XCInAppPurchaseHandler instance;
    private AtomicInteger nextRequestCode = new AtomicInteger(1000);
    /**
     * Held weakly, so get() returns null once the owner lets go of the callback object; the owner
     * must keep a strong reference while calls are in flight.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Set by the first bind and not cleared by unbind; every preferences access and the
     * subscription lookup in purchase2json go through this activity.
     */
    private Activity mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Flips to true on the first JavaScript init call. Until then, handlePurchases only queues
     * purchases instead of notifying JavaScript.
     */
    private AtomicBoolean ready;
    /**
     * Purchased but unacknowledged purchases, waiting for finishPurchase to match them by token
     * and then acknowledge or consume them.
     */
    private List<Purchase> pendingPurchases;

    /**
     * Built in bind and set to null by unbind; isInAppBillingSupported checks it before any
     * billing call.
     */
    private BillingClient billingClient;
    private BillingClientStateListener billingClientStateListener;

    private XCInAppPurchaseHandler(ModuleCallback callback) {
        super();

        this.callback = new WeakReference<>(callback);
        this.ready = new AtomicBoolean(false);
        this.pendingPurchases = new ArrayList<>();
    }

    /**
     * Throws instead of returning null, so callers learn straight away that the static init has
     * not run yet.
     */
    public static XCInAppPurchaseHandler getInstance() {
        XCInAppPurchaseHandler ret = instance;
        if (ret == null) {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
        return ret;
    }

    public static XCInAppPurchaseHandler init(ModuleCallback callback) {
        instance = new XCInAppPurchaseHandler(callback);
        return instance;
    }

    /**
     * Only the first call has any effect. Because unbind leaves mContext set, a later call, even
     * one made after unbind, does not rebuild the client.
     */
    public void bind(final Activity activity) {
        Log.d("XCInAppPurchase", "bind to billing service");

        if (mContext == null) {
            mContext = activity;

            // The listener is created once and reused. When setup succeeds it runs queryPurchases,
            // which sends purchases made while the app was closed through handlePurchases.
            if (this.billingClientStateListener == null) {
                this.billingClientStateListener = new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d("XCInAppPurchase", "billing client setup finished, response code: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryPurchases();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d("XCInAppPurchase", "billing client disconnected from service");
                    }
                };
            }

            // This handler is also the PurchasesUpdatedListener, so purchases finished in the
            // billing flow arrive in onPurchasesUpdated. Without enablePendingPurchases, purchases
            // in the PENDING state would not be reported to it.
            this.billingClient = BillingClient.newBuilder(mContext)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            this.billingClient.startConnection(this.billingClientStateListener);
        }
    }

    public void unbind() {
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    @Override
    public void callHostFunc(Activity activity, String funcName, String data, int callbackId) throws Exception {
        // Looks up any method of this class, private ones included, with the signature (Activity,
        // String, int). For example, funcName "buyProduct" runs buyProduct(activity, data,
        // callbackId). An unknown name throws NoSuchMethodException, and any exception thrown by
        // the target comes back wrapped in InvocationTargetException.
        Method func = this.getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class);
        func.invoke(this, activity, data, callbackId);
    }

    /**
     * JavaScript-side init, distinct from the static init(ModuleCallback) because its signature
     * differs. bind must already have run, because mContext is read for the preferences. Later
     * calls skip the replay and only send an empty reply.
     */
    public void init(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCInAppPurchase", "init");

        if (!ready.get()) {
            // ready is set before the replay starts, so a purchase that handlePurchases processes
            // from now on goes straight to JavaScript instead of only being queued.
            ready.set(true);

            // Queued Play purchases are announced first, then the records stored in preferences. A
            // JSON parse error in the stored text makes init throw before it replies.
            for (Purchase purchase : pendingPurchases) {
                executePurchaseNotification(purchase);
            }

            SharedPreferences prefs =
                    mContext.getPreferences(Context.MODE_PRIVATE);
            String purchasesStr =
                    prefs.getString("undeliveredpurchase", "[]");

            JSONArray array = new JSONArray(purchasesStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject purchase = array.getJSONObject(i);
                if (purchase != null) {
                    executePurchaseNotification(purchase);
                }
            }
        }

        JSONObject ret = new JSONObject();
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Runs two asynchronous queries in a chain: first the in-app products, then the subscriptions.
     * Only then does it build a single reply, {"value":{skuId:{"title","price","desc"}}}. An id
     * with no details from Play does not appear in the reply.
     */
    public void getProductsInfo(final Activity activity, String params, final int callbackId) throws Exception {
        Log.d("XCInAppPurchase", "getProductsInfo");

        if (!isInAppBillingSupported(activity, callbackId)) return;

        final ArrayList<SkuDetails> skuList = new ArrayList<>();

        getGeneralSkuInfo(activity, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult generalResult, List<SkuDetails> generalSkuDetailsList) {
                Log.d("XCInAppPurchase", "get general sku response: " + generalResult.getResponseCode() + " - " + generalResult.getDebugMessage());
                // A failed or empty in-app query is skipped, not reported, so the subscription
                // query still runs and the reply can still list subscriptions.
                if (generalResult.getResponseCode() == BillingClient.BillingResponseCode.OK && generalSkuDetailsList != null) {
                    skuList.addAll(generalSkuDetailsList);
                }

                getSubscriptionSkuInfo(activity, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult subResult, List<SkuDetails> subSkuDetailsList) {
                        if (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subSkuDetailsList != null) {
                            // Subscription details are kept only when the device's Play client
                            // reports subscription support. Otherwise they are dropped from the
                            // reply.
                            BillingResult featureResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                            if (featureResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                skuList.addAll(subSkuDetailsList);
                            }
                        }

                        try {
                            JSONObject result = new JSONObject();

                            for (SkuDetails skuDetails : skuList) {
                                String skuId = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                String title = skuDetails.getTitle();
                                String desc = skuDetails.getDescription();

                                JSONObject sku = new JSONObject();
                                sku.put("title", title);
                                sku.put("price", price);
                                sku.put("desc", desc);

                                result.put(skuId, sku);
                            }

                            JSONObject val = new JSONObject();
                            val.put("value", result);

                            // If building the reply throws, the catch below swallows it and
                            // JavaScript receives no answer for this callbackId.
                            callback.get().callJsFunc(callbackId, val.toString());
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries the ids from ProductIDs.plist together with those from ConsumableProductIDs.plist,
     * all as INAPP.
     */
    private void getGeneralSkuInfo(Activity activity, SkuDetailsResponseListener listener) {
        ArrayList<String> skuList = this.getProductIDs(activity);
        ArrayList<String> consumableSkuList = this.getConsumableProductIDs(activity);
        skuList.addAll(consumableSkuList);

        // With no ids, the listener is called at once with a null list, so the caller's null check
        // skips it whatever response code the empty BillingResult carries.
        if (skuList.size() == 0) {
            listener.onSkuDetailsResponse(new BillingResult(), null);
            return;
        }

        this.getProductsInfoForType(BillingClient.SkuType.INAPP, skuList, listener);
    }

    private void getSubscriptionSkuInfo(Activity activity, SkuDetailsResponseListener listener) {
        ArrayList<String> skuList = this.getSubscriptionProductIDs(activity);

        if (skuList.size() == 0) {
            listener.onSkuDetailsResponse(new BillingResult(), null);
            return;
        }

        this.getProductsInfoForType(BillingClient.SkuType.SUBS, skuList, listener);
    }

    private void getProductsInfoForType(String type, ArrayList<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);
        this.billingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Replies {"value":[ids]}, listing only ids found in ProductIDs.plist. Ids that appear only in
     * the consumable or subscription plist are filtered out even when Play reports them.
     */
    public void getPurchasedProducts(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCInAppPurchase", "getPurchasedProducts");

        if (!isInAppBillingSupported(activity, callbackId)) return;

        ArrayList<String> validProductIds = getProductIDs(activity);

        JSONArray purchased = new JSONArray();

        // queryPurchases also hands any unacknowledged purchase to handlePurchases, so this call
        // can queue and announce purchases as a side effect.
        List<Purchase> purchases = queryPurchases();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String pid = purchase.getSku();
                if (pid != null && validProductIds.contains(pid)) {
                    purchased.put(pid);
                }
            }
        }

        JSONObject ret = new JSONObject();
        ret.put("value", purchased);
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Uses the synchronous queryPurchases for INAPP and then for SUBS. A type whose query fails
     * adds nothing, and the result keeps only purchases that are both PURCHASED and acknowledged.
     * A purchase still waiting for finishPurchase is passed to handlePurchases but left out of the
     * returned list.
     */
    private List<Purchase> queryPurchases() {
        List<Purchase> activePurchases = new ArrayList<>();

        Purchase.PurchasesResult inappPurchaseResult = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (inappPurchaseResult != null) {
            BillingResult inappPurchaseBillingResult = inappPurchaseResult.getBillingResult();
            if (inappPurchaseBillingResult != null && inappPurchaseBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> inappPurchases = inappPurchaseResult.getPurchasesList();
                if (inappPurchases != null && inappPurchases.size() > 0) {
                    handlePurchases(inappPurchases);

                    for (Purchase purchase : inappPurchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                purchase.isAcknowledged()) {
                            activePurchases.add(purchase);
                        }
                    }
                }
            }
        }

        Purchase.PurchasesResult subPurchaseResult = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (subPurchaseResult != null) {
            BillingResult subPurchaseBillingResult = subPurchaseResult.getBillingResult();
            if (subPurchaseBillingResult != null && subPurchaseBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> subPurchases = subPurchaseResult.getPurchasesList();
                if (subPurchases != null && subPurchases.size() > 0) {
                    handlePurchases(subPurchases);

                    for (Purchase purchase : subPurchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                purchase.isAcknowledged()) {
                            activePurchases.add(purchase);
                        }
                    }
                }
            }
        }

        return activePurchases;
    }

    /**
     * Expects params such as {"productID":"gold","username":"bob"}. The reply only says whether
     * the Play purchase screen was launched: {} on success, or {"error":"failed","code":n}. The
     * purchase itself arrives later through onPurchasesUpdated as a "purchased" event.
     */
    public void buyProduct(final Activity activity, String params, final int callbackId)
            throws Exception {
        Log.d("XCInAppPurchase", "buyProduct");

        if (!isInAppBillingSupported(activity, callbackId)) return;

        JSONObject object = new JSONObject(params);

        String pid = null;
        if (object.has("productID")) {
            pid = object.getString("productID");
        }

        String replaceProductID = null;

        if (pid == null || pid.length() == 0) {
            JSONObject ret = new JSONObject();
            ret.put("error", "invalid arguments");
            this.callback.get().callJsFunc(callbackId, ret.toString());
            return;
        }

        Log.d("XCInAppPurchase", "buyProduct: " + pid);

        // The billing type follows plist membership. If "gold" is listed in
        // SubscriptionProductIDs.plist it is bought as SUBS; every other id is bought as INAPP.
        String billingType = this.getSubscriptionProductIDs(activity).contains(pid) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;

        String obfuscatedAccountId = "";
        if (object.has("username")) {
            String username = object.getString("username");
            // The user name is stored as the Base64 text of its UTF-8 bytes in the account id.
            // purchase2json decodes it back, so the "purchased" event carries the same user name.
            obfuscatedAccountId = Base64.encodeToString(username.getBytes("UTF-8"), false);
        }

        if (object.has("replaceProductID")) {
            replaceProductID = object.getString("replaceProductID");
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(pid);

        SkuDetailsParams.Builder detailsParams = SkuDetailsParams.newBuilder();
        detailsParams.setSkusList(skuList).setType(billingType);

        final String accountId = obfuscatedAccountId;
        this.billingClient.querySkuDetailsAsync(detailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A product that Play does not recognise comes back as an empty list, and it is
                // reported with the same "failed" error as a failed query.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("error", "failed");

                        callback.get().callJsFunc(callbackId, ret.toString());
                    } catch (Exception ex) {
                    }
                    return;
                }

                // Only one id was requested, so the first entry is the product to buy.
                SkuDetails skuDetails = skuDetailsList.get(0);

                BillingFlowParams.Builder flowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails);

                // accountId is never null, so the account id is always set, to an empty string
                // when no username was given.
                if (accountId != null) {
                    flowParams.setObfuscatedAccountId(accountId);
                }

                BillingResult flowResult = billingClient.launchBillingFlow(activity, flowParams.build());

                Log.d("XCInAppPurchase", "launchBillingFlow: " + flowResult.getResponseCode() + " - " + flowResult.getDebugMessage());
                try {
                    JSONObject ret = new JSONObject();
                    Log.d("XCInAppPurchase", "result: " + flowResult.getResponseCode());
                    Log.d("XCInAppPurchase", "billingResponse: " + BillingClient.BillingResponseCode.OK);
                    if (flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        ret.put("error", "failed");
                        ret.put("code", flowResult.getResponseCode());
                    }
                    callback.get().callJsFunc(callbackId, ret.toString());
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Expects {"productId":..., "purchaseToken":...}; note the lowercase "d", unlike "productID"
     * in buyProduct. Any stored preferences record with the same token is removed whether or not a
     * queued purchase matches it.
     */
    public void finishPurchase(final Activity activity,
                               String params, final int callbackId) throws Exception {
        Log.d("XCInAppPurchase", "finishPurchase");

        if (!isInAppBillingSupported(activity, callbackId)) return;

        JSONObject object = new JSONObject(params);

        String productId = null;
        if (object.has("productId")) {
            productId = object.getString("productId");
        }

        String purchaseToken = null;
        if (object.has("purchaseToken")) {
            purchaseToken = object.getString("purchaseToken");
        }

        if (productId == null
                || productId.length() == 0
                || purchaseToken == null
                || purchaseToken.length() == 0) {
            JSONObject ret = new JSONObject();
            ret.put("error", "invalid arguments");
            this.callback.get().callJsFunc(callbackId, ret.toString());
            return;
        }

        Log.d("XCInAppPurchase", "finishPurchase: " + productId);

        Purchase currentPurchase = null;
        // The match is by token only; productId is used just for the argument check and the log.
        for (Purchase purchase : this.pendingPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                currentPurchase = purchase;
                break;
            }
        }

        try {
            SharedPreferences prefs =
                    mContext.getPreferences(Context.MODE_PRIVATE);
            String purchasesStr =
                    prefs.getString("undeliveredpurchase", "[]");

            JSONArray array = new JSONArray(purchasesStr);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject purchase = array.getJSONObject(i);
                if (purchase.has("purchaseToken")) {
                    String storedToken = purchase.getString("purchaseToken");
                    if (storedToken == null || !storedToken.equals(purchaseToken)) {
                        newArr.put(purchase);
                    }
                } else {
                    newArr.put(purchase);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("undeliveredpurchase", newArr.toString());
            editor.commit();
        } catch (Exception e) {
        }

        // A matched purchase leaves the queue before the asynchronous acknowledgement, and the
        // reply is sent only once Play answers. With no match, an empty success reply is sent at
        // once.
        if (currentPurchase != null) {
            pendingPurchases.remove(currentPurchase);

            this.acknowledgePurchase(activity, currentPurchase, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    try {
                        JSONObject ret = new JSONObject();
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            ret.put("error", "failed to acknowledge purchase, response code:" + billingResult.getResponseCode());
                        }

                        callback.get().callJsFunc(callbackId, ret.toString());
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            this.callback.get().callJsFunc(callbackId, ret.toString());
        }
    }

    /**
     * The listener is always called with the BillingResult of whichever call is made, so
     * finishPurchase treats a consume result exactly like an acknowledge result.
     */
    private void acknowledgePurchase(Activity activity, Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        ArrayList<String> consumableProductIDs = this.getConsumableProductIDs(activity);

        String productId = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();

        // consumable products are consumed, everything else is only acknowledged
        if (consumableProductIDs != null && consumableProductIDs.contains(productId)) {
            ConsumeParams.Builder params = ConsumeParams.newBuilder();
            params.setPurchaseToken(purchaseToken);

            // Consuming also frees the product to be bought again. The token returned by the
            // consume call is not used.
            this.billingClient.consumeAsync(params.build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                    listener.onAcknowledgePurchaseResponse(billingResult);
                }
            });
        } else {
            AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            this.billingClient.acknowledgePurchase(params.build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    listener.onAcknowledgePurchaseResponse(billingResult);
                }
            });
        }

    }

    /**
     * Sends a fixed reply without contacting Play; purchases to restore are found through
     * queryPurchases when billing setup finishes instead.
     */
    public void restorePurchasedProducts(Activity activity, String params, int callbackId) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("value", "finish");
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Always reports "false", sent as a string rather than a JSON boolean.
     */
    public void isRestoring(Activity activity, String params, int callbackId) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("restoring", "false");
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Always reports "true", sent as a string, without looking at any purchase.
     */
    public void purchasedOnce(Activity activity, String params, int callbackId) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("value", "true");
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Returns the stored array unchanged, as {"value":[...]}, or an empty array when nothing is
     * stored.
     */
    public void getUndeliveredPurchase(Activity activity, String params, int callbackId) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        SharedPreferences prefs =
                mContext.getPreferences(Context.MODE_PRIVATE);
        String purchasesStr =
                prefs.getString("undeliveredpurchase", "[]");

        JSONArray array = new JSONArray(purchasesStr);

        JSONObject ret = new JSONObject();
        ret.put("value", array);
        this.callback.get().callJsFunc(callbackId, ret.toString());
    }

    /**
     * Removes each stored record whose orderId matches, ignoring case, and keeps records that have
     * no orderId. For example, with stored ids "Ab1" and "Cd2" and the request {"orderId":"ab1"},
     * only "Cd2" remains.
     */
    public void purchaseDelivered(Activity activity, String params, int callbackId) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        JSONObject object = new JSONObject(params);
        if (object.has("orderId")) {
            String orderId = object.getString("orderId");

            SharedPreferences prefs =
                    mContext.getPreferences(Context.MODE_PRIVATE);
            String purchasesStr =
                    prefs.getString("undeliveredpurchase", "[]");

            JSONArray array = new JSONArray(purchasesStr);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject purchase = array.getJSONObject(i);
                if (purchase.has("orderId")) {
                    String oid = purchase.getString("orderId");
                    if (oid == null || !oid.equalsIgnoreCase(orderId)) {
                        newArr.put(purchase);
                    }
                } else {
                    newArr.put(purchase);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("undeliveredpurchase", newArr.toString());
            editor.commit();

            JSONObject ret = new JSONObject();
            ret.put("value", "success");
            this.callback.get().callJsFunc(callbackId, ret.toString());
        } else {
            JSONObject ret = new JSONObject();
            ret.put("error", "has no order id");
            this.callback.get().callJsFunc(callbackId, ret.toString());
        }
    }

    /**
     * Every call reads and parses the asset again, since the lists are not cached.
     */
    private ArrayList<String> getProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ProductIDs.plist");
    }

    private ArrayList<String> getConsumableProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ConsumableProductIDs.plist");
    }

    private ArrayList<String> getSubscriptionProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "SubscriptionProductIDs.plist");
    }

    /**
     * Collects the text inside each <string> element. For example,
     * <array><string>gold</string><string>gems</string></array> gives ["gold","gems"]. A missing
     * or broken file is logged and gives whatever was read up to that point, which is an empty
     * list when the open fails. Text is not trimmed, so surrounding whitespace inside a tag
     * becomes part of the id.
     */
    private ArrayList<String> readProductIDsPlist(Activity activity, String fileName) {
        ArrayList<String> productIds = new ArrayList<>();

        InputStream input = null;
        try {
            input = activity.getAssets().open(fileName);

            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(input, "UTF-8");

            boolean isInString = false;//标记是否有<string></string>标签
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlPullParser.getName().equalsIgnoreCase("string")) {
                        isInString = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    //isInString为true，表示之前有<string>标签,这里的text就是string标签里的值
                    if (isInString) {
                        productIds.add(xmlPullParser.getText());
                    }
                }
                //END_TAG,并且遇到</string>,将isInString设为false
                if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equalsIgnoreCase("string")) {
                        isInString = false;
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return productIds;
    }

    /**
     * A null id, or an id absent from SubscriptionProductIDs.plist, counts as a non-subscription.
     */
    private boolean isSubscriptionProduct(Activity activity, String pid) {
        if (pid == null) return false;

        ArrayList<String> subProductIds = this.getSubscriptionProductIDs(activity);
        if (subProductIds == null) return false;

        return subProductIds.contains(pid);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d("XCInAppPurchase", "onPurchasesUpdated: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
        Log.d("XCInAppPurchase", "onPurchasesUpdated: purchases size - " + (purchases == null ? 0 : purchases.size()));

        if (purchases == null || purchases.size() == 0) return;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchases);
        }
    }

    /**
     * Only PURCHASED purchases that are not yet acknowledged are queued. Acknowledged ones are
     * skipped, and PENDING ones are only logged; they come back through onPurchasesUpdated once
     * their state changes.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            int state = purchase.getPurchaseState();

            if (state == Purchase.PurchaseState.PURCHASED) {

                if (!purchase.isAcknowledged()) {
                    Log.d("XCInAppPurchase", "purchase purchased (not acknowledged): " + purchase.getPurchaseToken());

                    this.pendingPurchases.add(purchase);
                    // Before the JavaScript init, the purchase only waits in the queue; init
                    // replays it later.
                    if (this.ready.get()) {
                        this.executePurchaseNotification(purchase);
                    }
                }
            } else if (state == Purchase.PurchaseState.PENDING) {
                Log.d("XCInAppPurchase", "purchase pending: " + purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Stores a purchase JSON in preferences after checking for productId, purchaseToken, orderId
     * and purchaseTime, returning early when any is missing. It also changes the given object,
     * copying purchaseTime into purchaseDate and adding clientType and a subscription flag.
     */
    private void saveUnconsumedProduct(JSONObject purchaseData) {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        try {
            if (!purchaseData.has("productId")) {
                Log.w("Vendor In-app-purchase", "uncosumed product has no product id");
                return;
            }

            String activeProductId = purchaseData.getString("productId");
            boolean consumeNow = activeProductId.equalsIgnoreCase("android.test.purchased") ||
                    getConsumableProductIDs(mContext).contains(activeProductId);

            if (purchaseData.has("purchaseToken") == false) {
                Log.w("Vendor In-app-purchase", "uncosumed product has no product token");
                return;
            }
            String activeProductPurchaseToken = purchaseData.getString("purchaseToken");

            if (purchaseData.has("orderId") == false) {
                Log.w("Vendor In-app-purchase", "uncosumed product has no order id");
                return;
            }

            if (purchaseData.has("purchaseTime") == false) {
                Log.w("Vendor In-app-purchase", "uncosumed product has no purchase time");
                return;
            }
            purchaseData.put("purchaseDate", purchaseData.getLong("purchaseTime"));

            purchaseData.put("clientType", "android");
            purchaseData.put("subscription", this.isSubscriptionProduct(mContext, activeProductId));

            // The record for a consumable, or for the id "android.test.purchased", is stored only
            // when the consume call returns 0. The record for any other product is stored straight
            // away.
            if (consumeNow) {
                if (mService.consumePurchase(3, mContext.getPackageName(), activeProductPurchaseToken) == 0) {
                    savePurchaseDataToPref(purchaseData);
                }
            } else {
                savePurchaseDataToPref(purchaseData);
            }
        } catch (Exception ex) {
            Log.w("Vendor In-app-purchase", "consume purchase error", ex);
        }
    }

    /**
     * Appends the record unless one with the same orderId, ignoring case, is already stored, so
     * storing the same order twice keeps one entry. Data without an orderId is not stored.
     */
    private void savePurchaseDataToPref(JSONObject purchaseData) throws Exception {
        if (purchaseData == null || !purchaseData.has("orderId")) return;

        String orderId = purchaseData.getString("orderId");

        boolean orderIdExist = false;

        SharedPreferences prefs =
                mContext.getPreferences(Context.MODE_PRIVATE);
        String purchasesStr =
                prefs.getString("undeliveredpurchase", "[]");

        JSONArray array = new JSONArray(purchasesStr);
        for (int i = 0; i < array.length(); i++) {
            JSONObject purchase = array.getJSONObject(i);
            if (purchase.has("orderId")) {
                String oid = purchase.getString("orderId");
                if (oid != null && oid.equalsIgnoreCase(orderId)) {
                    orderIdExist = true;
                    break;
                }
            }
        }

        if (!orderIdExist) {
            array.put(purchaseData);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("undeliveredpurchase", array.toString());
            editor.commit();
        }
    }

    /**
     * On failure it sends the error reply itself and returns false, so callers simply return. A
     * client that exists but is not yet connected, or has been disconnected, fails the second
     * check.
     */
    private boolean isInAppBillingSupported(Activity activity, int callbackId) throws Exception {
        if (this.billingClient == null) {
            Log.d("XCInAppPurchase", "billing client is not set");
            JSONObject ret = new JSONObject();
            ret.put("error", "billing client is not set");
            this.callback.get().callJsFunc(callbackId, ret.toString());
            return false;
        } else if (!this.billingClient.isReady()) {
            Log.d("XCInAppPurchase", "billing client is not ready");
            JSONObject ret = new JSONObject();
            ret.put("error", "billing client is not ready");
            this.callback.get().callJsFunc(callbackId, ret.toString());
            return false;
        }

        return true;
    }

    /**
     * A conversion error is logged and nothing is sent, but the purchase stays in
     * pendingPurchases.
     */
    private void executePurchaseNotification(Purchase purchase) {
        try {
            this.executePurchaseNotification(this.purchase2json(purchase));
        } catch (Exception e) {
            Log.w("XCInAppPurchase", "notify purchase error", e);
        }
    }

    private void executePurchaseNotification(JSONObject purchaseData) {
        try {
            // Sends the "purchased" event of the "inapppurchase" module with a one-element JSON
            // array as its argument, e.g. [{"productId":"gold",...}].
            this.callback.get().callJs("inapppurchase", "purchased", "[" + purchaseData.toString() + "]");
        } catch (Exception e) {
            Log.w("XCInAppPurchase", "notify purchase json error", e);
        }
    }

    /**
     * Builds the record that JavaScript receives and later passes back to finishPurchase, so the
     * field names "productId" and "purchaseToken" must stay in step with what finishPurchase
     * reads.
     */
    private JSONObject purchase2json(Purchase purchase) throws Exception {
        String productId = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        long purchaseTime = purchase.getPurchaseTime();

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String obfuscatedAccountId = accountIdentifiers != null ? accountIdentifiers.getObfuscatedAccountId() : null;

        // the obfuscated account id carries the Base64-encoded user name set in buyProduct
        String username = null;
        // An absent or empty account id leaves out the "username" field rather than sending an
        // empty one.
        if (obfuscatedAccountId != null && obfuscatedAccountId.length() > 0) {
            username = new String(Base64.decode(obfuscatedAccountId), "UTF-8");
        }

        JSONObject object = new JSONObject();
        object.put("productId", productId);
        object.put("purchaseToken", purchaseToken);
        object.put("orderId", orderId);
        object.put("purchaseTime", purchaseTime);
        if (username != null) {
            object.put("username", username);
        }
        object.put("clientType", "android");
        // Relies on mContext, so bind must have run before any purchase is converted.
        object.put("subscription", this.isSubscriptionProduct(mContext, productId));
        object.put("clientType", "android");

        return object;
    }
}
