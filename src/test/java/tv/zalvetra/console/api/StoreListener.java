package tv.zalvetra.console.api;

import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records the answers a store request gives, shared by the store tests.
 */
class StoreListener<T> implements OuyaResponseListener<T> {
    final List<String> answers;
    T result;
    String message;

    StoreListener() {
        this(new ArrayList<String>());
    }

    /** Answers go to this list, so several listeners can show their order. */
    StoreListener(List<String> answers) {
        this.answers = answers;
    }

    @Override
    public void onSuccess(T result) {
        this.result = result;
        answers.add("success");
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
        message = errorMessage;
        answers.add("failure " + errorCode);
    }

    @Override
    public void onCancel() {
        answers.add("cancel");
    }

    /** Drops the facade singleton, so each test starts on a fresh one. */
    static OuyaFacade freshFacade() throws Exception {
        Field instance = OuyaFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return OuyaFacade.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
