/*
 * Checks that XlHttpLog sends event records to the log server with the account, device and session
 * fields filled in. The test gives the account API a user and a character, starts logging and
 * raises an account-made event. It then collects this user's JSON logs by eventID until "0", "1"
 * and "6" have all arrived. tearDown shuts logging down so that nothing keeps sending into the
 * next test.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class XlHttpLogTest {
  @After
  public void tearDown() {
    XlHttpLog.Shutdown();
  }

  @Test
  public void eventLogsReachTheLogServer() throws Exception {
    // logging on and stopped, whatever an earlier test left
    XlHttpLog.SetEnable(1);
    XlHttpLog.Shutdown();
    SdkServer server = SdkServer.start(SdkServer.PORT);
    Activity ac = Robolectric.buildActivity(Activity.class).setup().get();
    new XlAccountAPI(ac);
    XlAccountAPI.SetUserInfo("u-log", "name", "s-log");
    XlAccountAPI.SetCharInfo("c1", "w1");
    // Only logs received after this count are scanned, so records from earlier tests cannot
    // satisfy the wait.
    int before = server.receivedLogs().size();

    XlHttpLog.Init(ac, XlUtil.GetStringResourceByName(ac, "xl_log_url"));
    XlHttpLog.XlEvent_AccountMakeOk("guest");

    Map<String, JSONObject> byEvent = new HashMap<>();
    // Each poll rereads the new logs and overwrites entries by eventID, so a repeated event keeps
    // its latest copy. A line that is not JSON fails the test at once.
    Waits.until(() -> {
      List<String> logs = server.receivedLogs();
      for (String log : logs.subList(before, logs.size())) {
        try {
          JSONObject json = new JSONObject(log);
          if ("u-log".equals(json.getString("accountid")))
            byEvent.put(json.getString("eventID"), json);
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
      return byEvent.keySet().containsAll(java.util.Arrays.asList("0", "1", "6"));
    });

    JSONObject open = byEvent.get("0");
    assertEquals(XlUtil.getDeviceID(ac), open.getString("deviceid"));
    assertEquals("1001", open.getString("appid"));
    assertEquals("android", open.getString("channel"));
    assertEquals("s-log", open.getString("sessionid"));
    // The sid field carries the world id given as the second argument of SetCharInfo.
    assertEquals("w1", open.getString("sid"));
    assertEquals(XlUtil.loadLanguage(ac), open.getString("lang"));
    assertEquals(1, XlAccountAPI.GetUserOpenApp());
    // The device record's remark is itself a JSON string, so it is parsed a second time.
    JSONObject device = new JSONObject(byEvent.get("1").getString("remark"));
    assertEquals(XlUtil.GetNetworkTypeString(ac), device.getString("netype"));
    assertTrue(device.getString("memory").endsWith("(M)"));
    assertEquals("guest", new JSONObject(byEvent.get("6").getString("remark")).getString("method"));
  }
}
