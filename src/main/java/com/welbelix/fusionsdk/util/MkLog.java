/*
 * Sends debug and error messages to the Android log under the single tag MkLog.
 */
package com.welbelix.fusionsdk.util;

import android.util.Log;

/**
 * The fusion SDK's log.
 */
public class MkLog {

    static final String TAG = "MkLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
