// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// hears the result of a sign-in or e-mail request.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
