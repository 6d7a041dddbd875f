/*
 * Holds one mod's content record and carries it between processes as a Parcelable. Readers use the
 * getters. The owner makes changes through the inner Editor: edit() calls revert() to copy the
 * current fields into the editor, the editor's setters and file or screenshot calls change only
 * those copies, and save() checks them, writes them back into the mod and then passes the mod to
 * OuyaContent to be stored. Package-private setters let the surrounding package fill in fields
 * directly, without the editor's checks. Network, file, rating and download work goes to the
 * OuyaContent singleton, and getScreenshots() loads screenshots lazily on its first call.
 */
package tv.zalvetra.console.api.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class OuyaMod implements Parcelable {
    /**
     * Written first in every parcel, and values above 1 mean extraData follows at the end.
     * readFromParcel overwrites it, so a mod read from a version-1 parcel also writes version 1.
     */
    private int schemaVersion = 2;
    private String uuid;
    private String title;
    private String author;
    private String category;
    private String description;
    private String metadata;
    private ArrayList<OuyaModScreenshot> screenshots;
    private ArrayList<String> filenames;
    private ArrayList<String> tags;
    private ArrayList<OuyaMod> dependencies;
    /**
     * Null means no revision, and a null revision is written to a parcel as -1.
     */
    private Integer installedRevision;
    private Integer latestRevision;
    private int ratingCount;
    private float ratingAverage;
    /**
     * Null when the current user has not rated, and written to a parcel as -1.0f.
     */
    private Float userRating;
    private boolean flagged;
    private boolean published;
    private String packageName;
    private String storageKey;
    private long fileSize;
    private String checksum;
    /**
     * Non-null while a download started by download() is tracked, and isDownloading() tests only
     * this.
     */
    private Long downloadId;
    private boolean ownedByCurrentUser;
    private String extraData;
    /**
     * Set once getScreenshots() has asked OuyaContent to load screenshots, so later calls skip the
     * load.
     */
    private boolean screenshotsLoaded;

    /**
     * One editor per mod, created in the constructor and reused across edit() calls.
     */
    private Editor editor;

    /**
     * Staging copy of the editable fields. Nothing reaches the mod until save() passes its checks,
     * and revert() discards staged changes by copying again from the mod.
     */
    public final class Editor {
        private String title;
        private String category;
        private String description;
        private String metadata;
        private ArrayList<String> tags;
        private ArrayList<String> filenames;
        private ArrayList<OuyaModScreenshot> screenshots;
        private HashMap<String, OuyaMod> dependencies;
        /**
         * editable comes from stageForEdit in revert(), and editing is true from revert() until
         * save() applies the changes. The file, screenshot and save calls require both.
         */
        private boolean editable;
        private boolean editing;

        private Editor() {
        }

        /**
         * The lists are copied, so staged adds and removes do not touch the mod's own lists.
         * Dependencies are keyed by UUID, so two entries with the same UUID collapse to the last
         * one.
         */
        public void revert() {
            editing = true;
            title = OuyaMod.this.title;
            category = OuyaMod.this.category;
            description = OuyaMod.this.description;
            metadata = OuyaMod.this.metadata;
            tags = new ArrayList<String>(OuyaMod.this.tags);
            filenames = new ArrayList<String>(OuyaMod.this.filenames);
            screenshots = new ArrayList<OuyaModScreenshot>(OuyaMod.this.screenshots);
            editable = OuyaContent.getInstance().stageForEdit(OuyaMod.this);
            dependencies = new HashMap<String, OuyaMod>();
            for (OuyaMod dependency : OuyaMod.this.dependencies) {
                dependencies.put(dependency.getUUID(), dependency);
            }
        }

        /**
         * The order of the checks decides which code the caller sees: not editable, then title,
         * category, files, screenshots. A failed check leaves both the mod and the editor
         * unchanged and editing stays true, so the caller can fix the staged values and call
         * save() again.
         */
        public void save(OuyaContent.SaveListener listener) throws OuyaModException {
            if (!editable || !editing) {
                throw new OuyaModException(OuyaModException.CONTENT_NOT_EDITABLE);
            }

            // Verify requirements
            if (title == null && OuyaMod.this.title == null) {
                throw new OuyaModException(OuyaModException.CONTENT_NO_TITLE);
            }
            if (category == null && OuyaMod.this.category == null) {
                throw new OuyaModException(OuyaModException.CONTENT_NO_CATEGORY);
            }
            if (filenames.size() == 0) {
                throw new OuyaModException(OuyaModException.CONTENT_NO_FILES);
            }
            if (screenshots.size() == 0) {
                throw new OuyaModException(OuyaModException.CONTENT_NO_SCREENSHOTS);
            }

            // Apply changes
            if (title != null) {
                OuyaMod.this.title = title;
            }
            if (category != null) {
                OuyaMod.this.category = category;
            }

            OuyaMod.this.description = description;
            OuyaMod.this.metadata = metadata;
            OuyaMod.this.tags.clear();
            OuyaMod.this.tags.addAll(tags);
            OuyaMod.this.filenames.clear();
            OuyaMod.this.filenames.addAll(filenames);

            OuyaMod.this.screenshots.clear();
            OuyaMod.this.screenshots.addAll(screenshots);

            OuyaMod.this.dependencies.clear();
            // After save the order follows HashMap iteration, not the order in which dependencies
            // were added.
            OuyaMod.this.dependencies.addAll(dependencies.values());

            // Cleared before saveMod, so the next edit() copies fresh values from the mod.
            editing = false;

            // Save mod
            OuyaContent.getInstance().saveMod(OuyaMod.this, listener);
        }

        /**
         * Blank values (empty after trim) are ignored, but a non-blank value is stored untrimmed,
         * so " Racing " stays " Racing ". A null argument throws NullPointerException from trim().
         */
        public void setTitle(String title) {
            if (title.trim().length() > 0) {
                this.title = title;
            }
        }

        public void setCategory(String category) {
            if (category.trim().length() > 0) {
                this.category = category;
            }
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setMetadata(String metadata) {
            this.metadata = metadata;
        }

        /**
         * Stores the trimmed tag and skips blank ones and duplicates: " maps " adds "maps", and a
         * later "maps" is ignored.
         */
        public void addTag(String tag) {
            tag = tag.trim();

            if (tag.length() > 0 && !tags.contains(tag)) {
                tags.add(tag);
            }
        }

        /**
         * Matches the exact string with no trim, so removeTag(" maps") does not remove "maps".
         */
        public void removeTag(String tag) {
            tags.remove(tag);
        }

        /**
         * The name joins the staged file list as soon as the descriptor is created, before any
         * bytes are written, and closing the returned stream closes the descriptor. Returns null
         * outside an editable session. The list accepts duplicate names.
         */
        public OutputStream newFile(String filename) {
            if (!editable || !editing) {
                return null;
            }

            ParcelFileDescriptor fd = OuyaContent.getInstance().createFile(OuyaMod.this, filename);

            filenames.add(filename);

            return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
        }

        /**
         * Deletes through OuyaContent right away, not at save(). ArrayList.remove drops only the
         * first matching name.
         */
        public void deleteFile(String filename) {
            if (!editable || !editing) {
                return;
            }

            OuyaContent.getInstance().deleteFile(OuyaMod.this, filename);

            filenames.remove(filename);
        }

        /**
         * The new screenshot gets a fresh random UUID and a scaled thumbnail, and it joins the mod
         * only when save() runs.
         */
        public OuyaModScreenshot addScreenshot(Bitmap image) {
            if (!editable || !editing) {
                return null;
            }

            OuyaModScreenshot screenshot = new OuyaModScreenshot(image);

            screenshots.add(screenshot);

            return screenshot;
        }

        public void removeScreenshot(OuyaModScreenshot screenshot) {
            if (!editable || !editing) {
                return;
            }

            screenshots.remove(screenshot);
        }

        /**
         * Keyed by UUID, so adding again a mod with the same UUID replaces the earlier entry.
         * Unlike the file and screenshot calls, these two do not check editable or editing.
         */
        public void addDependency(OuyaMod mod) {
            dependencies.put(mod.getUUID(), mod);
        }

        public void removeDependency(OuyaMod mod) {
            dependencies.remove(mod.getUUID());
        }
    }

    /**
     * New mods get a random UUID and empty lists. The revisions start null, as a mod
     * with no installed or latest revision.
     */
    OuyaMod() {
        uuid = UUID.randomUUID().toString();
        screenshots = new ArrayList<OuyaModScreenshot>();
        filenames = new ArrayList<String>();
        tags = new ArrayList<String>();
        dependencies = new ArrayList<OuyaMod>();
        installedRevision = null;
        latestRevision = null;
        editor = new Editor();
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read-only view over the live list: later setTags calls show through it, but readFromParcel
     * replaces the list, so a view taken earlier keeps the old tags.
     */
    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public String getMetaData() {
        return metadata;
    }

    public List<OuyaMod> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    public String getUUID() {
        return uuid;
    }

    public Integer getInstalledRevision() {
        return installedRevision;
    }

    public Integer getLatestRevision() {
        return latestRevision;
    }

    public boolean isInstalled() {
        return (installedRevision != null);
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public float getRatingAverage() {
        return ratingAverage;
    }

    public Float getUserRating() {
        return userRating;
    }

    public String getPackage() {
        return packageName;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isOwnedByCurrentUser() {
        return ownedByCurrentUser;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isDownloading() {
        return (downloadId != null);
    }

    /**
     * True only when both revisions are known and the installed one is lower. For example,
     * installed 3 and latest 5 gives true, installed 5 and latest 5 gives false, and any null
     * revision gives false.
     */
    public boolean hasUpdate() {
        return (installedRevision != null && latestRevision != null && installedRevision < latestRevision);
    }

    /**
     * The loaded flag is set after loadScreenshots returns, whatever that call did, so a load is
     * requested at most once while the flag stays set.
     */
    public List<OuyaModScreenshot> getScreenshots() {
        if (!screenshotsLoaded) {
            OuyaContent.getInstance().loadScreenshots(this);
            screenshotsLoaded = true;
        }
        return Collections.unmodifiableList(screenshots);
    }

    public List<String> getFilenames() {
        return Collections.unmodifiableList(filenames);
    }

    /**
     * Returns null when OuyaContent gives no descriptor, and closing the stream closes the
     * descriptor.
     */
    public InputStream openFile(String filename) {
        ParcelFileDescriptor fd = OuyaContent.getInstance().openFile(this, filename);

        return (fd != null) ? new ParcelFileDescriptor.AutoCloseInputStream(fd) : null;
    }

    public void rate() {
        OuyaContent.getInstance().rateMod(this);
    }

    public void flag() {
        OuyaContent.getInstance().flagMod(this);
    }

    public void reload(final OuyaContent.SearchListener listener) {
        OuyaContent.getInstance().refreshMod(this, listener);
    }

    /**
     * Returns null for mods the current user does not own or that OuyaContent would not stage.
     * While a session is open, repeated calls return the same editor and keep the staged changes.
     */
    public Editor edit() {
        if (!ownedByCurrentUser) {
            return null;
        }

        if (!editor.editing) {
            editor.revert();
        }

        return editor.editable ? editor : null;
    }

    public void delete(final OuyaContent.DeleteListener listener) {
        OuyaContent.getInstance().deleteMod(this, listener);
    }

    /**
     * With an open edit session, the staged changes are saved first and publishing happens only in
     * the save success callback. A failed check reports the OuyaModException code through
     * listener.onError. Without a session the mod is published as it stands.
     */
    public void publish(final OuyaContent.PublishListener listener) {
        if (editor != null && editor.editing) {
            try {
                editor.save(new OuyaContent.SaveListener() {
                    @Override
                    public void onSuccess(OuyaMod mod) {
                        OuyaContent.getInstance().publishMod(OuyaMod.this, listener);
                    }

                    @Override
                    public void onError(OuyaMod mod, int status, String message) {
                        listener.onError(mod, status, message, null);
                    }
                });
            } catch (OuyaModException e) {
                Log.e("OuyaMod", "Unable to publish", e);
                listener.onError(this, e.getCode(), "Unable to publish", null);
            }
        } else {
            OuyaContent.getInstance().publishMod(this, listener);
        }
    }

    public void unpublish(final OuyaContent.UnpublishListener listener) {
        OuyaContent.getInstance().unpublishMod(this, listener);
    }

    public void download(final OuyaContent.DownloadListener listener) {
        // The returned id marks the mod as downloading and lets registerDownloadListener attach
        // more listeners.
        downloadId = OuyaContent.getInstance().startDownload(this, listener);
    }

    /**
     * Does nothing when no download id is set.
     */
    public void registerDownloadListener(final OuyaContent.DownloadListener listener) {
        if (downloadId != null) {
            OuyaContent.getInstance().trackDownload(this, listener);
        }
    }

    /**
     * These package-private setters write fields directly, without the Editor's blank checks or
     * its editable and editing checks.
     */
    void setTitle(String title) {
        this.title = title;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    void clearScreenshots() {
        screenshots.clear();
    }

    /**
     * Screenshots added here go straight into the mod's list, not through an edit session.
     */
    void addScreenshot(String thumbnailUrl, String imageUrl, String originalUrl) {
        screenshots.add(new OuyaModScreenshot(thumbnailUrl, imageUrl, originalUrl));
    }

    void addScreenshot(String uuid, Bitmap image) {
        screenshots.add(new OuyaModScreenshot(uuid, image));
    }

    void addFilename(String filename) {
        filenames.add(filename);
    }

    void clearFilenames() {
        filenames.clear();
    }

    void setRating(int ratingCount, float ratingAverage) {
        this.ratingCount = ratingCount;
        this.ratingAverage = ratingAverage;
    }

    void setUserRating(Float userRating) {
        this.userRating = userRating;
    }

    void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    Long getDownloadId() {
        return downloadId;
    }

    void setRevisions(Integer installedRevision, Integer latestRevision) {
        this.installedRevision = installedRevision;
        this.latestRevision = latestRevision;
    }

    void setPublished(boolean published) {
        this.published = published;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Copies into the existing list instead of replacing it, so views from getTags() see the new
     * tags.
     */
    void setTags(List<String> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    /**
     * The new mod's random UUID and empty lists are overwritten or refilled by readFromParcel.
     */
    public static final Parcelable.Creator<OuyaMod> CREATOR = new Parcelable.Creator<OuyaMod>() {
        @Override
        public OuyaMod createFromParcel(Parcel in) {
            OuyaMod mod = new OuyaMod();

            mod.readFromParcel(in);

            return mod;
        }

        @Override
        public OuyaMod[] newArray(int size) {
            return new OuyaMod[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match readFromParcel exactly, because a parcel holds values
        // without names. Null revisions are written as -1 and a null user rating as -1.0f.
        out.writeInt(schemaVersion);
        out.writeString(title);
        out.writeString(author);
        out.writeString(category);
        out.writeString(description);
        out.writeStringList(tags);
        out.writeString(metadata);
        out.writeString(uuid);
        out.writeInt((installedRevision != null) ? installedRevision : -1);
        out.writeInt((latestRevision != null) ? latestRevision : -1);
        out.writeInt(ratingCount);
        out.writeFloat(ratingAverage);
        out.writeFloat((userRating != null) ? userRating : -1.0f);
        out.writeByte((byte) (flagged ? 1 : 0));
        out.writeByte((byte) (published ? 1 : 0));

        OuyaModScreenshot[] screenshotArray = new OuyaModScreenshot[screenshots.size()];
        screenshots.toArray(screenshotArray);

        out.writeParcelableArray(screenshotArray, 0);

        out.writeStringList(filenames);

        OuyaMod[] dependencyArray = new OuyaMod[dependencies.size()];
        dependencies.toArray(dependencyArray);

        out.writeParcelableArray(dependencyArray, 0);

        out.writeString(packageName);
        out.writeString(storageKey);
        out.writeLong(fileSize);
        out.writeString(checksum);
        // A presence byte comes before the download id, so a null id writes one byte and a set id
        // writes a byte and then a long.
        out.writeByte((byte) ((downloadId != null) ? 1 : 0));
        if (downloadId != null) {
            out.writeLong(downloadId);
        }
        out.writeByte((byte) (ownedByCurrentUser ? 1 : 0));

        // extraData is written last, and only for schema versions above 1.
        if (schemaVersion > 1) {
            out.writeString(extraData);
        }
    }

    /**
     * Reads in write order. Any negative revision or user rating becomes null, so a real negative
     * value does not survive a round trip. tags and filenames are replaced with new lists, while
     * screenshots and dependencies are cleared and refilled in place.
     */
    public void readFromParcel(Parcel in) {
        schemaVersion = in.readInt();
        title = in.readString();
        author = in.readString();
        category = in.readString();
        description = in.readString();
        tags = in.createStringArrayList();
        metadata = in.readString();
        uuid = in.readString();
        installedRevision = in.readInt();
        latestRevision = in.readInt();
        ratingCount = in.readInt();
        ratingAverage = in.readFloat();
        userRating = in.readFloat();
        if (userRating < 0.0f) {
            userRating = null;
        }
        flagged = (in.readByte() > 0);
        published = (in.readByte() > 0);

        Parcelable[] screenshotParcels = in.readParcelableArray(OuyaModScreenshot.class.getClassLoader());
        if (screenshotParcels != null) {
            // Copies the Parcelable[] into a typed array, and an element of another type makes
            // Arrays.copyOf throw ArrayStoreException.
            OuyaModScreenshot[] screenshotArray = Arrays.copyOf(screenshotParcels, screenshotParcels.length, OuyaModScreenshot[].class);
            screenshots.clear();
            Collections.addAll(screenshots, screenshotArray);
        }

        filenames = in.createStringArrayList();

        Parcelable[] dependencyParcels = in.readParcelableArray(OuyaMod.class.getClassLoader());
        if (dependencyParcels != null) {
            OuyaMod[] dependencyArray = Arrays.copyOf(dependencyParcels, dependencyParcels.length, OuyaMod[].class);
            dependencies.clear();
            Collections.addAll(dependencies, dependencyArray);

            screenshotsLoaded = false;
        }

        packageName = in.readString();
        storageKey = in.readString();
        fileSize = in.readLong();
        checksum = in.readString();
        if (in.readByte() > 0) {
            downloadId = in.readLong();
        } else {
            downloadId = null;
        }

        ownedByCurrentUser = (in.readByte() > 0);

        // The -1 values written by writeToParcel are turned back into null here, after all reads
        // are done.
        if (installedRevision < 0) {
            installedRevision = null;
        }
        if (latestRevision < 0) {
            latestRevision = null;
        }

        // A version-1 parcel has no extraData, so the field keeps its current value.
        if (schemaVersion > 1) {
            extraData = in.readString();
        }
    }
}
