/*
 * Client and service halves of the store's binder interface. Each Proxy method writes the
 * interface token and then its arguments in declared order, and transacts with flags 0, so it
 * blocks until the service's onTransact returns. The Stub reads the same fields in the same order
 * and dispatches on the transaction code. Four codes bear names unlike the methods they carry, so
 * pair them by code: queryProductIdsByCode carries requestProductList, registerListener carries
 * requestReceipts, unregisterListener carries requestGamerUuid, and cancelListener carries
 * requestGamerInfo.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.Purchasable;

/**
 * Binder interface to the console's store service. Every answer comes back through the
 * ListenerCallback passed with the call.
 */
public interface IIapService extends IInterface {
    public static abstract class Stub extends Binder implements IIapService {
        /**
         * Null for a null binder; the service object itself when it lives in this process, so
         * calls skip parceling; otherwise a Proxy over the remote binder.
         */
        public static IIapService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IIapService) {
                return (IIapService) iin;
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
                // Answers the peer's interface query with this descriptor, without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_setTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Test mode takes no arguments; the parcel holds only the token.
                    setTestMode();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_queryProductIdsByCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // createStringArray rebuilds the array writeStringArray sent; a null array on
                    // the sending side arrives as null, and appId and flags must be read before
                    // it.
                    String[] _arg2 = data.createStringArray();
                    // A null binder, sent for a null listener, gives a null callback here, which
                    // is passed on to the implementation as it is.
                    ListenerCallback _arg3 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    requestProductList(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_purchase: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Purchasable _arg1;
                    // The purchasable is preceded by a flag: 0 means null and nothing more
                    // follows, any other value means its fields follow and CREATOR rebuilds it.
                    if ((0 != data.readInt())) {
                        _arg1 = Purchasable.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // The listener binder comes after the purchasable's fields, so it is read only
                    // once they are consumed.
                    ListenerCallback _arg2 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    purchase(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ListenerCallback _arg1 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    // This code carries requestReceipts; the Proxy's requestReceipts sends the
                    // same code.
                    requestReceipts(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ListenerCallback _arg1 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    // This code carries requestGamerUuid.
                    requestGamerUuid(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_cancelListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ListenerCallback _arg1 = ListenerCallback.Stub.asInterface(data.readStrongBinder());
                    // This code carries requestGamerInfo.
                    requestGamerInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Stands in for a service in another process; each method parcels its arguments and keeps
         * no state beyond the remote binder.
         */
        private static class Proxy implements IIapService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setTestMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the reply carries nothing but the exception
                    // status.
                    mRemote.transact(Stub.TRANSACTION_setTestMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestProductList(String appId, int flags, String[] productIds, ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeInt(flags);
                    data.writeStringArray(productIds);
                    // A null listener is sent as a null binder instead of failing here.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_queryProductIdsByCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void purchase(String appId, Purchasable purchasable, ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    // Writes the null flag the Stub reads first: 0 alone for null, otherwise 1
                    // followed by the purchasable's own fields.
                    if (purchasable == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        purchasable.writeToParcel(data, 0);
                    }
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_purchase, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestReceipts(String appId, ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Receipts go out under the registerListener code, which the Stub dispatches
                    // to requestReceipts.
                    mRemote.transact(Stub.TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestGamerUuid(String appId, ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Sent under unregisterListener, which the Stub dispatches to
                    // requestGamerUuid.
                    mRemote.transact(Stub.TRANSACTION_unregisterListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestGamerInfo(String appId, ListenerCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Sent under cancelListener, which the Stub dispatches to requestGamerInfo.
                    mRemote.transact(Stub.TRANSACTION_cancelListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION; the service decodes each call by its value,
         * so changing one breaks calls between builds that disagree on it.
         */
        static final int TRANSACTION_setTestMode = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_queryProductIdsByCode = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_purchase = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerListener = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unregisterListener = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_cancelListener = (FIRST_CALL_TRANSACTION + 5);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.IIapService";

    /**
     * Puts the store into test mode.
     */
    public void setTestMode() throws RemoteException;

    /**
     * Answers with the catalogue's products among productIds.
     */
    public void requestProductList(String appId, int flags, String[] productIds, ListenerCallback listener) throws RemoteException;

    /**
     * Buys the encrypted purchasable; the answer is encrypted with the developer's key.
     */
    public void purchase(String appId, Purchasable purchasable, ListenerCallback listener) throws RemoteException;

    /**
     * Answers with the gamer's receipts, encrypted.
     */
    public void requestReceipts(String appId, ListenerCallback listener) throws RemoteException;

    /**
     * Answers with the signed-in gamer's uuid.
     */
    public void requestGamerUuid(String appId, ListenerCallback listener) throws RemoteException;

    /**
     * Answers with the signed-in gamer's uuid and username.
     */
    public void requestGamerInfo(String appId, ListenerCallback listener) throws RemoteException;
}
