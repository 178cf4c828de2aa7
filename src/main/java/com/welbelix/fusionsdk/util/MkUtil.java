/*
 * Static helpers for the screen orientation, short toasts, the app's label and ending the app.
 */
package com.welbelix.fusionsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;
import android.widget.Toast;

/**
 * Small helpers the fusion classes share.
 */
public class MkUtil {

    public static boolean isLandScape(Context context) {
        // A square or undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void showTip(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Finishes the app's activities and ends its process. */
    public static void exitApp(Activity activity) {
        // This activity and those below it in the task are finished before the process is killed.
        // Code the caller runs after exitApp may never happen.
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }
}
