/*
 * Wraps the AIHelp customer-support library for an Android activity. Init reads the domain, app
 * ID, app key and debug flag from string resources by name. It then starts the library on a new
 * thread when all three credentials are non-empty, and the library's callback sets a shared static
 * flag. ShowRPA, showSingleFAQ, setPushToken and LogOut return early with a log line until that
 * flag is true, so Init must run and its callback must report success before they act. User
 * identity is read from XlAccountAPI on each call.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.util.Log;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.List;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;

public class AIHelp {

    static final String TAG = "AIHelpMgr";

    /**
     * Each credential stays an empty string unless Init finds the matching resource, and any empty
     * one makes Init skip library startup.
     */
    private String m_AppKey = "";
    private String m_DomainName = "";
    private String m_AppID = "";

    /**
     * Shared by the instance and all static methods; only Init's thread sets it, and it becomes
     * true only when the library reports successful initialization.
     */
    private static boolean m_bInit = false;
    /**
     * Kept static and overwritten each time the constructor runs; Init's thread reads it when
     * starting the library.
     */
    private static Activity m_MainAC;
    private static AIHelp m_Inst;
    AIHelp(Activity activity) {
        m_MainAC = activity;
    }

    /**
     * Lazily creates one shared instance; once it exists, later calls return it and ignore their
     * activity argument.
     */
    public static AIHelp getInstance(Activity activity) {
        if (m_Inst == null)
            m_Inst = new AIHelp(activity);
        return m_Inst;
    }

    public void Init() {
        Log.i(TAG, "Init AIHelp. Version: " + AIHelpSupport.getSDKVersion());

        // A resource ID of 0 means no string with that name exists, so the field keeps its empty
        // default.
        int domainid = XlUtil.GetResourseIdByName(m_MainAC,"string", "aihelp_domain");
        if (domainid != 0) {
            m_DomainName = m_MainAC.getResources().getString(domainid);
        }

        int appid = XlUtil.GetResourseIdByName(m_MainAC,"string", "aihelp_appid");
        if (appid != 0) {
            m_AppID = m_MainAC.getResources().getString(appid);
        }

        int appkey = XlUtil.GetResourseIdByName(m_MainAC,"string", "aihelp_appkey");
        if (appkey != 0) {
            m_AppKey = m_MainAC.getResources().getString(appkey);
        }

        // Logging is enabled only when the resource text is exactly "1"; any other value leaves
        // the library's logging setting untouched.
        int debugid = XlUtil.GetResourseIdByName(m_MainAC,"string", "aihelp_debug");
        if (debugid != 0) {
            String debug = m_MainAC.getResources().getString(debugid);
            if (debug.equals("1"))
                AIHelpSupport.enableLogging(true);
        }

        // The check and library init run off the calling thread, so Init returns before
        // initialization finishes and m_bInit stays false until the callback fires.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!m_DomainName.isEmpty() && !m_AppID.isEmpty() && !m_AppKey.isEmpty()) {
                    AIHelpSupport.init(m_MainAC, m_AppKey, m_DomainName, m_AppID);
                    // The flag follows isSuccess, so a failed init keeps every gated method
                    // returning early.
                    AIHelpSupport.setOnAIHelpInitializedCallback(new OnAIHelpInitializedCallback() {
                        @Override
                        public void onAIHelpInitialized(boolean isSuccess, String message) {
                            Log.i(TAG, String.format("AIHelp Initialized: %b message: %s", isSuccess, message));
                            m_bInit = isSuccess;
                        }
                    });
                } else {
                    // The app key itself is never written to the log
                    Log.i(TAG, String.format("AIHelp Skip Init. DomainName: %s AppID: %s AppKey: %s some null", m_DomainName, m_AppID, m_AppKey.isEmpty() ? "" : "***"));
                    m_bInit = false;
                }
            }
        }).start();
    }

    /**
     *
     * @param config Config Option
     * entranceid : "E001"
     * elva-custom-metadata : {
     *      elva-tags: ["VIP","tag","lobby"]
     * }
     */
    public void ShowRPA(HashMap<String, Object> config) {

        if (!m_bInit) {
            Log.i(TAG, "ShowRPA AIHelp not Init.");
            return;
        }

        // Defaults used when config is null or lacks the keys: entrance "E001" and an empty tag
        // string.
        String entranceid = "E001";
        String setTags = "";
        if (config != null) {
            Log.i(TAG, "config: " + config.toString());
            Object v = config.get("entranceid");
            if (v != null)
                entranceid = v.toString();

            // The unchecked casts expect a HashMap under this key and a List of strings under
            // "elva-tags"; values of other types throw ClassCastException.
            HashMap<String, Object> metadata = (HashMap<String, Object>) config.get("elva-custom-metadata");
            if (metadata != null) {
                Log.i(TAG, "metadata: " + metadata.toString());

                List<String> tags = (List<String>) metadata.get("elva-tags");
                if (tags != null) {
                    Log.i(TAG, "elva-tags: " + tags.toString());
                    // Joins tags with commas and no trailing comma, e.g. ["VIP","tag","lobby"]
                    // becomes "VIP,tag,lobby"; an empty list leaves "".
                    for(int i = 0; i < tags.size(); i++) {
                        setTags = setTags.concat(tags.get(i));
                        if (i < tags.size() - 1)
                        setTags = setTags.concat(",");
                    }
                    Log.i(TAG, "setUserTags: " + setTags);
                }
            }
        }

        // User info is pushed before the window opens so the session carries the current account's
        // ID, name, server ID and tags.
        UserConfig userConfig = new UserConfig.Builder()
                .setUserId(XlAccountAPI.GetUserID())
                .setUserName(XlAccountAPI.GetUserName())
                .setServerId(XlAccountAPI.GetWorldid())
                .setUserTags(setTags)
                .build();
        AIHelpSupport.updateUserInfo(userConfig);

        ApiConfig apiConfig = new ApiConfig.Builder()
                .setEntranceId(entranceid)
                .build();
        AIHelpSupport.show(apiConfig);
    }

    /**
     * 根据 Faq Id 显示指定的 Faq 页面
     * @param id FAQ ID
     *  eg："412555755003"
     */
    public static void showSingleFAQ(String id) {

        if (!m_bInit) {
            Log.i(TAG, "showSingleFAQ AIHelp not Init.");
            return;
        }
        AIHelpSupport.showSingleFAQ(id, ShowConversationMoment.ALWAYS);
    }

    /**
     * 提交推送的 PUSHTOKEN，用来接收 AIHelp 官方推送
     * @param pushToken Firebase push token
     */
    public static void setPushToken(String pushToken) {

        if (!m_bInit) {
            Log.i(TAG, "setPushToken AIHelp not Init.");
            return;
        }

        Log.i(TAG, "setPushToken: "+pushToken);
        // Only the user ID is sent, so the token is registered under Firebase for the current
        // account.
        UserConfig userConfig = new UserConfig.Builder()
                .setUserId(XlAccountAPI.GetUserID())
                .build();
        AIHelpSupport.updateUserInfo(userConfig);
        AIHelpSupport.setPushTokenAndPlatform(pushToken, PushPlatform.FIREBASE);
    }

    /**
     * 重置 AIHelp 所有用户信息
     */
    public static void LogOut() {

        // Like the other entry points, this only logs and returns until m_bInit is true.
        if (!m_bInit) {
            Log.i(TAG, "LogOut AIHelp not Init.");
            return;
        }

        AIHelpSupport.resetUserInfo();
        Log.i(TAG, "AIHelp LogOut resetUserInfo!");
    }

}
