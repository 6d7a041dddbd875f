/*
 * Chooses which Launchable installs the framework. The choice comes from a JSON description. It
 * uses the server's store_link response when that can be fetched and parsed, then the copy cached
 * from an earlier fetch, then the manifest entry. The type field selects a bundled, URI or intent
 * installer. The bundled installer is the default when there is no description or the type is
 * unknown.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.OuyaHTTP;

/**
 * Creates an installer, based off the various sources of info
 */
class InstallerFactory {
    /**
     * createInstaller sets this before it calls fetchStoreLink, which reads and writes the file
     * through it.
     */
    private static File cacheFile;

    public static Launchable createInstaller(Context context) {
        cacheFile = new File(context.getFilesDir(), "manifest.cache.json");

        Launchable result = new BundledFrameworkInstaller(context);

        // read the info, if present
        String infoString = OuyaManifest.getString(context, "tv.zalvetra.installer_info");
        JSONObject info = null;
        // A missing or empty entry leaves info null, and so does a parse error; either way the
        // server or the cache may still supply a description.
        if (infoString == null || infoString.length() == 0) {
            Log.d("FrameworkInstaller", "Manifest does not specify install info");
        } else {
            try {
                info = new JSONObject(infoString);
            } catch (JSONException e) {
                Log.w("FrameworkInstaller", "Unable to parse info", e);
            }
        }

        // prefer the server's store link, falling back to the manifest info
        JSONObject serverInfo = fetchStoreLink();
        // Example: the manifest says type uri but the server answers with type intent. The server
        // object replaces the manifest one, and an IntentLauncher is built.
        if (serverInfo != null) info = serverInfo;

        if (info != null) {
            // optString returns an empty string when type is missing. That reaches the unknown
            // branch and keeps the bundled installer.
            String installerType = info.optString("type");
            if ("bundled".equals(installerType)) {
                // result already holds the bundled installer
            } else if ("uri".equals(installerType)) {
                result = new UriInstaller(context, info);
            } else if ("intent".equals(installerType)) {
                result = new IntentLauncher(context, info);
            } else {
                Log.d("FrameworkInstaller", "Unknown installer type specified");
            }
        }

        return result;
    }

    private static JSONObject fetchStoreLink() {
        Bundle response = OuyaHTTP.getSync(OuyaHTTP.getBaseUrl(), "/api/v1/store_link", null);
        // Only a response with code 200 counts as a server answer. A null response or any other
        // code goes straight to the cache file.
        if (response != null && response.getInt("code") == 200) {
            String body = response.getString("body");

            JSONObject result = null;
            FileOutputStream out = null;
            try {
                try {
                    // only a body that parses replaces the cached one
                    result = new JSONObject(body);
                    // The file is written only after the body has parsed, so a malformed response
                    // leaves the previous cache in place.
                    out = new FileOutputStream(cacheFile);
                    out.write(body.getBytes());
                    out.close();
                } catch (JSONException e) {
                    Log.e("FrameworkInstaller", "Couldn't parse server response", e);
                } catch (FileNotFoundException e1) {
                    Log.e("FrameworkInstaller", "Couldn't create cache file", e1);
                } catch (IOException e) {
                    Log.e("FrameworkInstaller", "Couldn't save response to cache file", e);
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e("FrameworkInstaller", "Couldn't close cache file", e);
                    }
                }
            }

            if (result != null) {
                return result;
            }
        }

        // Reached when the request failed or its body did not parse; the cache from an earlier
        // good response is used instead.
        if (cacheFile.exists()) {
            FileInputStream in = null;
            try {
                try {
                    in = new FileInputStream(cacheFile);
                    return new JSONObject(OuyaHTTP.readStream(in, in.available()));
                } catch (IOException e) {
                    Log.e("FrameworkInstaller", "Couldn't read cache file", e);
                } catch (JSONException e) {
                    Log.e("FrameworkInstaller", "Couldn't parse cache file", e);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e("FrameworkInstaller", "Couldn't close cache file");
                    }
                }
            }
        }

        // Null means neither the server nor the cache gave usable JSON, so the caller keeps the
        // manifest info.
        return null;
    }
}
