package tv.zalvetra.console.internal;

/**
 * Reads the settings that OuyaConfiguration put into the system properties.
 */
class SystemSettingsBridge {
    static String getString(String name, String def) {
        return System.getProperty(name, def);
    }
}
