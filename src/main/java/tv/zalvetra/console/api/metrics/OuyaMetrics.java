/*
 * One shared instance writes each event as a single info log line, made of the event name followed
 * by key=value for every bundle entry in the bundle's key order.
 */
package tv.zalvetra.console.api.metrics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Records SDK events. Each event is written to the log with its values.
 */
public class OuyaMetrics {
    private static final OuyaMetrics INSTANCE = new OuyaMetrics();

    public static OuyaMetrics getInstance() {
        return INSTANCE;
    }

    public void logMetric(Context context, String event, Bundle values) {
        StringBuilder line = new StringBuilder(event);
        if (values != null) {
            for (String key : values.keySet()) {
                // values.get returns any stored type, printed through string concatenation, so a
                // null value prints as "null".
                line.append(' ').append(key).append('=').append(values.get(key));
            }
        }
        Log.i("OuyaMetrics", line.toString());
    }
}
