/*
 * Static wrappers around android.util.Log that forward only when LOGGING_ENABLED is true. The flag
 * starts false and nothing shown here assigns it, so every call is a no-op until that line is
 * edited.
 */
package com.sg.lanlelin.tabby.utils;

import android.util.Log;

/**
 * Util class for logging.
 */
public class LogUtils {

    /* SET THIS TO FALSE FOR PRODUCTION */
    private static boolean LOGGING_ENABLED = false;

    private static final int LOG_PREFIX_LENGTH = "tabby_".length();


    public static void LOGD(String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.d(tag, message);
        }
    }

    /**
     * Forwards the throwable so Log.d prints its stack trace.
     */
    public static void LOGD(String tag, String message, Throwable cause) {
        if (LOGGING_ENABLED) {
            Log.d(tag, message, cause);
        }
    }

    public static void LOGI(String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message);
        }
    }

    public static void LOGE(String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.e(tag, message);
        }
    }
}
