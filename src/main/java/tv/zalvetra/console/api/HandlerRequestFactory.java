/*
 * Request factory that needs no service: initialize reports success right away. Each create method
 * wraps one facade call in a small Runnable that stores the arguments and forwards them to
 * ouyaFacade when run. Its queue processor only collects these Runnables. isProcessingRequests
 * reports false and processRequests does nothing, so collected requests wait until
 * processAllRequests posts each one to the Handler in the order added. They then run later on the
 * handler's thread.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class HandlerRequestFactory extends RequestFactory {
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * factory, so that thread must have a Looper; every request posted later runs there.
     */
    private Handler handler = new Handler();
    /**
     * A single processor lives as long as the factory, and getRequestQueueProcessor always returns
     * this same instance.
     */
    private RequestQueueProcessor queueProcessor = new ImmediateQueueProcessor(this);

    HandlerRequestFactory(OuyaFacade facade) {
        super(facade);
    }

    @Override
    void initialize(Context context, Bundle savedInstanceState, IInitListener initListener) {
        if (initListener != null) {
            initListener.onSuccess();
        }
    }

    @Override
    boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return false;
    }

    @Override
    Runnable createProductListRunnable(Activity activity, String[] productIdsArray,
            OuyaResponseListener<List<Product>> productListListener) {
        return new ProductListRunnable(activity, productIdsArray, productListListener);
    }

    @Override
    Runnable createGamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoListener) {
        return new GamerInfoRunnable(activity, gamerInfoListener);
    }

    @Override
    Runnable createGamerUuidRunnable(Activity activity, OuyaResponseListener<String> gamerUuidListener) {
        return new GamerUuidRunnable(activity, gamerUuidListener);
    }

    @Override
    Runnable createReceiptsRunnable(Activity activity,
            OuyaResponseListener<Collection<Receipt>> receiptsListener) {
        return new ReceiptsRunnable(activity, receiptsListener);
    }

    @Override
    Runnable createPurchaseRunnable(Activity activity, Purchasable product,
            OuyaResponseListener<PurchaseResult> purchaseListener) {
        return new PurchaseRunnable(activity, product, purchaseListener);
    }

    @Override
    RequestQueueProcessor getRequestQueueProcessor() {
        return queueProcessor;
    }

    private class ImmediateQueueProcessor extends RequestQueueProcessor {

        /**
         * A plain LinkedList with no synchronization, kept in insertion order until
         * processAllRequests or clearQueue empties it.
         */
        List<Runnable> pendingRequests = new LinkedList<Runnable>();

        public ImmediateQueueProcessor(RequestFactory factory) {
            super(factory);
        }

        @Override
        public boolean isProcessingRequests() {
            // Always false, whatever processRequests was given.
            return false;
        }

        @Override
        public void processRequests(boolean enabled) {
        }

        @Override
        public void processAllRequests() {
            Iterator<Runnable> iterator = pendingRequests.iterator();
            while (iterator.hasNext()) {
                processRequest(iterator.next());
            }
            pendingRequests.clear();
        }

        @Override
        public void addToQueue(Runnable request) {
            pendingRequests.add(request);
        }

        @Override
        protected void processRequest(Runnable request) {
            // Posts instead of running, so no request runs inside processAllRequests itself.
            handler.post(request);
        }

        @Override
        public void clearQueue() {
            pendingRequests.clear();
        }
    }

    private class PurchaseRunnable implements Runnable {
        private Activity activity;
        private Purchasable product;
        private OuyaResponseListener<PurchaseResult> listener;

        PurchaseRunnable(Activity activity, Purchasable product,
                OuyaResponseListener<PurchaseResult> listener) {
            this.activity = activity;
            this.product = product;
            this.listener = listener;
        }

        @Override
        public void run() {
            ouyaFacade.requestPurchase(activity, product, listener);
        }
    }

    private class ReceiptsRunnable implements Runnable {
        private Activity activity;
        private OuyaResponseListener<Collection<Receipt>> listener;

        ReceiptsRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            ouyaFacade.requestReceipts(activity, listener);
        }
    }

    private class GamerUuidRunnable implements Runnable {
        private Activity activity;
        private OuyaResponseListener<String> listener;

        GamerUuidRunnable(Activity activity, OuyaResponseListener<String> listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            ouyaFacade.requestGamerUuid(activity, listener);
        }

    }

    private class GamerInfoRunnable implements Runnable {

        private OuyaResponseListener<GamerInfo> listener;
        private Activity activity;

        GamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> listener) {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        public void run() {
            ouyaFacade.requestGamerInfo(activity, listener);
        }
    }

    private class ProductListRunnable implements Runnable {
        private Activity activity;
        private String[] productIds;
        OuyaResponseListener<List<Product>> listener;

        public ProductListRunnable(Activity context, String[] productIdsArray,
                OuyaResponseListener<List<Product>> productListListener) {
            activity = context;
            productIds = productIdsArray;
            listener = productListListener;
        }

        @Override
        public void run() {
            ouyaFacade.requestProductList(activity, productIds, listener);
        }
    }
}
