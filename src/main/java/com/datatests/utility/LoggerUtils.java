/*
 * Log calls of the IPC classes, passed on to android.util.Log.
 */
package com.datatests.utility;

import android.util.Log;

public class LoggerUtils {

    public static void Log_i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Log_e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
