/*
 * Shows the scheduled local notifications. onStartCommand dispatches the actions sent by
 * XlPushMgr: switch changes, alarms, timer registration and cancellation, and logging. An alarm
 * shows a notification only if the switch is on and the push ID is in the timer map; the push is
 * then cancelled and, if daily, set again. onDestroy empties the map and broadcasts to
 * XlPushReceiver. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.dalrovel.sdk.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps push ID → trigger time in memory. The map is emptied on destroy and refilled on create,
 * first from the stored pushes, then through XlPushMgr.resetPushEvents, which sends a PUSH intent
 * back to this service for each stored push.
 */
public class XlPushService extends Service {
    private static final String TAG = "XlPushService";
    /**
     * Mirrors the stored switch. It is reloaded in resetPushEvents and changed by PUSHSWITCH
     * intents.
     */
    private boolean m_bPushEnable = true;
    /**
     * Keys are push IDs as decimal strings, the same keys the store uses; values are trigger times
     * in milliseconds.
     */
    private Map<String, Long> m_TimerMap;
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        if (m_TimerMap == null) {
            m_TimerMap = new HashMap<>();
        }
        // Clears the map, reloads the switch from prefs, refills the map from the stored pushes,
        // then re-arms every stored push.
        resetPushEvents();
    }

    void resetPushEvents() {
        // Clearing first drops IDs that are no longer in the store.
        cancelAllPushTimerEvent();
        m_bPushEnable = XlPushMgr.getPushSwitch(getApplicationContext());
        // An alarm that creates the service is handled before the PUSH intents sent below, so it
        // finds its push here.
        for (Map.Entry<String, ?> entry : getSharedPreferences(XlPushMgr.STORE_NAME, MODE_PRIVATE).getAll().entrySet()) {
            try {
                // The switch value, and any entry without a timestamp, throw JSONException and are
                // skipped.
                m_TimerMap.put(entry.getKey(), new JSONObject(entry.getValue().toString()).getLong(XlPushMgr.STORE_KEY_TIMESTAMP));
            } catch (JSONException e) {
                Log.d(TAG, "not a push: " + entry.getKey());
            }
        }
        XlPushMgr.resetPushEvents(getApplicationContext());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates the sticky service with no pending
        // start.
        if (null == intent) {
            Log.d(TAG, "onStartCommand intent = null");
        } else {
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand action = " + action);
            // A start without an action, as from the one-argument startPushService, does nothing
            // here beyond the re-arming done if onCreate ran.
            if (null == action) return START_STICKY;

            // Unknown actions, including SERVICE_RESTART, fall through with no effect.
            switch (action) {
                case XlPushMgr.INTENT_ACTION_PUSHSWITCH:
                    setPushEnable(intent);
                    break;
                case XlPushMgr.INTENT_ACTION_ALARM:
                    alarmPushEvent(intent);
                    break;
                case XlPushMgr.INTENT_ACTION_PUSH:
                    setPushTimerEvent(intent);
                    break;
                case XlPushMgr.INTENT_ACTION_CANCELPUSH:
                    cancelPushTimerEvent(intent);
                    break;
                case XlPushMgr.INTENT_ACTION_SHOWEVENTS:
                    XlPushMgr.showAllSavePushData(getApplicationContext());
                    showAllPushTimerEvent();
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The restart broadcast lets XlPushReceiver start the service again below API 26.
        cancelAllPushTimerEvent();
        broadcastRestart();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        // Swiping the app's task away stops the service, which runs onDestroy and its restart
        // broadcast.
        stopSelf();
    }

    void broadcastRestart()
    {
        Log.d(TAG, "broadcastRestart");
        Intent intent = new Intent(getApplicationContext(), XlPushReceiver.class);
        intent.setAction(XlPushMgr.INTENT_ACTION_SERVICE_RESTART);
        sendBroadcast(intent);
    }

    void setPushEnable(Intent intent){
        // Reads the extra that OnPushSwitch sets; a missing extra reads as false.
        m_bPushEnable = intent.getExtras().getBoolean(XlPushMgr.STORE_KEY_PUSHSWITCH);
        Log.d(TAG, "setPushEnable: " + m_bPushEnable);
    }

    void setPushTimerEvent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        int pushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);
        long timestamp = bundle.getLong(XlPushMgr.STORE_KEY_TIMESTAMP);

        // Times earlier than now are ignored and not added to the map.
        if (XlPushMgr.isTimePassOrNot(timestamp)) {
            Log.e(TAG, "setPushTimerEvent passed: " + pushID + " Date: " + XlPushMgr.getHumanTime(timestamp));
            return;
        }

        // Removes any earlier time for this ID before storing the new one.
        cancelPushTimerEvent(""+pushID);
        m_TimerMap.put(""+pushID,timestamp);
        Log.d(TAG, "setPushTimerEvent: " + pushID + " Date: " + XlPushMgr.getHumanTime(timestamp));
    }

    void cancelPushTimerEvent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        int pushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);
        cancelPushTimerEvent(""+pushID);
    }

    void cancelPushTimerEvent(String pushID)
    {
        // Nothing to remove before the map exists or while it is empty.
        if (m_TimerMap == null || m_TimerMap.isEmpty())
            return;

        try {
            Long pushTime = m_TimerMap.remove(pushID);
            if (pushTime != null) {
                Log.d(TAG, "cancelPushTimerEvent: " + pushID);
            }
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    void cancelAllPushTimerEvent()
    {
        if (m_TimerMap == null || m_TimerMap.isEmpty())
            return;

        for (Map.Entry<String, Long> entry : m_TimerMap.entrySet()) {
            Log.d(TAG, "cancelAllPushTimerEvent: " + entry.getKey());
        }
        m_TimerMap.clear();
    }

    void showAllPushTimerEvent()
    {
        if (m_TimerMap == null) return;

        Log.d(TAG, "on scheduled PushTimerEvent count: " + m_TimerMap.size());
        for (Map.Entry<String, Long> entry : m_TimerMap.entrySet()) {
            Log.d(TAG, String.format("on scheduled PushTimerEvent: %s %s", entry.getKey(), XlPushMgr.getHumanTime(entry.getValue())));
        }
    }

    void alarmPushEvent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        int pushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);
        String title = bundle.getString(XlPushMgr.STORE_KEY_TITLE);
        String text = bundle.getString(XlPushMgr.STORE_KEY_TEXT);
        boolean bDaily = bundle.getBoolean(XlPushMgr.STORE_KEY_DAILY);
        long timestamp = bundle.getLong(XlPushMgr.STORE_KEY_TIMESTAMP);

        // If the ID is missing, for example after a CANCELPUSH intent removed it, the alarm is
        // dropped without a notification. A disabled switch suppresses the notification but still
        // runs the cancel and re-set below.
        if (m_bPushEnable) {
            if (m_TimerMap != null && m_TimerMap.containsKey(""+pushID)) {
                ShowNotification(getApplicationContext(), pushID, title, text, bDaily, true, timestamp);
            }
        } else {
            Log.d(TAG,pushID + " Notification on Disable");
        }

        // Runs whether or not a notification was shown. For a daily push, setPush keeps only the
        // time of day of the fired timestamp and moves it to its next occurrence, so a push fired
        // today at 09:30 becomes tomorrow 09:30. cancelPush comes first because it deletes the
        // stored entry.
        XlPushMgr.cancelPush(getApplicationContext(), pushID);
        if (bDaily) {
            XlPushMgr.setPush(getApplicationContext(), pushID, title, text, timestamp, bDaily);
        }
    }

    //Notification

    // Returns the class name of the app's launch activity, or "" if unavailable.
    String GetLaunchActivityName(Context context)
    {
        String str_class_name = "";

        try{
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the resulting exception is caught and "" is returned.
            ComponentName componentInfo = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
            str_class_name = componentInfo.getClassName();

        }catch (Exception e){
            e.printStackTrace();
        }

        Log.i(TAG, "start_activity: " + str_class_name);

        return str_class_name;
    }

    void ShowNotification(Context context, int _pushID, String _title, String _text, boolean _bDaily, boolean _bSound, long timestamp)
    {
        // This channel ID must match the channel created below on API 26+.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "client_default_channel");

        notiBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The large icon comes from mipmap ic_launcher, else app_icon. getIdentifier returns 0
        // when neither exists, and a null bitmap leaves no large icon.
        int resId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier("app_icon", "mipmap",context.getPackageName());
        }

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
        if(bm != null)
            notiBuilder.setLargeIcon(bm);

        // Optional small icon color from string resource xlpush_small_icon_color, e.g. #00ff00
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ the small icon is drawable ic_push_small.
            notiBuilder.setSmallIcon(
                    context.getResources().getIdentifier("ic_push_small", "drawable", context.getPackageName()));

            resId = context.getResources().getIdentifier("xlpush_small_icon_color", "string", context.getPackageName());
            if (resId != 0) {
                // The string must be in a form Color.parseColor accepts, such as #RRGGBB or
                // #AARRGGBB; otherwise parseColor throws IllegalArgumentException.
                notiBuilder.setColor( Color.parseColor( context.getResources().getString(resId) ) );
            }
        } else {
            // resId still holds the launcher mipmap ID here, since only the API 21+ branch reuses
            // it for the color.
            notiBuilder.setSmallIcon(resId);
        }

        notiBuilder.setContentTitle(_title);
        notiBuilder.setContentText(_text);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setTicker(_title);
        // Shows the push ID as the content info.
        notiBuilder.setContentInfo(""+_pushID);

        if (_bSound)
            notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        String start_activity = "";
        try {
            start_activity = GetLaunchActivityName(context);

            // Tapping the notification opens the app's launch activity. If that class can't be
            // loaded, the notification has no tap action.
            Intent notiIntent = new Intent(context, Class.forName(start_activity));
            // Request code pushID gives each notification its own tap intent. The intent is
            // immutable from API 26 and has no flags before that.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, _pushID, notiIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.FLAG_IMMUTABLE : 0);
            notiBuilder.setContentIntent(pendingIntent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("client_default_channel", "Client Notification", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists is allowed and does not reset the importance
            // the user has set.
            notificationManager.createNotificationChannel(channel);
        }

        // The notification ID is the push ID, so a new notification for the same ID replaces the
        // previous one.
        notificationManager.notify(_pushID, notiBuilder.build());
        Log.d(TAG, "ShowNotification: " + _pushID + " " + XlPushMgr.getHumanTime(timestamp) + " start_activity: " + start_activity + " API: " + Build.VERSION.SDK_INT);
    }
}
