package tv.zalvetra.console.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Installer that starts the activity its info names: an "action", with an optional "uri" as its
 * data and an optional "package" it must go to.
 */
public class IntentLauncher implements Launchable {
    private final Context context;
    private final JSONObject info;

    IntentLauncher(Context context, JSONObject info) {
        this.context = context;
        this.info = info;
    }

    @Override
    public boolean isLaunchable() {
        return info.optString("action").length() > 0;
    }

    @Override
    public int getVersionCode() {
        // not known until the framework is installed
        return -1;
    }

    @Override
    public void launch(StatusCallback callback) {
        Intent intent = new Intent(info.optString("action"));
        if (info.has("uri")) {
            intent.setData(Uri.parse(info.optString("uri")));
        }
        if (info.has("package")) {
            intent.setPackage(info.optString("package"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            callback.onSuccess(intent.toUri(0));
        } catch (ActivityNotFoundException e) {
            callback.onFailure("Nothing can handle " + intent.toUri(0));
        }
    }
}
