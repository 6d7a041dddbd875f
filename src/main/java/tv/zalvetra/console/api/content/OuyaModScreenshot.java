/*
 * Describes one mod screenshot by a UUID plus either server URLs or in-memory bitmaps. Only the
 * schema version, UUID and URLs go into a parcel, so a screenshot read from a parcel has no
 * bitmaps until load() asks OuyaContent to fetch them. The getters drop bitmaps that have been
 * recycled.
 */
package tv.zalvetra.console.api.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class OuyaModScreenshot implements Parcelable {
    public interface ImageLoadedListener {
        public void onLoaded(OuyaModScreenshot screenshot);
        public void onFailure(OuyaModScreenshot screenshot);
    }

    private Bitmap thumbnail;
    private Bitmap image;

    private int schemaVersion = 1;
    private String uuid;
    private String thumbnailUrl;
    private String imageUrl;
    private String originalUrl;

    /**
     * Every constructor chains here, so each screenshot starts with a random UUID, and the (uuid,
     * image) form replaces it afterwards.
     */
    OuyaModScreenshot() {
        uuid = UUID.randomUUID().toString();
    }

    OuyaModScreenshot(String thumbnailUrl, String imageUrl, String originalUrl) {
        this();
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
        this.originalUrl = originalUrl;
    }

    OuyaModScreenshot(Bitmap image) {
        this();
        setImage(image);
    }

    OuyaModScreenshot(String uuid, Bitmap image) {
        this(image);
        this.uuid = uuid;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getOriginalUrl() {
        return originalUrl;
    }

    String getUUID() {
        return uuid;
    }

    void setImage(Bitmap image) {
        this.image = image;
        // The thumbnail is always 366 by 206 pixels without filtering, whatever the source aspect
        // ratio.
        this.thumbnail = Bitmap.createScaledBitmap(this.image, 366, 206, false);
    }

    public void load(ImageLoadedListener listener) {
        OuyaContent.getInstance().loadScreenshot(this, listener);
    }

    /**
     * A recycled thumbnail is cleared and null is returned, so callers must handle null even after
     * setImage.
     */
    public Bitmap getThumbnail() {
        if (thumbnail != null && thumbnail.isRecycled()) {
            thumbnail = null;
        }
        return thumbnail;
    }

    public Bitmap getImage() {
        if (image != null && image.isRecycled()) {
            image = null;
        }
        return image;
    }

    public static final Parcelable.Creator<OuyaModScreenshot> CREATOR = new Parcelable.Creator<OuyaModScreenshot>() {
        @Override
        public OuyaModScreenshot createFromParcel(Parcel in) {
            OuyaModScreenshot screenshot = new OuyaModScreenshot();

            // Reads in the order writeToParcel writes, and the UUID replaces the random one from
            // the constructor.
            screenshot.schemaVersion = in.readInt();
            screenshot.uuid = in.readString();
            screenshot.thumbnailUrl = in.readString();
            screenshot.imageUrl = in.readString();
            screenshot.originalUrl = in.readString();

            return screenshot;
        }

        @Override
        public OuyaModScreenshot[] newArray(int size) {
            return new OuyaModScreenshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(schemaVersion);
        out.writeString(uuid);
        out.writeString(thumbnailUrl);
        out.writeString(imageUrl);
        out.writeString(originalUrl);
    }
}
