/*
 * A local SdkServer, started once for the class, answers the adapter's network calls, and
 * StandInStore decides whether the next purchase comes back paid. setUp clears AIHelp's kept
 * instance and the account, registers a helper callback and a result listener that append readable
 * strings to `results`, then calls initSDK. RecordingAdapter appends each overridden callback to
 * `calls`. waitFor awaits asynchronous results by running the main looper and polling for up to 20
 * seconds. Event logging is checked through the "event <id> queued," lines that XlHttpLog writes,
 * and tearDown destroys the adapter after every test.
 */
package com.welbelix.fusionsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.StandInStore;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.ibridge.AIHelp;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.welbelix.fusionsdk.entity.FsOrderInfo;
import com.welbelix.fusionsdk.entity.GameRoleInfo;
import com.welbelix.fusionsdk.helper.SDKAdapterHelper;
import com.welbelix.fusionsdk.inf.IAdapterHelperCallback;
import com.welbelix.fusionsdk.inf.IFusionResultListener;

import net.aihelp.ui.SupportActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SdkServer;

/** The adapter's jobs through JXLSDKMgr, against the stand-in server, store and support. */
@RunWith(RobolectricTestRunner.class)
public class SDKfuqiAdapterTest {

    /** Records the callbacks the adapter leaves empty or turns into no result. */
    static class RecordingAdapter extends SDKfuqiAdapter {
        /**
         * A copy-on-write list lets the test read it while callbacks may still be appending.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Only this callback and IAPPurchaseSuccessCB pass on to super, so init and purchases
         * still report; the other overrides only record.
         */
        @Override public void FirstViewFinishCB(String msg, int a) { calls.add("view " + msg); super.FirstViewFinishCB(msg, a); }
        @Override public void AgeViewQuotaCB(String quota, String key) { calls.add("quota " + quota); }
        @Override public void IAPPurchaseSuccessCB(String key, String purchase) { calls.add("bought " + key); super.IAPPurchaseSuccessCB(key, purchase); }
        @Override public void IAPConsumeSuccessCB(String key) { calls.add("consumed " + key); }
        @Override public void FloatBallHideCB() { calls.add("ball hidden"); }
        @Override public void NotifyPauseCB() { calls.add("pause"); }
        @Override public void NotifyResumeCB() { calls.add("resume"); }
    }

    final List<String> results = new CopyOnWriteArrayList<>();
    Activity activity;
    RecordingAdapter adapter;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; the event log test calls start again with the same port to
        // reach receivedLogs.
        SdkServer.start(SdkServer.PORT);
    }

    @Before
    public void setUp() throws Exception {
        // AIHelp keeps the first activity it is given, and each test has a new one.
        Field inst = AIHelp.class.getDeclaredField("m_Inst");
        inst.setAccessible(true);
        inst.set(null, null);
        // Clears the account so that tests expecting no logged-in user, as in
        // payFailuresReportCode1221, start from nothing.
        XlAccountAPI.ClearUserInfo();
        // Purchases are unpaid unless a test sets the flag; the pay test sets it before each
        // purchase.
        StandInStore.setNextPurchasePaid(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new RecordingAdapter();
        SDKAdapterHelper.getInstance().setHelperCallback(new IAdapterHelperCallback() {
            public void onInitSuccess(String extra) { results.add("init"); }
            public void onInitFailed(int code, int subCode, String msg) { results.add("init failed"); }
        });
        SDKAdapterHelper.getInstance().setResultListener(new IFusionResultListener() {
            public void onLoginSuccess(String account) { results.add("login " + account); }
            public void onLogoutSuccess() { results.add("logout"); }
            public void onPaySuccess() { results.add("paid"); }
            public void onPayFailed(int code, String msg) { results.add("pay failed " + code + " " + msg); }
            public void onExtMethodResult(String method, boolean ok, String data) { results.add(method + " " + ok + " " + data); }
        });
        // Init runs the first view, so every test starts with "init" in results and "view default"
        // in calls; that is why later tests read results.get(1).
        adapter.initSDK(activity);
    }

    @After
    public void tearDown() {
        adapter.onDestroy(activity);
    }

    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Deadline of 20 seconds; on timeout the failure message shows both lists.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Callbacks are posted to the main looper, so it must run on every pass; the 20 ms
            // sleep gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no " + what + "; results " + results + " calls " + adapter.calls);
            Thread.sleep(20);
        }
    }

    static int count(List<String> list, String prefix) {
        int n = 0;
        for (String s : list) if (s.startsWith(prefix)) n++;
        return n;
    }

    /** Event ids XlHttpLog queued so far, without the open-app and start-client events. */
    static List<String> queuedEvents() {
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XlHttpLog")) {
            // A line such as "event 5 queued, ..." yields "5"; lines too short or in another form
            // are skipped.
            String[] words = item.msg.split(" ");
            if (words.length > 2 && words[0].equals("event") && words[2].equals("queued,")
                    && !words[1].equals("0") && !words[1].equals("1")) ids.add(words[1]);
        }
        return ids;
    }

    JSONObject login() throws Exception {
        // Counting before the call lets a second login wait for its own new result rather than the
        // first one.
        int before = count(results, "login ");
        adapter.login(activity, "");
        waitFor("login", () -> count(results, "login ") > before);
        String last = "";
        for (String s : results) if (s.startsWith("login ")) last = s;
        // The last login entry, with its "login " prefix removed, is the account JSON.
        return new JSONObject(last.substring("login ".length()));
    }

    void pay(String productId, String billNo) throws Exception {
        FsOrderInfo order = new FsOrderInfo();
        order.setUsBillNo(billNo);
        // The product id travels in the ext JSON as appleProductid, and the bill number on the
        // order.
        adapter.pay(activity, order, new GameRoleInfo(),
                new JSONObject().put("ext", new JSONObject().put("appleProductid", productId)));
    }

    void clickAgeLevel1() {
        int id = activity.getResources().getIdentifier("xl_ac_agelv1_btn", "id", activity.getPackageName());
        // The age check must already be on screen before its level 1 button is clicked.
        assertNotNull("age check shown", activity.findViewById(id));
        activity.findViewById(id).performClick();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void initReportsSuccessFromFirstView() {
        assertEquals(List.of("init"), results);
        assertEquals(List.of("view default"), adapter.calls);
    }

    @Test
    public void loginReportsAccountWithTokenAndFirstMakeOnlyForNewAccount() throws Exception {
        JSONObject account = login();
        assertFalse(account.getString("uid").isEmpty());
        assertEquals(XlAccountAPI.GetUserID(), account.getString("uid"));
        assertFalse(account.getString("token").isEmpty());
        assertTrue(adapter.calls.contains("view logined"));
        // The first login queues events 5, 6 and 7; logging in again to the same account queues
        // only 5 and 6.
        assertEquals(List.of("5", "6", "7"), queuedEvents());

        assertEquals(account.getString("uid"), login().getString("uid"));
        assertEquals(List.of("5", "6", "7", "5", "6"), queuedEvents());
    }

    @Test
    public void logoutLeavesTheAccount() throws Exception {
        login();
        adapter.logout(activity);
        assertTrue(results.contains("logout"));
        assertEquals("", XlAccountAPI.GetUserID());
    }

    @Test
    public void payWithAgeCheckPurchasesAndConsumesTwoProducts() throws Exception {
        login();
        StandInStore.setNextPurchasePaid(true);
        pay("gem_pack_small", "bill-1");
        clickAgeLevel1();
        waitFor("first consume", () -> count(adapter.calls, "consumed ") == 1);
        assertEquals(1, count(results, "paid"));
        // Choosing age level 1 reports a quota of 1500.
        assertTrue(adapter.calls.contains("quota 1500"));

        // The server now skips the age check and keeps level 1's quota.
        StandInStore.setNextPurchasePaid(true);
        pay("gem_pack_large", "bill-2");
        waitFor("second consume", () -> count(adapter.calls, "consumed ") == 2);
        assertEquals(2, count(results, "paid"));
        assertEquals(2, count(adapter.calls, "quota 1500"));
        assertEquals(0, count(results, "pay failed"));
        // Each purchase reports its own order key, and that purchase is the one consumed.
        List<String> keys = new ArrayList<>();
        // Takes the key after the first space in "bought K" and "consumed K", giving
        // bought/consumed pairs in purchase order.
        for (String call : adapter.calls)
            if (call.startsWith("bought ") || call.startsWith("consumed ")) keys.add(call.substring(call.indexOf(' ') + 1));
        assertEquals(4, keys.size());
        assertEquals(keys.get(0), keys.get(1));
        assertEquals(keys.get(2), keys.get(3));
        // Each pair shares one non-empty key, and the two purchases have different keys.
        assertFalse(keys.get(0).equals(keys.get(2)) || keys.get(0).isEmpty());
    }

    @Test
    public void payFailuresReportCode1221() throws Exception {
        // Before login the server knows no user and gives no order key.
        pay("gem_pack_small", "bill-1");
        clickAgeLevel1();
        waitFor("failure", () -> count(results, "pay failed") == 1);
        // Index 1 follows the "init" entry; the quota came back empty, as the "quota " call shows.
        assertTrue(results.get(1), results.get(1).startsWith("pay failed 1221 Payment prepare failed"));
        assertTrue(adapter.calls.contains("quota "));

        login();
        pay("gem_pack_small", "bill-2");
        clickAgeLevel1();
        waitFor("unpaid failure", () -> count(results, "pay failed") == 2);
        // Once logged in, an unpaid purchase fails with code 1221 and the store's error text.
        assertTrue(results.contains("pay failed 1221 -1005:User cancelled"));
        assertFalse(results.contains("paid"));
    }

    @Test
    public void submitRoleInfoSetsRoleAndLogsEnterGame() {
        GameRoleInfo role = new GameRoleInfo();
        role.setRoleID("r-7");
        role.setServerID(3);
        role.setServerName("S3");
        role.setRoleLevel(25);
        adapter.submitGameRoleInfo(activity, role);
        assertEquals("r-7", XlAccountAPI.GetCharid());
        // The numeric server id is kept as the string "3".
        assertEquals("3", XlAccountAPI.GetWorldid());
        assertEquals("25", XlAccountAPI.GetCharLevel());
        assertEquals(List.of("14"), queuedEvents());
    }

    @Test
    public void translateReportsTextOrShowsErrorDialog() throws Exception {
        adapter.callExtMethod(activity, "translate", "hello");
        // The expected translation carries the device language in brackets, e.g. "[en] hello", in
        // a data array after the key XLSDK_LANG_TRANS.
        String lang = XlUtil.getDeviceLanguage(1);
        waitFor("translation", () -> count(results, "translate ") == 1);
        assertEquals("translate true {\"data\":[\"XLSDK_LANG_TRANS\",\"[" + lang + "] hello\"]}", results.get(1));

        // Empty text shows an error dialog and adds no second translate result.
        adapter.callExtMethod(activity, "translate", "");
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, count(results, "translate "));
    }

    @Test
    public void fbShareGoesToFacebookAndReportsOnlyOk() {
        adapter.callExtMethod(activity, "Native_FBShare", "0", "Title", "Play with me", "https://game.example", "");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        // The share is an ACTION_SEND aimed at Facebook's app package and started for a result.
        assertEquals("com.facebook.katana", share.intent.getPackage());

        adapter.onActivityResult(activity, share.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled share reports nothing, so only "init" remains.
        assertEquals(1, results.size());
        adapter.onActivityResult(activity, share.requestCode, Activity.RESULT_OK, null);
        // On OK, the result data is the share text and the link, joined by a space.
        assertEquals("Native_FBShare true Play with me https://game.example", results.get(1));
    }

    @Test
    public void storePageOpensStoreAppOrWebPage() {
        adapter.callExtMethod(activity, "Native_OpenStoreComment");
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), nextStarted().getData());

        // No app takes market:// but a browser takes the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        adapter.callExtMethod(activity, "Native_OpenStoreComment");
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void floatingBallAndSupportPage() throws Exception {
        // The support page opens once AIHelp's init has reported back.
        waitFor("support page", () -> {
            adapter.callExtMethod(activity, "Native_ShowAlHelp");
            Intent page = nextStarted();
            return page != null && page.getComponent().getClassName().equals(SupportActivity.class.getName());
        });

        adapter.callExtMethod(activity, "Native_ShowFloatingBall");
        Button ball = findBall();
        assertEquals("客服", ball.getText().toString());
        ball.performClick();
        // Clicking the ball opens the same support page.
        assertEquals(SupportActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Hiding through JXLSDKMgr removes the ball and fires FloatBallHideCB.
        JXLSDKMgr.ShowFloatingBall(0, 0);
        assertNull(findBall());
        assertEquals(List.of("view default", "ball hidden"), adapter.calls);
    }

    Button findBall() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Looks only at the direct children of the content view.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Button) return (Button) root.getChildAt(i);
        return null;
    }

    @Test
    public void eventLogsQueueTheirEventsAndReachTheServer() throws Exception {
        // The device id picks out this test's logs from everything the server has received.
        String device = XlUtil.getDeviceID(activity);
        adapter.callExtMethod(activity, "Native_EventLog_levelup", "12");
        waitFor("levelup on the server", () -> {
            for (String body : SdkServer.start(SdkServer.PORT).receivedLogs()) {
                try {
                    JSONObject log = new JSONObject(body);
                    // Each body is JSON with deviceid and eventID, and its remark is itself a JSON
                    // string holding the level.
                    if (log.getString("deviceid").equals(device) && log.getString("eventID").equals("levelup"))
                        return new JSONObject(log.getString("remark")).getString("level").equals("12");
                } catch (Exception e) {
                    // A body that fails to parse fails the test rather than being skipped.
                    throw new AssertionError(e);
                }
            }
            return false;
        });

        String[] noArgs = {"Native_EventLog_patch_start", "Native_EventLog_patch_error", "Native_EventLog_patch_end",
                "Native_EventLog_TapToStart", "Native_EventLog_ShowServerList", "Native_EventLog_SelectServer",
                "Native_EventLog_GetCharacterList", "Native_EventLog_ClickCreateCharacter",
                "Native_EventLog_CreateCharacterSucceed", "Native_EventLog_EnterMainScene",
                "Native_EventLog_purchase_showlist"};
        for (String method : noArgs) adapter.callExtMethod(activity, method);
        adapter.callExtMethod(activity, "Native_EventLog_ClickEnterWorld", "3");
        adapter.callExtMethod(activity, "Native_EventLog_purchase_checkout", "0.99", "USD", "gem_pack_small");
        adapter.callExtMethod(activity, "Native_EventLog_SpentCredits", "5", "gem", "sword");
        // Expected ids in call order: levelup and SpentCredits are queued under their names, the
        // eleven no-argument methods map to 101 through 900, ClickEnterWorld to 18 and
        // purchase_checkout to 901.
        assertEquals(List.of("levelup", "101", "102", "109", "3", "16", "17", "19", "20", "21", "24", "900",
                "18", "901", "SpentCredits"), queuedEvents());
    }

    @Test
    public void lifecycleReachesPauseResumeAndStopsLogsOnDestroy() {
        adapter.onPause(activity);
        adapter.onResume(activity);
        adapter.onNewIntent(new Intent("game.example.OPEN"));
        // onNewIntent records nothing in calls.
        assertEquals(List.of("view default", "pause", "resume"), adapter.calls);

        adapter.onDestroy(activity);
        adapter.callExtMethod(activity, "Native_EventLog_TapToStart");
        // After onDestroy the event is not queued; the empty list also shows that pause and resume
        // queued no counted events.
        assertEquals(List.of(), queuedEvents());
    }
}
