/*
 * Marshals calls to a mod-management service across process boundaries using Android's Binder.
 * Stub is the service side: onTransact takes each incoming Parcel, reads the arguments in a fixed
 * order, calls the abstract method the service implements and writes the reply. Proxy is the
 * client side: each method writes the same arguments in the same order, sends them with transact
 * under a numeric code and reads the reply. The two processes must agree on three things:
 * DESCRIPTOR, the TRANSACTION_ codes and the field order of each call, so any change has to be
 * made on both sides at once. A nullable parcelable travels behind an int marker: 1 means the
 * object's fields follow, 0 means null.
 */
package tv.zalvetra.console.internal;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.content.OuyaMod;
import tv.zalvetra.console.api.content.OuyaModScreenshot;

/**
 * The methods below are served in one process by a Stub subclass and called from another through
 * Proxy. Each may throw RemoteException when the transaction fails, for example when the peer
 * process has died.
 */
public interface ICommunityContentService extends IInterface {
    /**
     * Base class that a service extends. It is a Binder, so an instance can be passed to other
     * processes as an IBinder. Calls from other processes run on Binder pool threads, so several
     * calls may run in an implementation at the same time.
     */
    public static abstract class Stub extends Binder implements ICommunityContentService {

        /**
         * Turns a raw IBinder into this interface. queryLocalInterface returns an object only if
         * one was attached to the binder under DESCRIPTOR in this process, and calls on that
         * object then go straight to it with no Parcel copies. Otherwise a Proxy wraps the binder
         * and every call becomes a transact.
         */
        public static ICommunityContentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object attached under this descriptor that does not implement the interface
            // fails the instanceof test and falls through to a Proxy.
            if (iin != null && iin instanceof ICommunityContentService) {
                return (ICommunityContentService) iin;
            }
            // A new Proxy is built on each call. It keeps no state beyond the binder, so two
            // Proxies around one binder behave the same.
            return new Proxy(obj);
        }

        /**
         * Dispatches one incoming call by its code. Every handled case checks the interface token,
         * reads the arguments, calls the implementation, writes the no-exception header and then
         * any result, and returns true to mark the code as handled. A code not listed here goes to
         * Binder.onTransact, which handles a few system codes and returns false for the rest.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling the implementation and
                // without checking a token, because the caller may not yet know which interface
                // this is.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_isAvailable: {
                    // enforceInterface reads the token that Proxy wrote with writeInterfaceToken
                    // and throws SecurityException if it is not DESCRIPTOR. A parcel meant for
                    // another interface is therefore rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isAvailable();
                    // The status header must come before the result: Proxy calls readException
                    // first, and it consumes this header before reading the value.
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false. Proxy.isAvailable
                    // treats any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_search: {
                    data.enforceInterface(DESCRIPTOR);
                    // Proxy.search writes key, sort, categories, offset and count in that order,
                    // then the listener binder. The reads here follow the same sequence.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    // asInterface gives a Proxy of the caller's listener when the listener lives
                    // in another process, or the listener object itself when it is local. A null
                    // binder becomes a null listener and is passed to the implementation as null.
                    ICCSearchListener _arg5 = ICCSearchListener.Stub.asInterface(data.readStrongBinder());
                    // The call runs on this Binder thread while the caller waits. The reply holds
                    // only the status header, so anything the service reports back about the
                    // search has to go through the listener.
                    search(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_requestMod: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two strings, then the listener binder. This mirrors Proxy.requestMod, which
                    // writes key and uuid before the binder.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICCSearchListener _arg2 = ICCSearchListener.Stub.asInterface(data.readStrongBinder());
                    // requestMod returns nothing, so, as with search, the reply carries only the
                    // status header.
                    requestMod(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getLocalMod: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The implementation may return null. The marker written below lets
                    // Proxy.getLocalMod tell null apart from an object.
                    OuyaMod _result = getLocalMod(_arg0, _arg1);
                    reply.writeNoException();
                    // Reply layout for a found mod: status 0, marker 1, then the mod's fields. For
                    // no mod: status 0 and marker 0, with nothing after.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a
                        // return value. A Parcelable that holds resources may release them after
                        // writing.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getInstalledMods: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The list comes back untyped, and its elements must be values that
                    // Parcel.writeValue can write.
                    List _result = getInstalledMods(_arg0);
                    reply.writeNoException();
                    // writeList writes the size and then each element with a type tag. For a
                    // Parcelable element the tag is followed by the class name. A null list is
                    // written as size -1, and Proxy's readArrayList turns that back into null.
                    reply.writeList(_result);
                    return true;
                }

                case TRANSACTION_getAllMods: {
                    data.enforceInterface(DESCRIPTOR);
                    // getAllMods takes no arguments, so the parcel holds only the interface token.
                    List _result = getAllMods();
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }

                case TRANSACTION_startDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    // Proxy writes 0 for a null mod, or 1 followed by its fields. The marker
                    // decides whether CREATOR runs, so a null mod reaches the implementation as
                    // null and is not an empty object.
                    if ((0 != data.readInt())) {
                        // CREATOR builds a new OuyaMod in this process. The implementation works
                        // on this copy, not on the caller's object.
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The implementation gets a copy of the caller's mod and returns a long, which
                    // is sent back unchanged.
                    long _result = startDownload(_arg0);
                    reply.writeNoException();
                    // The result is written as a full 64-bit value. Proxy.startDownload reads it
                    // with readLong, and both sides must keep the same width.
                    reply.writeLong(_result);
                    return true;
                }

                case TRANSACTION_removeMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        // Same marker rule as startDownload: the object is rebuilt only when the
                        // marker is nonzero.
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // removeMod is void, so the reply holds only the status header and
                    // Proxy.removeMod reads nothing after readException.
                    removeMod(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getDownloadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // An int result, read by Proxy.getDownloadProgress with readInt right after
                    // the status header.
                    int _result = getDownloadProgress(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_createMod: {
                    data.enforceInterface(DESCRIPTOR);
                    // createMod takes no arguments. Its result uses the same null marker as
                    // getLocalMod.
                    OuyaMod _result = createMod();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_saveMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The implementation receives a fresh copy built from the parcel. Any changes
                    // it makes stay in this process until the copy is written back below.
                    boolean _result = saveMod(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    // The server sends its copy of mod back after the boolean result, behind its
                    // own 1/0 presence marker. Proxy.saveMod reads the result first and
                    // then this copy, so the two writes must stay in this order. Changes the
                    // service makes to the object reach the caller this way.
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_deleteMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Unlike saveMod, no copy of mod is written back, so changes the
                    // implementation makes to it never reach the caller.
                    boolean _result = deleteMod(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_publishMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        // The mod block is read first, then the nonce and signature strings.
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // The fourth argument comes in as a binder written by Proxy.publishMod after
                    // the two strings. The read order must stay mod, nonce, signature, then this
                    // binder.
                    PublishService _arg3 = PublishService.PublishCallback.asInterface(data.readStrongBinder());
                    // The boolean result is the only value in the reply after the status header.
                    boolean _result = publishMod(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_unpublishMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The unpublish listener binder comes right after the mod block, matching
                    // Proxy.unpublishMod. A null binder gives a null listener.
                    ICCUnpublishListener _arg1 = ICCUnpublishListener.Stub.asInterface(data.readStrongBinder());
                    // The boolean result is written after the status header. The listener is not
                    // written back.
                    boolean _result = unpublishMod(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_stageForEdit: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // stageForEdit is void and gets only the mod copy. Nothing about the mod is
                    // returned to the caller.
                    stageForEdit(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_rateMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // rateMod sends no value besides the mod, and the reply carries only the
                    // status header.
                    rateMod(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_flagMod: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // flagMod has the same shape as rateMod: one nullable mod in, nothing out.
                    flagMod(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_createFile: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The path string comes after the mod and its marker, matching the write order
                    // in Proxy.createFile.
                    String _arg1 = data.readString();
                    // The implementation may return null. The marker below lets Proxy.createFile
                    // return null to the caller in that case.
                    Uri _result = createFile(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The Uri is written with Uri.writeToParcel, and Proxy.createFile rebuilds
                        // it with Uri.CREATOR.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_openFile: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Same layout as createFile: mod block, then the file name string. The two
                    // calls differ only in their transaction code.
                    String _arg1 = data.readString();
                    // A null Uri from the implementation is sent as a lone 0 marker.
                    Uri _result = openFile(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_deleteFile: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The file name is read after the mod block, as Proxy.deleteFile writes it.
                    String _arg1 = data.readString();
                    // deleteFile is void, so no result follows the status header.
                    deleteFile(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getModScreenshotUri: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The screenshot id string follows the mod block.
                    String _arg1 = data.readString();
                    // The result uses the same Uri marker layout as createFile and openFile.
                    Uri _result = getModScreenshotUri(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_deleteScreenshot: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Read order is the mod block, then the screenshot id. The reply carries no
                    // result.
                    String _arg1 = data.readString();
                    deleteScreenshot(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getModScreenshotUris: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaMod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = OuyaMod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The implementation may return null or an array that holds null entries.
                    Uri[] _result = getModScreenshotUris(_arg0);
                    reply.writeNoException();
                    // writeTypedArray writes the length and then, for each element, a 1/0 marker
                    // and its fields, with no class names. For example, two Uris are written as
                    // length 2, marker 1 and the first Uri, then marker 1 and the second Uri. A
                    // null array is written as length -1, and Proxy's createTypedArray returns
                    // null for it.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case TRANSACTION_loadScreenshot: {
                    data.enforceInterface(DESCRIPTOR);
                    OuyaModScreenshot _arg0;
                    if ((0 != data.readInt())) {
                        // The argument here is an OuyaModScreenshot, so its own CREATOR is used,
                        // not OuyaMod's.
                        _arg0 = OuyaModScreenshot.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Proxy wrote the binder from cb.asBinder(). It is turned back into an
                    // ImageService through ImageService.ImageCallback.asInterface, and a null
                    // binder gives null.
                    ImageService _arg1 = ImageService.ImageCallback.asInterface(data.readStrongBinder());
                    loadScreenshot(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeModByKey: {
                    data.enforceInterface(DESCRIPTOR);
                    // This call identifies a mod only by its key string, while removeMod sends the
                    // whole mod object.
                    String _arg0 = data.readString();
                    removeModByKey(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_searchWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    ICCSearchListener _arg5 = ICCSearchListener.Stub.asInterface(data.readStrongBinder());
                    // Here flags is read after the listener binder because
                    // Proxy.searchWithFlags writes it after the binder. Every read in a case
                    // must match the proxy's write order and types exactly. Reading flags first
                    // would take the binder slot as an int and shift every later value.
                    int _arg6 = data.readInt();
                    // All seven values pass to the implementation in declaration order. The reply
                    // holds only the status header.
                    searchWithFlags(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_requestModWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICCSearchListener _arg2 = ICCSearchListener.Stub.asInterface(data.readStrongBinder());
                    // The order must match Proxy.requestModWithFlags: two strings, the
                    // listener binder, then flags.
                    int _arg3 = data.readInt();
                    // Like requestMod, the reply carries only the status header.
                    requestModWithFlags(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getLocalModWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // flags follows the two strings, the order in which Proxy.getLocalModWithFlags
                    // writes them.
                    int _arg2 = data.readInt();
                    // The result uses the same null-marker layout as getLocalMod.
                    OuyaMod _result = getLocalModWithFlags(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getInstalledModsWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The search string comes first and the flags int second.
                    int _arg1 = data.readInt();
                    // The list is written with writeList, as for getInstalledMods, so a null list
                    // comes back to the caller as null.
                    List _result = getInstalledModsWithFlags(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }

                case TRANSACTION_getModsByCategory: {
                    data.enforceInterface(DESCRIPTOR);
                    // The category int is the only argument after the token.
                    int _arg0 = data.readInt();
                    List _result = getModsByCategory(_arg0);
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }

                case TRANSACTION_createModWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // flags is the only argument. The result uses the same marker layout as
                    // createMod.
                    OuyaMod _result = createModWithFlags(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

            }
            // Binder.onTransact handles a few system codes and returns false for any other code,
            // which Binder reports to the caller as an unknown transaction.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset. Android defines
         * FIRST_CALL_TRANSACTION as 1, so isAvailable is 1 and createModWithFlags is 1 + 30 = 31.
         * The offsets run 0 to 30 with no gaps, split between this block and the one after Proxy.
         * Both processes must agree on every value. Renumbering one makes a peer built with the
         * old value reach a different method with misaligned arguments.
         */
        static final int TRANSACTION_getLocalModWithFlags = (FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_getInstalledModsWithFlags = (FIRST_CALL_TRANSACTION + 28);
        /**
         * Offset 0, so isAvailable's code is FIRST_CALL_TRANSACTION itself.
         */
        static final int TRANSACTION_isAvailable = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getModsByCategory = (FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_createModWithFlags = (FIRST_CALL_TRANSACTION + 30);

        /**
         * The client side, holding only the remote binder. Each method obtains two pooled Parcels,
         * writes the token and arguments, transacts with flags 0, checks the status header, reads
         * any result and recycles both parcels in finally. Flags 0 makes the call synchronous, so
         * the calling thread blocks until the service's onTransact has returned.
         */
        private static class Proxy implements ICommunityContentService {
            /**
             * The service's binder. It is assigned only in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                // Parcel.obtain takes parcels from a shared pool. Both are returned by recycle in
                // finally, even when transact throws, and must not be used after that.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    // The token must be the first thing in the parcel, because the Stub's
                    // enforceInterface reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the reply is filled. A failed transaction, such as one to a
                    // dead service process, throws RemoteException here, and finally still
                    // recycles both parcels.
                    mRemote.transact(Stub.TRANSACTION_isAvailable, data, reply, 0);
                    // readException rethrows an exception the service reported in the reply
                    // header. Otherwise it consumes the zero header that writeNoException wrote,
                    // so the next read lines up with the result.
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // result is assigned only when every read succeeded. If anything threw, the
                // exception propagates and this return is never reached.
                return result;
            }

            @Override
            public void search(String key, String sort, String categories, int offset, int count, ICCSearchListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(sort);
                    data.writeString(categories);
                    data.writeInt(offset);
                    data.writeInt(count);
                    // A null listener is sent as a null binder. Otherwise asBinder gives the
                    // object the service will hold and call back through.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // No result is read after readException because the Stub writes none for
                    // search.
                    mRemote.transact(Stub.TRANSACTION_search, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestMod(String key, String uuid, ICCSearchListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(uuid);
                    // The binder follows the two strings, matching the read order in the Stub's
                    // requestMod case.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_requestMod, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public OuyaMod getLocalMod(String column, String uuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OuyaMod result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(column);
                    data.writeString(uuid);
                    mRemote.transact(Stub.TRANSACTION_getLocalMod, data, reply, 0);
                    reply.readException();
                    // Reads the presence marker. A 0 means the service returned null, and nothing
                    // follows it.
                    if (0 != reply.readInt()) {
                        result = OuyaMod.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getInstalledMods(String term) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(term);
                    mRemote.transact(Stub.TRANSACTION_getInstalledMods, data, reply, 0);
                    reply.readException();
                    // The class loader of this Proxy class is used to load element classes by the
                    // names written in the reply. A class it cannot load makes the read fail with
                    // BadParcelableException.
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    // readArrayList returns null when the service sent a null list (size -1).
                    // Otherwise it returns a new ArrayList.
                    result = reply.readArrayList(cl);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getAllMods() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAllMods, data, reply, 0);
                    reply.readException();
                    // Same loading rule as getInstalledMods. Elements are rebuilt from their class
                    // names in the reply.
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    result = reply.readArrayList(cl);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long startDownload(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null mod goes as 0 alone. A present mod goes as 1 followed by its fields,
                    // written with flags 0 because it is an argument, not a return value.
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                    // The read must match the writeLong in the startDownload case. Reading an int
                    // here would take only half of the value.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void removeMod(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same marker encoding as startDownload. The Stub reads the marker before
                    // deciding whether to build an object.
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_removeMod, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDownloadProgress(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getDownloadProgress, data, reply, 0);
                    reply.readException();
                    // Reads the int result that follows the status header.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OuyaMod createMod() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OuyaMod result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_createMod, data, reply, 0);
                    reply.readException();
                    // The service may return null, which arrives as marker 0 and becomes null
                    // here.
                    if (0 != reply.readInt()) {
                        result = OuyaMod.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean saveMod(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_saveMod, data, reply, 0);
                    reply.readException();
                    // The reply layout for a non-null mod is status 0, result as 1 or 0, marker 1,
                    // then the mod's fields. The result int must be read before the marker.
                    result = (0 != reply.readInt());
                    if (0 != reply.readInt()) {
                        // readFromParcel overwrites the caller's own mod in place with the
                        // service's copy, so the caller sees the changes through the object it
                        // passed in. When mod was null, the service's copy is also null and it
                        // sends 0 instead.
                        mod.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean deleteMod(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_deleteMod, data, reply, 0);
                    reply.readException();
                    // Only the boolean result is read. Any changes the service made to its copy of
                    // mod do not return.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean publishMod(OuyaMod mod, String nonce, String signature, PublishService publishService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // The nonce and signature strings come after the mod block and before the
                    // callback binder.
                    data.writeString(nonce);
                    data.writeString(signature);
                    // A null publishService goes as a null binder, and the Stub then passes null
                    // to the implementation.
                    data.writeStrongBinder((publishService != null) ? publishService.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_publishMod, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean unpublishMod(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // The listener binder comes directly after the mod block, with no strings
                    // between them.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unpublishMod, data, reply, 0);
                    reply.readException();
                    // The boolean result is the only value after the status header.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void stageForEdit(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null mod is sent as 0. The service then receives null and must handle it.
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_stageForEdit, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void rateMod(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // rateMod is void, so only readException runs on the reply.
                    mRemote.transact(Stub.TRANSACTION_rateMod, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flagMod(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // flagMod has the same layout as rateMod and differs only in its transaction
                    // code.
                    mRemote.transact(Stub.TRANSACTION_flagMod, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Uri createFile(OuyaMod mod, String filename) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // The file name is written after the mod block, where the Stub's createFile
                    // case reads it.
                    data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_createFile, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        // Uri.CREATOR rebuilds the Uri from the fields that Uri.writeToParcel
                        // wrote in the service process.
                        result = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Uri openFile(OuyaMod mod, String filename) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // Same argument layout as createFile: mod block, then the file name.
                    data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_openFile, data, reply, 0);
                    reply.readException();
                    // A zero marker means the service returned no Uri, and the caller gets null.
                    if (0 != reply.readInt()) {
                        result = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void deleteFile(OuyaMod mod, String filename) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // File name last. The reply holds nothing after the status header.
                    data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_deleteFile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Uri getModScreenshotUri(OuyaMod mod, String screenshotUuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // The screenshot id string follows the mod block.
                    data.writeString(screenshotUuid);
                    mRemote.transact(Stub.TRANSACTION_getModScreenshotUri, data, reply, 0);
                    reply.readException();
                    // The result uses the same Uri marker layout as createFile.
                    if (0 != reply.readInt()) {
                        result = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void deleteScreenshot(OuyaMod mod, String screenshotUuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    // Same layout as getModScreenshotUri, but no result is read.
                    data.writeString(screenshotUuid);
                    mRemote.transact(Stub.TRANSACTION_deleteScreenshot, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Uri[] getModScreenshotUris(OuyaMod mod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mod == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        mod.writeToParcel(data, 0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getModScreenshotUris, data, reply, 0);
                    reply.readException();
                    // createTypedArray reads the length, then a 1/0 marker and fields for each
                    // element. A length of -1 yields null, and a 0 marker yields a null entry.
                    result = reply.createTypedArray(Uri.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void loadScreenshot(OuyaModScreenshot screenshot, ImageService cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The screenshot uses the same 1/0 marker encoding as a mod, written with its
                    // own writeToParcel.
                    if (screenshot == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        screenshot.writeToParcel(data, 0);
                    }
                    // The callback binder follows the screenshot block. A null cb is sent as a
                    // null binder.
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_loadScreenshot, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeModByKey(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The key is the only argument, and no result is read back.
                    data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_removeModByKey, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void searchWithFlags(String key, String sort, String categories, int offset, int count, ICCSearchListener listener, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(sort);
                    data.writeString(categories);
                    data.writeInt(offset);
                    data.writeInt(count);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // flags goes last, after the binder, so the layout up to the binder is the
                    // same as search.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_searchWithFlags, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestModWithFlags(String key, String uuid, ICCSearchListener listener, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(uuid);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // flags follows the listener binder. Everything before it matches requestMod.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_requestModWithFlags, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public OuyaMod getLocalModWithFlags(String column, String uuid, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OuyaMod result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(column);
                    data.writeString(uuid);
                    // flags is written after the two strings, the last argument in this call.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_getLocalModWithFlags, data, reply, 0);
                    reply.readException();
                    // The null marker is handled as in getLocalMod.
                    if (0 != reply.readInt()) {
                        result = OuyaMod.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getInstalledModsWithFlags(String search, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(search);
                    // The search string is written first, then flags, matching the Stub's reads.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_getInstalledModsWithFlags, data, reply, 0);
                    reply.readException();
                    // Elements are loaded with this class's loader, as in getInstalledMods.
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    result = reply.readArrayList(cl);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getModsByCategory(int category) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The category int is the only argument.
                    data.writeInt(category);
                    mRemote.transact(Stub.TRANSACTION_getModsByCategory, data, reply, 0);
                    reply.readException();
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    result = reply.readArrayList(cl);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OuyaMod createModWithFlags(int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OuyaMod result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // flags is the only argument. The result uses the same null marker as
                    // createMod.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_createModWithFlags, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = OuyaMod.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

        }

        /**
         * These codes and the block above together cover offsets 0 through 30, each used exactly
         * once. The order of declaration does not matter, because each value comes from its
         * offset: for example, saveMod is 1 + 10 = 11 and loadScreenshot is 1 + 23 = 24.
         */
        static final int TRANSACTION_getLocalMod = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestMod = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_saveMod = (FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_createMod = (FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_loadScreenshot = (FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_openFile = (FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_removeMod = (FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_removeModByKey = (FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_deleteFile = (FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_rateMod = (FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_deleteScreenshot = (FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_getModScreenshotUris = (FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_requestModWithFlags = (FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_getAllMods = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unpublishMod = (FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_getDownloadProgress = (FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_deleteMod = (FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_createFile = (FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_flagMod = (FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_stageForEdit = (FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getInstalledMods = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_publishMod = (FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_startDownload = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getModScreenshotUri = (FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_searchWithFlags = (FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_search = (FIRST_CALL_TRANSACTION + 1);
    }
    /**
     * Identifies this interface on the wire. Every Proxy call writes it, the Stub checks it with
     * enforceInterface, and the Stub returns it for INTERFACE_TRANSACTION. It must be identical in
     * both processes, or every call fails with SecurityException.
     */
    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.ICommunityContentService";

    /**
     * The only call with no arguments and a boolean result. The caller still waits for a full
     * round trip.
     */
    public boolean isAvailable() throws RemoteException;

    /**
     * offset and count are passed through as plain ints, and this layer does not check their
     * range. The listener may be null.
     */
    public void search(String key, String sort, String categories, int offset, int count, ICCSearchListener listener) throws RemoteException;

    /**
     * Like search, this call returns nothing directly. The listener binder is its only path back
     * to the caller.
     */
    public void requestMod(String key, String uuid, ICCSearchListener listener) throws RemoteException;

    /**
     * May return null, which the caller receives as null through the 0 marker.
     */
    public OuyaMod getLocalMod(String column, String uuid) throws RemoteException;

    /**
     * Returns an untyped List whose elements must be writable by Parcel.writeValue and loadable by
     * the Proxy's class loader.
     */
    public List getInstalledMods(String term) throws RemoteException;

    /**
     * Same list rules as getInstalledMods, with no filter argument.
     */
    public List getAllMods() throws RemoteException;

    /**
     * The mod may be null and is sent behind a 1/0 marker.
     */
    public long startDownload(OuyaMod mod) throws RemoteException;

    /**
     * The mod is sent as a copy. The caller's object is not changed by this call.
     */
    public void removeMod(OuyaMod mod) throws RemoteException;

    /**
     * The int result is passed back exactly as the implementation returns it.
     */
    public int getDownloadProgress(OuyaMod mod) throws RemoteException;

    /**
     * May return null.
     */
    public OuyaMod createMod() throws RemoteException;

    /**
     * When called through Proxy, the caller's mod is overwritten in place with the service's copy
     * after the call returns.
     */
    public boolean saveMod(OuyaMod mod) throws RemoteException;

    /**
     * The caller's mod is left unchanged, since no copy is written back.
     */
    public boolean deleteMod(OuyaMod mod) throws RemoteException;

    /**
     * Sends the mod, two strings and a callback binder, in that order. Any argument may be null.
     */
    public boolean publishMod(OuyaMod mod, String nonce, String signature, PublishService publishService) throws RemoteException;

    /**
     * The listener may be null and is sent as a null binder in that case.
     */
    public boolean unpublishMod(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException;

    /**
     * void, and the mod is passed as a copy.
     */
    public void stageForEdit(OuyaMod mod) throws RemoteException;

    /**
     * void, and only the mod is sent.
     */
    public void rateMod(OuyaMod mod) throws RemoteException;

    /**
     * void. It has the same layout as rateMod but its own transaction code.
     */
    public void flagMod(OuyaMod mod) throws RemoteException;

    /**
     * May return null, which the caller receives as null.
     */
    public Uri createFile(OuyaMod mod, String filename) throws RemoteException;

    /**
     * Same arguments as createFile, and it may also return null.
     */
    public Uri openFile(OuyaMod mod, String filename) throws RemoteException;

    /**
     * No result. The file name travels after the mod.
     */
    public void deleteFile(OuyaMod mod, String filename) throws RemoteException;

    /**
     * May return null.
     */
    public Uri getModScreenshotUri(OuyaMod mod, String screenshotUuid) throws RemoteException;

    /**
     * No result. The screenshot id travels after the mod.
     */
    public void deleteScreenshot(OuyaMod mod, String screenshotUuid) throws RemoteException;

    /**
     * May return null, and entries of the array may also be null.
     */
    public Uri[] getModScreenshotUris(OuyaMod mod) throws RemoteException;

    /**
     * The screenshot and the callback may each be null.
     */
    public void loadScreenshot(OuyaModScreenshot screenshot, ImageService cb) throws RemoteException;

    /**
     * Identifies the mod by key alone, with no parcelable sent.
     */
    public void removeModByKey(String key) throws RemoteException;

    /**
     * Same arguments as search, with an extra flags int sent last. It uses its own
     * transaction code, so callers of search are unaffected.
     */
    public void searchWithFlags(String key, String sort, String categories, int offset, int count, ICCSearchListener listener, int flags) throws RemoteException;

    /**
     * Same as requestMod, with an extra flags int sent after the listener.
     */
    public void requestModWithFlags(String key, String uuid, ICCSearchListener listener, int flags) throws RemoteException;

    /**
     * Same as getLocalMod, with a flags int sent after the two strings. It has its own transaction
     * code.
     */
    public OuyaMod getLocalModWithFlags(String column, String uuid, int flags) throws RemoteException;

    /**
     * Same list rules as getInstalledMods, with flags sent after the search string.
     */
    public List getInstalledModsWithFlags(String search, int flags) throws RemoteException;

    /**
     * The only argument is an int category. The list is returned with the same rules as
     * getAllMods.
     */
    public List getModsByCategory(int category) throws RemoteException;

    /**
     * Same as createMod, but takes a flags int, and may return null.
     */
    public OuyaMod createModWithFlags(int flags) throws RemoteException;
}
