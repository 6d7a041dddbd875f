package tv.zalvetra.console.internal.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /**
     * The shared storage folder where the console keeps its settings files.
     */
    public static File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
