/*
 * Reads the _ouya_manifest.json asset into a static JSONObject and answers key lookups from it.
 * Each public method calls ensureLoaded first. When reading or parsing fails, an empty object
 * takes the manifest's place, so lookups find nothing.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a manifest that contains info about OUYA settings and configurations
 */
public class OuyaManifest {
    private static JSONObject manifest;
    /**
     * Set to true only after a successful read. After a failure the empty object is used but
     * loaded stays false, so the next call tries to read the asset again.
     */
    private static boolean loaded = false;

    private static void ensureLoaded(Context context) {
        if (loaded) return;

        try {
            manifest = readManifest(context);
            loaded = true;
        } catch (FileNotFoundException e) {
            manifest = new JSONObject();
        } catch (IOException e) {
            Log.w("OuyaManifest", "Error reading OUYA manifest: " + e.getMessage());
            manifest = new JSONObject();
        } catch (JSONException e) {
            Log.w("OuyaManifest", "Error parsing OUYA manifest: " + e.getMessage());
            manifest = new JSONObject();
        }
    }

    public static Set<String> getKeys(Context context) {
        ensureLoaded(context);
        Iterator<String> iter = manifest.keys();
        // Builds a fresh set on each call, so callers can change it without touching the manifest.
        Set<String> result = new HashSet<String>();
        while(iter.hasNext()) {
            result.add(iter.next());
        }

        return result;
    }

    public static String getString(Context context, String key) {
        ensureLoaded(context);
        String value = null;
        try {
            // A missing key throws JSONException, which becomes a null return, so callers such as
            // InstallerFactory treat null as absent.
            value = manifest.getString(key);
        } catch (JSONException e) {
            value = null;
        }
        return value;
    }

    private static JSONObject readManifest(Context context) throws IOException, JSONException {
        InputStream manifestStream = null;
        try {
            manifestStream = context.getAssets().open("_ouya_manifest.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(manifestStream));
            String line = null;
            StringBuilder manifestJSON = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is appended to keep the lines
                // separate in the text given to the parser.
                manifestJSON.append(line).append("\n");
            }

            return new JSONObject(manifestJSON.toString());
        } finally {
            if (manifestStream != null)
                manifestStream.close();
        }
    }
}
