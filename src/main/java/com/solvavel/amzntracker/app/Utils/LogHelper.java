package com.solvavel.amzntracker.app.Utils;

import android.util.Log;

/**
 * Log tags of one form for the whole app, and the two log levels it writes.
 */
public class LogHelper {
    private static final String LOG_PREFIX = "amzn_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
