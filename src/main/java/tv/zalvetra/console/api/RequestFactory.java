/*
 * Defines what each store backend gives the facade: an initialize that reports through a listener,
 * activity-result handling, one Runnable per kind of request, and a queue processor that takes
 * those Runnables. MultiRequestProcessor is a ready processor that holds tasks while disabled and
 * runs them on the calling thread while enabled; processRequests(true) both enables it and flushes
 * what was held. The abstract request classes keep the activity and arguments a backend needs and
 * give RequestRunnable the description used in its log line.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A store's way of making the facade's requests. Each factory has its own queue processor.
 */
abstract class RequestFactory {
    /**
     * Back-reference to the facade, package-visible so subclasses can reach it.
     */
    OuyaFacade ouyaFacade;

    RequestFactory(OuyaFacade ouyaFacade) {
        this.ouyaFacade = ouyaFacade;
    }

    /**
     * The facade switches to this factory only on onSuccess; on onError it only logs.
     */
    interface IInitListener {
        void onSuccess();

        void onError(int errorCode, String errorMessage);
    }

    abstract void initialize(Context context, Bundle developerInfo, IInitListener initListener);

    /**
     * The boolean is returned unchanged to the game by processActivityResult.
     */
    abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    abstract Runnable createProductListRunnable(Activity activity, String[] productIds,
            OuyaResponseListener<List<Product>> listener);

    abstract Runnable createGamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> listener);

    abstract Runnable createGamerUuidRunnable(Activity activity, OuyaResponseListener<String> listener);

    abstract Runnable createPurchaseRunnable(Activity activity, Purchasable purchasable,
            OuyaResponseListener<PurchaseResult> listener);

    abstract Runnable createReceiptsRunnable(Activity activity,
            OuyaResponseListener<Collection<Receipt>> listener);

    abstract RequestQueueProcessor getRequestQueueProcessor();

    /**
     * Only the console's own store service has a test mode.
     */
    Runnable createSetTestModeRunnable() {
        // A null return tells queueTestMode to queue nothing.
        return null;
    }

    /**
     * Makes an id acceptable to a store: each disallowed character is replaced, the prefix
     * is put before it and the result is cut to maxLength.
     */
    String sanitizeId(String id, String prefix, int maxLength, String disallowedRegex, String replacement) {
        // The prefix is added after the replacement, so its own characters are never replaced: id
        // "a b" with prefix "x_", regex "[^a-z]" and replacement "_" gives "x_a_b". The
        // replacement string follows replaceAll rules, so "$" and "\" in it are special.
        String sanitized = prefix + id.replaceAll(disallowedRegex, replacement);
        // The cut counts the prefix too, so with maxLength 4 the example above becomes "x_a_".
        return (sanitized.length() > maxLength) ? sanitized.substring(0, maxLength) : sanitized;
    }

    /**
     * Each factory owns one; the facade adds to the current factory's processor and drains the
     * handler factory's processor after init.
     */
    abstract static class RequestQueueProcessor {
        final RequestFactory factory;

        RequestQueueProcessor(RequestFactory factory) {
            this.factory = factory;
        }

        public abstract boolean isProcessingRequests();

        public abstract void processRequests(boolean enabled);

        public abstract void addToQueue(Runnable task);

        public abstract void processAllRequests();

        public abstract void clearQueue();

        protected abstract void processRequest(Runnable task);
    }

    /**
     * Holds tasks while processing is off and runs each at once while it is on.
     */
    static class MultiRequestProcessor extends RequestQueueProcessor {
        /**
         * Tasks added while disabled, kept in arrival order and guarded by this list's own lock.
         */
        private final List<Runnable> held = new ArrayList<Runnable>();
        private boolean enabled;

        MultiRequestProcessor(RequestFactory factory) {
            super(factory);
        }

        @Override
        public boolean isProcessingRequests() {
            return enabled;
        }

        @Override
        public void processRequests(boolean enabled) {
            // Disabling only stops new tasks from running; held tasks stay until the next enable
            // or clearQueue.
            this.enabled = enabled;
            if (enabled) {
                processAllRequests();
            }
        }

        @Override
        public void addToQueue(Runnable task) {
            // Runs the task on the caller's thread, so addToQueue returns only after run() does.
            if (enabled) {
                processRequest(task);
            } else {
                synchronized (held) {
                    held.add(task);
                }
            }
        }

        @Override
        public void processAllRequests() {
            List<Runnable> tasks;
            // The held tasks are copied and cleared under the lock and then run outside it, so a
            // task that adds work while disabled puts it into the emptied list for the next flush
            // instead of changing the list being walked.
            synchronized (held) {
                tasks = new ArrayList<Runnable>(held);
                held.clear();
            }
            for (Runnable task : tasks) {
                processRequest(task);
            }
        }

        @Override
        public void clearQueue() {
            // Dropped tasks never run, so their listeners get no callback at all.
            synchronized (held) {
                held.clear();
            }
        }

        @Override
        protected void processRequest(Runnable task) {
            // An exception thrown by the task goes back to whoever called addToQueue or
            // processAllRequests; in processAllRequests the copied tasks after it are then never
            // run.
            task.run();
        }
    }

    abstract static class AbstractProductListRequest extends RequestRunnable<List<Product>> {
        final Activity activity;
        final String[] productIds;

        AbstractProductListRequest(Activity activity, String[] productIds,
                OuyaResponseListener<List<Product>> listener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(listener, "requesting product list", finishedListener);
            this.activity = activity;
            // The array is kept as given, not copied.
            this.productIds = productIds;
        }
    }

    abstract static class AbstractPurchaseRequest extends RequestRunnable<PurchaseResult> {
        final Activity activity;
        final Purchasable purchasable;

        AbstractPurchaseRequest(Activity activity, Purchasable purchasable,
                OuyaResponseListener<PurchaseResult> listener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            // The description includes the product id, so a null purchasable fails here with a
            // NullPointerException as soon as the request is built.
            super(listener, "purchasing " + purchasable.getProductId(), finishedListener);
            this.activity = activity;
            this.purchasable = purchasable;
        }
    }

    abstract static class AbstractGamerInfoRequest extends RequestRunnable<GamerInfo> {
        final Activity activity;

        AbstractGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(listener, "requesting gamer info", finishedListener);
            this.activity = activity;
        }
    }

    abstract static class AbstractGamerUuidRequest extends RequestRunnable<String> {
        final Activity activity;

        AbstractGamerUuidRequest(Activity activity, OuyaResponseListener<String> listener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(listener, "requesting gamer uuid", finishedListener);
            this.activity = activity;
        }
    }

    abstract static class AbstractReceiptsRequest extends RequestRunnable<Collection<Receipt>> {
        final Activity activity;

        AbstractReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener,
                RequestRunnable.IRequestFinishedListener finishedListener) {
            super(listener, "requesting receipts", finishedListener);
            this.activity = activity;
        }
    }
}
