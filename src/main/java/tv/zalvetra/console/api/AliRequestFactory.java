/*
 * Supplies AliTvSdk-backed request objects for the RequestFactory contract. initialize reads
 * credentials and a notification url from the developer bundle, then starts the SDK with a shared
 * auth proxy. The create methods build RequestRunnable subclasses whose execute calls the SDK and
 * reports through postSuccess, postFailure or postCancel. Each request gets finishedListener,
 * which signals the HandlerQueueProcessor while holding the same lock object the processor was
 * given. Purchases use pay or payFromServer depending on whether a notification url was
 * configured, and each purchase outcome is logged as a metric.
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

import com.de.aligame.api.AliTvSdk;
import com.de.aligame.api.IAuthListener;
import com.de.aligame.api.IGetUserinfoListener;
import com.de.aligame.api.IPayListener;
import com.de.aligame.tv.models.BaodianUserInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.internal.alibaba.AliPurchasable;

class AliRequestFactory extends RequestFactory {

    private static final String TAG = "AliRequestFactory";

    /**
     * Monitor shared with the HandlerQueueProcessor built in the constructor, so completion
     * signals and the processor's own locked work use one lock.
     */
    private final Object lock = new Object();

    private HandlerQueueProcessor requestQueue;

    /**
     * Main-thread handler used by the request queue.
     */
    private Handler handler;

    /**
     * Forwards Alibaba authentication events
     */
    private AuthListenerProxy authListener;

    /**
     * After a request is completed, notify the queue.
     */
    private RequestRunnable.IRequestFinishedListener finishedListener = new RequestRunnable.IRequestFinishedListener() {

        @Override
        public void onRequestFinished() {
            // Taking lock here matches the lock handed to the queue processor, so a completion
            // cannot interleave with the processor's locked sections.
            synchronized (lock) {
                requestQueue.onRequestCompleted();
            }
        }
    };

    /**
     * Alibaba notification url
     */
    private String notificationUrl;

    /**
     * The handler is created before the queue processor because the processor takes it. The auth
     * proxy is created here so that the same instance can later be passed to AliTvSdk.init.
     */
    AliRequestFactory(OuyaFacade ouyaFacade) {
        super(ouyaFacade);
        handler = new Handler(Looper.getMainLooper());
        authListener = new AuthListenerProxy();
        requestQueue = new HandlerQueueProcessor(this, handler, lock);
    }

    @Override
    void initialize(final Context context, Bundle developerInfo, final IInitListener listener) {
        // Bundle.getString returns null for a missing key, and that null goes straight to
        // AliTvSdk.init.
        String appId = developerInfo.getString("tv.zalvetra.alibaba_app_id");
        String appSecret = developerInfo.getString("tv.zalvetra.alibaba_app_secret");
        // Kept for purchases. Until initialize runs, or when the key is absent or empty,
        // PurchaseRequest uses AliTvSdk.pay instead of payFromServer.
        notificationUrl = developerInfo.getString("tv.zalvetra.alibaba_notification_url");

        AliTvSdk.init(context, appId, appSecret, new com.de.aligame.api.IInitListener() {
            @Override
            public void onInitFinish() {
                listener.onSuccess();
            }

            @Override
            public void onInitError(String message) {
                // SDK init failures are reported with the fixed code 101001 and the SDK's own
                // message.
                listener.onError(101001, message);
            }
        }, authListener);
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request code, so this factory consumes no activity result.
        return false;
    }

    @Override
    Runnable createGamerUuidRunnable(Activity activity, final OuyaResponseListener<String> uuidListener) {
        // Reuses the gamer-info request and forwards only the uuid. Every callback is dropped when
        // uuidListener is null.
        return createGamerInfoRunnable(activity, new OuyaResponseListener<GamerInfo>() {

            @Override
            public void onSuccess(GamerInfo result) {
                handleGamerInfo(result);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage,
                    Bundle errorBundle) {
                if (uuidListener!=null) {
                    uuidListener.onFailure(errorCode, errorMessage, errorBundle);
                }
            }

            @Override
            public void onCancel() {
                if (uuidListener!=null) {
                    uuidListener.onCancel();
                }
            }

            public void handleGamerInfo(GamerInfo gamerInfo) {
                if (uuidListener!=null) {
                    uuidListener.onSuccess(gamerInfo.getUuid());
                }
            }
        });
    }

    @Override
    Runnable createProductListRunnable(Activity activity,
            String[] productIds,
            OuyaResponseListener<List<Product>> productListListener) {
        // No SDK query is made, because ProductsRequest.execute posts an empty list.
        RequestRunnable<?> r = new ProductsRequest(activity, productIds, productListListener);
        return submit(r);
    }

    @Override
    Runnable createPurchaseRunnable(Activity activity,
            Purchasable purchasable,
            OuyaResponseListener<PurchaseResult> purchaseListener) {
        // The purchase path reads AliPurchasable fields (name, price, order id), so any other
        // Purchasable is refused before a request is built.
        if (!(purchasable instanceof AliPurchasable)) {
            throw new IllegalArgumentException("Incorrect purchasable supplied.  Was it created via Product.createPurchasable()?");
        }

        PurchaseRequest r = new PurchaseRequest(activity, purchasable, notificationUrl, purchaseListener, finishedListener);
        return submit(r);
    }

    @Override
    Runnable createReceiptsRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsListener) {
        RequestRunnable<?> r = new ReceiptsRequest(activity, receiptsListener, finishedListener);
        return submit(r);
    }

    @Override
    Runnable createGamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoListener) {
        RequestRunnable<?> r = new GamerInfoRequest(activity, gamerInfoListener, finishedListener);
        return submit(r);
    }

    /**
     * Returns the request without running it.
     */
    private <T> Runnable submit(RequestRunnable<T> r) {
        // The request is returned as a plain Runnable and nothing is enqueued here, so the caller
        // decides when run is invoked.
        return r;
    }

    @Override
    RequestQueueProcessor getRequestQueueProcessor() {
        return requestQueue;
    }

    class ProductsRequest extends RequestFactory.AbstractProductListRequest {
        public ProductsRequest(Activity activity, String[] productIds,
                OuyaResponseListener<List<Product>> productListListener) {
            // Takes the outer factory's finishedListener directly, so completion still reaches the
            // queue even though this constructor accepts no listener.
            super(activity, productIds, productListListener, AliRequestFactory.this.finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            postSuccess(new ArrayList<Product>());
        }
    }

    static class PurchaseRequest extends RequestFactory.AbstractPurchaseRequest {
        private String notificationUrl;

        public PurchaseRequest(Activity activity, Purchasable purchasable, String notificationUrl, OuyaResponseListener<PurchaseResult> purchaseListener, RequestRunnable.IRequestFinishedListener finishedListener) {
            super(activity, purchasable, purchaseListener, finishedListener);
            this.notificationUrl = notificationUrl;
        }

        @Override
        void execute() throws RemoteException {
            // The cast holds because createPurchaseRunnable rejects other Purchasable types.
            final AliPurchasable aliPurchasable = (AliPurchasable)purchasable;
            String productName = aliPurchasable.getProductName();
            // The price goes to the SDK in hundredths, rounded to the nearest: 2.5 becomes 250,
            // and 1.15 becomes 115.
            int price_amount = (int)Math.round(aliPurchasable.getPrice() * 100.0);
            // The metric bundle is built up front. The pay listener adds result fields to this
            // same object before logging it, so one bundle carries both the request details and
            // the outcome.
            final Bundle bundle = new Bundle();
            bundle.putString("package_name", activity.getApplicationContext().getPackageName());
            bundle.putString("activity", activity.getComponentName().getClassName());
            bundle.putString("product_name", purchasable.getProductId());
            bundle.putString("ali_device_id", readCloudUuid());
            // An empty url counts as absent. With a url, the order id and url go to payFromServer;
            // otherwise only the name and price go to pay.
            if (notificationUrl == null || notificationUrl.isEmpty()) {
                AliTvSdk.pay(productName, price_amount, createPayListener(aliPurchasable, bundle));
            } else {
                AliTvSdk.payFromServer(productName, price_amount, aliPurchasable.getOrderId(), notificationUrl, createPayListener(aliPurchasable, bundle));
            }
        }

        private IPayListener createPayListener(final AliPurchasable aliPurchasable, final Bundle bundle) {
            return new IPayListener() {

                @Override
                public void onSuccess(String message, int code) {
                    // Reports result code 0 with the purchasable's own order and product ids. The
                    // SDK's message and code are not used.
                    PurchaseResult result = new PurchaseResult(0, aliPurchasable.getOrderId(), aliPurchasable.getProductId());
                    postSuccess(result);

                    bundle.putString("result_code", Integer.toString(0));
                    bundle.putString("result", "success");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", bundle);
                }

                @Override
                public void onError(String message, int code, String playCode) {
                    // Fails with code 100 and uses the SDK's playCode as the message. Unlike the
                    // success path, this adds no result_code to the metric bundle.
                    postFailure(100, playCode, null);

                    bundle.putString("result", "failure");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", bundle);
                }

                @Override
                public void onCancel(String message, int code) {
                    // Cancellation logs the same odk_purchase_result event, with result set to
                    // cancel.
                    postCancel();

                    bundle.putString("result", "cancel");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", bundle);
                }
            };
        }
    }

    class ReceiptsRequest extends RequestFactory.AbstractReceiptsRequest {
        ReceiptsRequest(
                Activity activity,
                OuyaResponseListener<Collection<Receipt>> receiptListener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(activity, receiptListener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            Log.e(TAG, "Not implemented yet: requestReceipts");
            // After logging, this reports success with an empty collection, so callers see no
            // receipts rather than a failure.
            postSuccess(new ArrayList<Receipt>());
        }
    }

    class GamerInfoRequest extends RequestFactory.AbstractGamerInfoRequest {
        public GamerInfoRequest(
                Activity activity,
                OuyaResponseListener<GamerInfo> gamerInfoListener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(activity, gamerInfoListener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            // Without an authenticated account, the request fails at once with code 2001 and an
            // empty bundle, and getUserInfo is never called.
            if (!AliTvSdk.Account.isAuth()) {
                postFailure(2001, "User is not logged in", new Bundle());
                return;
            }

            AliTvSdk.Account.getUserInfo(new IGetUserinfoListener() {

                @Override
                public void onSuccess(BaodianUserInfo info) {
                    // A reply that is not available becomes failure code 100. Otherwise the user
                    // id and nick are passed to GamerInfo.
                    if (info.isAvailable()) {
                        GamerInfo gamerInfo = new GamerInfo(info.getUserId(), info.getUserNick());
                        postSuccess(gamerInfo);
                    } else {
                        postFailure(100, "User info is not available", new Bundle());
                    }
                }

                @Override
                public void onError(int code) {
                    // The SDK's error code is passed through unchanged, with a fixed message.
                    postFailure(code, "Error occurred while getting user info", new Bundle());
                }
            });
        }
    }

    /**
     * Forwards Alibaba authentication events to a delegate, if one is set.
     */
    static class AuthListenerProxy implements IAuthListener {
        /**
         * While this is null, every auth event is dropped. The proxy itself is the listener that
         * AliTvSdk.init receives.
         */
        private IAuthListener delegate;

        @Override
        public void onAuthCancel() {
            if (delegate!=null) {
                delegate.onAuthCancel();
            }
        }

        @Override
        public void onAuthSucess(int loginSource) {
            if (delegate!=null) {
                delegate.onAuthSucess(loginSource);
            }
        }

        @Override
        public void onLogout() {
            if (delegate!=null) {
                delegate.onLogout();
            }
        }

        @Override
        public void onAuthError(int code, String message) {
            if (delegate!=null) {
                delegate.onAuthError(code, message);
            }
        }
    }

    /**
     * Calls the static getCloudUuid method by reflection, so this code still loads on devices that
     * lack that class. Only the listed reflection failures are caught, and a null returned by
     * getCloudUuid is passed back as null.
     */
    private static String readCloudUuid() {
        // Try to fetch cloud device ID; "false" when it is not available
        try {
            Class<?> yunOSBaseUUID = Class.forName("com.yunos.baseservice.clouduuid.CloudUUID");
            Method getCloudUuidMethod = yunOSBaseUUID.getMethod("getCloudUuid");
            return (String) getCloudUuidMethod.invoke(null);
        } catch (NoSuchMethodException | ClassNotFoundException
                | InvocationTargetException | IllegalAccessException
                | ExceptionInInitializerError e) {
        }
        return "false";
    }
}
