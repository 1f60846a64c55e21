/*
 * Writes error-level Android log lines only while enabled is true.
 */
package app.ble.util;

import android.util.Log;

public class LogUtil {

    public static boolean enabled = true;

    public static void logError(String tag, String message) {
        if (enabled)
            Log.e(tag, message);
    }
}
