/*
 * Supplies a framework installer whose APK ships as an asset of the host package. The first call
 * to isLaunchable or getVersionCode copies the asset into the cache directory and keeps the File,
 * and later calls reuse it. launch hands that same file to ApkInstaller.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.zalvetra.console.internal.util.ApkInstaller;

/**
 * Installer that just installs the framework from the package's assets
 */
public class BundledFrameworkInstaller implements Launchable {
    private final Context context;
    /**
     * Only extractApk sets this field. It stays null until the asset has been copied, and it goes
     * back to null when a copy fails, so the next call tries the copy again.
     */
    private File apkFile;

    BundledFrameworkInstaller(Context context) {
        this.context = context;
    }

    @Override
    public boolean isLaunchable() {
        return hasApk();
    }

    @Override
    public int getVersionCode() {
        return readVersionCode();
    }

    @Override
    public void launch(StatusCallback callback) {
        ApkInstaller.install(context, apkFile, callback);
    }

    /**
     * Returns the versionCode read from the extracted archive, or -1 when the asset is missing or
     * PackageManager cannot parse the file.
     */
    private int readVersionCode() {
        File apk = extractApk();
        if (apk != null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk.toString(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        }
        return -1;
    }

    private File extractApk() {
        if (apkFile == null) {
            try {
                String assetName = "tv.zalvetra.apk";
                InputStream in = context.getAssets().open(assetName);
                FileOutputStream out = null;
                try {
                    apkFile = new File(context.getCacheDir(), assetName);
                    out = new FileOutputStream(apkFile);
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream;
                    // the finally block closes both streams even when a write fails.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }

                // set the extracted file's mode to 644 so the package installer can read it
                setFilePermissions("644", apkFile.getAbsolutePath());

                // Asks the JVM to remove the copy when it exits normally; until then, later calls
                // reuse the same cached file.
                apkFile.deleteOnExit();
            } catch (FileNotFoundException e1) {
                Log.w("BFrameworkInstaller", "Framework not bundled");
                apkFile = null;
            } catch (IOException e) {
                Log.w("BFrameworkInstaller", "Unable to unpack bundled framework", e);
                apkFile = null;
            }
        }

        return apkFile;
    }

    private boolean hasApk() {
        return extractApk() != null;
    }

    /**
     * Runs chmod as a separate process without waiting for it or checking its exit status; only a
     * failure to start the process is logged.
     */
    private static void setFilePermissions(String perms, String filename) {
        try {
            String command = "chmod " + perms + " " + filename;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            Log.w("BFrameworkInstaller", "Unable to set file permissions for bundled framework", e);
        }
    }
}
