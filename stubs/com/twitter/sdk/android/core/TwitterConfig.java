// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// what Twitter.initialize is given.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    DefaultLogger m_Logger;
    TwitterAuthConfig m_AuthConfig;
    boolean m_bDebug;

    public static class Builder {
        private final TwitterConfig m_Config;

        /**
         * The context is ignored here; Twitter Kit keeps its application context and rejects null.
         */
        public Builder(Context context) {
            m_Config = new TwitterConfig();
        }

        public Builder logger(DefaultLogger logger) { m_Config.m_Logger = logger; return this; }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) { m_Config.m_AuthConfig = authConfig; return this; }

        public Builder debug(boolean debug) { m_Config.m_bDebug = debug; return this; }

        public TwitterConfig build() { return m_Config; }
    }
}
