package tv.zalvetra.console.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Starts the framework installer that InstallerFactory picks and tells the caller's listener how
 * it went: onSuccess with what was started, or onFailure with a code and a message.
 */
public class FrameworkInstallerService extends Service {
    static final int ERROR_NOT_LAUNCHABLE = 3001;
    static final int ERROR_LAUNCH_FAILED = 3002;

    private final IFrameworkInstaller.Stub binder = new IFrameworkInstaller.Stub() {
        @Override
        public void install(final ListenerCallback listener) {
            // picking the installer asks the web service and may unpack a file, so it runs off
            // the caller's thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runInstaller(listener);
                }
            }).start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void runInstaller(final ListenerCallback listener) {
        Launchable installer = InstallerFactory.createInstaller(this);
        if (!installer.isLaunchable()) {
            fail(listener, ERROR_NOT_LAUNCHABLE, "No framework installer available");
            return;
        }

        installer.launch(new StatusCallback() {
            @Override
            public void onSuccess(String started) {
                try {
                    listener.onSuccess(started);
                } catch (RemoteException e) {
                    Log.w("FrameworkInstaller", "Unable to report the install", e);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                fail(listener, ERROR_LAUNCH_FAILED, errorMessage);
            }
        });
    }

    private static void fail(ListenerCallback listener, int errorCode, String errorMessage) {
        try {
            listener.onFailure(errorCode, errorMessage, null);
        } catch (RemoteException e) {
            Log.w("FrameworkInstaller", "Unable to report the install failure", e);
        }
    }
}
