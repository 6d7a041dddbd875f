/*
 * Carries a request's outcome from a service back to the caller's process as one of three calls: a
 * success string, a failure code with a message and optional Bundle, or a cancel. The Proxy, used
 * by the service, writes the interface token and the arguments and transacts. The Stub, extended
 * by the caller's binder classes such as ListenerBinder and GamerInfoBinder, checks the token,
 * reads the arguments in the same order and invokes its own method.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a service hands a request's outcome back to the caller.
 */
public interface ListenerCallback extends IInterface {
    public static abstract class Stub extends Binder implements ListenerCallback {

        /**
         * Null for a null binder; the caller's own object when the binder lives in this process,
         * so no parceling happens; else a Proxy that transacts with it.
         */
        public static ListenerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ListenerCallback) {
                return (ListenerCallback) iin;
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

                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // A success carries one string; a null written by the Proxy arrives as null.
                    onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // The Bundle is read with this class's loader, so Parcelable values inside it
                    // resolve against classes that loader can see; a null bundle arrives as null.
                    Bundle _arg2 = data.readBundle(getClass().getClassLoader());
                    onFailure(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    // Cancel carries nothing beyond the token.
                    onCancel();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ListenerCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    // Flags 0 make this a blocking call: the service's thread waits until the
                    // caller's onSuccess has returned.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle optionalData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    // writeBundle accepts null, which the Stub reads back as null.
                    data.writeBundle(optionalData);
                    mRemote.transact(Stub.TRANSACTION_onFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCancel, data, reply, 0);
                    // Rethrows an exception the caller's side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Both processes decode calls by these values, so neither side may change one alone.
         */
        static final int TRANSACTION_onSuccess = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFailure = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCancel = (FIRST_CALL_TRANSACTION + 2);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.ListenerCallback";

    public void onSuccess(String result) throws RemoteException;

    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) throws RemoteException;

    public void onCancel() throws RemoteException;
}
