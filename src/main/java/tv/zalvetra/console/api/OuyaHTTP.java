package tv.zalvetra.console.api;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.zalvetra.console.internal.OuyaConfiguration;

/**
 * Plain HTTP calls to the console's web service.
 */
public class OuyaHTTP {
    private static final String DEFAULT_BASE_URL = "https://api.zalvetra.tv";

    /**
     * The service's address: the SERVER_BASE_URL setting, or the console's own server.
     */
    public static String getBaseUrl() {
        return OuyaConfiguration.getSetting(OuyaConfiguration.ConfigKey.SERVER_BASE_URL, DEFAULT_BASE_URL);
    }

    /**
     * Blocking GET of baseUrl + path. The Bundle holds the int "code" and the String "body";
     * null when the server cannot be reached.
     */
    public static Bundle getSync(String baseUrl, String path, Bundle headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            Bundle response = new Bundle();
            response.putInt("code", code);
            response.putString("body", (in != null) ? readStream(in, connection.getContentLength()) : "");
            return response;
        } catch (IOException e) {
            Log.w("OuyaHTTP", "Request to " + path + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text. expectedLength only sizes the buffer.
     */
    public static String readStream(InputStream in, int expectedLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expectedLength, 256));
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
