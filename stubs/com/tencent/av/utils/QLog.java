// Stand-in for the voice engine's logger (com.tencent.av.utils.QLog), not the real engine:
// writes to android.util.Log.
package com.tencent.av.utils;

import android.util.Log;

public class QLog {
    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void e(String tag, String message) { Log.e(tag, message); }
}
