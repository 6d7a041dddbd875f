// Stand-in for the Xiaomi game center SDK: the listener MiCommplatform answers product and
// purchase queries on.
package com.xiaomi.gamecenter.sdk;

import org.json.JSONObject;

public abstract class MiResponseListener {
    protected abstract void onComplete(int resultCode, JSONObject params);

    protected abstract void onError(int errCode, JSONObject params);
}
