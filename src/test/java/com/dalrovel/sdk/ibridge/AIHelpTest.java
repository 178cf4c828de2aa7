/*
 * Tests the AIHelp bridge under Robolectric by checking the extras of the support screens it
 * starts. setUp clears the static instance and init flag, sets a user and a character, and calls
 * Init. Most tests run what Init posted, after which ShowRPA and showSingleFAQ start
 * SupportActivity carrying user details. One test leaves that work pending to show that early
 * calls start nothing.
 */
package com.dalrovel.sdk.ibridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalrovel.sdk.XlAccountAPI;

import net.aihelp.ui.SupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AIHelpTest {
    Activity activity;
    AIHelp help;

    @Before
    public void setUp() throws Exception {
        // Reflection sets m_Inst to null and m_bInit to false, so each test begins with no
        // instance and no finished init left by an earlier test.
        for (String name : new String[] {"m_Inst", "m_bInit"}) {
            Field f = AIHelp.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("m_bInit") ? (Object) false : null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XlAccountAPI.SetUserInfo("100002", "guest100002", "s2");
        XlAccountAPI.SetCharInfo("c9", "w3");
        help = AIHelp.getInstance(activity);
        help.Init();
    }

    /** Init runs on a worker; its result is posted to the main thread. */
    void awaitInitPosted() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), until the main looper has
        // pending work, then fails if nothing arrived.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertFalse(shadowOf(getMainLooper()).isIdle());
    }

    void awaitInit() throws InterruptedException {
        awaitInitPosted();
        // Running the pending work completes Init, which the screen-opening tests need.
        shadowOf(getMainLooper()).idle();
    }

    Intent screen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each started screen must be SupportActivity, and the intent is returned so its extras
        // can be checked.
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showOpensEntranceForUser() throws Exception {
        awaitInit();
        HashMap<String, Object> meta = new HashMap<>();
        // The tag list reaches the screen as one comma-joined string, and the server extra carries
        // the world id from SetCharInfo.
        meta.put("elva-tags", Arrays.asList("VIP", "tag", "lobby"));
        HashMap<String, Object> config = new HashMap<>();
        config.put("entranceid", "E002");
        config.put("elva-custom-metadata", meta);
        help.ShowRPA(config);
        Intent intent = screen();
        assertEquals("E002", intent.getStringExtra(SupportActivity.EXTRA_ENTRANCE_ID));
        assertEquals("100002", intent.getStringExtra(SupportActivity.EXTRA_USER_ID));
        assertEquals("guest100002", intent.getStringExtra(SupportActivity.EXTRA_USER_NAME));
        assertEquals("w3", intent.getStringExtra(SupportActivity.EXTRA_SERVER_ID));
        assertEquals("VIP,tag,lobby", intent.getStringExtra(SupportActivity.EXTRA_USER_TAGS));
    }

    @Test
    public void faqThenLogOut() throws Exception {
        awaitInit();
        help.ShowRPA(null);
        // Without a config, the entrance falls back to E001.
        assertEquals("E001", screen().getStringExtra(SupportActivity.EXTRA_ENTRANCE_ID));
        AIHelp.showSingleFAQ("412555755003");
        Intent faq = screen();
        assertEquals("412555755003", faq.getStringExtra(SupportActivity.EXTRA_FAQ_ID));
        assertEquals("100002", faq.getStringExtra(SupportActivity.EXTRA_USER_ID));
        // After LogOut a FAQ screen still opens, but it carries no user id.
        AIHelp.LogOut();
        AIHelp.showSingleFAQ("412555755003");
        assertNull(screen().getStringExtra(SupportActivity.EXTRA_USER_ID));
    }

    @Test
    public void pushTokenSetsUserIdOnly() throws Exception {
        awaitInit();
        help.ShowRPA(null);
        screen();
        AIHelp.setPushToken("fcm-token-1");
        AIHelp.showSingleFAQ("1");
        Intent faq = screen();
        assertEquals("fcm-token-1", faq.getStringExtra(SupportActivity.EXTRA_PUSH_TOKEN));
        assertEquals("FIREBASE", faq.getStringExtra(SupportActivity.EXTRA_PUSH_PLATFORM));
        assertEquals("100002", faq.getStringExtra(SupportActivity.EXTRA_USER_ID));
        // Once a push token is set, later screens keep the user id but carry an empty user name.
        assertEquals("", faq.getStringExtra(SupportActivity.EXTRA_USER_NAME));
    }

    @Test
    public void callsBeforeInitResultDoNothing() throws Exception {
        // Init's posted result stays unrun on the looper, so neither call opens a screen.
        awaitInitPosted();
        help.ShowRPA(null);
        AIHelp.showSingleFAQ("1");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
