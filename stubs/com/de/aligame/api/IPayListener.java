// Stand-in for the Alibaba TV SDK: the listener that hears how a pay call ended.
package com.de.aligame.api;

public interface IPayListener {
    void onSuccess(String message, int code);

    void onError(String message, int code, String playCode);

    void onCancel(String message, int code);
}
