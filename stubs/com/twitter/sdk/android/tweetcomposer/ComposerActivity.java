// Stand-in for Twitter Kit (package com.twitter.sdk.android), not the real library:
// the stand-in composer screen. Its Builder makes the Intent carrying the session, text and
// image; the screen shows them, and its Tweet button posts: it reads the image, then broadcasts
// UPLOAD_SUCCESS with a new tweet id, or UPLOAD_FAILURE when the image cannot be read or is empty.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStream;

public class ComposerActivity extends Activity {
    public static final String EXTRA_SESSION_TOKEN = "session_token";
    public static final String EXTRA_SESSION_USER = "session_user";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_IMAGE = "image";
    public static final String TAG_TWEET_BUTTON = "tweet";
    static final String ACTION_PREFIX = "com.twitter.sdk.android.tweetcomposer.";
    private static long m_nTweetId = 1000;

    public static class Builder {
        private final Context m_Context;
        private TwitterSession m_Session;
        private String m_kText = "";
        private Uri m_Image;

        public Builder(Context context) {
            m_Context = context;
        }

        public Builder session(TwitterSession session) { m_Session = session; return this; }

        public Builder text(String text) { m_kText = text; return this; }

        public Builder image(Uri image) { m_Image = image; return this; }

        /**
         * A null session fails here with NullPointerException, unlike Twitter Kit, which throws
         * IllegalStateException asking for a session.
         */
        public Intent createIntent() {
            Intent intent = new Intent(m_Context, ComposerActivity.class);
            intent.putExtra(EXTRA_SESSION_TOKEN, m_Session.getAuthToken().token);
            intent.putExtra(EXTRA_SESSION_USER, m_Session.getUserName());
            intent.putExtra(EXTRA_TEXT, m_kText);
            if (m_Image != null) intent.putExtra(EXTRA_IMAGE, m_Image);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri image = getIntent().getParcelableExtra(EXTRA_IMAGE);
        TextView text = new TextView(this);
        text.setText("@" + getIntent().getStringExtra(EXTRA_SESSION_USER) + "\n"
                + getIntent().getStringExtra(EXTRA_TEXT) + (image == null ? "" : "\n" + image));
        Button tweet = new Button(this);
        tweet.setText("Tweet");
        tweet.setTag(TAG_TWEET_BUTTON);
        tweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(image);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(tweet);
        setContentView(layout);
    }

    /**
     * Nothing reaches Twitter, and the text is not sent. Success needs only that an attached image
     * yields one byte. The failure broadcast carries no retry intent, unlike Twitter Kit's.
     */
    private void post(Uri image) {
        boolean uploaded = true;
        if (image != null) {
            try (InputStream in = getContentResolver().openInputStream(image)) {
                uploaded = in != null && in.read() >= 0;
            } catch (Exception e) {
                uploaded = false;
            }
        }
        Intent result = new Intent(ACTION_PREFIX + (uploaded ? "UPLOAD_SUCCESS" : "UPLOAD_FAILURE"));
        if (uploaded) {
            synchronized (ComposerActivity.class) {
                result.putExtra("EXTRA_TWEET_ID", ++m_nTweetId);
            }
        }
        result.setPackage(getPackageName());
        sendBroadcast(result);
        finish();
    }
}
