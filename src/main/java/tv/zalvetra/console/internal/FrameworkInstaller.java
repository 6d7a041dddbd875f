/*
 * Asks a bound FrameworkInstallerService to install the framework and reports the outcome to an
 * OuyaResponseListener. installFramework binds the service on a new thread. Once the service
 * connects, it receives a ListenerBinder around the wrapper listener that ResponseConnection
 * builds. Each wrapper callback delivers the outcome and then unbinds. A success is stored in the
 * static cachedResult, and later calls answer from it at once without binding.
 */
package tv.zalvetra.console.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import tv.zalvetra.console.api.OuyaResponseListener;

/**
 * Requests a framework install through FrameworkInstallerService and caches a successful outcome.
 * A failed or cancelled install is only delivered, so the next request tries again.
 */
public class FrameworkInstaller {
    public enum InstallStatus {
        UNKNOWN,
        UPDATE_SUGGESTED,
        UPDATE_REQUIRED,
        NO_UPDATE_REQUIRED,
        FRAMEWORK_REQUIRED_TO_CONTINUE
    }

    /**
     * Null until the first successful install, and never set for a failure or a cancel.
     */
    private static CachedResult cachedResult;

    /**
     * Holds one outcome: a success with its result, a cancel, or a failure with code, message and
     * extras. deliver replays that outcome to any listener.
     */
    private static class CachedResult {
        private int code;
        private String message;
        private Bundle extras;

        private Object result;

        private boolean success;
        private boolean cancelled;

        /**
         * The no-argument form records a cancel.
         */
        public CachedResult() {
            cancelled = true;
        }

        public CachedResult(Object result) {
            this.result = result;
            success = true;
        }

        public CachedResult(int code, String message, Bundle extras) {
            success = false;
            this.code = code;
            this.message = message;
            this.extras = extras;
        }

        /**
         * success is checked before cancelled. The stored result is cast to T without a runtime
         * check.
         */
        public <T> void deliver(OuyaResponseListener<T> listener) {
            if (success) {
                listener.onSuccess((T) result);
            } else if (cancelled) {
                listener.onCancel();
            } else {
                listener.onFailure(code, message, extras);
            }
        }
    }

    private abstract static class ResponseConnection<T> implements ServiceConnection {
        private Context context;
        private OuyaResponseListener<T> listener;

        public ResponseConnection(final Context context, final OuyaResponseListener<T> listener) {
            this.context = context;

            // The wrapper forwards each outcome to the caller's listener and then unbinds this
            // connection, so the service stays bound only until it reports once.
            this.listener = new OuyaResponseListener<T>() {
                @Override
                public void onSuccess(T t) {
                    Log.d("FrameworkInstaller", "Wrapper Notifying success");
                    // Only success is cached; the failure and cancel branches deliver a fresh
                    // CachedResult that is then discarded.
                    cachedResult = new CachedResult(t);
                    cachedResult.deliver(listener);

                    context.unbindService(ResponseConnection.this);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
                    Log.d("FrameworkInstaller", "Wrapper Notifying failure");
                    new CachedResult(errorCode, errorMessage, errorBundle).deliver(listener);

                    context.unbindService(ResponseConnection.this);
                }

                @Override
                public void onCancel() {
                    new CachedResult().deliver(listener);

                    context.unbindService(ResponseConnection.this);
                }
            };
        }

        public OuyaResponseListener<T> getListener() {
            return listener;
        }
    }

    public static void installFramework(Context context, final OuyaResponseListener<String> listener) {
        if (cachedResult != null) {
            cachedResult.deliver(listener);
        } else {
            // Binding and unbinding both go through the application context rather than the
            // caller's context.
            final Context appContext = context.getApplicationContext();
            final ServiceConnection connection = new ResponseConnection<String>(appContext, listener) {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    IFrameworkInstaller service = IFrameworkInstaller.Stub.asInterface(binder);
                    try {
                        // The service receives the wrapper listener, not the caller's, so its
                        // report gets cached and triggers the unbinding.
                        service.install(new ListenerBinder(getListener()));
                    } catch (RemoteException e) {
                        appContext.unbindService(this);
                        // If the install call fails, the connection unbinds at once and reports
                        // code 3003 straight to the caller's listener, bypassing the wrapper.
                        // Nothing is cached, so the next call binds again.
                        listener.onFailure(3003, "Remote exception: " + e.getMessage(), null);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // If the service connection drops, this path only unbinds; the caller receives
                    // no callback from it.
                    appContext.unbindService(this);
                }
            };

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    appContext.bindService(new Intent(appContext, FrameworkInstallerService.class), connection, Context.BIND_AUTO_CREATE);
                }
            });
            t.start();
        }
    }
}
