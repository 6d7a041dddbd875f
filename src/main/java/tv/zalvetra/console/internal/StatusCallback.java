package tv.zalvetra.console.internal;

/**
 * Told by a Launchable whether its installer was started.
 */
public interface StatusCallback {
    /**
     * The installer was started; started names what was opened (a file, a URI or an intent).
     */
    void onSuccess(String started);

    void onFailure(String errorMessage);
}
