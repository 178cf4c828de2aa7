/*
 * Handles the restart broadcast XlPushService sends from onDestroy, and treats any other non-null
 * action the same way. Below API 26 it restarts the push service if the store has entries. From
 * API 26 apps may not start services from the background, so it only logs.
 */
package com.dalrovel.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class XlPushReceiver extends BroadcastReceiver {
    private static final String TAG = "XlPushReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (intent.getAction() == null) return;

        Log.d(TAG, "onReceive action: " + intent.getAction());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "API >= 26. App Not allowed to start service Intent in background");
        } else {
            XlPushMgr.startPushService(context);
        }
    }
}
