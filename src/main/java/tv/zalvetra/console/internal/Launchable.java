package tv.zalvetra.console.internal;

/**
 * A way to install the console's framework that the app can start.
 */
public interface Launchable {
    /**
     * Whether this installer has what it needs to be started.
     */
    boolean isLaunchable();

    /**
     * The version code of the framework it installs, -1 when not known.
     */
    int getVersionCode();

    /**
     * Starts the installer and tells the callback whether it was started.
     */
    void launch(StatusCallback callback);
}
