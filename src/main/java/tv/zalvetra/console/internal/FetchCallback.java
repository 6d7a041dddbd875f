package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface through which the achievements service hands
 * fetched achievements back. It has no methods of its own: the SDK only
 * hands its binder to the service.
 */
public interface FetchCallback extends IInterface {
    public static abstract class Stub extends Binder implements FetchCallback {
        public static FetchCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof FetchCallback) {
                return (FetchCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements FetchCallback {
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

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.FetchCallback";
}
