package tv.zalvetra.console.internal;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import tv.zalvetra.console.internal.util.StorageUtils;

/**
 * Picks up a properties file in a known location and throws it into the system properties.
 */
public class OuyaConfiguration {
    protected static final String CONFIG_PATH = StorageUtils.getStorageDirectory() + "/ouya_config.properties";

    public enum ConfigKey {
        INPUT_REMAPPING_JSON_FILE,
        SERVER_BASE_URL;
    }

    static {
        loadProperties();
    }

    public static String getSetting(ConfigKey key, String def) {
        return SystemSettingsBridge.getString(key.name(), def);
    }

    protected static void loadProperties() {
        try {
            final File propertiesFile = new File(CONFIG_PATH);
            final Properties properties = new Properties();
            final FileInputStream file = new FileInputStream(propertiesFile);
            try {
                properties.load(file);
            } finally {
                file.close();
            }

            for (String key : properties.stringPropertyNames()) {
                // only keys that name a known ConfigKey are applied
                try {
                    ConfigKey.valueOf(key);
                    System.setProperty(key, properties.getProperty(key));
                } catch (IllegalArgumentException e) {
                    // silently drop the key; nothing interesting here
                }
            }
        } catch (FileNotFoundException e) {
            // The file just doesn't exist; nothing to see here.
        } catch (IOException e) {
            Log.w("OuyaConfiguration", e);
        } catch (IllegalArgumentException e) {
            // a malformed unicode escape in the file
            Log.w("OuyaConfiguration", e);
        }
    }
}
