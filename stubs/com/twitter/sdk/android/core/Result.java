// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// the data a successful call answers.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }

    @Override
    public String toString() { return String.valueOf(data); }
}
