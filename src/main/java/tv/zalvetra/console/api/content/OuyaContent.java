/*
 * Acts as one process-wide client for a bound community content service. init binds to the service
 * by explicit component name. onServiceConnected then stores the binder proxy, starts a
 * download-polling thread, hooks activity lifecycle callbacks, reads availability, notifies
 * initialized listeners and runs any tasks that runWhenInitialized queued. Public search and
 * lookup methods and package-level mod operations wrap binder calls, and results from binder
 * callbacks are re-posted through the shared handler so listeners run on a main looper. Download
 * progress is tracked per mod through weakly held listeners that the poller checks every 500 ms.
 * Shutdown or disconnection clears the proxy, drops queued tasks and stops the poller.
 */
package tv.zalvetra.console.api.content;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import tv.zalvetra.console.internal.ICCSearchListener;
import tv.zalvetra.console.internal.ICCUnpublishListener;
import tv.zalvetra.console.internal.ICommunityContentService;
import tv.zalvetra.console.internal.ImageService;
import tv.zalvetra.console.internal.PublishService;
import tv.zalvetra.console.internal.Signer;

/**
 * This class is used to access and manage OUYA user-generated content, including mods.
 */
public class OuyaContent implements ServiceConnection {
    /**
     * Built eagerly along with the class. The private constructor does no setup, so the context,
     * handler, proxy and poller stay unset until init and onServiceConnected run.
     */
    private static final OuyaContent INSTANCE = new OuyaContent();

    /**
     * Error codes this class passes to listeners itself. Service callbacks deliver their own codes
     * through the same onError methods, so a listener can receive values outside this set.
     */
    public static final int CONTENT_BAD_REQUEST = 1;
    public static final int CONTENT_SCREENSHOT_SAVE_FAILED = 2;
    public static final int CONTENT_GENERAL_FAILURE = 3;
    public static final int CONTENT_WRONG_APP = 4;
    public static final int CONTENT_SAVE_FAILED = 5;
    public static final int CONTENT_NOT_AVAILABLE = 6;
    public static final int CONTENT_DELETE_FAILED = 7;

    /**
     * onInitialized fires from onServiceConnected, or at once from registerInitializedListener
     * when already connected. onDestroyed fires from onServiceDisconnected, including the call
     * made by shutdown.
     */
    public interface InitializedListener {
        void onInitialized();
        void onDestroyed();
    }

    /**
     * Held only through WeakReferences in downloadListeners. The caller must keep its own strong
     * reference, or the poller drops the listener without any further event.
     */
    public interface DownloadListener {
        void onProgress(OuyaMod mod, int progress);
        void onComplete(OuyaMod mod);
        void onFailed(OuyaMod mod);
    }

    /**
     * This listener receives the results of searches and lookups made through {@link OuyaContent}.
     */
    public interface SearchListener {
        void onResults(List<OuyaMod> result, int count);
        void onError(int errorCode, String error);
    }

    /**
     * This listener acts as a step-up from {@link SearchListener} for when the search is
     * searching for exactly one mod (such as when specifying a {@link OuyaMod#getUUID()}).
     */
    public abstract static class SingleSearchListener implements SearchListener {
        /**
         * Receives only the first mod of a non-empty result list.
         */
        public abstract void onResult(OuyaMod result);

        @Override
        public final void onResults(List<OuyaMod> result, int count) {
            // With two or more results, the extras are logged and dropped. An empty list is turned
            // into onError with code 2041 and a null message, so a subclass has to handle onError
            // for a missing mod.
            if (result.size() > 0) {
                if (result.size() > 1) {
                    Log.w("OuyaContent", "Only expected 1 result, found " + result.size() + ". Did you mean to use SearchListener instead?");
                }
                onResult(result.get(0));
            } else {
                onError(2041, null);
            }
        }
    }

    /**
     * This enum is used to specify sort order for search results.
     */
    public enum SortMethod {
        /**
         * search sends the constant's name, from toString, to the service as the sort key, and
         * uses Rating when the caller passes null.
         */
        Rating,
        CreatedAt,
        UpdatedAt,
    }

    /**
     * details is null when the error is raised by this class rather than by the service callback.
     */
    public interface PublishListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int errorCode, String error, Bundle details);
    }

    /**
     * onError may carry the service's own mod object rather than the one passed to unpublishMod.
     */
    public interface UnpublishListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int errorCode, String error);
    }

    /**
     * onDeleted may receive a refreshed object, or the original mod adjusted locally when the
     * refresh fails.
     */
    public interface DeleteListener {
        void onDeleted(OuyaMod mod);
        void onDeleteFailed(OuyaMod mod, int errorCode, String error);
    }

    /**
     * Both methods are delivered through the handler, including the wrong-package refusal in
     * saveMod.
     */
    public interface SaveListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int errorCode, String error);
    }

    /**
     * Binder proxy to the service. It is non-null only between onServiceConnected and
     * onServiceDisconnected. isInitialized, runWhenInitialized and the synchronous methods all
     * test it.
     */
    private ICommunityContentService service;
    /**
     * Set by init. Used to bind and unbind, to check the package in saveMod, and to reach the
     * Application for lifecycle registration.
     */
    private Context context;
    /**
     * Tasks queued while no proxy is set. They run first-in first-out when the connection arrives
     * and are discarded on disconnect. The queue has no locking of its own.
     */
    private Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
    /**
     * False until onServiceConnected reads it from the service. Before the first connection, the
     * async methods therefore report CONTENT_NOT_AVAILABLE instead of queueing.
     * onServiceDisconnected does not reset it.
     */
    private boolean available;
    /**
     * One poller thread per connection. It is created in onServiceConnected and interrupted and
     * cleared in onServiceDisconnected.
     */
    private DownloadPoller poller;
    private ContentResolver contentResolver;
    /**
     * Target of every posted listener callback. LifecycleCallbacks replaces it as activities are
     * created and destroyed.
     */
    private Handler handler;
    private PublicKey publicKey;
    /**
     * ArrayList add does not check for duplicates, so a listener registered twice is notified
     * twice.
     */
    private ArrayList<InitializedListener> initializedListeners = new ArrayList<InitializedListener>();
    /**
     * Maps each mod to the weak listeners tracking its download, using OuyaMod's equals and
     * hashCode as keys. This map's own monitor guards every access from trackDownload and from the
     * poller thread.
     */
    private final HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>> downloadListeners = new HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>>();
    /**
     * Kept as one instance so that unregisterActivityLifecycleCallbacks removes the same object
     * that was registered.
     */
    private LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    public static OuyaContent getInstance() {
        return INSTANCE;
    }

    private OuyaContent() {
    }

    /**
     * Connects to the {@link OuyaContent} service and is required before any other method
     * can be called.
     */
    public void init(Context context, PublicKey publicKey) {
        // A second init while connected is ignored, even with a different context or key.
        if (isInitialized()) {
            return;
        }

        // Binding is asynchronous. BIND_AUTO_CREATE starts the service if needed, and
        // onServiceConnected is delivered later on the main thread.
        final Intent intent = new Intent();
        intent.setClassName("tv.zalvetra", "tv.zalvetra.console.api.content.CommunityContentService");
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);

        // These fields are assigned right after bindService returns. The connection callback
        // arrives later through the main looper, so the context is set by the time
        // onServiceConnected reads it.
        this.context = context;
        this.contentResolver = this.context.getContentResolver();
        // The first handler targets the main looper reached through the given context.
        this.handler = new Handler(context.getMainLooper());
        this.publicKey = publicKey;
    }

    public void registerInitializedListener(OuyaContent.InitializedListener listener) {
        // When already connected, the listener is called at once and still added. It therefore
        // also receives onDestroyed and any later reconnection.
        if (service != null) {
            listener.onInitialized();
        }
        this.initializedListeners.add(listener);
    }

    public void unregisterInitializedListener(OuyaContent.InitializedListener listener) {
        this.initializedListeners.remove(listener);
    }

    public boolean isInitialized() {
        return service != null;
    }

    /**
     * This helper method provides a generic way to run a task on the service after it's been
     * initialized, otherwise queues it up for later.
     */
    private void runWhenInitialized(Runnable task) {
        // When connected, the task runs inline on the caller's thread. Otherwise it waits in
        // pendingTasks until onServiceConnected drains the queue, or is lost if a disconnect
        // clears it first.
        if (service == null) {
            this.pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    /**
     * Release services
     */
    public void shutdown() {
        // Does nothing when not connected, so calling it twice is harmless.
        if (isInitialized()) {
            context.unbindService(this);
            // Unbinding delivers no onServiceDisconnected, so the connection is released here.
            onServiceDisconnected(null);
        }
    }

    /**
     * @return whether the community content service is available.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final SearchListener listener) {
        // Passes null categories, offset 0 and count 0 to the full overload.
        this.search(sort, null, 0, 0, listener);
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param offset where in the list to start showing results, used for paging
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final int offset, final SearchListener listener) {
        // Passes null categories and count 0 to the full overload.
        this.search(sort, null, offset, 0, listener);
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param categories the categories to search in
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final String categories, final SearchListener listener) {
        // Passes offset 0 and count 0 to the full overload.
        this.search(sort, categories, 0, 0, listener);
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param categories the categories to search in
     * @param offset where in the list to start showing results, used for paging
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final String categories, final int offset, final SearchListener listener) {
        // Passes count 0 to the full overload.
        this.search(sort, categories, offset, 0, listener);
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param offset where in the list to start showing results, used for paging
     * @param count how many items to fetch
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final int offset, final int count, final SearchListener listener) {
        // Passes null categories to the full overload.
        this.search(sort, null, offset, count, listener);
    }

    /**
     * Search for content. The results should be handled as part of the listener.
     * @param sort the method to use for sorting the results
     * @param categories the categories to search in
     * @param offset where in the list to start showing results, used for paging
     * @param count how many items to fetch
     * @param listener where the search results will be received
     */
    public void search(final SortMethod sort, final String categories, final int offset, final int count, final SearchListener listener) {
        // Checked before queueing. When unavailable, the error is delivered at once on the
        // caller's thread, not through the handler. After a disconnect, available stays as last
        // read, so a true value lets the task queue until reconnection.
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null sort becomes Rating. categories, offset and count go to the service
                    // unchanged. The leading null and the trailing 2 are passed exactly as given.
                    service.searchWithFlags(null, (sort == null ? SortMethod.Rating : sort).toString(), categories, offset, count, new ICCSearchListener.Stub() {
                        @Override
                        public void onResults(final List mods, final int count) throws RemoteException {
                            // The stub's methods run on a binder thread, so results and status are
                            // re-posted to the handler's looper before the listener sees them.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResults(mods, count);
                                }
                            });
                        }

                        @Override
                        public void onStatus(final int errorCode, final String error) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(errorCode, error);
                                }
                            });
                        }
                    }, 2);
                } catch (RemoteException e) {
                    // A failed dispatch of the binder call is reported as CONTENT_BAD_REQUEST
                    // through the handler, and the exception is logged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CONTENT_BAD_REQUEST, "Unable to perform search");
                        }
                    });
                    Log.e("OuyaContent", "Unable to search", e);
                }
            }
        });
    }

    /**
     * Get installed content. This searches for installed content uniformly instead of using {@link #getInstalledSynchronous()}.
     * @param listener the listener for when the results are available
     */
    public void getInstalled(final SearchListener listener) {
        // Same availability rule as search: an unavailable service fails at once on the caller's
        // thread.
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // The binder call is synchronous here, so the list is fetched on the thread
                    // that runs the task. It is then posted with a count equal to the list size.
                    final List<OuyaMod> list = service.getInstalledModsWithFlags(null, 2);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResults(list, list.size());
                        }
                    });
                } catch (RemoteException e) {
                    Log.e("OuyaContent", "Unable to get installed mods", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CONTENT_GENERAL_FAILURE, "Unable to get installed mods");
                        }
                    });
                }
            }
        });
    }

    /**
     * Get a list of installed content. This searches for installed content instead of using {@link #getInstalled(OuyaContent.SearchListener)}.
     * @return the list of OUYA mods that are installed; otherwise null if the service isn't available
     */
    public List<OuyaMod> getInstalledSynchronous() {
        // Returns null when unavailable, but throws when available and disconnected. Because
        // available is not cleared on disconnect, a call after shutdown throws rather than
        // returning null.
        if (!available) {
            return null;
        }

        if (service == null) {
            throw new IllegalStateException("Cannot get installed mods without initializing OuyaContent service!");
        }

        try {
            // Blocks the calling thread for the binder round trip.
            return service.getInstalledModsWithFlags(null, 2);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to get installed mods", e);
        }
        return null;
    }

    /**
     * Get a specific content item. The results will be received as part of the listener.
     * @param uuid the ID for the item to find
     * @param listener the listener to receive a {@link OuyaMod} matching the given ID
     */
    public void get(final String uuid, final SearchListener listener) {
        // The listener may be a SingleSearchListener when exactly one mod is expected for the
        // UUID.
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // Results come back through the stub and may hold zero, one or several mods.
                    // Each path is re-posted to the handler.
                    service.requestModWithFlags(null, uuid,
                            new ICCSearchListener.Stub() {
                                @Override
                                public void onResults(final List mods, final int count) throws RemoteException {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onResults(mods, count);
                                        }
                                    });
                                }

                                @Override
                                public void onStatus(final int errorCode, final String error) throws RemoteException {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(errorCode, error);
                                        }
                                    });
                                }
                            }, 2);
                } catch (RemoteException e) {
                    // This error is delivered directly on the thread that runs the task, unlike
                    // the stub callbacks, which go through the handler.
                    Log.e("OuyaContent", "Unable to request mod", e);
                    listener.onError(CONTENT_GENERAL_FAILURE, "Couldn't make request");
                }
            }
        });
    }

    /**
     * Get a specific content item. This lookup is performed on the local system and may not contain the latest version.
     * Use {@link #get(String, SearchListener)} to find the latest version.
     * @param uuid the ID for the item to find
     * @return an {@link OuyaMod} matching the given ID, or null if the item cannot be found or the service isn't available
     */
    public OuyaMod getLocal(String uuid) {
        // Same rules as getInstalledSynchronous: null when unavailable, and an exception when
        // available without a proxy.
        if (!available) {
            return null;
        }

        if (service == null) {
            throw new IllegalStateException("Cannot get mod without initializing OuyaContent service!");
        }

        try {
            // The service answers from its local store, so the returned mod can be behind the
            // latest published revision.
            return service.getLocalModWithFlags(null, uuid, 2);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to get local mod", e);
        }
        return null;
    }

    /**
     * Re-reads the mod with get and copies every field into the caller's own object, so other
     * references to it see the new values. It then reports that same object as the single result.
     * Errors, including the 2041 raised for an empty result, pass straight through to the
     * listener.
     */
    void refreshMod(final OuyaMod mod, final SearchListener listener) {
        get(mod.getUUID(), new SingleSearchListener() {
            @Override
            public void onResult(OuyaMod result) {
                mod.setTitle(result.getTitle());
                mod.setUserRating(result.getUserRating());
                mod.setFlagged(result.isFlagged());
                mod.setRating(result.getRatingCount(), result.getRatingAverage());
                mod.setDownloadId(result.getDownloadId());
                mod.setCategory(result.getCategory());
                mod.setDescription(result.getDescription());
                mod.setMetadata(result.getMetaData());
                mod.setPublished(result.isPublished());
                mod.setRevisions(result.getInstalledRevision(), result.getLatestRevision());
                mod.setTags(result.getTags());

                // Filenames are replaced, not merged: the old list is cleared before the fresh
                // names are added.
                List<String> filenames = result.getFilenames();
                mod.clearFilenames();
                for (String f : filenames) {
                    mod.addFilename(f);
                }

                // Screenshots with a loaded bitmap are copied by UUID and image. The rest keep
                // only their thumbnail, image and original URLs, and can be loaded later through
                // loadScreenshot.
                mod.clearScreenshots();
                for (OuyaModScreenshot s : result.getScreenshots()) {
                    if (s.getImage() != null) {
                        mod.addScreenshot(s.getUUID(), s.getImage());
                    } else {
                        mod.addScreenshot(s.getThumbnailUrl(), s.getImageUrl(), s.getOriginalUrl());
                    }
                }

                // A fresh list holding the updated original object is passed on, so callers keep
                // their own reference rather than the one the service returned.
                List<OuyaMod> list = new ArrayList<OuyaMod>();
                list.add(mod);
                listener.onResults(list, 1);
            }

            @Override
            public void onError(int errorCode, String error) {
                listener.onError(errorCode, error);
            }
        });
    }

    /**
     * An unpublished mod fails at once on the caller's thread and returns null. null also means
     * unavailable or a binder failure. An id of 0 is returned without registering any tracking, so
     * no progress events follow for it.
     */
    Long startDownload(OuyaMod mod, DownloadListener listener) {
        if (!mod.isPublished()) {
            listener.onFailed(mod);
            return null;
        }

        if (available) {
            try {
                long id = service.startDownload(mod);
                if (id != 0) {
                    trackDownload(mod, listener);
                }
                return id;
            } catch (RemoteException e) {
                Log.e("OuyaContent", "Unable to initiate download", e);
            }
        }

        return null;
    }

    /**
     * Each call adds a new weak reference, so one listener registered twice for a mod receives
     * every event twice. The lock matches the poller's, so the map never changes in the middle of
     * a pass.
     */
    void trackDownload(OuyaMod mod, DownloadListener listener) {
        synchronized (this.downloadListeners) {
            WeakReference<DownloadListener> listenerRef = new WeakReference<DownloadListener>(listener);
            ArrayList<WeakReference<DownloadListener>> list = downloadListeners.get(mod);
            if (list == null) {
                list = new ArrayList<WeakReference<DownloadListener>>();
                downloadListeners.put(mod, list);
            }
            list.add(listenerRef);
        }
    }

    /**
     * Creates a new {@link OuyaMod} which can then be persisted to
     * Community Content using {@link #saveMod(OuyaMod, SaveListener)}.
     * @return a unique mod object
     */
    public OuyaMod create() {
        // Returns null when unavailable or when the binder call fails. Otherwise the mod object
        // comes from the service.
        if (available) {
            try {
                return service.createModWithFlags(2);
            } catch (RemoteException e) {
                Log.e("OuyaContent", "Unable to create mod", e);
            }
        }
        return null;
    }

    /**
     * Returns true once the binder call completes and false only on a RemoteException.
     */
    boolean stageForEdit(OuyaMod mod) {
        try {
            service.stageForEdit(mod);
            return true;
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to stage for edit", e);
        }
        return false;
    }

    /**
     * Binder failures are logged and swallowed, so the caller gets no signal that the rating did
     * not reach the service.
     */
    void rateMod(OuyaMod mod) {
        try {
            service.rateMod(mod);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to rate mod", e);
        }
    }

    /**
     * As with rateMod, a failure is logged only.
     */
    void flagMod(OuyaMod mod) {
        try {
            service.flagMod(mod);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to flag mod", e);
        }
    }

    /**
     * The service returns a content Uri for the new file, which is opened read-write through the
     * resolver. The caller owns the returned descriptor and must close it. Failures return null.
     */
    ParcelFileDescriptor createFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot create file without initializing the OuyaContent service!");
        }

        try {
            Uri uri = service.createFile(mod, filename);
            return contentResolver.openFileDescriptor(uri, "rw");
        } catch (FileNotFoundException e) {
            Log.e("OuyaContent", "Unable to create file", e);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to create file", e);
        }
        return null;
    }

    /**
     * Opens the service-provided Uri read-only. A null Uri from the service, a missing file and a
     * binder failure each return null.
     */
    ParcelFileDescriptor openFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot open a file without initializing the OuyaContent service!");
        }

        try {
            Uri uri = service.openFile(mod, filename);
            if (uri != null) {
                return contentResolver.openFileDescriptor(uri, "r");
            }
        } catch (FileNotFoundException e) {
            Log.e("OuyaContent", "Unable to open file", e);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to open file", e);
        }
        return null;
    }

    /**
     * Binder failures are logged only. The caller cannot tell whether the file was removed.
     */
    void deleteFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot delete file without initializing the OuyaContent service!");
        }

        try {
            service.deleteFile(mod, filename);
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to delete file", e);
        }
    }

    /**
     * Runs synchronously on the calling thread, decoding each screenshot into a Bitmap. A null or
     * empty Uri list leaves the mod's current screenshots untouched. Otherwise they are replaced,
     * each keyed by its Uri's last path segment. Any exception ends the loop, keeping the
     * screenshots added so far.
     */
    void loadScreenshots(OuyaMod mod) {
        try {
            Uri[] uris = service.getModScreenshotUris(mod);
            if (uris == null || uris.length == 0) {
                return;
            }
            mod.clearScreenshots();

            for (Uri uri : uris) {
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
                mod.addScreenshot(uri.getLastPathSegment(), BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()));
                pfd.close();
            }
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Couldn't open screenshot", e);
        } catch (FileNotFoundException e) {
            Log.e("OuyaContent", "Couldn't open screenshot", e);
        } catch (IOException ignored) {
        }
    }

    /**
     * An already loaded image is reported at once on the caller's thread. Otherwise the service
     * loads it, and the bitmap is stored on the screenshot before the listener is called on the
     * handler.
     */
    void loadScreenshot(final OuyaModScreenshot screenshot, final OuyaModScreenshot.ImageLoadedListener listener) {
        if (screenshot.getImage() != null) {
            listener.onLoaded(screenshot);
        } else {
            runWhenInitialized(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.loadScreenshot(screenshot, new ImageService.ImageCallback() {
                            @Override
                            public void onImageLoaded(final Bitmap bitmap) throws RemoteException {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        screenshot.setImage(bitmap);
                                        listener.onLoaded(screenshot);
                                    }
                                });
                            }

                            @Override
                            public void onImageFailed() throws RemoteException {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure(screenshot);
                                    }
                                });
                            }
                        });
                    } catch (RemoteException e) {
                        Log.e("OuyaContent", "Unable to load screenshot", e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(screenshot);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Persist a mod. Saving a mod can only be done from the same package that created it.
     * @param mod the mod to be saved
     * @param listener the listener to receive the save result
     */
    void saveMod(final OuyaMod mod, final SaveListener listener) {
        // Only the package that created the mod may save it. The refusal is posted through the
        // handler, like every other outcome of this method.
        if (!mod.getPackage().equals(context.getPackageName())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(mod, CONTENT_WRONG_APP, "Can't save a mod for another app");
                }
            });
            return;
        }

        // Runs on the thread that executes the task: inline when connected, or later from
        // onServiceConnected.
        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays true unless the service's saveMod succeeds. This covers both the
                    // IOException path and a refused save.
                    boolean failed = true;

                    final List<OuyaModScreenshot> screenshots = mod.getScreenshots();
                    ArrayList<OuyaModScreenshot> uploaded = new ArrayList<OuyaModScreenshot>();
                    try {
                        // A screenshot known only by its URLs has no image to write until it is
                        // loaded, so it fails the save before any descriptor is opened.
                        for (OuyaModScreenshot s : screenshots) {
                            if (s.getImage() == null) {
                                throw new IOException("Screenshot image not loaded");
                            }
                            // The service supplies a Uri per screenshot, keyed by the screenshot's
                            // UUID. The bitmap is written there before the mod itself is saved.
                            Uri uri = service.getModScreenshotUri(mod, s.getUUID());
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
                            FileOutputStream output = new FileOutputStream(pfd.getFileDescriptor());
                            // Each screenshot is written as JPEG at quality 75 through a
                            // write-only descriptor. It is added to uploaded only after it has been
                            // fully written.
                            s.getImage().compress(Bitmap.CompressFormat.JPEG, 75, output);
                            // The stream and the descriptor are both closed before the next
                            // screenshot is opened.
                            output.close();
                            pfd.close();
                            uploaded.add(s);
                        }

                        // The mod is saved only after every screenshot has been written. A false
                        // return is reported as CONTENT_SAVE_FAILED and leaves failed true, so the
                        // rollback below runs.
                        boolean saved = service.saveMod(mod);
                        if (saved) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(mod);
                                }
                            });
                            failed = false;
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, CONTENT_SAVE_FAILED, "Couldn't save mod");
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.e("OuyaContent", "Unable to save screenshot", e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(mod, CONTENT_SCREENSHOT_SAVE_FAILED, e.getMessage());
                            }
                        });
                    }

                    // Rolls back only the screenshots written in this attempt. For example, with
                    // three screenshots where the third has no bitmap, the IOException leaves two
                    // entries in uploaded, and both are deleted on the service.
                    if (failed) {
                        for (OuyaModScreenshot screenshot : uploaded) {
                            service.deleteScreenshot(mod, screenshot.getUUID());
                        }
                    }

                } catch (RemoteException e) {
                    // A binder failure in any step, including the rollback loop, lands here. No
                    // rollback is attempted on this path.
                    Log.e("OuyaContent", "Unable to save mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * On success, refreshes the mod so the listener sees the service's new state. A false result
     * is reported as CONTENT_DELETE_FAILED.
     */
    void deleteMod(final OuyaMod mod, final DeleteListener listener) {
        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // This binder call is synchronous. Only the handling of its result is posted
                    // to the handler.
                    final boolean deleted = service.deleteMod(mod);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deleted) {
                                refreshMod(mod, new SingleSearchListener() {
                                    @Override
                                    public void onResult(OuyaMod result) {
                                        listener.onDeleted(result);
                                    }

                                    @Override
                                    public void onError(int errorCode, String error) {
                                        // we can only assume until we refresh again
                                        mod.setRevisions(null, mod.getLatestRevision());
                                        listener.onDeleted(mod);
                                    }
                                });
                            } else {
                                listener.onDeleteFailed(mod, CONTENT_DELETE_FAILED, "Delete failed");
                            }
                        }
                    });
                } catch (RemoteException e) {
                    Log.e("OuyaContent", "Unable to delete mod", e);
                    // This failure is called directly on the task's thread rather than posted.
                    listener.onDeleteFailed(mod, CONTENT_GENERAL_FAILURE, "Couldn't perform delete");
                }
            }
        });
    }

    /**
     * The outcome of the publish arrives later through PublishCallback. The return value of the
     * binder call only says whether the request was accepted.
     */
    void publishMod(final OuyaMod mod, final PublishListener listener) {
        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new random UUID string is signed on each attempt and sent with its
                    // signature. A signing failure raises GeneralSecurityException and becomes
                    // CONTENT_GENERAL_FAILURE.
                    String nonce = UUID.randomUUID().toString();
                    String signature = Signer.getInstance().sign(nonce.getBytes());

                    // A false posted value means the service refused the request outright, and no
                    // callback should be expected.
                    boolean posted = service.publishMod(mod, nonce, signature, new PublishService.PublishCallback() {
                        @Override
                        public void onPublished(final OuyaMod published) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh uses the caller's mod, not the published object
                                    // from the callback. If the refresh fails, the mod is marked
                                    // published locally and still reported as a success.
                                    refreshMod(mod, new OuyaContent.SingleSearchListener() {
                                        @Override
                                        public void onResult(OuyaMod result) {
                                            listener.onSuccess(result);
                                        }

                                        @Override
                                        public void onError(int errorCode, String error) {
                                            mod.setPublished(true);
                                            listener.onSuccess(mod);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onPublishError(final OuyaMod mod, final int errorCode, final String error, final Bundle details) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, errorCode, error, details);
                                }
                            });
                        }
                    });

                    if (!posted) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(mod, CONTENT_GENERAL_FAILURE, "Unable to publish mod", null);
                            }
                        });
                    }
                } catch (RemoteException e) {
                    Log.e("OuyaContent", "Unable to publish mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                } catch (GeneralSecurityException e) {
                    Log.e("OuyaContent", "Unable to sign mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors publishMod without the nonce and signature. Success is again followed by a refresh
     * of the caller's mod.
     */
    void unpublishMod(final OuyaMod mod, final UnpublishListener listener) {
        this.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.unpublishMod(mod, new ICCUnpublishListener.Stub() {
                        @Override
                        public void onUnpublished(final OuyaMod unpublished) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMod(mod, new SingleSearchListener() {
                                        @Override
                                        public void onResult(OuyaMod result) {
                                            listener.onSuccess(result);
                                        }

                                        @Override
                                        public void onError(int errorCode, String error) {
                                            // When the refresh fails, the mod is marked
                                            // unpublished locally and success is still reported.
                                            mod.setPublished(false);
                                            listener.onSuccess(mod);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onUnpublishError(final OuyaMod mod, final int errorCode, final String error) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, errorCode, error);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    Log.e("OuyaContent", "Unable to unpublish mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /** Does not need to be called by the client */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A second connection callback while connected is ignored, so no second poller or
        // lifecycle registration is made.
        if (isInitialized()) {
            return;
        }

        // The proxy is set first, so isInitialized is already true for the listeners and for the
        // queued tasks that run below.
        this.service = ICommunityContentService.Stub.asInterface(service);
        // A new poller per connection. onServiceDisconnected interrupts it.
        this.poller = new DownloadPoller();
        this.poller.start();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);

        try {
            // A null proxy or a binder failure leaves available false, and from then on the async
            // methods report CONTENT_NOT_AVAILABLE.
            this.available = this.service != null && this.service.isAvailable();
        } catch (RemoteException e) {
            Log.e("OuyaContent", "Unable to determine OuyaContent availability. Disabling.");
            this.available = false;
        }

        // Listeners are notified before the queued tasks run.
        for (OuyaContent.InitializedListener listener : this.initializedListeners) {
            listener.onInitialized();
        }
        // Queued tasks run in the order they were added, on this callback's thread. Any task
        // submitted meanwhile runs inline, because service is now set.
        while (!this.pendingTasks.isEmpty()) {
            Runnable r = this.pendingTasks.remove();
            r.run();
        }
    }

    /** Does not need to be called by the client */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the proxy first makes isInitialized false, so new tasks queue again instead of
        // running.
        this.service = null;
        for (OuyaContent.InitializedListener listener : this.initializedListeners) {
            listener.onDestroyed();
        }
        // Queued tasks are dropped without any listener being told.
        this.pendingTasks.clear();
        // The poller stops at its next isInterrupted check or during its sleep. Any mods still
        // tracked keep their entries in downloadListeners.
        this.poller.interrupt();
        this.poller = null;
        ((Application) this.context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Moves the shared handler to each newly created activity's main looper, then back to the
     * application's main looper when any activity is destroyed. Both are the process main looper,
     * so posts keep landing on the main thread.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            OuyaContent.this.handler = new Handler(activity.getMainLooper());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            OuyaContent.this.handler = new Handler(OuyaContent.this.context.getApplicationContext().getMainLooper());
        }

        /**
         * The remaining lifecycle events are not used.
         */
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
    }

    /**
     * Every 500 ms, while holding the downloadListeners lock, asks the service for each tracked
     * mod's progress and posts one event per live listener.
     */
    private class DownloadPoller extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                synchronized (downloadListeners) {
                    if (!downloadListeners.isEmpty()) {
                        Iterator<Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>>> i = downloadListeners.entrySet().iterator();
                        while (i.hasNext()) {
                            final Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>> entry = i.next();
                            final OuyaMod mod = entry.getKey();
                            ArrayList<WeakReference<DownloadListener>> list = entry.getValue();
                            // A mod whose listeners were all collected leaves an empty list, which
                            // is removed on the following pass.
                            if (list.size() == 0) {
                                i.remove();
                                continue;
                            }
                            try {
                                // The lock is held across this binder call, so trackDownload
                                // blocks until the call returns.
                                final int progress = service.getDownloadProgress(mod);

                                Iterator<WeakReference<DownloadListener>> j = list.iterator();
                                while (j.hasNext()) {
                                    final DownloadListener listener = j.next().get();
                                    // A collected listener is removed here and receives no more
                                    // events.
                                    if (listener == null) {
                                        j.remove();
                                        continue;
                                    }

                                    // Progress is bucketed: below 0 is failure, above 100 is
                                    // completion, and 0 to 100 inclusive is progress. For example,
                                    // 100 is still reported through onProgress, and only a value
                                    // such as 101 completes the download.
                                    if (progress < 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFailed(mod);
                                            }
                                        });
                                    } else if (progress > 100) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Completion refreshes the mod first. If that fails,
                                                // the download id is cleared and the installed
                                                // revision is set equal to the latest, so the mod
                                                // looks up to date.
                                                refreshMod(mod, new SingleSearchListener() {
                                                    @Override
                                                    public void onResult(OuyaMod result) {
                                                        listener.onComplete(result);
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String error) {
                                                        mod.setDownloadId(null);
                                                        Integer rev = mod.getLatestRevision();
                                                        mod.setRevisions(rev, rev);
                                                        listener.onComplete(mod);
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onProgress(mod, progress);
                                            }
                                        });
                                    }
                                }

                                // A completed or failed mod is dropped only after every live
                                // listener has had its outcome posted. Later progress for the same
                                // mod needs a fresh trackDownload.
                                if (progress < 0 || progress > 100) {
                                    i.remove();
                                }
                            } catch (RemoteException e) {
                                // On a binder failure the entry is kept and retried on the next
                                // pass.
                                Log.e("OuyaContent", "Unable to get progress", e);
                            }
                        }
                    }
                }

                try {
                    // The lock is released before sleeping, so trackDownload can add entries
                    // between passes.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during sleep ends the thread. The exception clears the
                    // interrupt flag, so returning here is what stops the loop.
                    return;
                }
            }
        }
    }
}
