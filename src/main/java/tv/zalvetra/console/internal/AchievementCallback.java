package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface through which the achievements service
 * reports an achievement's unlock or progress. It has no methods of its own: the SDK only
 * hands its binder to the service.
 */
public interface AchievementCallback extends IInterface {
    public static abstract class Stub extends Binder implements AchievementCallback {
        public static AchievementCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AchievementCallback) {
                return (AchievementCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AchievementCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.AchievementCallback";
}
