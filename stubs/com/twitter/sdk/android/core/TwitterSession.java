// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// a signed-in user with its token.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken m_AuthToken;
    private final long m_nUserId;
    private final String m_kUserName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        m_AuthToken = authToken;
        m_nUserId = userId;
        m_kUserName = userName;
    }

    public TwitterAuthToken getAuthToken() { return m_AuthToken; }

    public long getId() { return m_nUserId; }

    public long getUserId() { return m_nUserId; }

    public String getUserName() { return m_kUserName; }
}
