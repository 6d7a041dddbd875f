// Stand-in for the Alibaba TV SDK: the listener that hears how AliTvSdk.init ended.
package com.de.aligame.api;

public interface IInitListener {
    void onInitFinish();

    void onInitError(String message);
}
