// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// keeps the configuration the kit was initialized with and starts a fresh TwitterCore.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static TwitterConfig m_Config = null;

    private Twitter() {}

    public static synchronized void initialize(TwitterConfig config) {
        m_Config = config;
        TwitterCore.start(config);
        if (config.m_bDebug && config.m_Logger != null)
            config.m_Logger.d("Twitter", "initialized, version " + TwitterCore.getInstance().getVersion());
    }

    /** Whether initialize has run; the stand-in's sign-in fails before it. */
    public static synchronized boolean isInitialized() { return m_Config != null; }
}
