/*
 * Static pass-throughs to android.util.Log at debug and info level that use the caller's tag
 * unchanged.
 */
package com.privivia.channel.jpush;

import android.util.Log;

/**
 * Log lines of the push receivers, written under the tag the caller names.
 */
public class DebugLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
