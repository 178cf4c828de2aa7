/*
 * Schedules local notifications in three steps. A push is stored as JSON under its ID in a private
 * SharedPreferences file, an alarm is set for a service PendingIntent aimed at XlPushService, and
 * a PUSH intent tells the running service to track the trigger time. The same store also holds a
 * boolean push switch, so every entry count includes it. The startPushService variants start
 * XlPushService only when that count is nonzero. cancelPush undoes all three steps, and
 * resetPushEvents cancels and re-sets every stored push; the service calls it from onCreate.
 */
package com.dalrovel.sdk.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dalrovel.sdk.XlUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XlPushMgr {
    private static final String TAG = "XlPushMgr";
    final static String MSG_NOT_START_SERVICE = "No push event need send to PushService.";
    // action
    final static String INTENT_ACTION_PUSHSWITCH = "xlPushMgr_intent_action_PUSHSWITCH";
    final static String INTENT_ACTION_PUSH = "xlPushMgr_intent_action_PUSH";
    final static String INTENT_ACTION_ALARM = "xlPushMgr_intent_action_ALARM";
    final static String INTENT_ACTION_CANCELPUSH = "xlPushMgr_intent_action_CANCELPUSH";
    /**
     * Only the service's restart broadcast to XlPushReceiver carries this action, and the
     * service's onStartCommand has no case for it.
     */
    final static String INTENT_ACTION_SERVICE_RESTART = "xlPushMgr_intent_action_SERVICE_RESTART";
    final static String INTENT_ACTION_SHOWEVENTS = "xlPushMgr_intent_action_SHOWEVENTS";

    // data
    final static String STORE_NAME = "xl_PushMgr_Prefs";
    /**
     * The switch is a boolean stored beside the JSON push entries, which are keyed by push ID.
     * Every scan of the store must skip it, and every count includes it.
     */
    final static String STORE_KEY_PUSHSWITCH = "pushsw";

    /**
     * These keys name both the fields of a stored push's JSON and the extras of the intents sent
     * to XlPushService.
     */
    final static String STORE_KEY_PUSHID = "pushid";
    final static String STORE_KEY_TITLE = "title";
    final static String STORE_KEY_TEXT = "text";
    final static String STORE_KEY_TIMESTAMP = "timestamp";
    final static String STORE_KEY_DAILY = "daily";

    /**
     * Logs the store and starts the service only if something is stored; creating the service
     * re-arms all stored pushes.
     */
    public static void init(Context _context)
    {
        if (_context == null) return;

        showAllSavePushData(_context);
        startPushService(_context);
    }

    /**
     * Exceptions propagate from here. On API 26+ Context.startService throws IllegalStateException
     * while the app is in the background, and each startPushService variant catches and logs it.
     */
    public static void startService(Context _context, Intent _intent)
    {
        _context.startService(_intent);
    }

    public static void startPushService(Context _context)
    {
        if (_context == null) return;

        // The count includes the push switch key, so once the switch has been saved the service
        // starts even with no pushes stored.
        if (getSavePushCount(_context) > 0) {
            try {
                startService(_context, new Intent(_context, XlPushService.class));
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Log.d(TAG, MSG_NOT_START_SERVICE);
        }
    }

    /**
     * The intent is sent as given, so the caller must set the component and the action.
     */
    public static void startPushService(Context _context, Intent _intent)
    {
        if (_context == null) return;

        if (getSavePushCount(_context) > 0) {
            try {
                startService(_context, _intent);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Log.d(TAG, MSG_NOT_START_SERVICE);
        }
    }

    public static void startPushService(Context _context, String _action)
    {
        if (_context == null) return;

        if (getSavePushCount(_context) > 0) {
            try {
                Intent intent = new Intent(_context, XlPushService.class);
                intent.setAction(_action);
                startService(_context, intent);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Log.d(TAG, MSG_NOT_START_SERVICE);
        }
    }

    /**
     * Stopping runs the service's onDestroy, which clears its map and sends the restart broadcast.
     */
    public static void stopPushService(Context _context)
    {
        if (_context == null) return;
        _context.stopService(new Intent(_context, XlPushService.class));
    }

    /**
     * Builds a local time from a yyyyMMdd date plus separate hour and minute strings, then hands
     * it to the timestamp overload.
     */
    public static void setPush(Context _context, int _pushID, String _title, String _text, String _date, String _hour, String _minute, boolean _bDaily)
    {
        if (_context == null) return;

        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        Calendar calendar = null;

        // Only the length is checked here. Non-digit characters are caught below as
        // NumberFormatException, and then nothing is scheduled.
        if (_date.length() != 8) {
            Log.e(TAG, "setPush Date format error. ex: 20170101");
            return;
        }

        try {
            year = Integer.parseInt(_date.substring(0,4));
            month = Integer.parseInt(_date.substring(4,6));
            day = Integer.parseInt(_date.substring(6,8));
            hour = Integer.parseInt(_hour);
            minute = Integer.parseInt(_minute);

            calendar = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, and Calendar months are 0-based, hence
            // month-1. For example "20170101", "9", "30" gives 2017-01-01 09:30:00.000 local time.
            // The default lenient Calendar rolls out-of-range values over, so month 13 becomes
            // January of the next year.
            calendar.clear();
            calendar.set (year, month-1, day, hour, minute);

            setPush(_context,_pushID, _title, _text, calendar.getTimeInMillis(),_bDaily);
        }
        catch (NumberFormatException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Stores the push, sets the alarm and registers the trigger time with the service, in that
     * order. The stored entry is what lets the final startPushService pass its count check.
     */
    public static void setPush(Context _context, int _pushID, String _title, String _text, long timestamp, boolean _bDaily)
    {
        if (_context == null) return;

        // On API 33+, when XlUtil.check_permission reports POST_NOTIFICATIONS missing, nothing is
        // stored or scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!XlUtil.check_permission(_context, Manifest.permission.POST_NOTIFICATIONS)) {
                Log.i(TAG, "Notification need POST_NOTIFICATIONS permission after Android OS & TargetAPI 33");
                Toast.makeText(_context, "Please EnablePush first!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Calendar now = Calendar.getInstance();
        Calendar pushCal = Calendar.getInstance();

        long pushTime = timestamp;

        // A daily push keeps only the time of day of timestamp: hour and minute, plus its seconds
        // and milliseconds, which set() leaves alone. That time is moved to today, and a day is
        // added if it is not after now. For example, with timestamp at 09:30, now 10:00 gives
        // tomorrow 09:30 and now 08:00 gives today 09:30.
        if (_bDaily) {
            pushCal.clear();
            pushCal.setTimeInMillis(pushTime);

            pushCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    pushCal.get(Calendar.HOUR_OF_DAY), pushCal.get(Calendar.MINUTE));

            if (pushCal.getTimeInMillis() <= now.getTimeInMillis()) {
                pushTime = pushCal.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
            } else {
                pushTime = pushCal.getTimeInMillis();
            }
        } else {
            // A one-shot at or before now is dropped, and any stored entry with this ID is
            // removed.
            if (timestamp <= now.getTimeInMillis()) {
                Log.e(TAG, String.format("pushID: %d pushTime(%s) <= nowTime(%s)",
                        _pushID, getHumanTime(timestamp), getHumanTime(now.getTimeInMillis())));
                clearPush(_context, ""+_pushID);
                return;
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put(STORE_KEY_PUSHID, _pushID);
            json.put(STORE_KEY_TITLE, _title);
            json.put(STORE_KEY_TEXT, _text);
            json.put(STORE_KEY_TIMESTAMP, pushTime);
            json.put(STORE_KEY_DAILY, _bDaily);
            // The entry is keyed by the ID as a decimal string, so setting an existing ID
            // overwrites its entry.
            savePush(_context, ""+_pushID, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, String.format("setPush pushID: %d timestamp: %s date: %s daily:%d", _pushID, ""+(pushTime/1000), getHumanTime(pushTime), _bDaily ? 1 : 0));

        // The alarm intent carries the full push, so the service can show it without reading the
        // store.
        Intent pushIntent = new Intent(_context, XlPushService.class);
        pushIntent.setAction(INTENT_ACTION_ALARM);
        pushIntent.putExtra(STORE_KEY_PUSHID, _pushID);
        pushIntent.putExtra(STORE_KEY_TITLE, _title);
        pushIntent.putExtra(STORE_KEY_TEXT, _text);
        pushIntent.putExtra(STORE_KEY_DAILY, _bDaily);
        pushIntent.putExtra(STORE_KEY_TIMESTAMP, pushTime);

        // PendingIntent matching ignores extras, so the request code pushID is what keeps IDs
        // apart. FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent for the
        // same ID, which is how re-setting an ID reschedules it.
        PendingIntent pendingIntent = PendingIntent.getService(_context, _pushID, pushIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        if (_bDaily) {
            // Inexact and repeating once a day. alarmPushEvent also cancels and re-sets daily
            // pushes after each firing.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, pushTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            // Below API 23, setExact is used on API 19 to 22 and plain set before 19, where set is
            // exact. From API 23, setExactAndAllowWhileIdle is used, which may fire during Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushTime, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, pushTime, pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ without exact-alarm access (SCHEDULE_EXACT_ALARM, which the user can
                // revoke in settings), the push stays stored and in the timer map, but no alarm is set.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushTime, pendingIntent);
                } else {
                    Log.e(TAG, "Permission " + Manifest.permission.SCHEDULE_EXACT_ALARM + " needed in api 31.");
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushTime, pendingIntent);
            }
        }

        // The service shows a notification for an alarm only if this ID is in its timer map.
        Intent intent = new Intent(_context, XlPushService.class);
        intent.setAction(INTENT_ACTION_PUSH);
        intent.putExtra(STORE_KEY_PUSHID, _pushID);
        intent.putExtra(STORE_KEY_DAILY, _bDaily);
        intent.putExtra(STORE_KEY_TIMESTAMP, pushTime);

        // apply() updates the in-memory store at once, so the count already includes the entry
        // saved above.
        startPushService(_context, intent);
    }

    public static String getHumanTime(long timestamp)
    {
        return getHumanTime(new Date(timestamp));
    }

    public static String getHumanTime(Date date)
    {
        // Formats local time in the default time zone, for example 20170101 09:30:00.
        SimpleDateFormat fmt = new SimpleDateFormat ( "yyyyMMdd HH:mm:ss" );
        return fmt.format(date);
    }

    public static boolean isTimePassOrNot(long timestamp)
    {
        // Only a time strictly earlier than now counts as passed; a timestamp equal to now does
        // not, while setPush treats it as past.
        return (timestamp < Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Re-arms every stored push. cancelPush deletes the entry and setPush writes it back. Daily
     * pushes move to their next occurrence and past one-shots are dropped. Values that don't parse
     * as JSON have their key removed, except the push switch, which stays. On API 33+ without
     * POST_NOTIFICATIONS nothing changes.
     */
    public static void resetPushEvents(Context _context)
    {
        if (_context == null) return;
        // Without the notification permission setPush would not store the pushes again, so they
        // are kept as they are until a later restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !XlUtil.check_permission(_context, Manifest.permission.POST_NOTIFICATIONS)) return;

        try {
            SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
            Map<String, ?> allData = pref.getAll();

            for (Map.Entry<String, ?> entry : allData.entrySet()) {
                // The boolean switch gives "true" or "false", which does not parse as a JSON
                // object, so getJsonObj returns null for it.
                JSONObject jobj = getJsonObj(entry.getValue().toString());
                if (jobj != null) {
                    try {
                        int pushID = jobj.getInt(STORE_KEY_PUSHID);
                        String title = jobj.getString(STORE_KEY_TITLE);
                        String text = jobj.getString(STORE_KEY_TEXT);
                        long timestamp = jobj.getLong(STORE_KEY_TIMESTAMP);
                        boolean bDaily = jobj.getBoolean(STORE_KEY_DAILY);

                        // Order matters: cancelPush deletes the stored entry, so calling it after
                        // setPush would remove the push just stored.
                        cancelPush(_context, pushID);
                        setPush(_context, pushID, title,text,timestamp,bDaily);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!STORE_KEY_PUSHSWITCH.equals(entry.getKey())) {
                    clearPush(_context, entry.getKey());
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Undoes setPush: it cancels the alarm, sends CANCELPUSH so the service drops the ID from its
     * map, and deletes the stored entry.
     */
    public static void cancelPush(Context _context, int _pushID)
    {
        if (_context == null) return;

        Log.d(TAG, "cancelPush pushID: " + _pushID);

        Intent intent = new Intent(_context, XlPushService.class);
        intent.setAction(INTENT_ACTION_CANCELPUSH);
        intent.putExtra(STORE_KEY_PUSHID, _pushID);

        // The alarm is matched by the same service PendingIntent that setPush registered.
        Intent alarmIntent = new Intent(_context, XlPushService.class).setAction(INTENT_ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getService(_context, _pushID, alarmIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // The service is told before the entry is removed. If this is the only entry, removing it
        // first would make the count zero and the intent would not be sent.
        startPushService(_context, intent);
        clearPush(_context, ""+_pushID);
    }

    /**
     * Cancels each parsed push, then clear() empties the whole store, push switch included, so
     * getPushSwitch returns its default true afterwards.
     */
    public static void cancelAllPush(Context _context)
    {
        if (_context == null) return;

        try {
            SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
            Map<String, ?> allData = pref.getAll();

            for (Map.Entry<String, ?> entry : allData.entrySet()) {
                JSONObject jobj = getJsonObj(entry.getValue().toString());
                if (jobj != null) {
                    try {
                        int pushID = jobj.getInt(STORE_KEY_PUSHID);
                        cancelPush(_context, pushID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            clearAllPush(_context);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public static void showAllSavePushData(Context _context)
    {
        if (_context == null) return;

        int nCount = 0;
        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);

        try {
            Map<String, ?> allData = pref.getAll();
            // Includes the push switch key if it was ever saved.
            nCount = allData.size();

            Log.d(TAG, "showAllSavePushData count: " + nCount + " enable: " + getPushSwitch(_context));
            for (Map.Entry<String, ?> entry : allData.entrySet()) {
                Log.d(TAG, entry.getValue().toString());
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "showAllSavePushData count: 0 ");
        }
    }

    public static int getSavePushCount(Context _context)
    {
        if (_context == null) return 0;
        try {
            return _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE).getAll().size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Returns null for an empty string or for text that is not a JSON object.
     */
    private static JSONObject getJsonObj(String _json)
    {
        if (_json.isEmpty()) return null;

        JSONObject jobj = null;
        try {
            jobj = new JSONObject(_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    static void savePush(Context _context, String _key, String _val)
    {
        if (_context == null) return;

        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(_key, _val);
        // apply() changes the in-memory values immediately and writes to disk in the background.
        editor.apply();
    }

    static void clearPush(Context _context, String _key)
    {
        if (_context == null) return;

        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(_key);
        editor.apply();
    }

    static void clearAllPush(Context _context)
    {
        if (_context == null) return;

        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    static void savePushSwitch(Context _context, boolean _bEnable)
    {
        if (_context == null) return;

        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(STORE_KEY_PUSHSWITCH, _bEnable);
        editor.apply();
    }

    public static boolean getPushSwitch(Context _context)
    {
        if (_context == null) return false;

        SharedPreferences pref = _context.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        // Defaults to enabled when the switch was never saved.
        return pref.getBoolean(STORE_KEY_PUSHSWITCH, true);
    }

    public static void OnPushSwitch(Context _context, boolean _bEnable)
    {
        if (_context == null) return;

        Log.d(TAG, "OnPushSwitch " + _bEnable);
        // Saving first puts a key in the store, so the count check in startPushService passes and
        // the service receives the new value.
        savePushSwitch(_context, _bEnable);

        Intent intent = new Intent(_context, XlPushService.class);
        intent.setAction(INTENT_ACTION_PUSHSWITCH);
        intent.putExtra(STORE_KEY_PUSHSWITCH, _bEnable);

        startPushService(_context, intent);
    }
}
