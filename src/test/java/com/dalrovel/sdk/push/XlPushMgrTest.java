/*
 * Robolectric tests of XlPushMgr's local pushes. setPush stores each push as JSON in
 * SharedPreferences under its id and sets an alarm; replaying that alarm's PendingIntent into
 * XlPushService.onStartCommand shows the notification. setUp grants the notification and
 * exact-alarm permissions and creates the service. The helpers stored(), deliverStartedIntents()
 * and fireAlarm() read a push's stored timestamp, hand queued service intents to the service, and
 * replay the next alarm. The tests cover date strings, daily repeats, past times, cancelling, the
 * on/off switch, service restarts and waking the service from accessibility events.
 */
package com.dalrovel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class XlPushMgrTest {
    Application app;
    AlarmManager alarms;
    XlPushService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions start out granted; the tests revoke exact alarms or deny notifications
        // themselves where they need that case.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SCHEDULE_EXACT_ALARM);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        service = Robolectric.setupService(XlPushService.class);
    }

    /** Hands every intent that XlPushMgr sent to the service on to it, as the system would. */
    void deliverStartedIntents() {
        // Robolectric only records startService calls, so this loop drains the queue and runs each
        // intent in order with startId 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
    }

    long stored(int id) throws Exception {
        // Pushes are keyed by their id as a decimal string; a missing entry fails the test with
        // the id in the message.
        String json = app.getSharedPreferences(XlPushMgr.STORE_NAME, 0).getString("" + id, null);
        assertNotNull("push " + id + " stored", json);
        return new JSONObject(json).getLong(XlPushMgr.STORE_KEY_TIMESTAMP);
    }

    Notification fireAlarm() {
        // Taking the next scheduled alarm removes it, so each alarm can be fired only once.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("alarm scheduled", alarm);
        // The PendingIntent's saved intent is delivered as the system would deliver it at trigger
        // time, with startId 2.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns null when nothing was shown, which is how the switched-off tests detect a
        // suppressed push.
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void setPushByDateStoresAndSchedulesTheAlarm() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date goes in as yyyyMMdd and the hour and minute as strings, so "9" and "30"
        // tomorrow must give 09:30:00.000 local time.
        String date = new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());

        XlPushMgr.setPush(app, 7, "Title", "Text", date, "9", "30", false);

        Calendar expected = (Calendar) tomorrow.clone();
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), stored(7));
        // This takes push 7's alarm, so the null check below can only be about push 11.
        assertEquals(expected.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // Exact-alarm access revoked in settings: the push is stored, but no exact alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // This overload takes the trigger time as epoch milliseconds rather than date strings.
        XlPushMgr.setPush(app, 11, "Title", "Text", System.currentTimeMillis() + 60_000, false);
        stored(11);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void alarmShowsTheNotificationWithItsSmallIcon() throws Exception {
        // Registers a MAIN/LAUNCHER activity under this name so that the notification's tap intent
        // can be checked to target it.
        ComponentName launcher = new ComponentName(app, "com.welbelix.fusionsdk.FusionSDKLaunchActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        XlPushMgr.setPush(app, 3, "Hello", "World", System.currentTimeMillis() + 60_000, false);
        deliverStartedIntents();

        Notification n = fireAlarm();

        assertNotNull(n);
        // The drawable ic_push_small must exist in the app's resources (non-zero id), and the
        // notification must use it.
        int icon = app.getResources().getIdentifier("ic_push_small", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens the app's launch activity.
        assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void dailyPushMovesToTheNextDay() throws Exception {
        // An hour in the past with daily set: the stored time moves a day ahead, e.g.
        // now−3,600,000 ms becomes about now+82,800,000 ms, within one minute.
        long past = System.currentTimeMillis() - 60 * 60_000;
        XlPushMgr.setPush(app, 4, "Daily", "Text", past, true);
        long next = stored(4);
        assertTrue(next > System.currentTimeMillis());
        assertEquals(past + AlarmManager.INTERVAL_DAY, next, 60_000);
    }

    @Test
    public void pushInThePastIsNotScheduled() {
        XlPushMgr.setPush(app, 5, "Late", "Text", System.currentTimeMillis() - 1000, false);
        // A one-off push already in the past is neither stored nor given an alarm.
        assertEquals(0, XlPushMgr.getSavePushCount(app));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void cancelPushAndCancelAllLeaveNoAlarm() {
        long later = System.currentTimeMillis() + 60_000;
        XlPushMgr.setPush(app, 1, "A", "a", later, false);
        XlPushMgr.setPush(app, 2, "B", "b", later, true);
        // One alarm per id, whether daily or not.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        XlPushMgr.cancelPush(app, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        XlPushMgr.cancelAllPush(app);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // cancelAllPush clears the stored pushes as well as the alarms.
        assertEquals(0, XlPushMgr.getSavePushCount(app));
    }

    @Test
    public void switchOffStopsTheNotification() {
        XlPushMgr.setPush(app, 6, "Off", "Text", System.currentTimeMillis() + 60_000, false);
        XlPushMgr.OnPushSwitch(app, false);
        // The switch has taken effect once the started intents have reached the service.
        deliverStartedIntents();

        assertEquals(null, fireAlarm());

        // The switch stays off however often the service is created again.
        XlPushMgr.setPush(app, 6, "Off", "Text", System.currentTimeMillis() + 60_000, false);
        // The service is destroyed and created twice, and the off state must survive each time.
        for (int i = 0; i < 2; i++) {
            service.onDestroy();
            service = Robolectric.setupService(XlPushService.class);
            deliverStartedIntents();
        }
        assertEquals(null, fireAlarm());
    }

    @Test
    public void restartedServiceReArmsStoredPushes() throws Exception {
        XlPushMgr.setPush(app, 8, "Again", "Text", System.currentTimeMillis() + 60_000, false);
        service.onDestroy();
        // Destroying the service sends a restart broadcast as the first broadcast.
        assertEquals(XlPushMgr.INTENT_ACTION_SERVICE_RESTART, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Without the notification permission the stored push is kept for a later restart.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The service is created while notifications are denied; push 8 must still be stored
        // afterwards.
        Robolectric.setupService(XlPushService.class);
        stored(8);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Drops the intents queued earlier, so that only those from the next created service are
        // delivered.
        shadowOf(app).clearStartedServices();
        service = Robolectric.setupService(XlPushService.class);
        deliverStartedIntents();

        assertNotNull(fireAlarm());
    }

    @Test
    public void alarmThatCreatesTheServiceShowsThePush() {
        XlPushMgr.setPush(app, 10, "Woken", "Text", System.currentTimeMillis() + 60_000, false);
        service.onDestroy();
        // With the queue cleared, the alarm's command is the first thing the new service handles.
        shadowOf(app).clearStartedServices();
        // The alarm's command comes before the intents that the new service sends itself.
        service = Robolectric.setupService(XlPushService.class);
        assertNotNull(fireAlarm());
    }

    @Test
    public void accessibilityEventWakesThePushService() {
        XlPushAccessibilityService wake = Robolectric.setupService(XlPushAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");

        wake.onAccessibilityEvent(event);
        // No push is stored yet, so the event starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        XlPushMgr.setPush(app, 9, "W", "w", System.currentTimeMillis() + 60_000, false);
        // Clears the start queue so the next check sees only the service started by the second
        // event.
        shadowOf(app).clearStartedServices();
        wake.onAccessibilityEvent(event);
        assertEquals(XlPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The event's package is also recorded as the foreground one.
        assertTrue(XlPushAccessibilityService.isForeground("com.example.game"));
    }
}
