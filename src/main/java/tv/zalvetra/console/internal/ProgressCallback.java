package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface through which the achievements service hands
 * a player's progress back. It has no methods of its own: the SDK only
 * hands its binder to the service.
 */
public interface ProgressCallback extends IInterface {
    public static abstract class Stub extends Binder implements ProgressCallback {
        public static ProgressCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ProgressCallback) {
                return (ProgressCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ProgressCallback {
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

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.ProgressCallback";
}
