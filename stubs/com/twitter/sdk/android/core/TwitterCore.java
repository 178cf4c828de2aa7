// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// the kit's core with the app's auth config and the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore m_Inst = null;
    private final TwitterAuthConfig m_AuthConfig;
    private final SessionManager m_SessionManager = new SessionManager();

    private TwitterCore(TwitterAuthConfig authConfig) {
        m_AuthConfig = authConfig;
    }

    static synchronized void start(TwitterConfig config) {
        m_Inst = new TwitterCore(config.m_AuthConfig);
    }

    public static synchronized TwitterCore getInstance() {
        if (m_Inst == null) throw new IllegalStateException("Twitter.initialize must be called first");
        return m_Inst;
    }

    public String getVersion() { return "1.0-standin"; }

    public TwitterAuthConfig getAuthConfig() { return m_AuthConfig; }

    public SessionManager getSessionManager() { return m_SessionManager; }
}
