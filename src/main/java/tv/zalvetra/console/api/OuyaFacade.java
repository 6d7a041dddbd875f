/*
 * Routes the game's store requests through one shared instance to whichever RequestFactory is
 * current. Until the factory chosen by init reports success, requests go to a
 * HandlerRequestFactory made in the constructor. On success the chosen factory replaces it, and
 * that handler factory's queue is drained. Each request method asks the current factory for a
 * Runnable and hands it to that factory's queue processor, and activity results go to the same
 * factory. Test mode is a flag that becomes a queued request once a factory is initialized.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's entry point for purchases. It must first be got on the main thread: requests made
 * before init are held there and run once the store picked by init is ready.
 */
public class OuyaFacade {
    private static OuyaFacade instance;

    /**
     * Package-visible and set only in init's success callback, so it stays false if the chosen
     * store fails to initialize.
     */
    boolean initialized;
    private boolean testMode;
    /**
     * Kept after the switch so that its held requests can still be drained in init's success
     * callback.
     */
    private final HandlerRequestFactory handlerRequestFactory;
    /**
     * The factory every request goes to; it starts as the handler factory and is replaced each
     * time an init succeeds.
     */
    private RequestFactory requestFactory;

    /**
     * synchronized so that two threads calling this for the first time at once still share one
     * instance.
     */
    public static synchronized OuyaFacade getInstance() {
        if (instance == null) {
            instance = new OuyaFacade();
        }
        return instance;
    }

    private OuyaFacade() {
        handlerRequestFactory = new HandlerRequestFactory(this);
        requestFactory = handlerRequestFactory;
    }

    /**
     * Picks the store from developerInfo: "tv.zalvetra.xiaomi_app_id" for Xiaomi,
     * "tv.zalvetra.alibaba_app_id" for Alibaba, else the console's own store with
     * "tv.zalvetra.developer_id" and the X.509 key bytes in "tv.zalvetra.developer_public_key".
     */
    public void init(Context context, Bundle developerInfo) {
        // final so that the anonymous listener below can capture it.
        final RequestFactory factory;
        // Only the presence of a key is tested, and the first matching key wins, so a bundle
        // holding both app ids takes this branch.
        if (developerInfo.containsKey("tv.zalvetra.xiaomi_app_id")) {
            factory = new XiaomiRequestFactory(this);
        } else if (developerInfo.containsKey("tv.zalvetra.alibaba_app_id")) {
            factory = new AliRequestFactory(this);
        } else {
            PublicKey publicKey;
            try {
                byte[] keyBytes = developerInfo.getByteArray("tv.zalvetra.developer_public_key");
                // A malformed key makes generatePublic throw InvalidKeySpecException, which is
                // rethrown unchecked so that init declares no checked exception.
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Unable to read the developer public key", e);
            }
            // A missing developer id is passed on as null.
            factory = new ServiceRequestFactory(this, developerInfo.getString("tv.zalvetra.developer_id"), publicKey);
        }
        // Requests made before onSuccess runs keep going to the handler factory.
        factory.initialize(context, developerInfo, new RequestFactory.IInitListener() {
            @Override
            public void onSuccess() {
                // The factory is swapped before the test-mode request is built and before the
                // drain, so that request and any request arriving from now on go to the new
                // factory.
                requestFactory = factory;
                initialized = true;
                // A setTestMode call made before init only set this flag; the request is queued
                // now on the new factory.
                if (testMode) {
                    queueTestMode();
                }
                handlerRequestFactory.getRequestQueueProcessor().processAllRequests();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On failure the handler factory stays current and initialized stays false, so
                // later requests still go to it.
                Log.e("OuyaFacade", "Unable to initialize the store (" + errorCode + "): " + errorMessage);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Puts the store into test mode, now or once it is initialized.
     */
    public void setTestMode() {
        testMode = true;
        // Before init succeeds only the flag is set and the success callback queues the request
        // later; calling this twice after init queues it twice.
        if (initialized) {
            queueTestMode();
        }
    }

    private void queueTestMode() {
        Runnable request = requestFactory.createSetTestModeRunnable();
        // Factories without a test mode return null, so nothing is queued for them.
        if (request != null) {
            requestFactory.getRequestQueueProcessor().addToQueue(request);
        }
    }

    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        return requestFactory.handleActivityResult(requestCode, resultCode, data);
    }

    public void requestProductList(Activity activity, String[] productIds,
            OuyaResponseListener<List<Product>> listener) {
        // Every request method has this shape: the current factory builds the Runnable and its own
        // processor takes it, so the store is decided when the call is made.
        requestFactory.getRequestQueueProcessor().addToQueue(
                requestFactory.createProductListRunnable(activity, productIds, listener));
    }

    public void requestGamerInfo(Activity activity, OuyaResponseListener<GamerInfo> listener) {
        requestFactory.getRequestQueueProcessor().addToQueue(
                requestFactory.createGamerInfoRunnable(activity, listener));
    }

    public void requestGamerUuid(Activity activity, OuyaResponseListener<String> listener) {
        requestFactory.getRequestQueueProcessor().addToQueue(
                requestFactory.createGamerUuidRunnable(activity, listener));
    }

    public void requestPurchase(Activity activity, Purchasable purchasable,
            OuyaResponseListener<PurchaseResult> listener) {
        requestFactory.getRequestQueueProcessor().addToQueue(
                requestFactory.createPurchaseRunnable(activity, purchasable, listener));
    }

    public void requestReceipts(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
        requestFactory.getRequestQueueProcessor().addToQueue(
                requestFactory.createReceiptsRunnable(activity, listener));
    }
}
