/*
 * Stand-in for the console's community content service, which games bind as
 * tv.zalvetra/tv.zalvetra.console.api.content.CommunityContentService. It keeps mods in memory and
 * their files and screenshots in a folder under the files dir of the context it is given, and
 * answers every call from what its callers gave it. It lives in the SDK's content package because,
 * like the real service, it fills in OuyaMod's package-private fields.
 */
package tv.zalvetra.console.api.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tv.zalvetra.console.internal.ICCSearchListener;
import tv.zalvetra.console.internal.ICCUnpublishListener;
import tv.zalvetra.console.internal.ICommunityContentService;
import tv.zalvetra.console.internal.ImageService;
import tv.zalvetra.console.internal.PublishService;

public class CommunityContentService extends ICommunityContentService.Stub {
    private final File folder;
    private final String packageName;
    // Saved mods by UUID, in the order they were created.
    private final Map<String, OuyaMod> mods = new LinkedHashMap<String, OuyaMod>();
    private final Map<String, Integer> createdAt = new HashMap<String, Integer>();
    private final Map<String, Integer> updatedAt = new HashMap<String, Integer>();
    private final Set<String> staged = new HashSet<String>();
    // Screenshot UUIDs written since a mod's last save, and those its last save kept.
    private final Map<String, List<String>> uploads = new HashMap<String, List<String>>();
    private final Map<String, List<String>> screenshots = new HashMap<String, List<String>>();
    // Percent transferred of each running download, by mod UUID.
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    // Signatures received with publish requests, by nonce.
    private final Map<String, String> signatures = new HashMap<String, String>();
    private int clock;
    private long lastDownloadId;

    public CommunityContentService(Context context) {
        folder = new File(context.getFilesDir(), "community-content");
        packageName = context.getPackageName();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized boolean isAvailable() {
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Search: the saved mods in the given comma-separated categories, sorted, then paged. */
    @Override
    public synchronized void searchWithFlags(String key, String sort, String categories, int offset, int count, ICCSearchListener listener, int flags) throws RemoteException {
        List<String> wanted = (categories == null) ? null : Arrays.asList(categories.split("\\s*,\\s*"));
        List<OuyaMod> found = new ArrayList<OuyaMod>();
        for (OuyaMod mod : mods.values()) {
            if (wanted == null || wanted.contains(mod.getCategory())) {
                found.add(mod);
            }
        }
        final OuyaContent.SortMethod method = OuyaContent.SortMethod.valueOf(sort);
        Collections.sort(found, new Comparator<OuyaMod>() {
            @Override
            public int compare(OuyaMod a, OuyaMod b) {
                if (method == OuyaContent.SortMethod.Rating) {
                    int byAverage = Float.compare(b.getRatingAverage(), a.getRatingAverage());
                    return (byAverage != 0) ? byAverage : b.getRatingCount() - a.getRatingCount();
                }
                Map<String, Integer> time = (method == OuyaContent.SortMethod.CreatedAt) ? createdAt : updatedAt;
                return time.get(b.getUUID()) - time.get(a.getUUID());
            }
        });
        // A count of 0 asks for everything from the offset on.
        int from = Math.min(offset, found.size());
        int to = (count > 0) ? Math.min(from + count, found.size()) : found.size();
        listener.onResults(new ArrayList<OuyaMod>(found.subList(from, to)), found.size());
    }

    /** Get: the saved mod with this UUID, or no result. */
    @Override
    public synchronized void requestModWithFlags(String key, String uuid, ICCSearchListener listener, int flags) throws RemoteException {
        List<OuyaMod> found = new ArrayList<OuyaMod>();
        if (mods.containsKey(uuid)) {
            found.add(mods.get(uuid));
        }
        listener.onResults(found, found.size());
    }

    /** Local get. */
    @Override
    public synchronized OuyaMod getLocalModWithFlags(String column, String uuid, int flags) {
        return mods.get(uuid);
    }

    /** The installed mods. */
    @Override
    public synchronized List getInstalledModsWithFlags(String search, int flags) {
        List<OuyaMod> installed = new ArrayList<OuyaMod>();
        for (OuyaMod mod : mods.values()) {
            if (mod.getInstalledRevision() != null) {
                installed.add(mod);
            }
        }
        return installed;
    }

    /**
     * Create: a new empty mod owned by the caller's package. OuyaMod has no setters for owner and
     * package, so the record is written in OuyaMod's parcel layout and read back, as it crosses.
     */
    @Override
    public synchronized OuyaMod createModWithFlags(int flags) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(2);
        for (int i = 0; i < 4; i++) {
            parcel.writeString(null); // title, author, category, description
        }
        parcel.writeStringList(new ArrayList<String>());
        parcel.writeString(null); // metadata
        parcel.writeString(UUID.randomUUID().toString());
        parcel.writeInt(-1); // installed revision
        parcel.writeInt(-1); // latest revision
        parcel.writeInt(0);
        parcel.writeFloat(0f);
        parcel.writeFloat(-1f); // user rating
        parcel.writeByte((byte) 0); // flagged
        parcel.writeByte((byte) 0); // published
        parcel.writeParcelableArray(new OuyaModScreenshot[0], 0);
        parcel.writeStringList(new ArrayList<String>());
        parcel.writeParcelableArray(new OuyaMod[0], 0);
        parcel.writeString(packageName);
        parcel.writeString(null); // storage key
        parcel.writeLong(0);
        parcel.writeString(null); // checksum
        parcel.writeByte((byte) 0); // no download flags
        parcel.writeByte((byte) 1); // owned by the current user
        parcel.writeString(null); // extra data
        parcel.setDataPosition(0);
        OuyaMod mod = OuyaMod.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        createdAt.put(mod.getUUID(), ++clock);
        return mod;
    }

    /** Stage for edit: only mods this service created can be saved, once per staging. */
    @Override
    public synchronized void stageForEdit(OuyaMod mod) {
        if (createdAt.containsKey(mod.getUUID())) {
            staged.add(mod.getUUID());
        }
    }

    /**
     * Save: keeps the caller's content; rating, flag, publishing and downloads stay the service's.
     * Each kept screenshot is handed out by its image file's URI.
     */
    @Override
    public synchronized boolean saveMod(OuyaMod mod) {
        String uuid = mod.getUUID();
        if (!staged.remove(uuid)) {
            return false;
        }
        List<String> written = uploads.remove(uuid);
        screenshots.put(uuid, (written != null) ? written : new ArrayList<String>());
        mod.clearScreenshots();
        for (String shot : screenshots.get(uuid)) {
            String url = Uri.fromFile(screenshot(shot)).toString();
            mod.addScreenshot(url, url, url);
        }
        OuyaMod old = mods.get(uuid);
        int revision = 1;
        if (old != null) {
            revision = old.getLatestRevision() + 1;
            mod.setRating(old.getRatingCount(), old.getRatingAverage());
            mod.setUserRating(old.getUserRating());
            mod.setFlagged(old.isFlagged());
            mod.setPublished(old.isPublished());
            mod.setDownloadId(old.getDownloadId());
        }
        // The author's files are on this device, so the saved revision counts as installed.
        mod.setRevisions(revision, revision);
        mods.put(uuid, mod);
        updatedAt.put(uuid, ++clock);
        return true;
    }

    /** Rate: the user's one rating, counted into the average. */
    @Override
    public synchronized void rateMod(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        if (record != null && record.getUserRating() == null) {
            int count = record.getRatingCount();
            record.setUserRating(1f);
            record.setRating(count + 1, (record.getRatingAverage() * count + 1f) / (count + 1));
        }
    }

    /** Flag. */
    @Override
    public synchronized void flagMod(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        if (record != null) {
            record.setFlagged(true);
        }
    }

    /** Create file: the mod's file of that name, started anew. */
    @Override
    public synchronized Uri createFile(OuyaMod mod, String filename) {
        File file = file(mod, filename);
        file.getParentFile().mkdirs();
        file.delete();
        return Uri.fromFile(file);
    }

    /** Open file: the mod's file of that name, or null when there is none. */
    @Override
    public synchronized Uri openFile(OuyaMod mod, String filename) {
        File file = file(mod, filename);
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    /** Delete file. */
    @Override
    public synchronized void deleteFile(OuyaMod mod, String filename) {
        file(mod, filename).delete();
    }

    /** Where a screenshot being saved is written; named by its UUID. */
    @Override
    public synchronized Uri getModScreenshotUri(OuyaMod mod, String screenshotUuid) {
        List<String> written = uploads.get(mod.getUUID());
        if (written == null) {
            written = new ArrayList<String>();
            uploads.put(mod.getUUID(), written);
        }
        written.add(screenshotUuid);
        File file = screenshot(screenshotUuid);
        file.getParentFile().mkdirs();
        return Uri.fromFile(file);
    }

    /** Undoes a screenshot written for a save that failed, unless an earlier save kept it. */
    @Override
    public synchronized void deleteScreenshot(OuyaMod mod, String screenshotUuid) {
        List<String> written = uploads.get(mod.getUUID());
        if (written != null) {
            written.remove(screenshotUuid);
        }
        List<String> kept = screenshots.get(mod.getUUID());
        if (kept == null || !kept.contains(screenshotUuid)) {
            screenshot(screenshotUuid).delete();
        }
    }

    /**
     * The screenshot files of an installed mod's last save; null for a mod not installed here,
     * whose images come one by one through loadScreenshot.
     */
    @Override
    public synchronized Uri[] getModScreenshotUris(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        if (record == null || record.getInstalledRevision() == null) {
            return null;
        }
        List<String> kept = screenshots.get(mod.getUUID());
        Uri[] uris = new Uri[kept.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = Uri.fromFile(screenshot(kept.get(i)));
        }
        return uris;
    }

    /** Load screenshot: its image decoded from the file its image URL names, else that of its UUID. */
    @Override
    public synchronized void loadScreenshot(OuyaModScreenshot shot, ImageService callback) throws RemoteException {
        String url = shot.getImageUrl();
        File file = (url != null) ? new File(Uri.parse(url).getPath()) : screenshot(shot.getUUID());
        Bitmap image = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (image != null) {
            callback.onImageLoaded(image);
        } else {
            callback.onImageFailed();
        }
    }

    /** Delete: removes the installed copy; the mod itself stays. */
    @Override
    public synchronized boolean deleteMod(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        if (record == null || record.getInstalledRevision() == null) {
            return false;
        }
        record.setRevisions(null, record.getLatestRevision());
        return true;
    }

    /**
     * Publish: refused unless it carries a nonce not seen before and a base64 signature of it.
     * The outcome goes to the callback.
     */
    @Override
    public synchronized boolean publishMod(OuyaMod mod, String nonce, String signature, PublishService callback) throws RemoteException {
        if (nonce == null || nonce.isEmpty() || signatures.containsKey(nonce) || !isBase64(signature)) {
            return false;
        }
        signatures.put(nonce, signature);
        OuyaMod record = mods.get(mod.getUUID());
        if (record == null) {
            callback.onPublishError(mod, OuyaContent.CONTENT_BAD_REQUEST, "Mod is not saved", null);
        } else {
            record.setPublished(true);
            callback.onPublished(record);
        }
        return true;
    }

    /** Unpublish. */
    @Override
    public synchronized boolean unpublishMod(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException {
        OuyaMod record = mods.get(mod.getUUID());
        if (record == null || !record.isPublished()) {
            listener.onUnpublishError(mod, OuyaContent.CONTENT_BAD_REQUEST, "Mod is not published");
            return false;
        }
        record.setPublished(false);
        listener.onUnpublished(record);
        return true;
    }

    /** Download: a new download id for a published mod, else 0. */
    @Override
    public synchronized long startDownload(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        if (record == null || !record.isPublished()) {
            return 0;
        }
        record.setDownloadId(++lastDownloadId);
        downloads.put(record.getUUID(), 0);
        return lastDownloadId;
    }

    /**
     * Download progress: each poll moves the transfer on by half the mod. Past 100 it is complete
     * and the latest revision installed; -1 when there is no download or the mod was unpublished.
     */
    @Override
    public synchronized int getDownloadProgress(OuyaMod mod) {
        OuyaMod record = mods.get(mod.getUUID());
        Integer done = downloads.remove(mod.getUUID());
        if (record == null || done == null || !record.isPublished()) {
            if (record != null) {
                record.setDownloadId(null);
            }
            return -1;
        }
        done += 50;
        if (done > 100) {
            record.setDownloadId(null);
            record.setRevisions(record.getLatestRevision(), record.getLatestRevision());
        } else {
            downloads.put(record.getUUID(), done);
        }
        return done;
    }

    private File file(OuyaMod mod, String filename) {
        return new File(new File(new File(folder, "files"), mod.getUUID()), filename);
    }

    private File screenshot(String uuid) {
        return new File(new File(folder, "screenshots"), uuid);
    }

    private static boolean isBase64(String text) {
        try {
            return text != null && Base64.getDecoder().decode(text).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Not called by the SDK.
    @Override public void search(String key, String sort, String categories, int offset, int count, ICCSearchListener listener) { throw new UnsupportedOperationException(); }
    @Override public void requestMod(String key, String uuid, ICCSearchListener listener) { throw new UnsupportedOperationException(); }
    @Override public OuyaMod getLocalMod(String column, String uuid) { throw new UnsupportedOperationException(); }
    @Override public List getInstalledMods(String term) { throw new UnsupportedOperationException(); }
    @Override public List getAllMods() { throw new UnsupportedOperationException(); }
    @Override public void removeMod(OuyaMod mod) { throw new UnsupportedOperationException(); }
    @Override public OuyaMod createMod() { throw new UnsupportedOperationException(); }
    @Override public void removeModByKey(String key) { throw new UnsupportedOperationException(); }
    @Override public List getModsByCategory(int category) { throw new UnsupportedOperationException(); }
}
