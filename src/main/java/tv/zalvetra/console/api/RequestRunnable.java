/*
 * Wraps a store call so that its outcome reaches the game's listener and then the queue. run()
 * calls the subclass's execute(), and a RemoteException from it becomes a failure with code 3003.
 * Each post method notifies the listener if one is set and then calls the finished listener, so a
 * queue hears of every ending even when no game listener was given.
 */
package tv.zalvetra.console.api;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * One request of a store factory. execute() starts it; the outcome is posted once to the listener,
 * then the finished listener is told, so a queue can start the next request.
 */
abstract class RequestRunnable<T> implements Runnable {
    interface IRequestFinishedListener {
        void onRequestFinished();
    }

    /**
     * Package-visible and not final, so a subclass can replace or clear it; a null value only
     * skips the game callback.
     */
    OuyaResponseListener<T> listener;
    private final String description;
    private final IRequestFinishedListener finishedListener;

    RequestRunnable(OuyaResponseListener<T> listener, String description) {
        this(listener, description, null);
    }

    RequestRunnable(OuyaResponseListener<T> listener, String description,
            IRequestFinishedListener finishedListener) {
        this.listener = listener;
        this.description = description;
        this.finishedListener = finishedListener;
    }

    abstract void execute() throws RemoteException;

    @Override
    public void run() {
        try {
            execute();
        } catch (RemoteException e) {
            Log.e("RequestRunnable", "Remote exception while " + description, e);
            // postFailure also runs the finished listener, so the queue goes on. Exceptions other
            // than RemoteException are not caught here and skip the finished listener.
            postFailure(3003, "Remote exception: " + e.getMessage(), null);
        }
    }

    @SuppressWarnings("unchecked")
    public void postSuccess(Object result) {
        if (listener != null) {
            listener.onSuccess((T) result);
        }
        finished();
    }

    public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
        if (listener != null) {
            listener.onFailure(errorCode, errorMessage, optionalData);
        }
        finished();
    }

    public void postCancel() {
        if (listener != null) {
            listener.onCancel();
        }
        finished();
    }

    /**
     * Runs after the listener, so a listener that throws keeps the finished listener from being
     * called.
     */
    private void finished() {
        if (finishedListener != null) {
            finishedListener.onRequestFinished();
        }
    }
}
