/*
 * Binder interface with two calls that report a publish outcome: onPublished carries the mod, and
 * onPublishError carries the mod, an error code, a message and a detail bundle. PublishCallback is
 * the receiving side: onTransact reads each call's arguments and dispatches them to the abstract
 * methods. The nested Proxy is the sending side: it writes the same arguments in the same order
 * and transacts them with the remote binder. Both sides must agree on DESCRIPTOR, the transaction
 * codes and the argument order; if any of these changes on one side only, calls are misread or
 * rejected.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.content.OuyaMod;

/**
 * Binder interface through which the community content service reports how a publish ended.
 */
public interface PublishService extends IInterface {
    public static abstract class PublishCallback extends Binder implements PublishService {

        /**
         * A null binder gives null. If the binder reports a local interface of this type, that
         * object is called directly; otherwise calls are marshalled through a Proxy.
         */
        public static PublishService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PublishService) {
                return (PublishService) iin;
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
                    // Answers the standard interface query with the descriptor so that the caller
                    // can check which interface it reached.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onPublished: {
                    // Rejects the call with a SecurityException unless the caller wrote the same
                    // descriptor token, as Proxy does with writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0 = readMod(data);
                    onPublished(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onPublishError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy.onPublishError writes: the mod, then the code, the
                    // message and the bundle. The bundle is read with OuyaMod's class loader so
                    // that parcelables inside it can be loaded.
                    OuyaMod _arg0 = readMod(data);
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    Bundle _arg3 = data.readBundle(OuyaMod.class.getClassLoader());
                    onPublishError(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling, which returns false for codes
            // it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static OuyaMod readMod(Parcel data) {
            // Each mod is preceded by an int presence flag: 0 means null, and any other value
            // means a parcelled mod follows. This matches writeMod.
            return (0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null;
        }

        private static class Proxy implements PublishService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPublished(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeMod(data, mod);
                    // Flags 0 makes this a blocking two-way call. readException rethrows any
                    // exception the receiving side wrote into the reply, and on success onTransact
                    // wrote writeNoException.
                    mRemote.transact(PublishCallback.TRANSACTION_onPublished, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPublishError(OuyaMod mod, int errorCode, String error, Bundle details) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeMod(data, mod);
                    data.writeInt(errorCode);
                    data.writeString(error);
                    data.writeBundle(details);
                    mRemote.transact(PublishCallback.TRANSACTION_onPublishError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeMod(Parcel data, OuyaMod mod) {
                if (mod == null) {
                    data.writeInt(0);
                } else {
                    data.writeInt(1);
                    mod.writeToParcel(data, 0);
                }
            }
        }

        /**
         * Codes are numbered up from FIRST_CALL_TRANSACTION, so reordering or inserting a call
         * shifts the codes the other side expects.
         */
        static final int TRANSACTION_onPublished = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onPublishError = (FIRST_CALL_TRANSACTION + 1);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.PublishService";

    public void onPublished(OuyaMod mod) throws RemoteException;

    public void onPublishError(OuyaMod mod, int errorCode, String error, Bundle details) throws RemoteException;
}
