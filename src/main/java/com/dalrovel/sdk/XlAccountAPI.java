package com.dalrovel.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account state and the SDK's server calls. JXLSDKMgr.Init creates the one instance, m_Inst;
 * the static members read the activity given to it.
 */
public class XlAccountAPI
{
  static final String TAG = "XlAccountAPI";
  static final String kPREF_OPEN_APP = "XLSDK_OPEN_APP";

  public static final int API_GUEST_LOGIN = 1;
  public static final int API_PAY_PREPARE = 9;
  public static final int API_TRANSLATE = 20;

  public static XlAccountAPI m_Inst = null;
  static Activity m_MainAC = null;

  // settings
  public static String m_kAppid = "";
  public static String m_kChannel = "";
  static String m_kServerUrl = "";

  /**
   * The optional root for the SDK's views; when null they go in the activity's content view.
   */
  public static ViewGroup m_ParentView = null;

  // the player's account, set by the login and cleared when the player leaves it
  static String m_kUserID = "";
  static String m_kUserName = "";
  static String m_kSessionID = "";
  // the game's role
  static String m_kCharid = "";
  static String m_kWorldid = "";
  static String m_kCharLevel = "";
  /**
   * The server's age_list flag. 1, until the server says otherwise, makes XlAgeView show the age
   * check.
   */
  static int m_nShowAgeList = 1;

  public XlAccountAPI(Activity ac)
  {
    m_MainAC = ac;
    m_Inst = this;
    m_kAppid = XlUtil.GetStringResourceByName(ac, "xl_appid");
    m_kChannel = XlUtil.GetStringResourceByName(ac, "xl_channel");
    m_kServerUrl = XlUtil.GetStringResourceByName(ac, "xl_server_url");
    Log.d(TAG, "appid: " + m_kAppid + " channel: " + m_kChannel + " server: " + m_kServerUrl);
  }

  public static String GetAppid()
  {
    return m_kAppid;
  }

  public static String GetUserID()
  {
    return m_kUserID;
  }

  public static String GetUserName()
  {
    return m_kUserName;
  }

  public static String GetSessionID()
  {
    return m_kSessionID;
  }

  public static String GetCharid()
  {
    return m_kCharid;
  }

  public static String GetWorldid()
  {
    return m_kWorldid;
  }

  public static String GetCharLevel()
  {
    return m_kCharLevel;
  }

  /**
   * No ad service runs in this SDK, so no advertising id is ever known.
   */
  public static String GetADID()
  {
    return "";
  }

  public static void SetUserInfo(String userId, String userName, String sessionId)
  {
    m_kUserID = userId;
    m_kUserName = userName;
    m_kSessionID = sessionId;
  }

  /**
   * The age_list flag belonged to the account left, so the next account starts from 1 again.
   */
  public static void ClearUserInfo()
  {
    m_kUserID = "";
    m_kUserName = "";
    m_kSessionID = "";
    m_kCharid = "";
    m_kWorldid = "";
    m_kCharLevel = "";
    m_nShowAgeList = 1;
  }

  public static void SetCharInfo(String charId, String worldId)
  {
    m_kCharid = charId;
    m_kWorldid = worldId;
  }

  public void SetCharLevel(String level)
  {
    m_kCharLevel = level;
  }

  public static void SetShowAgeList(String ageList)
  {
    m_nShowAgeList = Integer.parseInt(ageList);
  }

  public static int IsShowAgeList()
  {
    return m_nShowAgeList;
  }

  /**
   * 1 once this install has sent its open-app event, 0 before.
   */
  public static int GetUserOpenApp()
  {
    return XlUtil.GetPrefs(m_MainAC).getInt(kPREF_OPEN_APP, 0);
  }

  public static void SaveUserOpenApp()
  {
    XlUtil.GetPrefs(m_MainAC).edit().putInt(kPREF_OPEN_APP, 1).apply();
  }

  /**
   * Puts the value under the server's parameter name for the argument index.
   */
  public static void MakeArg(HashMap<String, String> map, int index, String value)
  {
    String name;
    switch (index)
    {
      case 0: name = "userid"; break;
      case 1: name = "deviceid"; break;
      case 10: name = "worldid"; break;
      case 11: name = "charid"; break;
      case 13: name = "payment"; break;
      case 14: name = "charlevel"; break;
      case 15: name = "timestamp"; break;
      case 16: name = "productid"; break;
      case 17: name = "package"; break;
      case 18: name = "agelevel"; break;
      case 25: name = "payload"; break;
      case 30: name = "text"; break;
      case 31: name = "lang"; break;
      default:
        Log.e(TAG, "MakeArg unknown index: " + index);
        return;
    }
    map.put(name, value);
  }

  /**
   * The server's address for the API, "<server>api/<api>?name=value&...", each value URL-encoded.
   */
  public static String MakeURL(int api, HashMap<String, String> map)
  {
    StringBuilder url = new StringBuilder(m_kServerUrl).append("api/").append(api);
    String sep = "?";
    try
    {
      for (Map.Entry<String, String> arg : map.entrySet())
      {
        url.append(sep).append(arg.getKey()).append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
        sep = "&";
      }
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return url.toString();
  }

  /**
   * Tells the player that a request failed, with the status and the server's "msg" when the json
   * has one.
   */
  public static void showAPIConnectionErrDialog(final Activity ac, String status, JSONObject json)
  {
    String message = "Connection failed. (status " + status + ")";
    if (json != null && json.optString("msg").length() != 0)
      message = message + "\n" + json.optString("msg");
    Log.i(TAG, message);
    final String dialogMessage = message;
    ac.runOnUiThread(new Runnable()
    {
      public void run()
      {
        XlUtil.GetDialog(ac, "Error", dialogMessage)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {}
            })
            .show();
      }
    });
  }

  /**
   * Shows the page over the game. bJavaScript lets the page run scripts, which the reCAPTCHA page
   * needs.
   */
  public static void OpenWebView(String url, XlWebViewImp.EUITYPE type, boolean bJavaScript)
  {
    new XlWebViewImp(m_MainAC).Show(url, type, bJavaScript);
  }

  OnEventListener m_OnEventListener = null;
  public interface OnEventListener
  {
    void onEventCall(String id, String... args);
  }

  public void setOnEventListener(OnEventListener listener)
  {
    m_OnEventListener = listener;
  }

  public void notifyOnEventListener(String id, String... args)
  {
    if (m_OnEventListener != null)
      m_OnEventListener.onEventCall(id, args);
  }
}
