/*
 * Connects the request factory to MiCommplatform. initialize reads the app id, key and product ID
 * list from manifest metadata, builds two maps between product IDs and sanitized product codes,
 * and initializes the SDK in offline mode. Every create method wraps its concrete request in a
 * LoginRunnable, which reposts itself on the main handler until the facade is initialized, logs in
 * once to fill gamerJson, uuid and username, and then posts the wrapped request. Product and
 * receipt queries share one ResponseListener whose callback each request sets in execute and
 * finishedListener clears under lock before the queue processor advances. Gamer info and UUID
 * requests read the cached login fields, and purchases call miUniPayOffline and log a metric for
 * every outcome.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.MiResponseListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.metrics.OuyaMetrics;

class XiaomiRequestFactory extends RequestFactory
{
    private String appId;
    private String appKey;
    /**
     * Maps each product ID from the metadata list to its sanitized code. It is rebuilt by
     * loadProductCodes and read for purchases and for building product list requests.
     */
    private Map<String, String> productCodes = new HashMap<String, String>();
    /**
     * Inverse of productCodes, keyed by code. It maps codes returned by getProducts and
     * getPurchases back to product IDs, and any product or receipt whose code is absent here is
     * dropped.
     */
    private Map<String,String> productIds = new HashMap<String, String>();
    
    /**
     * Shared with queueProcessor and held by finishedListener, so clearing the response callback
     * and advancing the queue happen as one step.
     */
    private final Object lock = new Object();
    
    /**
     * Posts to the main looper. LoginRunnable reposts itself here while waiting, and the wrapped
     * request is posted here once login is done.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private final HandlerQueueProcessor queueProcessor;
    
    /**
     * Stays null until a login succeeds and its JSON is built. LoginRunnable, GamerInfoRequest and
     * UuidRequest all treat a non-null value as "logged in".
     */
    String gamerJson;
    String username;
    /**
     * Decimal string of the account uid, set before gamerJson during login. It is returned by
     * UuidRequest and stamped on every parsed receipt.
     */
    String uuid;

    /**
     * One listener is shared by every SDK call that reports through MiResponseListener. Because
     * setCallback refuses a second callback, only one such query can be in flight at a time.
     */
    ResponseListener responseListener = new ResponseListener();
    
    XiaomiRequestFactory(OuyaFacade facade) {
        super(facade);
        queueProcessor = new HandlerQueueProcessor(this, mainHandler, lock);
    }
    
    /**
     * Lets each request supply its own handling for the shared listener: onComplete is routed to
     * onResult and onError to onFailure.
     */
    interface ResponseCallback {
        public void onResult(int resultCode, JSONObject params);
        public void onFailure(int resultCode, JSONObject responseMsg);
    }

    static private class ResponseListener extends MiResponseListener {
        private ResponseCallback callback;
        
        /**
         * A non-null callback while another is still set throws a RuntimeException. Passing null
         * always clears the callback, which finishedListener does when a request ends.
         */
        void setCallback(ResponseCallback callback) {
            if (callback != null && this.callback != null) {
                throw new RuntimeException("Request is currently in progress!");
            }
            this.callback = callback;
        }
        
        @Override
        protected void onComplete(int resultCode, JSONObject params) {
            // The field is read once into a local, so a setCallback(null) racing between the check
            // and the call cannot null it out. A result arriving with no callback set is dropped.
            ResponseCallback lCallback = this.callback;
            if (lCallback != null) {
                lCallback.onResult(resultCode, params);
            }
        }

        @Override
        protected void onError(int errCode, JSONObject params) {
            // Works the same way as onComplete: an error that arrives while no callback is set is
            // ignored.
            ResponseCallback lCallback = this.callback;
            if (lCallback != null) {
                lCallback.onFailure(errCode, params);
            }
        }
    }

    @Override
    void initialize(Context context, Bundle metaData, IInitListener callback) {
        appId = metaData.getString("tv.zalvetra.xiaomi_app_id");
        appKey = metaData.getString("tv.zalvetra.xiaomi_app_key");
        // Runs before the SDK is initialized, so the product maps are filled before any wrapped
        // request can execute.
        loadProductCodes(metaData);
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setAppType(MiGameType.offline);
        MiCommplatform.Init(context, appInfo);
        Bundle params = new Bundle();
        params.putString("xiaomi_app_id", appId);
        // Logs which app id the facade runs under, with a null first argument.
        OuyaMetrics.getInstance().logMetric(null, "odk_xiaomi_mode", params);
        // Success is reported as soon as Init returns. Login is not attempted here; it is deferred
        // to the first wrapped request.
        callback.onSuccess();
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No activity results are consumed here. This factory receives login, payment and query
        // results through listener objects instead.
        return false;
    }
    
    String getProductCode(String productId) {
        // Returns null for any ID that was not in the metadata product list.
        return productCodes.get(productId);
    }

    /**
     * Gates a request behind login. The super call gets nulls, and the real request is held in
     * callback and posted only after gamerJson is set.
     */
    private static class LoginRunnable<T> extends RequestRunnable<T> {
        
        /**
         * This field is static, so it is shared by every LoginRunnable. It holds the wrapper that
         * owns the current login, from its miLogin call until it posts its request or reports
         * cancel or failure; all other wrappers keep reposting meanwhile.
         */
        private static Object currentLogin;
        private static final Object LOCK = new Object();
        
        private final XiaomiRequestFactory factory;
        private final RequestRunnable<T> callback;
        private final Activity activity;
        private final OuyaFacade facade;
        
        public LoginRunnable(XiaomiRequestFactory factory, OuyaFacade facade, Activity activity,
                RequestRunnable<T> request) {
            super(null, null);
            this.factory=factory;
            this.callback=request;
            this.activity = activity;
            this.facade = facade;
        }
        
        private void repost() {
            // Requeues with no delay, so a waiting wrapper keeps polling through the main queue
            // until its conditions hold.
            factory.mainHandler.post(this);
        }
        
        @Override
        public void execute() {
            // Until the facade is initialized, the wrapper just reposts itself.
            if (facade.initialized) {
                Object lCurrentLogin = currentLogin;
                // This is an unsynchronized first look. Only the wrapper that owns the login, or
                // any wrapper when no login is running, may proceed.
                if (lCurrentLogin == null || lCurrentLogin == this) {
                    // When already logged in, the wrapper skips login and posts its request
                    // directly.
                    if (factory.gamerJson == null) {
                        synchronized (LOCK) {
                            // Another login is in progress; try again later.
                            if (currentLogin != null) {
                                repost();
                                return;
                            }
                            else {
                                currentLogin = this;
                            }
                            // The listener may run later on another callback. Until it does,
                            // currentLogin stays set, so other wrappers wait.
                            MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
                                @Override
                                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                                    if (code == 0) {
                                        // The uid becomes the decimal string stored in uuid. For
                                        // example, 12345 becomes "12345".
                                        Long uid = accountInfo.getUid();
                                        factory.uuid = uid.toString();
                                        factory.username = accountInfo.getNikename();
                                        JSONObject gamer = new JSONObject();
                                        try {
                                            gamer.put("uuid", factory.uuid);
                                            gamer.put("username", factory.username);
                                            JSONObject loginResult = new JSONObject();
                                            loginResult.put("gamer", gamer);
                                            // Builds the shape GamerInfoRequest parses. For
                                            // example, uid 12345 with nickname "Ann" gives
                                            // {"gamer":{"uuid":"12345","username":"Ann"}}. The
                                            // repost that follows reenters execute as owner and,
                                            // with gamerJson set, posts the request.
                                            factory.gamerJson = loginResult.toString();
                                        } catch (JSONException lE) {
                                            factory.gamerJson = null;
                                        }
                                        // Repost ourselves, now that we are logged in.
                                        repost();
                                    }
                                    else if (code == -12) {
                                        // Login was cancelled
                                        callback.postCancel();
                                        // Releasing ownership lets the next waiting wrapper call
                                        // miLogin itself, so each queued request may prompt a
                                        // fresh login.
                                        currentLogin = null;
                                    }
                                    else if (code == -102 || 
                                            code == -103) {
                                        // Both codes are reported as a login failure carrying the
                                        // SDK code. Ownership is released as in the cancel case.
                                        callback.postFailure(code, "Unable to login to Mi account", null);
                                        currentLogin = null;
                                    }
                                    else {
                                        // Any other nonzero code fails the wrapped request with
                                        // that code.
                                        callback.postFailure(code, "Unknown error", null);
                                        currentLogin = null;
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // The request is posted rather than run inline, and ownership is then
                        // released. Wrappers still waiting find gamerJson set and post their own
                        // requests directly.
                        factory.mainHandler.post(callback);
                        currentLogin = null;
                    }
                } else {
                    // Another wrapper owns the login, so this one waits by reposting.
                    repost();
                }
            } else {
                repost();
            }
        }
    }
    
    // Converts an OUYA product ID into a Xiaomi product code
    private String sanitizeProductId(String productId) {
        // Both maps in loadProductCodes are built from this result. Changing any argument changes
        // every code sent to MiCommplatform and every code expected back from it.
        return sanitizeId(productId, "O", 40, "[^A-Za-z0-9._]", ".");
    }
    
    /**
     * Rebuilds the two inverse maps from the manifest metadata. If two IDs sanitize to the same
     * code, productIds keeps only the last one. The metadata must contain
     * tv.zalvetra.product_id_list.
     */
    private void loadProductCodes(Bundle metaData) {
        // Clearing first keeps entries from an earlier initialize from surviving a reload.
        productCodes.clear();
        productIds.clear();
        final String[] ids = metaData.getStringArray("tv.zalvetra.product_id_list");
        for (String productId : ids) {
            String sanitized = sanitizeProductId(productId);
            // Two IDs that sanitize to the same code both map to that code here, so a purchase of
            // either sends the same code.
            productCodes.put(productId, sanitized);
            productIds.put(sanitized, productId);
        }
    }
    
    <T> Runnable wrapRequest(Activity activity, RequestRunnable<T> request) {
        // Every create method goes through this wrapper, so no request executes before the facade
        // is initialized and a login has succeeded.
        return new LoginRunnable<T>(this, ouyaFacade, activity, request);
    }

    @Override
    Runnable createProductListRunnable(Activity activity, String[] productIds, OuyaResponseListener<List<Product>> callback) {
        // ProductsRequest converts the requested IDs into product codes when it is constructed.
        return wrapRequest(activity, new ProductsRequest(activity, productIds, callback));
    }

    @Override
    Runnable createGamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> callback) {
        return wrapRequest(activity, new GamerInfoRequest(activity, callback));
    }

    @Override
    Runnable createGamerUuidRunnable(Activity activity, OuyaResponseListener<String> callback) {
        return wrapRequest(activity, new UuidRequest(activity, callback));
    }
    
    @Override
    Runnable createPurchaseRunnable(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> callback) {
        return wrapRequest(activity, new PurchaseRequest(activity, purchasable, callback));
    }

    @Override
    Runnable createReceiptsRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> callback) {
        return wrapRequest(activity, new ReceiptsRequest(activity, callback));
    }

    
    /**
     * Shared by every request this factory creates. Clearing the callback comes first because the
     * next request's execute may call setCallback, which throws while the old callback is still
     * set.
     */
    private final RequestRunnable.IRequestFinishedListener finishedListener = 
        new RequestRunnable.IRequestFinishedListener() {
        
            @Override
            public void onRequestFinished() {
                synchronized (lock) {
                    responseListener.setCallback(null);
                    queueProcessor.onRequestCompleted();
                }
            }
        };
    
    @Override
    RequestQueueProcessor getRequestQueueProcessor() {
        return queueProcessor;
    }

    private class ProductsRequest extends AbstractProductListRequest {

        /**
         * Holds only codes for IDs found in productCodes. Unknown IDs are silently left out, so an
         * empty array can be sent.
         */
        private JSONArray requestedCodes = new JSONArray();
        
        private ResponseCallback callback = new ResponseCallback() {
            
            @Override
            public void onResult(int resultCode, JSONObject params) {
                if (params == null) {
                    // A completion without params fails the request with code 3002.
                    postFailure(3002, "General Error", null);
                } else {
                    List<Product> productList = new ArrayList<Product>();
                    JSONArray products = params.optJSONArray("products");
                    if (products != null) {
                        int len = products.length();
                        try {
                            // Null entries and unknown codes are skipped. A price that is not a
                            // number throws and aborts the whole list, turning it into a 3002
                            // failure carrying the exception message.
                            for (int i=0; i<len; i++) {
                                JSONObject product = products.optJSONObject(i);
                                Product p = parseProduct(product);
                                if (p != null) {
                                    productList.add(p);
                                }
                            }
                            // The list is delivered even when every entry was skipped.
                            deliverProducts(productList);
                        } catch (NumberFormatException lE) {
                            postFailure(3002, lE.getMessage(), null);
                        }
                    } else {
                        postFailure(3002, "No products returned from server", null);
                    }
                }
            }

            @Override
            public void onFailure(int resultCode, JSONObject responseMsg) {
                Log.e("OUYA-XRF", "getProducts onError received code: " + resultCode+ ((responseMsg != null)?" - " + responseMsg.toString() : ""));
                // Reports the SDK's own error code to the listener.
                postFailure(resultCode, "General Error: "+ resultCode, null);
            }
        };
        

        @Override
        public void postSuccess(Object result) {
            // Routes through deliverProducts using an unchecked cast, so the result must be a List
            // of Product.
            deliverProducts((List<Product>)result);
        }

        public ProductsRequest(Activity activity, String[] ids, OuyaResponseListener<List<Product>> listener) {
            super(activity, ids, listener, finishedListener);
            for (String id : ids) {
                // Looks up the enclosing factory's map, which initialize filled.
                String code = getProductCode(id);
                if (code != null) {
                    requestedCodes.put(code);
                }
            }
        }

        @Override
        void execute() throws RemoteException {
            // Must come before getProducts so that an immediate response finds this callback. It
            // throws if another query's callback is still set.
            responseListener.setCallback(callback);
            MiCommplatform.getInstance().getProducts(activity, requestedCodes, responseListener);
        }
        
        private Product parseProduct(JSONObject product) throws NumberFormatException {
            if (product == null) {
                Log.w("OUYA-XRF","Product JSON was null");
                return null;
            } else {
                String productCode = product.optString("productCode");
                // Codes the factory did not load from metadata return null, and the caller skips
                // them.
                if (!XiaomiRequestFactory.this.productIds.containsKey(productCode)) {
                    Log.w("OUYA-XRF", "Unable to purchase "+productCode+" - unknown product ID.");
                    return null;
                }
                String productId = XiaomiRequestFactory.this.productIds.get(productCode);
                String type = product.optString("type");
                String name = product.optString("name");
                String description = product.optString("description");
                String currencyCode = product.optString("currencyCode");
                String priceString = product.optString("price");
                // Type matching ignores case. Any other or missing type leaves UNKNOWN.
                Product.Type productType = Product.Type.UNKNOWN;
                if ("consumable".equalsIgnoreCase(type)) {
                    productType = Product.Type.CONSUMABLE;
                } else if ("entitlement".equalsIgnoreCase(type)) {
                    productType = Product.Type.ENTITLEMENT;
                } else if ("subscription".equalsIgnoreCase(type)) {
                    productType = Product.Type.SUBSCRIPTION;
                }
                // optString returns an empty string when price is absent, so parseDouble throws
                // NumberFormatException. The caller catches it, and the whole list fails. For
                // example, "0.99" parses to 0.99.
                double price = Double.parseDouble(priceString);
                
                // The one parsed price is passed in both price positions.
                return new Product(productId, name, 0, price, currencyCode, price, 0.0, description, null, productType);
            }
        }
        

        public void deliverProducts(List<Product> data) {
            super.postSuccess(data);
        }

        @Override
        public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
        }

        @Override
        public void postCancel() {
            super.postCancel();
        }
    }
    
    /**
     * No SDK call is made. The request reads the login data cached in gamerJson.
     */
    private class GamerInfoRequest extends AbstractGamerInfoRequest {

        @Override
        public void postSuccess(Object result) {
            deliverGamerInfo((GamerInfo)result);
        }

        public GamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener) {
            super(activity, listener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            if (gamerJson != null) {
                try {
                    // Parses the {"gamer":{...}} shape built in LoginRunnable. Missing fields
                    // become empty strings rather than errors.
                    JSONObject userInfo = new JSONObject(gamerJson).getJSONObject("gamer");
                    String uuid = userInfo.optString("uuid", "");
                    String username = userInfo.optString("username", "");
                    deliverGamerInfo(new GamerInfo(uuid, username));
                } catch (JSONException lE) {
                    Log.e("OUYA-XRF", "Exception parsing gamer info", lE);
                    // A malformed cached string fails the request with -1 and the parser's
                    // message.
                    postFailure(-1, lE.getMessage(), null);
                }
            } else {
                postFailure(-1, "Not logged in", null);
            }
        }

        public void deliverGamerInfo(GamerInfo data) {
            super.postSuccess(data);
        }

        @Override
        public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
        }

        @Override
        public void postCancel() {
            super.postCancel();
        }
    }
    
    /**
     * No SDK call is made. The request returns the uuid cached at login.
     */
    private class UuidRequest extends AbstractGamerUuidRequest {

        @Override
        public void postSuccess(Object result) {
            deliverUuid((String)result);
        }

        public UuidRequest(Activity activity, OuyaResponseListener<String> listener) {
            super(activity, listener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            // gamerJson is checked rather than uuid. Login sets uuid before gamerJson, so a
            // non-null gamerJson means uuid is already filled.
            if (gamerJson != null) {
                deliverUuid(uuid);
            } else {
                postFailure(-1, "Not logged in", null);
            }
        }

        public void deliverUuid(String data) {
            super.postSuccess(data);
        }

        @Override
        public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
        }

        @Override
        public void postCancel() {
            super.postCancel();
        }
    }

    private class PurchaseRequest extends AbstractPurchaseRequest {
    
        /**
         * Field initializers run after the super constructor call. The same order ID is sent to
         * the SDK and returned in the PurchaseResult.
         */
        final String orderId = purchasable.getOrderId(); 
    
        @Override
        public void postSuccess(Object result) {
            deliverResult((PurchaseResult)result);
        }

        PurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
            super(activity, purchasable, listener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            // An ID missing from productCodes fails with -1 before any SDK call.
            String productCode = productCodes.get(purchasable.getProductId());
            if(productCode == null) {
                postFailure(-1, "Unknown product: "+purchasable.getProductId(), null);
                return;
            }
            MiBuyInfoOffline miBuyInfo = new MiBuyInfoOffline();
            miBuyInfo.setCpOrderId(orderId);
            miBuyInfo.setProductCode(productCode);
            // Each purchase buys exactly one unit of the product.
            miBuyInfo.setCount(1);
            MiCommplatform.getInstance().miUniPayOffline(activity, miBuyInfo, new OnPayProcessListener() {
                public void finishPayProcess(int resultCode) {
                    Bundle params = new Bundle();
                    // The metric bundle is filled before branching, so every outcome logs the same
                    // base fields plus a result string.
                    params.putString("package_name", activity.getApplicationContext().getPackageName());
                    params.putString("activity", activity.getComponentName().getClassName());
                    params.putString("product_name", purchasable.getProductId());
                    params.putString("result_code", Integer.toString(resultCode));
                    
                    // Both 0 and -18005 are treated as a successful purchase
                    if (resultCode == -18005 || resultCode == 0) {
                        // The result carries the raw SDK code, so a success may hold -18005 rather
                        // than 0.
                        PurchaseResult result = new PurchaseResult(resultCode, orderId, purchasable.getProductId());
                        deliverResult(result);
                        params.putString("result", "success");
                    }
                    else if (resultCode == -18004) {
                        // -18004 is routed to postCancel rather than to a failure.
                        params.putString("result", "cancel");
                        postCancel();
                    }
                    else {
                    	params.putString("result", "failure");
                        // Every other code fails with the SDK code and a generic message.
                        postFailure(resultCode, "An error occurred", null);
                    }
                    // The metric is logged after the listener has been notified, for every branch.
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", params);
                }
            });
        }
        
        public void deliverResult(PurchaseResult data) {
            super.postSuccess(data);
        }

        @Override
        public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
        }

        @Override
        public void postCancel() {
            super.postCancel();
        }
    }

    private class ReceiptsRequest extends AbstractReceiptsRequest {
        
        private ResponseCallback callback = new ResponseCallback() {
            
            @Override
            public void onResult(int resultCode, JSONObject params) {
                // resultCode 1008 yields an empty receipt list rather than an error, on both the
                // completion path and the error path.
                ArrayList<Receipt> data = new ArrayList<Receipt>();
                // Code 1008 is treated as an empty purchase list
                if (resultCode == 1008) {
                    deliverReceipts(data);
                } else if (params != null) {
                    JSONArray purchases = params.optJSONArray("purchases");
                    if (purchases != null) {
                        int len = purchases.length();
                        try {
                            // A non-long purchaseDate or a missing orderId throws JSONException
                            // and aborts the whole list. Null entries and unknown codes are only
                            // skipped.
                            for (int i=0; i<len; i++) {
                                JSONObject purchase = purchases.optJSONObject(i);
                                Receipt r = parseReceipt(purchase);
                                if (r != null) {
                                    data.add(r);
                                }
                            }
                            deliverReceipts(data);
                        } catch (ParseException e) {
                            // Parse failures of either kind become a 3002 failure carrying the
                            // exception message.
                            postFailure(3002, e.getMessage(), null);
                        } catch (JSONException e) {
                            postFailure(3002, e.getMessage(), null);
                        }
                    } else {
                        // A completion without a purchases array fails with 3002.
                        postFailure(3002, "Server did not return purchase list", null);
                    }
                } else {
                    postFailure(3002, "General error", null);
                }
            }

            @Override
            public void onFailure(int resultCode, JSONObject responseMsg) {
                // The same 1008 rule as in onResult: an empty list is delivered, and nothing is
                // logged.
                if (resultCode == 1008) {
                    ArrayList<Receipt> data = new ArrayList<Receipt>();
                    deliverReceipts(data);
                    return;
                }
                Log.e("OUYA-XRF", "getPurchases onError received code: "+resultCode);
                // Any other error is logged and passed on with the SDK code.
                postFailure(resultCode, "General Error: "+resultCode, null);
            }
        };


        @Override
        public void postSuccess(Object result) {
            // Routes through deliverReceipts using an unchecked cast, so the result must be a
            // Collection of Receipt.
            deliverReceipts((Collection<Receipt>)result);
        }

        ReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
            super(activity, listener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            // Set before getPurchases so the response reaches this request. It throws if another
            // query's callback is still set.
            responseListener.setCallback(callback);
            MiCommplatform.getInstance().getPurchases(activity, responseListener);
        }
        
        private Receipt parseReceipt(JSONObject receipt) throws JSONException, ParseException {
            if (receipt == null) {
                Log.w("OUYA-XRF", "Receipt object is null");
            } else {
                Date purchaseDate = null;
                // purchaseDate is read as epoch milliseconds. When absent, the receipt gets a null
                // date.
                if (receipt.has("purchaseDate")) {
                    long reqDate = receipt.getLong("purchaseDate");
                    purchaseDate = new Date(reqDate);
                }
                // Every receipt gets the epoch, time 0, as its cancellation date.
                Date cancellationDate = new Date();
                cancellationDate.setTime(0);
                String productCode = receipt.optString("productCode");
                // Receipts whose code was not loaded from metadata return null, and the caller
                // skips them.
                String productId = productIds.get(productCode);
                if (productId == null) {
                    Log.w("OUYA-XRF", "Found receipt for non-OUYA product "+productCode+".  Ignoring.");
                    return null;
                }
                // getString throws when orderId is missing, which fails the whole receipt list.
                String orderId = receipt.getString("orderId");
                String currencyCode = receipt.optString("currencyCode", "USD");
                // priceInCents and price default to 0, and currency defaults to USD. The gamer
                // uuid comes from the factory's login.
                return new Receipt(productId, receipt.optInt("priceInCents", 0), purchaseDate, cancellationDate, uuid, orderId, receipt.optDouble("price", 0), currencyCode);
            }
            // A null entry yields null, so the caller skips it.
            return null;
        }

        public void deliverReceipts(Collection<Receipt> data) {
            super.postSuccess(data);
        }

        @Override
        public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
        }

        @Override
        public void postCancel() {
            super.postCancel();
        }
    }
}
