// Stand-in for the Alibaba TV SDK: the listener that receives the signed-in user's info.
package com.de.aligame.api;

import com.de.aligame.tv.models.BaodianUserInfo;

public interface IGetUserinfoListener {
    void onSuccess(BaodianUserInfo info);

    void onError(int code);
}
