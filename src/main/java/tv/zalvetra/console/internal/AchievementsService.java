/*
 * Defines a Binder IPC contract for achievement calls and the two sides that carry it between
 * processes. A caller turns an IBinder into an AchievementsService with asInterface. That gives
 * back the local object when the binder lives in the same process and otherwise wraps it in a
 * proxy. The proxy writes the interface token and the arguments into a Parcel and sends them under
 * a fixed transaction code. The stub's onTransact checks the token, reads the arguments back in
 * the same order and calls the concrete implementation. Only isAvailable returns data in the
 * reply; the other calls return only exception status.
 */
package tv.zalvetra.console.internal;

/**
 * Any of these methods can throw RemoteException when the call crosses a process boundary and the
 * transaction fails.
 */
public interface AchievementsService extends android.os.IInterface
{
    boolean isAvailable() throws android.os.RemoteException;
    void registerListener(String listenerId, ListenerCallback callback) throws android.os.RemoteException;
    void fetchAchievements(String listenerId, String developerId, String status, FetchCallback callback) throws android.os.RemoteException;
    void unlockAchievement(String listenerId, String developerId, String achievementId, AchievementCallback callback) throws android.os.RemoteException;
    void setProgress(String listenerId, String achievementId) throws android.os.RemoteException;
    void updateProgress(String listenerId, String achievementId, String step, int steps, AchievementCallback callback) throws android.os.RemoteException;
    void resetProgress(String listenerId) throws android.os.RemoteException;
    void requestProgress(String listenerId, String developerId, int flags, ProgressCallback callback) throws android.os.RemoteException;
    /**
     * Server-side base class: a concrete service extends it and implements the eight methods,
     * while this class decodes the incoming transactions and routes each one to the matching
     * method.
     */
    public static abstract class AchievementsStub extends android.os.Binder implements AchievementsService
    {
        /**
         * Interface token that the proxy writes first and that enforceInterface checks in
         * onTransact. Both sides must use the identical string, or the call is rejected with an
         * exception before any argument is read.
         */
        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IAchievementsService";
        /**
         * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, so isAvailable is code 1 and
         * requestProgress is code 8. The numbering follows this list, not the method order in the
         * interface: setProgress is code 4 and unlockAchievement is code 5. Client and service
         * must agree on every value.
         */
        static final int TRANSACTION_isAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_fetchAchievements = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unlockAchievement = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_updateProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_resetProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_requestProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Returns null for a null binder. queryLocalInterface yields a local object only when the
         * binder belongs to this process, so in-process callers skip marshalling completely. Any
         * other binder is wrapped in a new proxy.
         */
        public static AchievementsService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local object that answers to the descriptor but does
            // not implement this interface; such a binder falls through to the proxy.
            if (((iin != null) && (iin instanceof AchievementsService))) {
                return ((AchievementsService) iin);
            }
            return new AchievementsProxy(obj);
        }

        /**
         * Handles one incoming transaction by its code. For each known code it checks the token
         * and reads the arguments in exactly the order the proxy wrote them. It then calls the
         * implementation and writes a no-exception header, so the proxy's readException returns
         * normally. It returns true when it handled the code.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // INTERFACE_TRANSACTION is the framework's descriptor query. It is answered
                // without a token check by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isAvailable:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isAvailable();
                    reply.writeNoException();
                    // Booleans travel as ints: true becomes 1 and false becomes 0, and the proxy
                    // turns them back with 0 != value.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw IBinder and is wrapped by the callback type's
                    // own asInterface; that includes the case where the proxy sent a null binder.
                    this.registerListener(data.readString(), tv.zalvetra.console.internal.ListenerCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchAchievements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The three strings are read in sequence and bound by position to listenerId,
                    // developerId and status, matching the three writeString calls in the proxy's
                    // fetchAchievements.
                    this.fetchAchievements(data.readString(), data.readString(), data.readString(), tv.zalvetra.console.internal.FetchCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // setProgress carries two strings and no callback, so the reply holds nothing
                    // but the exception header.
                    this.setProgress(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unlockAchievement:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.unlockAchievement(data.readString(), data.readString(), data.readString(), tv.zalvetra.console.internal.AchievementCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order here (three strings, then an int, then a binder) must stay
                    // identical to the proxy's write order. Adding or reordering a field on one
                    // side alone shifts every later read.
                    this.updateProgress(data.readString(), data.readString(), data.readString(), data.readInt(), tv.zalvetra.console.internal.AchievementCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetProgress(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // requestProgress reads two strings, then the int flags, then the callback
                    // binder.
                    this.requestProgress(data.readString(), data.readString(), data.readInt(), tv.zalvetra.console.internal.ProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes that none of the cases above handle go to Binder.onTransact, which covers the
            // framework's own codes and otherwise reports the transaction as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AchievementsProxy implements AchievementsService
        {
            /**
             * The remote binder that every call is sent through; asBinder returns it, so this
             * proxy can itself be passed on to another process.
             */
            private android.os.IBinder mRemote;

            AchievementsProxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public boolean isAvailable() throws android.os.RemoteException
            {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // so they are recycled even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: transact returns only after the remote
                    // onTransact has written the reply.
                    mRemote.transact(TRANSACTION_isAvailable, _data, _reply, 0);
                    // readException rethrows any exception the service recorded in the reply, so
                    // the result int is read only after a normal return.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerListener(String listenerId, ListenerCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    // A null callback is sent as a null binder rather than failing here. Otherwise
                    // the callback's own binder is sent, so the service can call back into this
                    // process.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_registerListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchAchievements(String listenerId, String developerId, String achievementId, FetchCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    _data.writeString(developerId);
                    _data.writeString(achievementId);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_fetchAchievements, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setProgress(String listenerId, String achievementId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    _data.writeString(achievementId);
                    mRemote.transact(TRANSACTION_setProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unlockAchievement(String listenerId, String developerId, String achievementId, AchievementCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    _data.writeString(developerId);
                    _data.writeString(achievementId);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_unlockAchievement, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateProgress(String listenerId, String developerId, String achievementId, int steps, AchievementCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    _data.writeString(developerId);
                    _data.writeString(achievementId);
                    // steps is written between the three strings and the callback, which is the
                    // same position where the stub reads its int.
                    _data.writeInt(steps);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_updateProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetProgress(String listenerId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    mRemote.transact(TRANSACTION_resetProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestProgress(String listenerId, String developerId, int statusFlags, ProgressCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listenerId);
                    _data.writeString(developerId);
                    // statusFlags goes out as a plain int in third position; nothing here
                    // interprets its bits.
                    _data.writeInt(statusFlags);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_requestProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
