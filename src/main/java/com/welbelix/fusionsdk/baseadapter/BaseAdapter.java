/*
 * Defines what a channel adapter must supply: init, login, logout, pay and a channel-feature URL.
 * It also has default hooks for capability questions and activity lifecycle, and protected after*
 * methods that subclasses call to report results. SDKAdapterHelper creates the adapter and runs
 * initSDK from the launch activity's onCreate. Each after* method looks up the helper's callback
 * or listener when it reports, so one set after init still hears later results. With none set, the
 * result is dropped.
 */
package com.welbelix.fusionsdk.baseadapter;

import android.app.Activity;
import android.content.Intent;

import com.welbelix.fusionsdk.entity.FsOrderInfo;
import com.welbelix.fusionsdk.entity.GameRoleInfo;
import com.welbelix.fusionsdk.helper.SDKAdapterHelper;
import com.welbelix.fusionsdk.inf.IAdapterHelperCallback;
import com.welbelix.fusionsdk.inf.IFusionResultListener;
import com.welbelix.fusionsdk.util.MkLog;

import org.json.JSONObject;

import java.util.Map;

/**
 * The base of a channel adapter. A channel implements the abstract calls; the hooks do what a
 * channel with nothing to add needs (nothing, or "no"). The after* methods report results:
 * init to SDKAdapterHelper's callback, everything else to the game's result listener.
 */
public abstract class BaseAdapter {

    public abstract void initSDK(Activity activity);

    public abstract void login(Activity activity, String methodName);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, FsOrderInfo orderInfo, GameRoleInfo gameRoleInfo,
                             JSONObject payParams);

    public abstract String getChannelFeatureFsUrl();

    /**
     * Answers false for every name, so a channel that supports extra methods through callExtMethod
     * must override this to say so.
     */
    public boolean isSupportMethod(String method) {
        return false;
    }

    public boolean isHandlePermission(Activity activity) {
        return false;
    }

    public boolean isShowExitDialog() {
        return false;
    }

    public boolean isForeign() {
        return false;
    }

    public void showFloatView(Activity activity, boolean isShow) {
    }

    public void submitGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo) {
    }

    /**
     * Does nothing by default, so afterCallExtMethod is only reached when a channel overrides this
     * and reports.
     */
    public void callExtMethod(Activity activity, String methodName, Object... args) {
    }

    public void exit(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onBackPressed() {
    }

    /** The map's "uid" and "token" entries as JSON object text (see IFusionResultListener). */
    protected String getApiLoginAccount(Map<String, String> map) {
        // The JSONObject constructor takes every entry of the map, so a map holding uid 1001 and
        // token abc gives text with "uid":"1001" and "token":"abc".
        return new JSONObject(map).toString();
    }

    protected void afterInitSDK() {
        MkLog.d("init success");
        // The callback is fetched at report time rather than kept; without one, the success is
        // only logged. This class never calls onInitFailed.
        IAdapterHelperCallback callback = SDKAdapterHelper.getInstance().getHelperCallback();
        if (callback != null) {
            callback.onInitSuccess("");
        }
    }

    /**
     * The account is passed on as given, so it must already be the JSON text onLoginSuccess
     * describes, as getApiLoginAccount builds it.
     */
    protected void afterLoginSDK(String account) {
        IFusionResultListener listener = SDKAdapterHelper.getInstance().getResultListener();
        if (listener != null) {
            listener.onLoginSuccess(account);
        }
    }

    protected void afterLogoutSDK() {
        IFusionResultListener listener = SDKAdapterHelper.getInstance().getResultListener();
        if (listener != null) {
            listener.onLogoutSuccess();
        }
    }

    protected void afterPaySDK() {
        IFusionResultListener listener = SDKAdapterHelper.getInstance().getResultListener();
        if (listener != null) {
            listener.onPaySuccess();
        }
    }

    /**
     * Code and msg reach the game unchanged; what they mean is up to the channel.
     */
    protected void afterPaySDKFailed(int code, String msg) {
        IFusionResultListener listener = SDKAdapterHelper.getInstance().getResultListener();
        if (listener != null) {
            listener.onPayFailed(code, msg);
        }
    }

    /**
     * The method name is echoed so the game can tell apart answers to several extra calls.
     */
    protected void afterCallExtMethod(String method, boolean ok, String data) {
        IFusionResultListener listener = SDKAdapterHelper.getInstance().getResultListener();
        if (listener != null) {
            listener.onExtMethodResult(method, ok, data);
        }
    }
}
