/*
 * Exercises kotlinUtil through SDKfuqiAdapter under Robolectric. One test feeds a signal strength
 * into the shadow telephony service at different lifecycle points and records what reaches
 * NetworkStateCB. The other calls the two test helpers and reads their lines back from the
 * captured log. The local SdkServer is started once for the whole class.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welbelix.fusionsdk.adapter.SDKfuqiAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** kotlinUtil's network-state report as the adapter's lifecycle joins it, and its two test calls. */
@RunWith(RobolectricTestRunner.class)
public class KotlinUtilTest {

    @BeforeClass
    public static void startServer() {
        SdkServer.start(SdkServer.PORT);
    }

    @Test
    public void signalChangeIsReportedWhileStarted() {
        final List<String> reports = new ArrayList<>();
        // The override records each callback as "type/level", so the order and values of reports
        // can be compared as plain strings.
        SDKfuqiAdapter adapter = new SDKfuqiAdapter() {
            @Override
            public void NetworkStateCB(int type, int level) {
                reports.add(type + "/" + level);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter.initSDK(activity);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM reading at -60 is used because its level is GREAT, which the next line confirms
        // before anything depends on it.
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build())).build();
        assertEquals(CellSignalStrength.SIGNAL_STRENGTH_GREAT, signal.getLevel());

        adapter.onStart(activity);
        // Between onStart and onStop, a new signal strength yields exactly one report, made of
        // XlUtil's network type number and the signal level.
        shadowOf(telephony).setSignalStrength(signal);
        assertEquals(List.of(XlUtil.GetNetworkType(activity) + "/" + signal.getLevel()), reports);

        adapter.onStop(activity);
        // The same reading after onStop must add nothing, so the list keeps only the single entry
        // from the started phase.
        shadowOf(telephony).setSignalStrength(signal);
        assertEquals(1, reports.size());
        adapter.onDestroy(activity);
    }

    @Test
    public void testCallsLogAndEcho() {
        kotlinUtil.Companion.test_static(7, "seven");
        assertEquals("echo", new kotlinUtil().test("echo"));
        List<String> lines = new ArrayList<>();
        // The messages for the tag are collected so that each assertion can print the whole list
        // when the expected line is missing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("kotlinUtil")) lines.add(item.msg);
        assertTrue(lines.toString(), lines.contains("test_static function call. arg1: 7 arg2: seven"));
        assertTrue(lines.toString(), lines.contains("test function call. return String: echo"));
    }
}
