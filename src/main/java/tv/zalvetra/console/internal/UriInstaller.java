/*
 * Reads a URI from its info JSON and opens it with an ACTION_VIEW intent, reporting to a
 * StatusCallback whether an activity was started.
 */
package tv.zalvetra.console.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Installer that opens the URI its info names (e.g. the framework's store page).
 */
public class UriInstaller implements Launchable {
    private final Context context;
    private final String uri;

    UriInstaller(Context context, JSONObject info) {
        this.context = context;
        // optString gives "" when "uri" is absent, so isLaunchable reports false instead of uri
        // being null.
        this.uri = info.optString("uri");
    }

    @Override
    public boolean isLaunchable() {
        return uri.length() > 0;
    }

    @Override
    public int getVersionCode() {
        // not known until the framework is installed
        return -1;
    }

    @Override
    public void launch(StatusCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            callback.onSuccess(uri);
        } catch (ActivityNotFoundException e) {
            callback.onFailure("Nothing can open " + uri);
        }
    }
}
