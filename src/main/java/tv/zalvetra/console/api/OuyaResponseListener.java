package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Receives the outcome of one request: exactly one of the three methods is called.
 */
public interface OuyaResponseListener<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorMessage, Bundle optionalData);

    void onCancel();
}
