// Stand-in for the Alibaba TV SDK: the signed-in user's info as AliTvSdk.Account hands it out.
package com.de.aligame.tv.models;

public class BaodianUserInfo {
    private final String userId;
    private final String userNick;
    private final boolean available;

    public BaodianUserInfo(String userId, String userNick, boolean available) {
        this.userId = userId;
        this.userNick = userNick;
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNick() {
        return userNick;
    }
}
