package com.dalrovel.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

/**
 * Asks for one runtime permission at a time. Each answer reaches the listener with the request
 * code and "<permission>:1" when granted, "<permission>:0" when not.
 */
public class XlPermissionCheck
{
  static final String TAG = "XlPermissionCheck";
  Activity m_MainAC;

  OnEventListener m_OnEventListener = null;
  public interface OnEventListener
  {
    void onEventCall(int code, String... args);
  }

  public XlPermissionCheck(Activity activity)
  {
    m_MainAC = activity;
  }

  public void setOnEventListener(OnEventListener listener)
  {
    m_OnEventListener = listener;
  }

  void notifyOnEventListener(int code, String... args)
  {
    if (m_OnEventListener != null)
      m_OnEventListener.onEventCall(code, args);
  }

  /**
   * Answers at once when the permission is already granted; otherwise the system's answer comes
   * through onRequestPermissionsResult.
   */
  public void RequestPermission(String permission, int code)
  {
    if (XlUtil.check_permission(m_MainAC, permission))
    {
      notifyOnEventListener(code, permission + ":1");
      return;
    }
    Log.d(TAG, "RequestPermission: " + permission);
    ActivityCompat.requestPermissions(m_MainAC, new String[] { permission }, code);
  }

  public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
  {
    for (int i = 0; i < permissions.length; i++)
    {
      String granted = (results[i] == PackageManager.PERMISSION_GRANTED) ? "1" : "0";
      notifyOnEventListener(code, permissions[i] + ":" + granted);
    }
  }
}
