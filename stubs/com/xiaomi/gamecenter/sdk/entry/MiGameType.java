// Stand-in for the Xiaomi game center SDK: the kind of game an app is.
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
    offline
}
