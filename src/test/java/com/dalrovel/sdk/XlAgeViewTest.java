/*
 * Tests XlAgeView's age check before a payment, against the local SdkServer. Each test gets a
 * fresh XlAccountAPI, cleared user info and a new XlAgeView singleton whose listener stores every
 * argument array it receives. A player either sees the age buttons or skips them when an age level
 * is already known. The listener then gets a quota and an order key, or two empty strings on
 * failure.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class XlAgeViewTest {
  Activity ac;
  XlAgeView ageView;
  final List<String[]> quotas = new ArrayList<>();

  @Before
  public void setUp() {
    SdkServer.start(SdkServer.PORT);
    ac = Robolectric.buildActivity(Activity.class).setup().get();
    XlAccountAPI.m_ParentView = null;
    new XlAccountAPI(ac);
    XlAccountAPI.ClearUserInfo();
    XlAgeView.m_Inst = null;
    ageView = XlAgeView.getInstance(ac);
    ageView.setOnEventListener((event, args) -> quotas.add(args));
  }

  /**
   * This returns null once the age view has been removed, and later assertions rely on that to
   * check removal.
   */
  TextView find(String id) {
    return ac.findViewById(XlUtil.GetResourseIdByName(ac, "id", id));
  }

  @Test
  public void ageChoicePreparesPaymentThenLaterPaymentsSkipTheCheck() throws Exception {
    HashMap<String, String> args = new HashMap<>();
    // A random device id keeps an earlier run's account, and any age level stored for it, out of
    // this login.
    XlAccountAPI.MakeArg(args, 1, UUID.randomUUID().toString());
    JSONObject login = new JSONObject(new XlWebDataAsynTask(ac).GetData(XlAccountAPI.MakeURL(XlAccountAPI.API_GUEST_LOGIN, args)));
    XlAccountAPI.SetUserInfo(login.getString("userid"), login.getString("username"), login.getString("sessionid"));
    XlAccountAPI.SetCharInfo("c7", "w2");

    ageView.showAgeView("gp", "gem_pack_small", "12", "payload1");
    Waits.until(() -> true);
    assertEquals(XlUtil.GetStringResourceByName(ac, "x_ageview_agecheck"), find("xl_ac_agecheck").getText().toString());
    assertTrue(find("xl_ac_agecheck").isShown());
    // Only showing the view must not call the listener, because payment preparation waits for a
    // button.
    assertTrue(quotas.isEmpty());

    find("xl_ac_agelv2_btn").performClick();
    // Choosing the second age level prepares the payment. The listener gets the quota and an order
    // key, XlWebPayData keeps that key with the product id, and the view is removed.
    Waits.until(() -> quotas.size() == 1);
    assertEquals("5000", quotas.get(0)[0]);
    String orderKey = quotas.get(0)[1];
    assertFalse(orderKey.isEmpty());
    assertEquals(orderKey, XlWebPayData.getInst().m_xlOrderKey);
    assertEquals("gem_pack_small", XlWebPayData.getInst().m_xlProductId);
    assertNull(find("xl_ac_agecheck"));
    assertEquals(0, XlAccountAPI.IsShowAgeList());

    // the server now knows the age level: no view, payment straight away with the kept quota
    ageView.showAgeView("gp", "gem_pack_large", "12", "payload2");
    Waits.until(() -> quotas.size() == 2);
    assertNull(find("xl_ac_agecheck"));
    assertEquals("5000", quotas.get(1)[0]);
    // Each preparation asks for its own order, so the second key differs from the first even
    // though the quota is the same.
    assertNotEquals(orderKey, quotas.get(1)[1]);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void recreatedActivityGetsTheAgeView() throws Exception {
    // Setting the age list flag to "1" makes a brand-new activity show the buttons even though
    // setUp cleared the user info.
    XlAccountAPI.SetShowAgeList("1");
    Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
    XlAgeView.getInstance(recreated).showAgeView("gp", "gem_pack_small", "12", "p");
    assertTrue(recreated.findViewById(XlUtil.GetResourseIdByName(recreated, "id", "xl_ac_agecheck")).isShown());
    recreated.findViewById(XlUtil.GetResourseIdByName(recreated, "id", "xl_ac_agelv1_btn")).performClick();
    Waits.until(() -> quotas.size() == 1);
  }

  @Test
  public void failedPrepareTellsPlayerAndListener() throws Exception {
    // A user id the server does not know makes preparation fail, and the flag "0" skips the
    // buttons so the request goes out at once.
    XlAccountAPI.SetUserInfo("no-such-user", "", "");
    XlAccountAPI.SetShowAgeList("0");

    ageView.showAgeView("gp", "gem_pack_small", "3", "p");
    Waits.until(() -> quotas.size() == 1);
    // On failure the listener is still called, with an empty quota and an empty order key, and a
    // dialog shows the server's error code and text.
    assertArrayEquals(new String[] {"", ""}, quotas.get(0));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message, message.contains("-2") && message.contains("unknown user"));
  }
}
