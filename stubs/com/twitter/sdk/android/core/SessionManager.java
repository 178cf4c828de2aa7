// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// keeps the signed-in session.
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession m_ActiveSession = null;

    public synchronized TwitterSession getActiveSession() { return m_ActiveSession; }

    public synchronized void setActiveSession(TwitterSession session) { m_ActiveSession = session; }

    public synchronized void clearActiveSession() { m_ActiveSession = null; }
}
