// Stand-in for the Alibaba TV SDK: init checks that it was given an app id and secret; sign-in
// answers not signed in and pay answers unpaid until a test sets the account or says a product is
// paid or cancelled. Every answer is posted to the main looper, as the SDK calls back later.
package com.de.aligame.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.de.aligame.tv.models.BaodianUserInfo;

import java.util.HashMap;
import java.util.Map;

public class AliTvSdk {
    private static String appId;
    private static String appSecret;
    private static BaodianUserInfo account;
    private static final Map<String, Boolean> paid = new HashMap<String, Boolean>();
    private static String lastPayCall;
    private static String lastPlayCode;
    private static int payCalls;

    public static void init(Context context, String appId, String appSecret, final IInitListener initListener,
            IAuthListener authListener) {
        AliTvSdk.appId = appId;
        AliTvSdk.appSecret = appSecret;
        final String error;
        if (appId == null || appId.isEmpty()) {
            error = "No app id";
        } else if (appSecret == null || appSecret.isEmpty()) {
            error = "No app secret";
        } else {
            error = null;
        }
        post(() -> {
            if (error == null) {
                initListener.onInitFinish();
            } else {
                initListener.onInitError(error);
            }
        });
    }

    public static void pay(String productName, int price, IPayListener listener) {
        answerPay("pay " + productName + " " + price, productName, listener);
    }

    public static void payFromServer(String productName, int price, String orderId, String notifyUrl,
            IPayListener listener) {
        answerPay("payFromServer " + productName + " " + price + " " + orderId + " " + notifyUrl, productName, listener);
    }

    private static void answerPay(String call, String productName, final IPayListener listener) {
        lastPayCall = call;
        final String playCode = "play-" + (++payCalls);
        lastPlayCode = playCode;
        final Boolean answer = paid.get(productName);
        post(() -> {
            if (answer == null) {
                listener.onError("Not paid", 1, playCode);
            } else if (answer) {
                listener.onSuccess("Paid", 0);
            } else {
                listener.onCancel("Cancelled", 2);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Account {
        public static boolean isAuth() {
            return account != null;
        }

        public static void getUserInfo(final IGetUserinfoListener listener) {
            final BaodianUserInfo info = account;
            post(() -> {
                if (info == null) {
                    listener.onError(1);
                } else {
                    listener.onSuccess(info);
                }
            });
        }
    }

    // Set by tests only.

    /** Signs this user in; null signs out. */
    public static void setAccount(BaodianUserInfo info) {
        account = info;
    }

    /** Pay calls for this product name answer paid (true) or cancelled (false) from now on. */
    public static void setPaid(String productName, boolean paidNotCancelled) {
        paid.put(productName, paidNotCancelled);
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    /** The last pay call, as "pay name price" or "payFromServer name price orderId url". */
    public static String getLastPayCall() {
        return lastPayCall;
    }

    /** The play code of the last pay call. */
    public static String getLastPlayCode() {
        return lastPlayCode;
    }

    public static void reset() {
        appId = null;
        appSecret = null;
        account = null;
        paid.clear();
        lastPayCall = null;
        lastPlayCode = null;
    }
}
