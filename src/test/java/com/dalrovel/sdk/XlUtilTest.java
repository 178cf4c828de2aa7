/*
 * Checks XlUtil's network type, as a number and as text, for each kind of active connection. It
 * also checks that the language falls back to the device language until one is saved. The network
 * helper installs a NetworkInfo on the shadow ConnectivityManager and returns both results joined
 * by a space.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class XlUtilTest {
  Activity ac = Robolectric.buildActivity(Activity.class).setup().get();

  String network(NetworkInfo info) {
    shadowOf((ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    return XlUtil.GetNetworkType(ac) + " " + XlUtil.GetNetworkTypeString(ac);
  }

  /**
   * Both the detailed and the coarse state say connected, or both say disconnected, and the entry
   * is marked available either way, so only the connected flag differs.
   */
  static NetworkInfo net(int type, int subtype, boolean connected) {
    return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
  }

  @Test
  public void networkTypeNumberAndTextAgree() {
    // No active network and a disconnected Wi-Fi both give "0 none", so only a connected network
    // counts. Mobile subtypes map EDGE to 2g, HSPAP to 3g, LTE to 4g and NR to 5g, and Ethernet
    // falls into "6 other".
    assertEquals("0 none", network(null));
    assertEquals("0 none", network(net(ConnectivityManager.TYPE_WIFI, 0, false)));
    assertEquals("1 wifi", network(net(ConnectivityManager.TYPE_WIFI, 0, true)));
    assertEquals("2 2g", network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)));
    assertEquals("3 3g", network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, true)));
    assertEquals("4 4g", network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true)));
    assertEquals("5 5g", network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true)));
    assertEquals("6 other", network(net(ConnectivityManager.TYPE_ETHERNET, 0, true)));
  }

  @Test
  public void languageIsTheDevicesUntilOneIsSavedThenKept() {
    assertEquals(XlUtil.getDeviceLanguage(1), XlUtil.loadLanguage(ac));
    XlUtil.saveLanguage(ac, "ko");
    // A second activity reads "ko", so the saved choice persists beyond the activity that saved
    // it.
    Activity next = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals("ko", XlUtil.loadLanguage(next));
  }
}
