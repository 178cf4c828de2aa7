// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// the plain support screen that AIHelpSupport.show and showSingleFAQ open. It shows the entrance
// or FAQ id and the user it was opened for.
package net.aihelp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SupportActivity extends Activity {
    public static final String EXTRA_ENTRANCE_ID = "entrance_id";
    public static final String EXTRA_FAQ_ID = "faq_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_SERVER_ID = "server_id";
    public static final String EXTRA_USER_TAGS = "user_tags";
    public static final String EXTRA_PUSH_TOKEN = "push_token";
    public static final String EXTRA_PUSH_PLATFORM = "push_platform";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String faqId = getIntent().getStringExtra(EXTRA_FAQ_ID);
        String page = faqId != null ? "FAQ " + faqId : "Support entrance " + getIntent().getStringExtra(EXTRA_ENTRANCE_ID);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String user = userId == null ? "no user"
                : "user " + userId + " " + getIntent().getStringExtra(EXTRA_USER_NAME)
                + " server " + getIntent().getStringExtra(EXTRA_SERVER_ID)
                + " tags " + getIntent().getStringExtra(EXTRA_USER_TAGS);
        TextView text = new TextView(this);
        text.setText(page + "\n" + user);
        setContentView(text);
    }
}
