// Stand-in for AIHelp customer support (package net.aihelp), not the real library.
// init succeeds when app key, domain and app id are all non-empty; the result reaches the
// initialized callback on the main thread. The user from updateUserInfo and the push token are
// kept; show and showSingleFAQ open the plain support screen (SupportActivity) naming the
// entrance or FAQ id and the kept user; resetUserInfo clears the user.
package net.aihelp.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.ui.SupportActivity;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;

public final class AIHelpSupport {
    static final String TAG = "AIHelpSupport";

    private static Context m_Context = null;
    private static Boolean m_bInitialized = null;
    private static String m_kInitMessage = "";
    private static OnAIHelpInitializedCallback m_Callback = null;
    private static boolean m_bLogging = false;
    private static UserConfig m_User = null;
    private static String m_kPushToken = "";
    private static PushPlatform m_PushPlatform = null;

    private AIHelpSupport() {}

    public static String getSDKVersion() { return "1.0-standin"; }

    public static synchronized void enableLogging(boolean enable) { m_bLogging = enable; }

    public static synchronized void init(Context context, String appKey, String domain, String appId) {
        m_Context = context;
        m_bInitialized = !isEmpty(appKey) && !isEmpty(domain) && !isEmpty(appId);
        m_kInitMessage = m_bInitialized ? "initialized for " + appId + "@" + domain : "app key, domain or app id is empty";
        if (m_bLogging) Log.d(TAG, "init: " + m_kInitMessage);
        report();
    }

    public static synchronized void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        m_Callback = callback;
        report();
    }

    /** Tells the callback, on the main thread, once both init and the callback are there. */
    private static void report() {
        if (m_Callback == null || m_bInitialized == null) return;
        final OnAIHelpInitializedCallback callback = m_Callback;
        final boolean initialized = m_bInitialized;
        final String message = m_kInitMessage;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAIHelpInitialized(initialized, message);
            }
        });
    }

    public static synchronized void updateUserInfo(UserConfig userConfig) { m_User = userConfig; }

    public static synchronized void resetUserInfo() { m_User = null; }

    public static synchronized void setPushTokenAndPlatform(String pushToken, PushPlatform platform) {
        m_kPushToken = pushToken;
        m_PushPlatform = platform;
    }

    public static synchronized void show(ApiConfig apiConfig) {
        Intent intent = screen();
        if (intent == null) return;
        intent.putExtra(SupportActivity.EXTRA_ENTRANCE_ID, apiConfig.entranceId);
        m_Context.startActivity(intent);
    }

    public static synchronized void showSingleFAQ(String faqId, ShowConversationMoment moment) {
        Intent intent = screen();
        if (intent == null) return;
        intent.putExtra(SupportActivity.EXTRA_FAQ_ID, faqId);
        m_Context.startActivity(intent);
    }

    /** The support screen's intent with the kept user and push token, or null before a good init. */
    private static Intent screen() {
        if (m_Context == null || m_bInitialized == null || !m_bInitialized) {
            Log.i(TAG, "support screen asked for before a successful init");
            return null;
        }
        Intent intent = new Intent(m_Context, SupportActivity.class);
        if (!(m_Context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (m_User != null) {
            intent.putExtra(SupportActivity.EXTRA_USER_ID, m_User.userId);
            intent.putExtra(SupportActivity.EXTRA_USER_NAME, m_User.userName);
            intent.putExtra(SupportActivity.EXTRA_SERVER_ID, m_User.serverId);
            intent.putExtra(SupportActivity.EXTRA_USER_TAGS, m_User.userTags);
        }
        intent.putExtra(SupportActivity.EXTRA_PUSH_TOKEN, m_kPushToken);
        intent.putExtra(SupportActivity.EXTRA_PUSH_PLATFORM, m_PushPlatform == null ? "" : m_PushPlatform.name());
        if (m_bLogging) Log.d(TAG, "open support screen: " + intent.getExtras());
        return intent;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
