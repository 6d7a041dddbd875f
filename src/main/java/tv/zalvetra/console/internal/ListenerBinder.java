/*
 * Adapts a string ListenerCallback to the caller's OuyaResponseListener, passing each success,
 * failure and cancel across unchanged, bundle included.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;

import tv.zalvetra.console.api.OuyaResponseListener;

/**
 * Hands the outcome that a service reports through the binder to the caller's listener.
 */
public class ListenerBinder extends ListenerCallback.Stub {
    /**
     * Must not be null, since each callback calls it without a check.
     */
    private final OuyaResponseListener<String> listener;

    public ListenerBinder(OuyaResponseListener<String> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        listener.onSuccess(result);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
        listener.onFailure(errorCode, errorMessage, optionalData);
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }
}
