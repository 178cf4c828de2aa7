// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// the app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String m_kConsumerKey;
    private final String m_kConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        m_kConsumerKey = consumerKey;
        m_kConsumerSecret = consumerSecret;
    }

    public String getConsumerKey() { return m_kConsumerKey; }

    public String getConsumerSecret() { return m_kConsumerSecret; }
}
