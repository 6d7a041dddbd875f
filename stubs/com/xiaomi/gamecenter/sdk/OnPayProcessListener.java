// Stand-in for the Xiaomi game center SDK: hears how MiCommplatform.miUniPayOffline ended.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int resultCode);
}
