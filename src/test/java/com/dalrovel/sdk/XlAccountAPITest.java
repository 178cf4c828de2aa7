/*
 * Drives XlAccountAPI against the local SdkServer. One test builds a request URL from arguments
 * and fetches it; the other opens the in-game web page over the activity's content and closes it.
 * The static parent view outlives a test, so setUp clears it before constructing the API with a
 * fresh activity.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class XlAccountAPITest {
  Activity ac;

  @Before
  public void setUp() {
    SdkServer.start(SdkServer.PORT);
    ac = Robolectric.buildActivity(Activity.class).setup().get();
    XlAccountAPI.m_ParentView = null;
    new XlAccountAPI(ac);
  }

  @Test
  public void argumentsReachTheServerIntact() throws Exception {
    // Spaces, an ampersand, a question mark, a slash, a non-ASCII letter, a plus and a percent all
    // appear, so any gap in how MakeURL encodes them would change the echoed text.
    String text = "a b&lang=xx?c=d/é+100%";
    HashMap<String, String> args = new HashMap<>();
    XlAccountAPI.MakeArg(args, 30, text);
    XlAccountAPI.MakeArg(args, 31, "ja");
    String url = XlAccountAPI.MakeURL(XlAccountAPI.API_TRANSLATE, args);
    assertTrue(url, url.startsWith("http://127.0.0.1:18765/api/20?"));

    // The server answers with the text prefixed by the bracketed second argument, so equality
    // proves that every character arrived unchanged.
    JSONObject answer = new JSONObject(new XlWebDataAsynTask(ac).GetData(url));
    assertEquals("[ja] " + text, answer.getString("text"));
  }

  @Test
  public void webPageShowsOverTheGameUntilClosed() throws Exception {
    ViewGroup content = ac.findViewById(android.R.id.content);
    int before = content.getChildCount();
    String url = "http://127.0.0.1:18765/recaptcha?appid=1001";

    XlAccountAPI.OpenWebView(url, XlWebViewImp.EUITYPE.RECAPTCHA, true);
    // A condition that is already true makes Waits.until idle the main looper once, which runs the
    // view work that OpenWebView posted.
    Waits.until(() -> true);
    assertEquals(before + 1, content.getChildCount());
    ViewGroup page = (ViewGroup) content.getChildAt(before);
    // The added page holds the WebView at index 0 and, at index 1, the control whose click removes
    // the page again.
    WebView web = (WebView) page.getChildAt(0);
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());

    page.getChildAt(1).performClick();
    Waits.until(() -> true);
    assertEquals(before, content.getChildCount());
  }
}
