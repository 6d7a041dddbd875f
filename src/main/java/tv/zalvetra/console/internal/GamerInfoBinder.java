/*
 * Receives the store's gamer answer over the binder, parses its JSON into a GamerInfo and hands
 * that to the caller's listener; failures and cancels go to the listener unchanged.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.GamerInfo;
import tv.zalvetra.console.api.OuyaResponseListener;

/**
 * Turns the store's gamer answer, JSON with "uuid" and "username", into a GamerInfo.
 */
public class GamerInfoBinder extends ListenerCallback.Stub {
    private final OuyaResponseListener<GamerInfo> listener;

    public GamerInfoBinder(OuyaResponseListener<GamerInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        GamerInfo gamerInfo;
        try {
            JSONObject json = new JSONObject(result);
            gamerInfo = new GamerInfo(json.getString("uuid"), json.getString("username"));
        } catch (JSONException e) {
            // Reached when the result is not JSON or lacks either key, since getString throws on a
            // missing key; the listener gets code 3002 with the parser's message and no bundle,
            // and the return keeps onSuccess from following.
            listener.onFailure(3002, e.getMessage(), null);
            return;
        }
        listener.onSuccess(gamerInfo);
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
