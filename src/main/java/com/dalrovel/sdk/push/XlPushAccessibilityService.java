/*
 * Uses accessibility events as a trigger to keep the push service alive, and tracks which package
 * last brought a window to the front. Each event calls XlPushMgr.startPushService, which starts
 * XlPushService only while the push store has entries. Connecting also sends the action that makes
 * the service log its stored and scheduled pushes. The recorded package name is a static field,
 * read by isForeground.
 */
package com.dalrovel.sdk.push;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class XlPushAccessibilityService extends AccessibilityService {
    final static String TAG = "XlPushAccessibilityService";
    @Override
    protected void onServiceConnected()
    {
        Log.d(TAG,"onServiceConnected");

        Context context = getApplicationContext();
        XlPushMgr.startPushService(context, XlPushMgr.INTENT_ACTION_SHOWEVENTS);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        processAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG,"onInterrupt");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        return START_STICKY_COMPATIBILITY;
    }

    private void processAccessibilityEvent(AccessibilityEvent event)
    {
        int eventType = event.getEventType();

        String eventText = AccessibilityEvent.eventTypeToString(eventType);
        Log.i(TAG, eventText);

        Context context = getApplicationContext();
        // A running service gets an intent with no action here, which it ignores. If the service
        // had stopped, creating it re-arms the stored pushes.
        XlPushMgr.startPushService(context);

        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            m_kForegroundPackageName = event.getPackageName().toString();
        }
    }

    static String m_kForegroundPackageName = "";

    public static boolean isForeground(String _packageName)
    {
        return _packageName.equals(m_kForegroundPackageName);
    }
}
