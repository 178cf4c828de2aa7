/*
 * Builds a full-size white layer on the UI thread, holding a WebView and a close button, adds it
 * to the root picked at construction, and loads the page. Show and Close both post their work to
 * the activity's UI thread, so either may be called from any thread. Close tears down the layer
 * that Show built and resets the fields, leaving the object ready for another Show. The root is
 * fixed when the object is made, so a later change to XlAccountAPI.m_ParentView does not move an
 * existing instance.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * An in-app web page shown over the game, in XlAccountAPI.m_ParentView when set, otherwise in the
 * activity's content view. The player closes it with its close button.
 */
public class XlWebViewImp
{
  static final String TAG = "XlWebViewImp";

  public enum EUITYPE
  {
    RECAPTCHA
  }

  Activity m_MainAC;
  ViewGroup m_RootView;
  FrameLayout m_Layout = null;
  WebView m_WebView = null;

  public XlWebViewImp(Activity activity)
  {
    m_MainAC = activity;
    // The parent is read only once, here. XlAccountAPI.OpenWebView makes a new instance for each
    // page, so each page uses the root in effect when it was opened.
    ViewGroup parent = XlAccountAPI.m_ParentView;
    if (parent != null)
      m_RootView = parent;
    else
      m_RootView = (ViewGroup)activity.findViewById(android.R.id.content);
  }

  public void Show(final String url, EUITYPE type, final boolean bJavaScript)
  {
    Log.i(TAG, "Show " + type + ": " + url);
    m_MainAC.runOnUiThread(new Runnable()
    {
      public void run()
      {
        m_Layout = new FrameLayout(m_MainAC);
        m_Layout.setBackgroundColor(Color.WHITE);
        // the page takes the touches, not the game under it
        m_Layout.setClickable(true);

        m_WebView = new WebView(m_MainAC);
        m_WebView.getSettings().setJavaScriptEnabled(bJavaScript);
        // links open in this view, not in a browser
        m_WebView.setWebViewClient(new WebViewClient());
        m_Layout.addView(m_WebView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(m_MainAC);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            Close();
          }
        });
        // It is added after the WebView, so it is drawn above the page in the top end corner.
        m_Layout.addView(close, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        m_RootView.addView(m_Layout, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_WebView.loadUrl(url);
      }
    });
  }

  public void Close()
  {
    m_MainAC.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // This guards against a Close with no page shown, such as a second tap on the button, when
        // both fields are already null.
        if (m_Layout == null)
          return;
        m_RootView.removeView(m_Layout);
        m_WebView.destroy();
        m_Layout = null;
        m_WebView = null;
      }
    });
  }
}
