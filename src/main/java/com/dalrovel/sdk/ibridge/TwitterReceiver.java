/*
 * Handles the Twitter tweet composer's result broadcasts: an upload success sends the tweet id as
 * a string to XlAccountAPI's listener under "twitter_share_succ", an upload failure shows
 * TwitterSDK's failure dialog, and a cancel is only logged.
 */
package com.dalrovel.sdk.ibridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrovel.sdk.XlAccountAPI;

public class TwitterReceiver extends BroadcastReceiver {

    static final String TAG = "TwitterReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is only logged. On success, Bundle.getLong returns 0 when EXTRA_TWEET_ID
        // is absent, so the event then carries "0".
        if (intent == null)
            Log.e(TAG, "TweetUpload onReceive intent == null");
        else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            // success

            // get the Tweet uploded ID
            Long tweetId = intent.getExtras().getLong("EXTRA_TWEET_ID");
            Log.d(TAG, "TweetUpload success. tweetId: " + tweetId);
            // The success event is skipped when XlAccountAPI has no instance yet.
            if(XlAccountAPI.m_Inst != null)
                XlAccountAPI.m_Inst.notifyOnEventListener("twitter_share_succ" ,tweetId.toString());

        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {  // failure
            //show a notification of failure
            Log.e(TAG, "TweetUpload failed: " + intent.toString());
            // The dialog uses TwitterSDK's static activity, so no TwitterSDK instance is needed
            // here.
            TwitterSDK.OnUploadFailed();

        } else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) { // cancel
            Log.d(TAG, "TweetUpload cancel: " + intent.toString());
        }
    }
}
