/*
 * Shows an age-selection overlay before a payment and sends a pay-prepare request that carries the
 * chosen age level. getInstance keeps one instance per activity. When XlAccountAPI.IsShowAgeList()
 * returns 1, showAgeView inflates the overlay into a root container; otherwise it calls
 * OnPayPrepare at once with an empty age level. Each of the three age buttons calls OnPayPrepare
 * with "1", "2" or "3". That method stores the product and payment in XlWebPayData, builds the
 * request URL and runs it on XlWebDataAsynTask. On completion it stores the order key and age
 * list, reports quota and order key to the listener, and removes the overlay. A non-null m_AgeView
 * marks the overlay as shown.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

public class XlAgeView
{
  /**
   * Event code passed to the listener once a pay-prepare request completes.
   */
  public static final int AGEVIEW_EVENT_GETQUOTA = 1;
  static XlAgeView m_Inst = null;
  final String TAG = "XlAgeView";
  /**
   * Set and cleared only inside runnables posted to the UI thread.
   */
  View m_AgeView = null;
  Activity m_MainAC = null;
   OnEventListener m_OnEventListener;
  ViewGroup m_RootView = null;
  
  public XlAgeView(Activity activity)
  {
    this.m_OnEventListener = null;
    this.m_MainAC = activity;
	// A parent view registered on XlAccountAPI takes precedence over the activity's content view
	// as the overlay's container.
	ViewGroup parent= XlAccountAPI.m_ParentView;
    if (parent != null)
      this.m_RootView = parent;
    else
      this.m_RootView = activity.findViewById(android.R.id.content);
  }
   /**
    * Later calls with the same activity return the same instance. Another activity, for example
    * after a recreation, gets a new instance built with it, which keeps the listener.
    */
   public static XlAgeView getInstance(Activity activity)
  {
    if (m_Inst == null || m_Inst.m_MainAC != activity)
    {
      XlAgeView old = m_Inst;
      // The new instance starts with no overlay, so one shown by the previous instance is not
      // tracked here.
      m_Inst = new XlAgeView(activity);
      if (old != null)
        m_Inst.m_OnEventListener = old.m_OnEventListener;
    }
    return m_Inst;
  }
  
  public void hideAgeView()
  {
    if ((this.m_MainAC == null) || (this.m_AgeView == null)) {
      return;
    }
    // Removal and clearing run on the UI thread, so until this runnable runs the overlay still
    // counts as shown to showAgeView.
    this.m_MainAC.runOnUiThread(new Runnable()
    {
      public void run()
      {
        XlAgeView.this.m_RootView.removeView(XlAgeView.this.m_AgeView);
        XlAgeView.this.m_AgeView = null;
      }
    });
  }
  
   void notifyOnEventListener(int event, final String... args)
  {
    // With no listener set the event is dropped.
    if (this.m_OnEventListener != null)
      this.m_OnEventListener.onEventCall(event, args);
  }
  
   public void OnPayPrepare(final String payment, final String productId, final String ageLevel, final String charLevel, final String payload)
  {
    if (this.m_MainAC == null) {
      return;
    }
    // These values are kept in the shared XlWebPayData so that later payment steps can use them.
    XlWebPayData.getInst().m_xlProductId = productId;
    XlWebPayData.getInst().m_xlPayment = payment;
    // The level is handed to XlAccountAPI here and read back through GetCharLevel when the
    // arguments are built below.
    XlAccountAPI.m_Inst.SetCharLevel(charLevel);
    HashMap<String, String> argMap = new HashMap<String, String>();
    XlAccountAPI.MakeArg(argMap, 13, payment);
    XlAccountAPI.MakeArg(argMap, 0, XlAccountAPI.GetUserID());
    XlAccountAPI.MakeArg(argMap, 11, XlAccountAPI.GetCharid());
    XlAccountAPI.MakeArg(argMap, 10, XlAccountAPI.GetWorldid());
    XlAccountAPI.MakeArg(argMap, 14, XlAccountAPI.GetCharLevel());
    XlAccountAPI.MakeArg(argMap, 15, XlUtil.getTimeStamp());
    XlAccountAPI.MakeArg(argMap, 16, productId);
    XlAccountAPI.MakeArg(argMap, 17, this.m_MainAC.getPackageName());
    XlAccountAPI.MakeArg(argMap, 18, ageLevel);
    XlAccountAPI.MakeArg(argMap, 25, payload);
    // MakeURL combines the pay-prepare endpoint with the argument map built above.
    String url = XlAccountAPI.MakeURL(XlAccountAPI.API_PAY_PREPARE, argMap);
    Log.i(TAG, url);
    XlWebDataAsynTask task = new XlWebDataAsynTask(this.m_MainAC);
     task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener(){
      @Override
       public void onCompleted(String result)
       {
         Log.i(TAG, "Result: " + result);
         JSONObject jsonObject = null;
         String sStatus = "-1";
         String sOrderKey = "";
         String sQuota = "";
         boolean bSuccess = false;
         // A null or empty response skips parsing, leaving status "-1", empty quota and order key,
         // and a null JSON object for the error dialog.
         if ((result != null) && (result.length() != 0))
         {
           try
           {
             // getString throws on a missing key, so parsing stops at the first absent field. For
             // example, without "quota" the status and order key are read, but the order key is
             // not stored and the age list is not updated.
             jsonObject = new JSONObject(result);
             sStatus = jsonObject.getString("status");
             sOrderKey = jsonObject.getString("order_key");
             sQuota = jsonObject.getString("quota");
             XlWebPayData.getInst().m_xlOrderKey = sOrderKey;
             XlAccountAPI.SetShowAgeList(jsonObject.getString("age_list"));
             // Only a status of exactly "1" counts as success; any parse failure leaves this
             // false.
             bSuccess = sStatus.equals("1");
           }
           catch (Exception e)
           {
             e.printStackTrace();
           }
         }
         if (!bSuccess) {
           XlAccountAPI.showAPIConnectionErrDialog(XlAgeView.this.m_MainAC, sStatus, jsonObject);
         }
         // The listener is always notified with AGEVIEW_EVENT_GETQUOTA, even on failure. Quota comes
         // first, then order key, and either may be empty. Hiding is a no-op when no view is shown.
         XlAgeView.this.notifyOnEventListener(AGEVIEW_EVENT_GETQUOTA, sQuota, sOrderKey);
         XlAgeView.this.hideAgeView();
       }
     });
    task.execute(url);
  }

  public void setOnEventListener(OnEventListener listener)
  {
    this.m_OnEventListener = listener;
  }
  public void showAgeView( final String payChannel,  final String productId,  final String charLevel,  final String payload)
  {
    if (this.m_MainAC == null) {
      return;
    }
    // An overlay already shown blocks a second one; the call then does nothing, not even a
    // pay-prepare request.
    if (this.m_AgeView != null) {
      return;
    }
    Log.d(TAG, "initAgeView");
    // Only a value of exactly 1 shows the overlay; any other value skips it and calls OnPayPrepare
    // straight away with an empty age level.
    if (XlAccountAPI.IsShowAgeList() == 1)
      this.m_MainAC.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Font scaling is turned off before inflating so the overlay text ignores the system font
        // size.
        XlUtil.DisableFontScale(XlAgeView.this.m_MainAC);
        int resId = XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "layout", "x_ageview");
        LayoutInflater layoutInflater = XlAgeView.this.m_MainAC.getLayoutInflater();
        // Inflated with no parent and then added to the root container so that it sits on top of
        // the existing content.
        XlAgeView.this.m_AgeView = layoutInflater.inflate(resId, null);
        XlAgeView.this.m_RootView.addView(XlAgeView.this.m_AgeView);
        XlAgeView.this.m_AgeView.setVisibility(View.VISIBLE);
        ((TextView)XlAgeView.this.m_MainAC.findViewById(XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agecheck", "id", XlAgeView.this.m_MainAC.getPackageName()))).setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agecheck"));
        ((TextView)XlAgeView.this.m_MainAC.findViewById(XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agecheck_msg", "id", XlAgeView.this.m_MainAC.getPackageName()))).setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agecheck_msg"));
        ((TextView)XlAgeView.this.m_MainAC.findViewById(XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv1_msg", "id", XlAgeView.this.m_MainAC.getPackageName()))).setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv1_msg"));
        ((TextView)XlAgeView.this.m_MainAC.findViewById(XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv2_msg", "id", XlAgeView.this.m_MainAC.getPackageName()))).setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv2_msg"));
        ((TextView)XlAgeView.this.m_MainAC.findViewById(XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv3_msg", "id", XlAgeView.this.m_MainAC.getPackageName()))).setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv3_msg"));
        resId = XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv1_btn", "id", XlAgeView.this.m_MainAC.getPackageName());
        // The buttons are found through the activity, which finds them only once the overlay has
        // been added to a view tree under it.
        Button buttonLv1 = XlAgeView.this.m_MainAC.findViewById(resId);
        buttonLv1.setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv1_btn_tip"));
        buttonLv1.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view)
          {
            // Each button differs only in the age level it sends; the other arguments are captured
            // from the showAgeView call.
            XlAgeView.this.OnPayPrepare(payChannel, productId, "1", charLevel, payload);
          }
        });
        resId = XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv2_btn", "id", XlAgeView.this.m_MainAC.getPackageName());
        Button buttonLv2 = XlAgeView.this.m_MainAC.findViewById(resId);
        buttonLv2.setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv2_btn_tip"));
        buttonLv2.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view)
          {
            XlAgeView.this.OnPayPrepare(payChannel, productId, "2", charLevel, payload);
          }
        });
        resId = XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_agelv3_btn", "id", XlAgeView.this.m_MainAC.getPackageName());
        Button buttonLv3 = XlAgeView.this.m_MainAC.findViewById(resId);
        buttonLv3.setText(XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "string", "x_ageview_agelv3_btn_tip"));
        buttonLv3.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view)
          {
            XlAgeView.this.OnPayPrepare(payChannel, productId, "3", charLevel, payload);
          }
        });
        // image buttons replace the text when the drawables exist
        resId = XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "drawable", "agelv1btn");
        // An id of 0 means the drawable is absent, so the button keeps its text label.
        if (resId != 0)
        {
          buttonLv1.setBackgroundResource(resId);
          buttonLv1.setText("");
        }
        resId = XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "drawable", "agelv2btn");
        if (resId != 0)
        {
          buttonLv2.setBackgroundResource(resId);
          buttonLv2.setText("");
        }
        resId = XlUtil.GetResourseIdByName(XlAgeView.this.m_MainAC, "drawable", "agelv3btn");
        if (resId != 0)
        {
          buttonLv3.setBackgroundResource(resId);
          buttonLv3.setText("");
        }
        resId = XlAgeView.this.m_MainAC.getResources().getIdentifier("xl_ac_close", "id", XlAgeView.this.m_MainAC.getPackageName());
        XlAgeView.this.m_MainAC.findViewById(resId).setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              // Closing only removes the overlay: no request is sent and the listener is not
              // notified.
              XlAgeView.this.hideAgeView();
          }
        });
      }
    });
    else
      OnPayPrepare(payChannel, productId, "", charLevel, payload);
  }

  /**
   * For AGEVIEW_EVENT_GETQUOTA, args are the quota followed by the order key.
   */
  public interface OnEventListener
  {
    void onEventCall(int event, String... args);
  }
}
