// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// a plain sign-in. authorize signs the device's one stand-in user in to the configured app at
// once (a new token each time) and makes that the active session; it fails when the kit is not
// initialized. requestEmail answers the session user's address, and fails without a session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static int m_nSignInCount = 0;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (!Twitter.isInitialized()) {
            callback.failure(new TwitterException("Twitter is not initialized"));
            return;
        }
        TwitterCore core = TwitterCore.getInstance();
        TwitterAuthConfig app = core.getAuthConfig();
        int signIn;
        synchronized (TwitterAuthClient.class) {
            signIn = ++m_nSignInCount;
        }
        long userId = (app.getConsumerKey().hashCode() & 0x7fffffffL) + 1;
        TwitterAuthToken token = new TwitterAuthToken(app.getConsumerKey() + "-" + userId + "-" + signIn,
                Integer.toHexString((app.getConsumerSecret() + signIn).hashCode()));
        TwitterSession session = new TwitterSession(token, userId, "user" + userId);
        core.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    /** Sign-in answers at once, so no activity result is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (session == null) {
            callback.failure(new TwitterException("no session"));
            return;
        }
        callback.success(new Result<>(session.getUserName() + "@mail.standin"));
    }
}
