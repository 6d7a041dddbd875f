/*
 * Hands an APK file to the system package installer through a view intent and reports the outcome
 * to a StatusCallback.
 */
package tv.zalvetra.console.internal.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import tv.zalvetra.console.internal.StatusCallback;

public class ApkInstaller {
    /**
     * Starts the system's package installer for the APK file. The file must be readable by the
     * installer.
     */
    public static void install(Context context, File apkFile, StatusCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what lets the system resolve the package installer for
        // this file URI.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // Success means only that the installer screen was started, not that the package was
            // installed.
            callback.onSuccess(apkFile.getAbsolutePath());
        } catch (ActivityNotFoundException e) {
            callback.onFailure("No package installer for " + apkFile);
        }
    }
}
