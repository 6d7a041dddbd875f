/*
 * Lets a caller ask the framework installer service to run, passing a ListenerCallback binder
 * through which the service reports back. The Proxy writes the token and the callback's binder;
 * the Stub checks the token, turns the binder back into a ListenerCallback and calls install.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of FrameworkInstallerService: install starts the framework installer and
 * reports the outcome to the listener.
 */
public interface IFrameworkInstaller extends IInterface {
    public static abstract class Stub extends Binder implements IFrameworkInstaller {
        public static IFrameworkInstaller asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFrameworkInstaller) {
                return (IFrameworkInstaller) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_install: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's callback arrives as a raw binder; asInterface wraps it in a
                    // Proxy that calls back into the caller's process, or gives null when none was
                    // sent.
                    ListenerCallback _arg0 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    install(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFrameworkInstaller {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void install(ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener goes over as a null binder, which the Stub side turns back
                    // into null.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_install, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The only call code; the service side decodes install by this value.
         */
        static final int TRANSACTION_install = (FIRST_CALL_TRANSACTION + 0);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.IFrameworkInstaller";

    public void install(ListenerCallback listener) throws RemoteException;
}
