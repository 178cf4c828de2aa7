/*
 * These are the static entry points the game calls. Init must run first: it stores the activity
 * and callback and builds the account API, event log, IAP handler and age view that every other
 * method uses. Server calls go through CallServer, which fetches on a worker thread and runs the
 * OnServerResult on the UI thread when the status is "1". A purchase moves from order start to the
 * age view's quota, then the IAPHandler purchase, an inventory query and the consume.
 * m_kOrderProductId and m_kConsumeItemID carry the product between these steps. Lifecycle methods
 * forward the activity's events to the handler, the log and the callback.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlAgeView;
import com.dalrovel.sdk.XlHttpLog;
import com.dalrovel.sdk.XlPhoto;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebDataAsynTask;
import com.dalrovel.sdk.kotlinUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front of the SDK. Every result goes back to the one callback given to Init.
 */
public class JXLSDKMgr {

    static final String TAG = "JXLSDKMgr";

    static final String PAYMENT_GOOGLE = "google";
    static final String LOGIN_METHOD_GUEST = "guest";
    static final String FB_PACKAGE = "com.facebook.katana";
    /**
     * onActivityResult matches this request code to recognise the share's return. Every result,
     * this one included, is also passed on to XlPhoto.
     */
    static final int REQUEST_FB_SHARE = 6021;

    /**
     * Only Init sets these. Other methods dereference them without checks, so calling them before
     * Init throws NullPointerException.
     */
    static Activity m_MainAC = null;
    static IXLSDKCallBack m_CallBack = null;
    static IAPHandler m_IAPHandler = null;
    static XlAgeView m_XlAgeView = null;
    /**
     * This is non-null only while the floating button is attached. ShowFloatingBall uses it to add
     * the button once and to find it again for removal.
     */
    static Button m_FloatBall = null;
    /**
     * Text of the share in progress, reported when the Facebook activity returns RESULT_OK.
     */
    static String m_kFBShareText = "";
    /**
     * Product of the order being paid. After a purchase succeeds, m_kConsumeItemID holds it until
     * the refreshed inventory is in and the item is consumed; null when nothing waits.
     */
    static String m_kOrderProductId = "";
    static String m_kConsumeItemID = null;

    public interface IXLSDKCallBack {
        void GetLoginDataCB(String uid, String token);
        void IAPPurchaseSuccessCB(String order, String purchase);
        void IAPPurchaseFailCB(String msg);
        void IAPConsumeSuccessCB(String msg);
        void IAPConsumeFailCB(String msg);
        void FirstViewFinishCB(String msg, int a);
        void OnKeyDownCB(int keyCode, int repeat, String chars);
        void OnKeyUpCB(int keyCode, int repeat, String chars);
        void FBInviteDataCB(String data);
        void OnMotionEventCB(int action, float x, float y, float x2, float y2);
        void AgeViewQuotaCB(String quota, String orderKey);
        void OtherEventsCB(String data, String params);
        void FBLoginedCB();
        void FBLogoutCB();
        void FloatBallHideCB();
        void AgreeViewOKCB();
        void NetworkStateCB(int type, int level);
        void BatteryStateCB(int state, float level);
        void NotifyPauseCB();
        void NotifyResumeCB();
        void StorageCloudCB(int op, int result, byte[] data, int length);
    }

    public static void Init(Activity activity, IXLSDKCallBack callBack) {
        Log.i(TAG, "Init");
        m_MainAC = activity;
        m_CallBack = callBack;

        // The constructor stores itself in XlAccountAPI.m_Inst, which the next line and
        // OnCallGameStart depend on.
        new XlAccountAPI(activity);
        XlAccountAPI.m_Inst.setOnEventListener(new XlAccountAPI.OnEventListener() {
            @Override
            public void onEventCall(String id, String... args) {
                // Only the first extra argument is passed on; an event with none sends "".
                m_CallBack.OtherEventsCB(id, args.length > 0 ? args[0] : "");
            }
        });

        XlHttpLog.Init(activity, XlUtil.GetStringResourceByName(activity, "xl_log_url"));

        m_IAPHandler = new IAPHandler(activity, IAPHandler.IAP_TYPE_IAP);
        m_IAPHandler.setOnEventListener(new IAPHandler.OnEventListener() {
            @Override
            public void onEventCall(int IAPtype, final int EventCode, final String... msg) {
                OnIAPEvent(EventCode, msg);
            }
        });
        m_XlAgeView = new XlAgeView(activity);

        AIHelp.getInstance(activity).Init();
    }

    /**
     * Purchase and consume results reach the callback on the UI thread. A purchase that succeeded
     * is not in IAPHandler's inventory yet, so the inventory is queried again and the item is
     * consumed when that query reports back.
     */
    static void OnIAPEvent(final int EventCode, final String... msg) {
        Log.i(TAG, "IAP event " + EventCode);
        // Event codes not listed here are ignored.
        switch (EventCode) {
            case IAPHandler.IAP_PURCHASE_SUCCESS:
                m_MainAC.runOnUiThread(new Runnable() {
                    public void run() {
                        // msg: the purchase, then the payload the order was made with (its order key)
                        m_CallBack.IAPPurchaseSuccessCB(msg[1], msg[0]);
                    }
                });
                // This carries the ordered product to the consume step. It is set before
                // queryPurchases so that the inventory result that follows finds it waiting.
                m_kConsumeItemID = m_kOrderProductId;
                m_IAPHandler.queryPurchases();
                break;
            case IAPHandler.IAP_QUERY_INVENTORY_FINISH:
                m_MainAC.runOnUiThread(new Runnable() {
                    public void run() {
                        // An inventory that came back empty was queried before the purchase; the
                        // item then waits for the next query.
                        if (m_kConsumeItemID == null || !m_IAPHandler.HasInventory()) return;
                        String kItemID = m_kConsumeItemID;
                        // It is cleared before consuming, so a later inventory result cannot
                        // consume the same item a second time.
                        m_kConsumeItemID = null;
                        m_IAPHandler.ConsumeItem(kItemID, "");
                    }
                });
                break;
            case IAPHandler.IAP_CONSUME_SUCCESS:
                m_MainAC.runOnUiThread(new Runnable() {
                    public void run() {
                        m_CallBack.IAPConsumeSuccessCB(msg[0]);
                    }
                });
                break;
            case IAPHandler.IAP_CONSUME_FAIL:
                m_MainAC.runOnUiThread(new Runnable() {
                    public void run() {
                        m_CallBack.IAPConsumeFailCB(msg[0]);
                    }
                });
                break;
            case IAPHandler.IAP_PURCHASE_FAIL:
                m_MainAC.runOnUiThread(new Runnable() {
                    public void run() {
                        m_CallBack.IAPPurchaseFailCB(msg[0]);
                    }
                });
                break;
        }
    }

    public static void SetLanguage(String language) {
        XlUtil.saveLanguage(m_MainAC, language);
    }

    /**
     * The three FirstView entry points differ only in this message; the int argument passed here
     * is 0 in each case.
     */
    static void FirstViewFinish(final String msg) {
        m_MainAC.runOnUiThread(new Runnable() {
            public void run() {
                m_CallBack.FirstViewFinishCB(msg, 0);
            }
        });
    }

    public static void FirstView() {
        FirstViewFinish("default");
    }

    public static void FirstViewPatched() {
        FirstViewFinish("patched");
    }

    public static void FirstViewLogined() {
        FirstViewFinish("logined");
    }

    static List<String> GetProductIds() {
        // This reads the string-array resource xl_iap_products. If the app has none, the id is 0
        // and getStringArray throws Resources.NotFoundException.
        int id = XlUtil.GetResourseIdByName(m_MainAC, "array", "xl_iap_products");
        return Arrays.asList(m_MainAC.getResources().getStringArray(id));
    }

    /**
     * type is only logged. MakeArg maps index 1 to "deviceid", so the server is asked for this
     * device's guest account.
     */
    public static void OnAutoLogin(int type) {
        Log.i(TAG, "OnAutoLogin type: " + type);
        XlHttpLog.XlEvent_AccountMakeTry(LOGIN_METHOD_GUEST);

        HashMap<String, String> argMap = new HashMap<String, String>();
        XlAccountAPI.MakeArg(argMap, 1, XlUtil.getDeviceID(m_MainAC));
        CallServer(XlAccountAPI.MakeURL(XlAccountAPI.API_GUEST_LOGIN, argMap), new OnServerResult() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // getString throws JSONException when a field is missing. CallServer then shows
                // the error dialog with status "1", and GetLoginDataCB is not called, even if
                // SetUserInfo already ran.
                String sUserId = json.getString("userid");
                XlAccountAPI.SetUserInfo(sUserId, json.getString("username"), json.getString("sessionid"));
                XlHttpLog.XlEvent_AccountMakeOk(LOGIN_METHOD_GUEST);
                if (json.getString("is_new").equals("1"))
                    XlHttpLog.XlEvent_AccountFirstMake(LOGIN_METHOD_GUEST);
                // Product details are requested once the account exists, so later orders can look
                // them up in IAPHandler.
                m_IAPHandler.getIAPSkuDetailsList(GetProductIds());

                // The game receives the token wrapped as a {"token": ...} JSON string, not as the
                // bare value.
                JSONObject kToken = new JSONObject();
                kToken.put("token", json.getString("token"));
                m_CallBack.GetLoginDataCB(sUserId, kToken.toString());
            }
        });
    }

    /**
     * What a server call does with an answer whose status is "1".
     */
    interface OnServerResult {
        void onSuccess(JSONObject json) throws JSONException;
    }

    /**
     * Fetches the URL from the SDK's server. An answer whose status is not "1", or that can't be
     * read, shows showAPIConnectionErrDialog.
     */
    static void CallServer(final String url, final OnServerResult listener) {
        XlWebDataAsynTask task = new XlWebDataAsynTask(m_MainAC);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
            @Override
            public void onCompleted(String result) {
                JSONObject json = null;
                // "-1" is the status the dialog shows when the answer is not JSON at all. An
                // example is the "" that XlWebDataAsynTask returns for a failed request.
                String sStatus = "-1";
                try {
                    json = new JSONObject(result);
                    sStatus = json.getString("status");
                    if (sStatus.equals("1")) {
                        listener.onSuccess(json);
                        // The return skips the dialog. On any other status, or when onSuccess
                        // throws JSONException, the dialog follows with the last status read.
                        return;
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "server result of " + url + ": " + e.getMessage());
                }
                XlAccountAPI.showAPIConnectionErrDialog(m_MainAC, sStatus, json);
            }
        });
        task.execute(url);
    }

    public static void OnLogin() {
        // This leaves the current account: user, role and the age flag are cleared, then the game
        // is told through XLSDK_LOGOUT.
        XlAccountAPI.ClearUserInfo();
        AIHelp.LogOut();
        m_CallBack.OtherEventsCB("XLSDK_LOGOUT", "");
    }

    public static void IAP_OrderStart(final String productId, String payload, final int view) {
        Log.i(TAG, "IAP_OrderStart " + productId);
        // When this product's details are not known yet, the whole product list is requested again
        // before the age view opens.
        if (m_IAPHandler.getIAPStoreSkuDetails(productId) == null)
            m_IAPHandler.getIAPSkuDetailsList(GetProductIds());

        // OnIAPEvent consumes this product once its purchase succeeds. An order started before the
        // previous one succeeds replaces it.
        m_kOrderProductId = productId;
        // The listener is replaced on each order, so only the latest order's quota event starts a
        // purchase. Its arguments are the quota, then the order key.
        m_XlAgeView.setOnEventListener(new XlAgeView.OnEventListener() {
            @Override
            public void onEventCall(int event, String... args) {
                if (event != XlAgeView.AGEVIEW_EVENT_GETQUOTA) return;
                String sQuota = args[0];
                String sOrderKey = args[1];
                m_CallBack.AgeViewQuotaCB(sQuota, sOrderKey);
                // An empty order key means the server prepared no order, so the game gets a
                // purchase failure instead of a store purchase. Otherwise the key becomes the
                // payload that comes back in msg[1] on success.
                if (sOrderKey.isEmpty())
                    m_CallBack.IAPPurchaseFailCB("Payment prepare failed: no order key");
                else
                    m_IAPHandler.PurchaseItem(productId, sOrderKey, view);
            }
        });
        m_XlAgeView.showAgeView(PAYMENT_GOOGLE, productId, XlAccountAPI.GetCharLevel(), payload);
    }

    public static void IAP_OrderRetry() {
        m_IAPHandler.RetryItem();
    }

    public static void OnCallGameStart(String accountId, String roleId, String serverId, String serverName, String roleLevel) {
        Log.i(TAG, String.format("OnCallGameStart account: %s role: %s server: %s %s level: %s", accountId, roleId, serverId, serverName, roleLevel));
        // accountId and serverName are only logged; the role and server ids become XlAccountAPI's
        // charid and worldid.
        XlAccountAPI.SetCharInfo(roleId, serverId);
        // SetCharLevel is an instance method, so it needs the m_Inst that Init created.
        XlAccountAPI.m_Inst.SetCharLevel(roleLevel);
        XlHttpLog.XlEvent_LoginSuccessToGame();
    }

    public static void openStoreComment(boolean flag) {
        Log.i(TAG, "openStoreComment " + flag);
        // flag is only logged. The market: URI needs a store app to handle it; without one, the
        // web page for the same package opens instead.
        String kPackage = m_MainAC.getPackageName();
        try {
            m_MainAC.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + kPackage)));
        } catch (ActivityNotFoundException e) {
            m_MainAC.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + kPackage)));
        }
    }

    public static void ShowAIHelp() {
        AIHelp.getInstance(m_MainAC).ShowRPA(null);
    }

    // ---- event logs: the call's arguments go in the remark ----

    static JSONObject Remark(String... keyValues) {
        // Pairs the arguments up as key, value. An odd last argument is dropped: Remark("a", "1",
        // "b") gives {"a":"1"}.
        JSONObject kRemark = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                kRemark.put(keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kRemark;
    }

    public static void EventLog_patch_start(String version) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_START, Remark("version", version));
    }

    public static void EventLog_patch_error(String version, String code, String msg) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_ERROR, Remark("version", version, "code", code, "msg", msg));
    }

    public static void EventLog_patch_end(String version, String size, String time) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_END, Remark("version", version, "size", size, "time", time));
    }

    public static void EventLog_TapToStart() {
        // null is passed as the remark for the events that take no arguments.
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_TAP_TO_START, null);
    }

    public static void EventLog_ShowServerList() {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_SHOW_SERVER_LIST, null);
    }

    public static void EventLog_SelectServer() {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_SELECT_SERVER, null);
    }

    public static void EventLog_ClickEnterWorld(String serverId) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_CLICK_ENTER_WORLD, Remark("sid", serverId));
    }

    public static void EventLog_GetCharacterList() {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_GET_CHARACTER_LIST, null);
    }

    public static void EventLog_ClickCreateCharacter() {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_CLICK_CREATE_CHARACTER, null);
    }

    public static void EventLog_CreateCharacterSucceed(String charId, String charName) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_CREATE_CHARACTER_SUCCEEDED, Remark("cid", charId, "name", charName));
    }

    public static void EventLog_EnterMainScene() {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_ENTER_MAIN_SCENE, null);
    }

    public static void EventLog_purchase_showlist(String list) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_SHOW_LIST, Remark("list", list));
    }

    public static void EventLog_purchase_checkout(float price, String currency, String productId) {
        XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_CHECKOUT,
                Remark("price", String.valueOf(price), "currency", currency, "productId", productId));
    }

    public static void EventLog_SpentCredits(int amount, String currency, String item) {
        // These two log under literal event names, not XlHttpLog constants.
        XlHttpLog.OnEventLog("SpentCredits",
                Remark("amount", String.valueOf(amount), "currency", currency, "item", item));
    }

    public static void EventLog_levelup(int level) {
        XlHttpLog.OnEventLog("levelup", Remark("level", String.valueOf(level)));
    }

    /**
     * show 1 puts the button on the left (side 0) or right (1) of XlAgeView's root; show 0
     * removes it.
     */
    public static void ShowFloatingBall(final int show, final int side) {
        m_MainAC.runOnUiThread(new Runnable() {
            public void run() {
                // The root is chosen the same way as in XlWebViewImp: m_ParentView, otherwise the
                // activity's content view.
                ViewGroup root = XlAccountAPI.m_ParentView;
                if (root == null)
                    root = (ViewGroup) m_MainAC.findViewById(android.R.id.content);
                if (show == 1) {
                    if (m_FloatBall == null) {
                        m_FloatBall = new Button(m_MainAC);
                        m_FloatBall.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "jxlsdk_floatball_word"));
                        m_FloatBall.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                ShowAIHelp();
                            }
                        });
                        // The button is added only once; a later call with show 1 only changes its
                        // side.
                        root.addView(m_FloatBall);
                    }
                    // Side 0 is left and any other value is right, both centred vertically.
                    m_FloatBall.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            (side == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
                } else if (show == 0) {
                    if (m_FloatBall != null) {
                        ((ViewGroup) m_FloatBall.getParent()).removeView(m_FloatBall);
                        m_FloatBall = null;
                    }
                    // FloatBallHideCB is sent on every show 0, even when no button was shown.
                    // Values of show other than 0 and 1 do nothing.
                    m_CallBack.FloatBallHideCB();
                }
            }
        });
    }

    public static String GetDeviceLanguage(int type) {
        return XlUtil.getDeviceLanguage(type);
    }

    public static void LanguageTranslate(String text, String language) {
        HashMap<String, String> argMap = new HashMap<String, String>();
        // Indices 30 and 31 become "text" and "lang". The translation reaches the game as
        // XLSDK_LANG_TRANS; a failed call only shows the error dialog.
        XlAccountAPI.MakeArg(argMap, 30, text);
        XlAccountAPI.MakeArg(argMap, 31, language);
        CallServer(XlAccountAPI.MakeURL(XlAccountAPI.API_TRANSLATE, argMap), new OnServerResult() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                m_CallBack.OtherEventsCB("XLSDK_LANG_TRANS", json.getString("text"));
            }
        });
    }

    /**
     * Shares the text and link through the Facebook app; the result comes back in onActivityResult.
     */
    public static void FBShare(int type, String title, String content, String link, String picture) {
        // type and picture are only logged; no picture is attached to the share.
        Log.i(TAG, String.format("FBShare type: %d picture: %s", type, picture));
        // The text is kept so onActivityResult can report it. For example, content "Hi" and link
        // "x" give "Hi x", and an empty link gives just "Hi".
        m_kFBShareText = link.isEmpty() ? content : content + " " + link;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(FB_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, m_kFBShareText);
        try {
            // setPackage limits the share to that one app. When it is missing,
            // startActivityForResult throws ActivityNotFoundException, and the share ends with a
            // log line and no callback.
            m_MainAC.startActivityForResult(intent, REQUEST_FB_SHARE);
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "FBShare: no Facebook app");
        }
    }

    public static void getNetworkState(int type, int level) {
        m_CallBack.NetworkStateCB(type, level);
    }

    // ---- lifecycle ----

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the share activity counts as success.
        if (requestCode == REQUEST_FB_SHARE && resultCode == Activity.RESULT_OK)
            m_CallBack.OtherEventsCB("XLSDK_FB_SHARE_SUCC", m_kFBShareText);
        XlPhoto.getInstance(m_MainAC).onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XlPhoto.getInstance(m_MainAC).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onResume() {
        m_IAPHandler.onResume();
        m_CallBack.NotifyResumeCB();
    }

    public static void onPause() {
        m_CallBack.NotifyPauseCB();
    }

    public static void onStart() {
        // The network receiver is registered here and unregistered in onStop, so the game forwards
        // both calls to keep the pair balanced.
        kotlinUtil.Companion.onRegisterNetworkReceiver(m_MainAC);
    }

    public static void onStop() {
        kotlinUtil.Companion.onUnregisterNetworkReceiver(m_MainAC);
    }

    public static void onDestroy(Activity activity) {
        // The activity argument is not used; shutdown works on the static state that Init set.
        m_IAPHandler.onDestroy();
        XlHttpLog.Shutdown();
    }

    public static void onNewIntent(Intent intent) {
        // The intent is only logged.
        Log.i(TAG, "onNewIntent " + intent);
    }
}
