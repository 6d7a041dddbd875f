// Stand-in for the Xiaomi game center SDK: the account a successful login hands back.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private final long uid;
    private final String nikename;

    public MiAccountInfo(long uid, String nikename) {
        this.uid = uid;
        this.nikename = nikename;
    }

    public Long getUid() {
        return uid;
    }

    public String getNikename() {
        return nikename;
    }
}
