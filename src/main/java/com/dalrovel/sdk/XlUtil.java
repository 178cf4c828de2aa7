package com.dalrovel.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers of the SDK: resources looked up by name, dialogs, permissions and the device
 * details that the event logs and the servers are sent.
 */
public class XlUtil
{
  static final String TAG = "XlUtil";
  static final String kPREFS = "XLSDK_PREFS";
  static final String kPREF_LANGUAGE = "XLSDK_LANGUAGE";
  static final String kPREF_DEVICEID = "XLSDK_DEVICEID";

  public static final int NETWORK_NONE = 0;
  public static final int NETWORK_WIFI = 1;
  public static final int NETWORK_2G = 2;
  public static final int NETWORK_3G = 3;
  public static final int NETWORK_4G = 4;
  public static final int NETWORK_5G = 5;
  public static final int NETWORK_OTHER = 6;
  // GetNetworkTypeString's text for each GetNetworkType number
  static final String[] kNETWORK_NAMES = { "none", "wifi", "2g", "3g", "4g", "5g", "other" };

  static SharedPreferences GetPrefs(Context context)
  {
    return context.getSharedPreferences(kPREFS, Context.MODE_PRIVATE);
  }

  /**
   * 0 when the app's package has no resource of that type and name.
   */
  public static int GetResourseIdByName(Context context, String type, String name)
  {
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  /**
   * The literal "" when there is no such string, so callers may compare the result with "".
   */
  public static String GetStringResourceByName(Activity activity, String name)
  {
    int id = GetResourseIdByName(activity, "string", name);
    if (id == 0)
      return "";
    return activity.getResources().getString(id);
  }

  /**
   * Keeps the SDK's views at font scale 1 whatever the system font size.
   */
  public static void DisableFontScale(Activity activity)
  {
    Resources res = activity.getResources();
    Configuration config = res.getConfiguration();
    if (config.fontScale != 1.0f)
    {
      config.fontScale = 1.0f;
      res.updateConfiguration(config, res.getDisplayMetrics());
    }
  }

  public static AlertDialog.Builder GetDialog(Activity activity, String title, String message)
  {
    return new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
  }

  public static boolean check_permission(Context context, String permission)
  {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Now, in seconds since the epoch.
   */
  public static String getTimeStamp()
  {
    return String.valueOf(System.currentTimeMillis() / 1000L);
  }

  /**
   * The device's ANDROID_ID. Where the system has none, an id made once and kept in the app's
   * preferences stands for it.
   */
  public static String getDeviceID(Activity activity)
  {
    String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (!TextUtils.isEmpty(id))
      return id;
    SharedPreferences prefs = GetPrefs(activity);
    id = prefs.getString(kPREF_DEVICEID, "");
    if (id.isEmpty())
    {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(kPREF_DEVICEID, id).apply();
    }
    return id;
  }

  public static String GetTimeZone()
  {
    return TimeZone.getDefault().getID();
  }

  public static String getABIs()
  {
    return TextUtils.join(",", Build.SUPPORTED_ABIS);
  }

  public static String getApplicationName(Activity activity)
  {
    return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
  }

  /**
   * Memory available to apps, in MB.
   */
  public static long getMemoryAvailable(Activity activity)
  {
    ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(info);
    return info.availMem / (1024L * 1024L);
  }

  /**
   * Free space on the external storage, in MB.
   */
  public static long getExternalStorageAvailable()
  {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    return stat.getAvailableBytes() / (1024L * 1024L);
  }

  /**
   * The emulator's name as the Build fields show it, "" on a real device.
   */
  public static String getEmulator()
  {
    if (Build.MANUFACTURER.contains("Genymotion"))
      return "Genymotion";
    if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
        || Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Android SDK built for")
        || Build.PRODUCT.contains("sdk_gphone") || Build.PRODUCT.equals("google_sdk"))
      return "Android Emulator";
    return "";
  }

  public static boolean isEmulator()
  {
    return !getEmulator().isEmpty();
  }

  /**
   * NETWORK_NONE when there is no connected network, otherwise what the active connection is.
   */
  public static int GetNetworkType(Activity activity)
  {
    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info == null || !info.isConnected())
      return NETWORK_NONE;
    if (info.getType() == ConnectivityManager.TYPE_WIFI)
      return NETWORK_WIFI;
    if (info.getType() != ConnectivityManager.TYPE_MOBILE)
      return NETWORK_OTHER;
    switch (info.getSubtype())
    {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return NETWORK_2G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return NETWORK_3G;
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return NETWORK_4G;
      case TelephonyManager.NETWORK_TYPE_NR:
        return NETWORK_5G;
      default:
        return NETWORK_OTHER;
    }
  }

  public static String GetNetworkTypeString(Activity activity)
  {
    return kNETWORK_NAMES[GetNetworkType(activity)];
  }

  /**
   * type 1: the device's language code, type 2: its country code, "" for any other type.
   */
  public static String getDeviceLanguage(int type)
  {
    Locale locale = Locale.getDefault();
    if (type == 1)
      return locale.getLanguage();
    if (type == 2)
      return locale.getCountry();
    return "";
  }

  /**
   * The SDK language last saved, or the device's language until one is saved.
   */
  public static String loadLanguage(Activity activity)
  {
    return GetPrefs(activity).getString(kPREF_LANGUAGE, getDeviceLanguage(1));
  }

  public static void saveLanguage(Context context, String language)
  {
    Log.d(TAG, "saveLanguage: " + language);
    GetPrefs(context).edit().putString(kPREF_LANGUAGE, language).apply();
  }
}
