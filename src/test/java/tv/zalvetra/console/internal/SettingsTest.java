/*
 * Tests the two settings sources. OuyaManifest reads its keys and values from the
 * _ouya_manifest.json asset, giving no keys and null values when the asset is missing or is not
 * valid JSON. OuyaConfiguration reads settings from the config file, falls back to the given
 * default for an absent key, and drops keys it does not define. setUp clears the cached manifest,
 * and tearDown clears the system properties the config could have set.
 */
package tv.zalvetra.console.internal;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.internal.OuyaConfiguration.ConfigKey;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestFiles.resetCaches();
    }

    @After
    public void tearDown() {
        System.clearProperty("INPUT_REMAPPING_JSON_FILE");
        System.clearProperty("NOT_A_CONFIG_KEY");
    }

    @Test
    public void manifestKeysAndValuesComeFromTheAsset() throws Exception {
        // installer_info holds a string here, not an object; getKeys still lists it, since only
        // top-level keys count.
        TestFiles.addAsset(app, "_ouya_manifest.json",
                "{\"tv.zalvetra.installer_info\": \"{}\", \"tv.zalvetra.title\": \"Game\"}".getBytes());
        assertEquals(new HashSet<>(Arrays.asList("tv.zalvetra.installer_info", "tv.zalvetra.title")),
                OuyaManifest.getKeys(app));
        assertEquals("Game", OuyaManifest.getString(app, "tv.zalvetra.title"));
        assertNull(OuyaManifest.getString(app, "tv.zalvetra.other"));
    }

    @Test
    public void missingOrUnparsableManifestGivesNoKeysAndNullValues() throws Exception {
        assertTrue(OuyaManifest.getKeys(app).isEmpty());
        assertNull(OuyaManifest.getString(app, "tv.zalvetra.title"));

        // Truncated JSON is treated like a missing asset rather than throwing.
        TestFiles.addAsset(app, "_ouya_manifest.json", "{\"tv.zalvetra.title\": ".getBytes());
        assertTrue(OuyaManifest.getKeys(app).isEmpty());
        assertNull(OuyaManifest.getString(app, "tv.zalvetra.title"));
    }

    @Test
    public void settingsComeFromTheConfigFileAndUnknownKeysAreDropped() throws Exception {
        TestFiles.writeConfig("INPUT_REMAPPING_JSON_FILE=/remap.json\nNOT_A_CONFIG_KEY=x\n");
        assertEquals("/remap.json", OuyaConfiguration.getSetting(ConfigKey.INPUT_REMAPPING_JSON_FILE, "none"));
        // SERVER_BASE_URL is absent from this file, so the default "none" comes back.
        assertEquals("none", OuyaConfiguration.getSetting(ConfigKey.SERVER_BASE_URL, "none"));
        // An unknown key from the file is never set as a system property.
        assertNull(System.getProperty("NOT_A_CONFIG_KEY"));
    }
}
