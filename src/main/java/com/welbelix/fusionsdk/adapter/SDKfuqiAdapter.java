/*
 * Connects the fusion SDK's BaseAdapter calls to JXLSDKMgr and turns that library's callbacks back
 * into base-class notifications. initSDK registers this object as the callback and starts the
 * first view; FirstViewFinishCB then reports "default", which ends in afterInitSDK, or "patched",
 * which starts auto login. Login data arrives in GetLoginDataCB, which stores the uid in AccountId
 * for later role submissions and calls afterLoginSDK. pay reads a product id from the pay params
 * and starts an order whose result comes back through the IAP callbacks. callExtMethod dispatches
 * by method name, and OtherEventsCB maps logout, share and translation events back. Every
 * lifecycle hook calls the base class first and then JXLSDKMgr.
 */
package com.welbelix.fusionsdk.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.welbelix.fusionsdk.baseadapter.BaseAdapter;
import com.welbelix.fusionsdk.entity.FsOrderInfo;
import com.welbelix.fusionsdk.entity.GameRoleInfo;
import com.welbelix.fusionsdk.inf.ICommonTipDialogCallback;
import com.welbelix.fusionsdk.util.CommonTipDialog;
import com.welbelix.fusionsdk.util.MkLog;
import com.welbelix.fusionsdk.util.MkUtil;
import com.welbelix.permission.MkPermissionHandler;
import com.welbelix.permission.inf.IMkPermissionCallback;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKfuqiAdapter extends BaseAdapter implements JXLSDKMgr.IXLSDKCallBack {

    /**
     * Set in initSDK and read by FirstViewFinishCB; it stays null until initSDK has run.
     */
    private Activity mActivity;
    private String share2Facebook = "share2Facebook";
    private String userName = "";
    private String userID = "";
    /**
     * Request code handed to startActivityForResult when the settings page is opened.
     */
    private int permissionRequestCode = 29991;
    /**
     * true until the user confirms the first refusal dialog; after that, a refusal offers the
     * settings page instead of asking again.
     */
    boolean isFirstRefusal = true;
    /**
     * Overwritten with the pay code on each doPay call.
     */
    String productId = "";
    /**
     * Empty until GetLoginDataCB stores the uid.
     */
    String AccountId = "";

    @Override
    public void initSDK(Activity activity) {
        // Stored before Init so that callbacks passed to this object can already use it.
        mActivity = activity;
        JXLSDKMgr.Init(activity, this);
        JXLSDKMgr.SetLanguage("2");
        // The outcome of the first view arrives in FirstViewFinishCB.
        JXLSDKMgr.FirstView(); // 首个启动画面
    }


    /**
     * Claims support for every method name.
     */
    @Override
    public boolean isSupportMethod(String method) {
        return true;
    }

    @Override
    public boolean isHandlePermission(Activity activity) {
        return true;
    }


    /**
     * The activity is ignored; reached from FirstViewFinishCB on "default".
     */
    public void doInit(Activity activity) {
        afterInitSDK();
    }


    /**
     * Below API 23 there are no runtime permissions, so this returns at once without calling
     * afterInitSDK. afterInitSDK is called only from onAllGranted, so a refusal leaves init
     * waiting until a later grant.
     */
    private void requestLimitPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;

        }
        String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE
        };
        MkPermissionHandler.getInstance().requestSelfPermission(activity, permissions, null, false, false,
                new IMkPermissionCallback() {

                    @Override
                    public void onRefused(List<String> list) {
                        MkLog.d("Permission onRefused");
                        // The permission is checked again directly, so the dialogs appear only
                        // while it is still denied.
                        if (!MkPermissionHandler.getInstance()
                                .checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                            if (isFirstRefusal) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("因您拒绝獲取手機權限，因此有些功能将無法運作，敬請見諒。");
                                builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The flag is cleared before asking again so that the next
                                        // refusal takes the settings branch.
                                        isFirstRefusal = false;
                                        requestLimitPermission(activity);
                                    }
                                });
                                builder.create().show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("請您至指定页面管理應用程式，獲取手機信息摧限以便更好的游戲體驗。");
                                builder.setPositiveButton("確認",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // A package URI for this app opens its own details
                                                // page in system settings.
                                                intent.setData(Uri.fromParts("package", activity.getPackageName(),
                                                        null));
                                                try {
                                                    activity.startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.create().show();

                            }
                        }
                    }

                    @Override
                    public void onGranted(List<String> list) {
                        MkLog.d("Permission onGranted");
                    }

                    @Override
                    public void onAllGranted() {
                        MkLog.d("Permission onAllGranted");

                        SDKfuqiAdapter.this.afterInitSDK();
                    }
                });
    }

    /**
     * Confirm opens settings only when the rationale would not be shown and the API level is above
     * 23 (M); on API 23 exactly it always takes the plain wording. Cancel exits the app.
     */
    private void showSelectPermissionDialog(final Activity activity, final String permission) {
        final String applicationName = MkUtil.getAppName(activity);
        CommonTipDialog commonTipDialog = new CommonTipDialog(activity, false, new ICommonTipDialogCallback() {
            @Override
            public void onConfirm() {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permission)) {
                    startAppSettingsPage(activity);
                }
            }

            @Override
            public void onCancel() {
                MkUtil.exitApp(activity);
            }
        });
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permission)) {
            // Same condition as in onConfirm, so the text promising the settings page appears
            // exactly when confirm will open it.
            commonTipDialog.setContent("请到设置页面开启权限请到设置页面开启权限请到设置页面开启权限"
                    + "请到设置页面开启权限请到设置页面开启权限请到设置页面开启权限");
        } else {
            commonTipDialog.setContent("请允许获得权限");
            commonTipDialog.setConfirmBtnTxt("确定");
        }

        commonTipDialog.setAutoDismissDialog();
        commonTipDialog.setTitleGone();
        commonTipDialog.show();
    }

    private void startAppSettingsPage(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // The result comes back through onActivityResult, which forwards it to JXLSDKMgr; a
            // failure to start is only logged.
            activity.startActivityForResult(intent, permissionRequestCode);
        } catch (Exception e) {
            MkLog.e(e.getMessage(), e);
        }
    }


    @Override
    public boolean isShowExitDialog() {
        return false;

    }

    @Override
    public void showFloatView(final Activity activity, boolean isShow) {
        super.showFloatView(activity, isShow);
    }

    private void doLogin(Activity activity) {
        // The activity is ignored; reached from FirstViewFinishCB on "patched".
        JXLSDKMgr.OnAutoLogin(0); // 自动登录
    }

    @Override
    public void login(Activity activity, String methodName) {
        // methodName is ignored; the login result arrives later in GetLoginDataCB.
        JXLSDKMgr.FirstViewPatched();
    }
    @Override
    public void logout(Activity activity) {
        // Calls JXLSDKMgr.OnLogin; the base class learns of a logout only from OtherEventsCB on
        // "XLSDK_LOGOUT".
        JXLSDKMgr.OnLogin();
    }

    private void doPay(Activity activity, final FsOrderInfo orderInfo, GameRoleInfo gameRoleInfo, String payCode) {
        productId = payCode;
        // The bill number from orderInfo identifies the order; success or failure comes back in
        // IAPPurchaseSuccessCB or IAPPurchaseFailCB.
        JXLSDKMgr.IAP_OrderStart(payCode, orderInfo.getUsBillNo(), 0);
    }

    @Override
    public boolean isForeign() {
        return true;
    }

    @Override
    public void pay(Activity activity, final FsOrderInfo orderInfo, GameRoleInfo gameRoleInfo, JSONObject payParams) {
        // IAP_OrderRetry runs before the params are read, so it runs even when parsing then fails;
        // in that case the exception is printed, no order starts and the base class gets no
        // failure callback.
        JXLSDKMgr.IAP_OrderRetry();
        try {
            // payParams must look like {"ext":{"appleProductid":...}}.
            String payCode = payParams.getJSONObject("ext").getString("appleProductid");
            Log.d("fuqi", orderInfo.toString());
            doPay(activity, orderInfo, gameRoleInfo, payCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the most recently submitted role.
     */
    private GameRoleInfo gameRoleInfo;

    @Override
    public void submitGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo) {
        super.submitGameRoleInfo(activity, gameRoleInfo);
        this.gameRoleInfo = gameRoleInfo;

        // AccountId is still empty if roles are submitted before login. Server id and level are
        // turned into strings by appending "", so a level of 12 is sent as "12".
        JXLSDKMgr.OnCallGameStart(AccountId, gameRoleInfo.getRoleID(), gameRoleInfo.getServerID() + "",
                gameRoleInfo.getServerName(), gameRoleInfo.getRoleLevel() + "");
    }
    public void updateRoleInfo(GameRoleInfo gameRoleInfo, boolean create) {
    }

    @Override
    public void callExtMethod(Activity activity, String methodName, Object... args) {
        super.callExtMethod(activity, methodName, args);
        if (methodName.equals("Native_OpenStoreComment")) {
            JXLSDKMgr.openStoreComment(true);
        }
        if (methodName.equals("Native_ShowAlHelp")) {
            JXLSDKMgr.ShowAIHelp();
        }
        if (methodName.equals("Native_EventLog_patch_start")) {
            JXLSDKMgr.EventLog_patch_start("");
        }
        if (methodName.equals("Native_ShowFloatingBall")) {
            JXLSDKMgr.ShowFloatingBall(1, 0);
        }
        if (methodName.equals("translate")) {
            Log.d("translate_log", JXLSDKMgr.GetDeviceLanguage(1));
            // Text is translated into the device language; the result returns through
            // OtherEventsCB as "XLSDK_LANG_TRANS".
            JXLSDKMgr.LanguageTranslate((String) args[0], JXLSDKMgr.GetDeviceLanguage(1));
        }
        if (methodName.equals("Native_EventLog_patch_error")) {
            JXLSDKMgr.EventLog_patch_error("", "", "");
        }
        if (methodName.equals("Native_EventLog_patch_end")) {
            JXLSDKMgr.EventLog_patch_end("", "", "");
        }
        if (methodName.equals("Native_EventLog_TapToStart")) {
            JXLSDKMgr.EventLog_TapToStart();
        }
        if (methodName.equals("Native_EventLog_ShowServerList")) {
            JXLSDKMgr.EventLog_ShowServerList();
        }
        if (methodName.equals("Native_EventLog_SelectServer")) {
            JXLSDKMgr.EventLog_SelectServer();
        }
        if (methodName.equals("Native_EventLog_ClickEnterWorld")) {
            JXLSDKMgr.EventLog_ClickEnterWorld((String) args[0]);
        }
        if (methodName.equals("Native_EventLog_GetCharacterList")) {
            JXLSDKMgr.EventLog_GetCharacterList();
        }
        if (methodName.equals("Native_EventLog_ClickCreateCharacter")) {
            JXLSDKMgr.EventLog_ClickCreateCharacter();
        }
        if (methodName.equals("Native_EventLog_CreateCharacterSucceed")) {
            JXLSDKMgr.EventLog_CreateCharacterSucceed("", "");
        }
        if (methodName.equals("Native_EventLog_EnterMainScene")) {
            JXLSDKMgr.EventLog_EnterMainScene();
        }
        if (methodName.equals("Native_EventLog_purchase_showlist")) {
            JXLSDKMgr.EventLog_purchase_showlist("");
        }
        if (methodName.equals("Native_EventLog_purchase_checkout")) {
            // args[0] is parsed as a float, so "4.99" becomes 4.99f; args[1] and args[2] pass
            // through unchanged.
            JXLSDKMgr.EventLog_purchase_checkout(Float.parseFloat((String) args[0]), (String) args[1], (String) args[2]);
        }
        if (methodName.equals("Native_EventLog_SpentCredits")) {
            // args[0] is parsed as an int, so "50" becomes 50.
            JXLSDKMgr.EventLog_SpentCredits(Integer.parseInt((String) args[0]), (String) args[1], (String) args[2]);
        }
        if (methodName.equals("Native_EventLog_levelup")) {
            JXLSDKMgr.EventLog_levelup(Integer.parseInt((String) args[0]));
        }
        if (methodName.equals("Native_EventLogS")) {
        }
        if (methodName.equals("Native_FBShare")) {
            // Needs five String arguments, the first numeric; success is reported through
            // OtherEventsCB as "XLSDK_FB_SHARE_SUCC".
            JXLSDKMgr.FBShare(Integer.parseInt((String) args[0]), (String) args[1], (String) args[2], (String) args[3],
                    (String) args[4]);
        }
    }

    @Override
    public void exit(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Also receives the return from the settings page opened with permissionRequestCode.
        JXLSDKMgr.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Only onDestroy passes the activity on; the other forwarded hooks pass no activity.
        JXLSDKMgr.onDestroy(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        JXLSDKMgr.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JXLSDKMgr.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        JXLSDKMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        JXLSDKMgr.onResume();
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        JXLSDKMgr.onStart();
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        JXLSDKMgr.onStop();
    }

    @Override
    public String getChannelFeatureFsUrl() {
        return "https://juhe-ip4.example";
    }

    @Override
    public void GetLoginDataCB(String uid, String token) {
        AccountId = uid;
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", uid);
        try {
           JSONObject tokenjson = new JSONObject(token);
            map.put("token", tokenjson.getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        afterLoginSDK(getApiLoginAccount(map));

        JXLSDKMgr.FirstViewLogined();
    }

    @Override
    public void IAPPurchaseSuccessCB(String order, String purchase) {
        // The order and purchase strings are not used; success is reported without them.
        afterPaySDK();
    }

    @Override
    public void IAPPurchaseFailCB(String msg) {
        // Every purchase failure is reported with the fixed code 1221 and the library's message.
        afterPaySDKFailed(1221, msg);
    }

    @Override
    public void IAPConsumeSuccessCB(String msg) {

    }

    @Override
    public void IAPConsumeFailCB(String msg) {

    }

    @Override
    public void FirstViewFinishCB(String msg, int a) {
        if (msg.equals("patched")) {
            doLogin(mActivity);
        }
        if (msg.equals("logined")) {
        }
        if (msg.equals("default")) {
            doInit(mActivity);
        }
    }

    @Override
    public void OnKeyDownCB(int keyCode, int repeat, String chars) {

    }

    @Override
    public void OnKeyUpCB(int keyCode, int repeat, String chars) {

    }

    @Override
    public void FBInviteDataCB(String data) {

    }

    @Override
    public void OnMotionEventCB(int action, float x, float y, float x2, float y2) {

    }

    @Override
    public void AgeViewQuotaCB(String quota, String orderKey) {

    }

    @Override
    public void OtherEventsCB(String data, String params) {
        if (data.equals("XLSDK_LOGOUT")) {
            afterLogoutSDK();
        }
        if (data.equals("XLSDK_FB_SHARE_SUCC")) {
            afterCallExtMethod("Native_FBShare", true, params);
        }
        if (data.equals("XLSDK_LANG_TRANS")) {
            JSONObject containerObject = new JSONObject();

            JSONArray jsonarray = new JSONArray();
            jsonarray.put(data);
            jsonarray.put(params);
            try {
                containerObject.put("data", jsonarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            afterCallExtMethod("translate", true, containerObject.toString());
            Log.d("translate_log", params + "1");
        }
    }

    @Override
    public void FBLoginedCB() {

    }

    @Override
    public void FBLogoutCB() {

    }

    @Override
    public void FloatBallHideCB() {

    }

    @Override
    public void AgreeViewOKCB() {

    }

    @Override
    public void NetworkStateCB(int type, int level) {

    }

    @Override
    public void BatteryStateCB(int state, float level) {

    }

    @Override
    public void NotifyPauseCB() {

    }

    @Override
    public void NotifyResumeCB() {

    }

    @Override
    public void StorageCloudCB(int op, int result, byte[] data, int length) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
