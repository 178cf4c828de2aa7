// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// writes the kit's messages to android.util.Log from the given level up.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {
    private final int m_nLevel;

    public DefaultLogger(int level) {
        m_nLevel = level;
    }

    void d(String tag, String message) {
        if (m_nLevel <= Log.DEBUG) Log.d(tag, message);
    }
}
