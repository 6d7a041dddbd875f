/*
 * Carries search results from the community content service to a listener in another process. The
 * Proxy, held by the sending side, writes the interface token and then each argument into a parcel
 * and transacts. The Stub, extended by the receiver, checks the token, reads the arguments back in
 * the same order and calls its own onResults or onStatus. Both sides must agree on the transaction
 * codes and on the argument order, or values are read into the wrong parameters.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.content.OuyaMod;

/**
 * Binder interface through which the community content service hands back the mods a search or
 * lookup found, or the status that ended it.
 */
public interface ICCSearchListener extends IInterface {
    public static abstract class Stub extends Binder implements ICCSearchListener {

        /**
         * Yields null for a null binder, the object itself when the binder lives in this process
         * so calls skip parceling, and otherwise a Proxy that transacts with the remote binder.
         */
        public static ICCSearchListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICCSearchListener) {
                return (ICCSearchListener) iin;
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

                case TRANSACTION_onResults: {
                    // Fails with a SecurityException unless the parcel begins with this
                    // interface's token, which every Proxy call writes first.
                    data.enforceInterface(DESCRIPTOR);
                    // The mods are rebuilt through OuyaMod's own class loader, which finds its CREATOR.
                    List _arg0 = data.readArrayList(OuyaMod.class.getClassLoader());
                    // The count is read after the list, as the Proxy writes it, and is passed on
                    // as sent without being checked against the list's size.
                    int _arg1 = data.readInt();
                    onResults(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    onStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICCSearchListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResults(List mods, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeList records each element's type with it, so the Stub can rebuild
                    // OuyaMod entries with the class loader it is given.
                    data.writeList(mods);
                    data.writeInt(count);
                    mRemote.transact(Stub.TRANSACTION_onResults, data, reply, 0);
                    // Rethrows on this side an exception the receiver wrote into the reply instead
                    // of writeNoException.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws, so they must not
                    // be used after this call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatus(int errorCode, String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_onStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onResults = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStatus = (FIRST_CALL_TRANSACTION + 1);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.ICCSearchListener";

    public void onResults(List mods, int count) throws RemoteException;

    public void onStatus(int errorCode, String error) throws RemoteException;
}
