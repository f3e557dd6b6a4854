/*
 * Static switch in front of android.util.Log: each method writes at its level only after
 * enableLog(true).
 */
package sr.pago.sdk.utils;

import android.util.Log;

/**
 * Writes to android.util.Log while enabled; off at start.
 */
public class Logger {
    /**
     * One static flag, so enabling it turns on logging for every caller in the process.
     */
    private static boolean enabled = false;

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    /**
     * Writes at debug level, the same as logDebug.
     */
    public static void infoDebug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }
}
