// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// why a call failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
