/*
 * Wraps android.util.Log so that each message is prefixed with the channel in brackets. log and
 * info both write at info level, and e, error and logError all write at error level.
 */
package com.elrelix.security.util;

import android.util.Log;

/**
 * App log over android.util.Log; every line carries the channel set at start.
 */
public class Logger {
    /**
     * Volatile, so a channel set on one thread is seen by logging on other threads.
     */
    private static volatile String channel = "";

    public static void setChannel(String channelCode) {
        // A null code is stored as empty, so format never prints the word null.
        channel = channelCode == null ? "" : channelCode;
    }

    private static String format(String msg) {
        // For example, channel gp and message started give [gp] started.
        return "[" + channel + "] " + msg;
    }

    public static void log(String tag, String msg) {
        Log.i(tag, format(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, format(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, format(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, format(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, format(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, format(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, format(msg), t);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, format(msg));
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, format(msg), t);
    }
}
