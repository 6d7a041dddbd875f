/*
 * Carries a screenshot image, or a notice that it could not be loaded, from the community content
 * service to a listener in another process. Here the Stub is the abstract ImageCallback class that
 * the receiver extends, and Proxy is the sending side. A loaded image crosses as a null flag
 * followed by the bitmap's parcel, while a failure carries only the interface token.
 */
package tv.zalvetra.console.internal;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the community content service hands back a screenshot's image,
 * or says it could not load it.
 */
public interface ImageService extends IInterface {
    public static abstract class ImageCallback extends Binder implements ImageService {

        /**
         * Returns null for a null binder, the local callback when it lives in this process, else a
         * Proxy.
         */
        public static ImageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ImageService) {
                return (ImageService) iin;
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

                case TRANSACTION_onImageLoaded: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap _arg0;
                    // Zero means the sender had no bitmap, and onImageLoaded is then called with
                    // null rather than onImageFailed; any other value means a bitmap follows.
                    if ((0 != data.readInt())) {
                        _arg0 = Bitmap.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onImageLoaded(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onImageFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // A failure carries no reason, so the receiver learns only that loading
                    // failed.
                    onImageFailed();
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ImageService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onImageLoaded(Bitmap bitmap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 0 alone for null, or 1 and then the bitmap's parcel, matching the
                    // flag the ImageCallback side reads.
                    if (bitmap == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    }
                    mRemote.transact(ImageCallback.TRANSACTION_onImageLoaded, data, reply, 0);
                    // Rethrows an exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onImageFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(ImageCallback.TRANSACTION_onImageFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The receiver dispatches by these values, so both processes must use the same ones.
         */
        static final int TRANSACTION_onImageLoaded = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onImageFailed = (FIRST_CALL_TRANSACTION + 1);
    }

    public static final String DESCRIPTOR = "tv.zalvetra.console.internal.ImageService";

    public void onImageLoaded(Bitmap bitmap) throws RemoteException;

    public void onImageFailed() throws RemoteException;
}
