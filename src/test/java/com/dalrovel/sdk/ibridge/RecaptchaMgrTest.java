/*
 * Tests RecaptchaMgr's token flow and its web page fallback. Init gets a handle that arrives
 * through the main looper, so tests call idle to let it land. Verify then hands the token to the
 * listener as "XLSDK_RECAPTCHA=token". newMgr clears the static instance by reflection so each
 * test has its own listener, and idle runs again after each action to execute what it posted.
 */
package com.dalrovel.sdk.ibridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrovel.sdk.XlAccountAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RecaptchaMgrTest {
    ActivityController<Activity> controller;
    Activity activity;
    RecaptchaMgr mgr;
    final List<String> tokens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The controller is kept so that a test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        mgr = newMgr();
    }

    RecaptchaMgr newMgr() throws Exception {
        Field f = RecaptchaMgr.class.getDeclaredField("m_Inst");
        f.setAccessible(true);
        f.set(null, null);
        RecaptchaMgr m = RecaptchaMgr.getInstance(activity);
        m.setOnEventListener((id, args) -> tokens.add(id + "=" + args[0]));
        m.Init();
        return m;
    }

    void idle() { shadowOf(getMainLooper()).idle(); }

    @Test
    public void verifyGivesToken() {
        idle();
        mgr.Verify();
        idle();
        assertEquals(Arrays.asList("XLSDK_RECAPTCHA=xl_recaptcha_site_key.login.1"), tokens);
    }

    @Test
    public void verifyAfterRecreationReachesTheListener() {
        controller.pause().stop(); // backgrounded before the handle arrives
        idle();
        // After the activity is destroyed, asking for the instance with a new activity must still
        // deliver the token to the listener registered in setUp.
        controller.destroy();
        RecaptchaMgr.getInstance(Robolectric.buildActivity(Activity.class).setup().get()).Verify();
        idle();
        assertEquals(Arrays.asList("XLSDK_RECAPTCHA=xl_recaptcha_site_key.login.1"), tokens);
    }

    @Test
    public void webPageOpensOnServerPage() throws Exception {
        SdkServer.start(SdkServer.PORT);
        new XlAccountAPI(activity);
        XlAccountAPI.SetUserInfo("100003", "guest100003", "s3");
        XlAccountAPI.SetCharInfo("c1", "w1");
        mgr.WebviewRecaptcha(1);
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup page = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        String url = shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl();
        // The fallback URL carries the app id, the platform, and the user, world and character set
        // above.
        assertEquals("http://127.0.0.1:18765/recaptcha/gre2?appid=1001&os=android&xluserid=100003&server=w1&charid=c1", url);
        // Fetching the URL from the local server confirms that the page exists and mentions the
        // user id.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("100003"));
        }
    }

    @Test
    public void closeEndsVerification() {
        idle();
        // After onDestroy, Verify produces no token, even though the handle had already arrived.
        mgr.onDestroy();
        idle();
        mgr.Verify();
        idle();
        assertTrue(tokens.isEmpty());
    }

    @Test
    public void verifyBeforeInitResultSendsNothing() {
        mgr.Verify(); // the handle has not arrived yet
        idle();
        assertTrue(tokens.isEmpty());
        // The first Verify was dropped rather than queued. Once idle had run the handle, only the
        // second call produced a token.
        mgr.Verify();
        idle();
        assertEquals(1, tokens.size());
    }
}
