/*
 * Checked exception that Editor.save() throws when an edit cannot be saved. Its int code tells
 * which check failed and is read back with getCode().
 */
package tv.zalvetra.console.api.content;

public class OuyaModException extends Exception {
    public static final int CONTENT_NO_TITLE = 1;
    public static final int CONTENT_NO_CATEGORY = 2;
    public static final int CONTENT_NO_SCREENSHOTS = 3;
    public static final int CONTENT_NO_FILES = 4;
    public static final int CONTENT_NOT_EDITABLE = 5;

    private int code;

    public OuyaModException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
