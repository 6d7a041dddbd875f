// Stand-in for the Alibaba TV SDK: the listener handed to AliTvSdk.init for sign-in events.
package com.de.aligame.api;

public interface IAuthListener {
    void onAuthCancel();

    void onAuthSucess(int loginSource);

    void onLogout();

    void onAuthError(int code, String message);
}
