// Stand-in for the Xiaomi game center SDK: login answers not logged in until a test sets the login
// answer; products come from a catalogue a test sets, purchases from the account's list; an offline
// payment answers unpaid unless a test gives the product code another result, and a paid one is
// added to the account's purchases. Every answer is posted to the main looper, as the SDK calls
// back later.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiCommplatform {
    public static final int LOGIN_FAILED = -102;
    public static final int NOT_PAID = -18010;
    public static final int NO_PURCHASES = 1008;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private static MiAppInfo appInfo;
    private static int loginCode = LOGIN_FAILED;
    private static MiAccountInfo loginAccount;
    private static int logins;
    private static JSONArray catalogue = new JSONArray();
    private static JSONArray purchases = new JSONArray();
    private static final Map<String, Integer> payResults = new HashMap<String, Integer>();

    public static void Init(Context context, MiAppInfo info) {
        appInfo = info;
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        logins++;
        final int code = loginCode;
        final MiAccountInfo account = code == 0 ? loginAccount : null;
        post(() -> listener.finishLoginProcess(code, account));
    }

    public void getProducts(Activity activity, JSONArray productCodes, final MiResponseListener listener) {
        Set<String> asked = new HashSet<String>();
        for (int i = 0; i < productCodes.length(); i++) {
            asked.add(productCodes.optString(i));
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            if (product != null && asked.contains(product.optString("productCode"))) {
                found.put(product);
            }
        }
        final JSONObject result = put(new JSONObject(), "products", found);
        post(() -> listener.onComplete(0, result));
    }

    public void getPurchases(Activity activity, final MiResponseListener listener) {
        if (purchases.length() == 0) {
            post(() -> listener.onError(NO_PURCHASES, null));
            return;
        }
        final JSONObject result = put(new JSONObject(), "purchases", purchases);
        post(() -> listener.onComplete(0, result));
    }

    public void miUniPayOffline(Activity activity, final MiBuyInfoOffline buyInfo, final OnPayProcessListener listener) {
        Integer result = payResults.get(buyInfo.getProductCode());
        final int code = result == null ? NOT_PAID : result;
        post(() -> {
            if (code == 0) {
                JSONObject purchase = new JSONObject();
                put(purchase, "orderId", buyInfo.getCpOrderId());
                put(purchase, "productCode", buyInfo.getProductCode());
                put(purchase, "purchaseDate", System.currentTimeMillis());
                put(purchase, "price", catalogued(buyInfo.getProductCode()).opt("price"));
                purchases.put(purchase);
            }
            listener.finishPayProcess(code);
        });
    }

    private static JSONObject catalogued(String productCode) {
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            if (product != null && productCode.equals(product.optString("productCode"))) {
                return product;
            }
        }
        return new JSONObject();
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Set by tests only.

    /** Logins answer this code from now on, with this account when the code is 0. */
    public static void setLogin(int code, MiAccountInfo account) {
        loginCode = code;
        loginAccount = account;
    }

    /** Products, as JSON objects with productCode, name, price, type, description, currencyCode. */
    public static void setCatalogue(JSONArray products) {
        catalogue = products;
    }

    /** The account's purchases, as JSON objects with orderId, productCode, purchaseDate, price. */
    public static void setPurchases(JSONArray list) {
        purchases = list;
    }

    /** Payments for this product code answer this result code from now on (0: paid). */
    public static void setPayResult(String productCode, int resultCode) {
        payResults.put(productCode, resultCode);
    }

    public static int getLoginCount() {
        return logins;
    }

    public static void reset() {
        appInfo = null;
        loginCode = LOGIN_FAILED;
        loginAccount = null;
        logins = 0;
        catalogue = new JSONArray();
        purchases = new JSONArray();
        payResults.clear();
    }
}
