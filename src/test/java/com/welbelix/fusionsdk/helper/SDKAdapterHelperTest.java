/*
 * Tests SDKAdapterHelper, the singleton that holds one channel adapter and forwards lifecycle
 * calls and results between that adapter and the game, using Robolectric activities. setUp clears
 * the private static instance field by reflection, so each test's first getInstance builds a new
 * helper. useAdapter can then swap a Recorder into that helper's private adapter field. Callbacks
 * and the Recorder append to the shared calls list, and each test asserts what arrived and in what
 * order.
 */
package com.welbelix.fusionsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welbelix.fusionsdk.adapter.SDKfuqiAdapter;
import com.welbelix.fusionsdk.baseadapter.BaseAdapter;
import com.welbelix.fusionsdk.entity.FsOrderInfo;
import com.welbelix.fusionsdk.entity.GameRoleInfo;
import com.welbelix.fusionsdk.inf.IAdapterHelperCallback;
import com.welbelix.fusionsdk.inf.IFusionResultListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKAdapterHelperTest {

    /**
     * JUnit creates a new test-class instance for each test method, so this list starts empty in
     * every test and collects entries from the Recorder and from the listeners in call order.
     */
    final List<String> calls = new ArrayList<>();

    /** A channel that records what reaches it and reports results on demand. */
    class Recorder extends BaseAdapter {
        @Override public void initSDK(Activity activity) { calls.add("init"); }
        @Override public void login(Activity activity, String methodName) { }
        @Override public void logout(Activity activity) { }
        @Override public void pay(Activity a, FsOrderInfo o, GameRoleInfo r, JSONObject p) { }
        @Override public String getChannelFeatureFsUrl() { return ""; }
        @Override public void onResume(Activity activity) { calls.add("resume"); }
        @Override public void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }

        /**
         * Builds the uid/token map and sends it through the inherited getApiLoginAccount and
         * afterLoginSDK, the same route a channel's login takes.
         */
        void reportLogin(String uid, String token) {
            HashMap<String, String> map = new HashMap<>();
            map.put("uid", uid);
            map.put("token", token);
            afterLoginSDK(getApiLoginAccount(map));
        }
    }

    Activity activity;

    @Before
    public void setUp() throws Exception {
        // The helper is a static singleton, so without this reset an adapter, callback or listener
        // set by an earlier test would carry over into the next one.
        Field instance = SDKAdapterHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /**
     * getInstance runs first, so the field is set on the same singleton that later getInstance
     * calls return; this must come after setUp has cleared it.
     */
    private void useAdapter(BaseAdapter adapter) throws Exception {
        Field field = SDKAdapterHelper.class.getDeclaredField("adapter");
        field.setAccessible(true);
        field.set(SDKAdapterHelper.getInstance(), adapter);
    }

    @Test
    public void createsTheChannelAdapterOnceAndReportsEachInit() {
        SDKAdapterHelper helper = SDKAdapterHelper.getInstance();
        helper.setHelperCallback(new IAdapterHelperCallback() {
            @Override public void onInitSuccess(String extra) { calls.add("init ok"); }
            @Override public void onInitFailed(int code, int subCode, String msg) { calls.add("init failed"); }
        });
        // With no adapter injected and a null saved state, onCreate creates the channel adapter
        // itself, and the assertion expects an SDKfuqiAdapter.
        helper.onCreate(activity, null);
        BaseAdapter first = helper.getAdapter();
        assertTrue(first instanceof SDKfuqiAdapter);

        // A second onCreate from another activity must keep the same adapter object but report
        // init again, which gives two "init ok" entries.
        helper.onCreate(Robolectric.buildActivity(Activity.class).create().get(), null);
        assertSame(first, helper.getAdapter());
        assertEquals(List.of("init ok", "init ok"), calls);
    }

    @Test
    public void handsLifecycleCallsOnToTheAdapter() throws Exception {
        useAdapter(new Recorder());
        // The expected "init" first entry shows that onCreate keeps the injected Recorder and
        // calls its initSDK, instead of creating a channel adapter over it.
        SDKAdapterHelper.getInstance().onCreate(activity, null);
        SDKAdapterHelper.getInstance().onResume(activity);
        SDKAdapterHelper.getInstance().onNewIntent(new Intent("deep.link"));
        assertEquals(List.of("init", "resume", "intent deep.link"), calls);
    }

    @Test
    public void loginReachesTheGameAsUidAndTokenJson() throws Exception {
        Recorder recorder = new Recorder();
        recorder.reportLogin("u0", "t0"); // no listener yet: nothing to tell

        // The recorder is never installed as the helper's adapter, yet its reports must reach this
        // listener set on the singleton.
        SDKAdapterHelper.getInstance().setResultListener(new IFusionResultListener() {
            @Override public void onLoginSuccess(String account) { calls.add(account); }
            @Override public void onLogoutSuccess() { }
            @Override public void onPaySuccess() { }
            @Override public void onPayFailed(int code, String msg) { }
            @Override public void onExtMethodResult(String method, boolean ok, String data) { }
        });
        recorder.reportLogin("u1", "t1");
        JSONObject account = new JSONObject(calls.get(0));
        assertEquals("u1", account.getString("uid"));
        assertEquals("t1", account.getString("token"));
        // A size of one shows that the earlier u0 report, made before any listener existed, was
        // dropped and not held back for later delivery.
        assertEquals(1, calls.size());
    }
}
