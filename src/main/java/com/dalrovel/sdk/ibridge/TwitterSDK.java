/*
 * Wraps Twitter Kit for login, session handling and tweet composing. The constructor reads the key
 * and secret from string resources, initializes Twitter, and sets the static activity and core,
 * whose presence most public methods check before doing anything. Login stores the token and
 * secret and then reports success or failure to the listener. Share paths need an active session
 * and open ComposerActivity. Album sharing takes two steps: ShareFromAlbum starts a picker with
 * request code 6013, the host must forward the result to onActivityResult, and
 * ShareFromAlbumResult then resolves the MIME type and opens the composer. Upload outcomes arrive
 * later through TwitterReceiver.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.dalrovel.sdk.XlUtil;

import java.io.File;

public class TwitterSDK{

    static final String TAG = "TwitterSDK";

    /**
     * Share treats every shareType other than SHARE_PICK as an image-file share, so any unknown
     * value behaves like SHARE_URL_IMG.
     */
    public final static int SHARE_URL_IMG = 0;
    public final static int SHARE_PICK = 1;

    // twitter notify event tag
    public static final String EVENT_TWITTER_LOGIN_SUCCESS = "TwitterLoginSuccess";
    public static final String EVENT_TWITTER_LOGIN_FAIL = "TwitterLoginFail";
    public static final String EVENT_TWITTER_SHARE_SUCCESS = "TwitterShareSuccess";
    // twitter share file err
    public static final String TWITTER_SHARE_ERR_NOTFOUND          = "File not found.";
    /**
     * Both messages are shown as the body of ShowShareDialogErr's dialog when an album pick cannot
     * be shared.
     */
    public static final String TWITTER_SHARE_ERR_INVALIDFILE       = "File not supported.";

    /**
     * Filled only by Login's success callback, and kept for the caller to read; the success event
     * carries no arguments.
     */
    public String m_Token = "";
    public String m_Secret = "";
    public Button m_TwitterButton;
    /**
     * Static and set only past the constructor's key check, so it marks initialization for
     * instance and static methods alike; constructing a later instance replaces it.
     */
    private static Activity m_MainAC;
    /**
     * Static so SetSession can reach the session manager without an instance.
     */
    static TwitterCore m_TwitterCore;

    OnEventListener m_OnEventListener = null;
    // 图片选择
    String m_Content;

    public interface OnEventListener{
            void onEventCall(String eventName, Object...args);
    }

    public void setOnEventListener(OnEventListener listener){
        m_OnEventListener = listener;
    }

    void notifyOnEventListener(String eventName, Object... args){
        if(m_OnEventListener != null){
            m_OnEventListener.onEventCall(eventName, args);
        }
    }

    /**
     * Assigned only after a successful Twitter.initialize; while it is null, Login and
     * RequestEmail do nothing.
     */
    TwitterAuthClient m_TwitterAuthClient;

    public TwitterSDK(Activity ac){

        String key = XlUtil.GetStringResourceByName(ac, "twitter_key");
        String secret = XlUtil.GetStringResourceByName(ac, "twitter_secret");
        Log.d(TAG, "twitter_key and twitter_secret read");

        if(key == "" || secret == ""){
            Log.d(TAG, "TwitterSDK Not Init");
            return;
        }

        // Assigned only after the key and secret check, so an early return leaves every guarded
        // method disabled.
        m_MainAC = ac;
        Twitter.initialize(new TwitterConfig.Builder(ac)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(key, secret))
                .debug(true)
                .build());

        m_TwitterAuthClient = new TwitterAuthClient();

        // Shared Twitter Kit singleton; its session manager holds the active session that IsLogin
        // and the share methods read.
        m_TwitterCore = TwitterCore.getInstance();
        String version = m_TwitterCore.getVersion();

        Log.d(TAG,String.format("TwitterSDK Init Success! version:%s",version));
    }

    /**
     * Every result goes to the auth client first so its login flow can finish. Request code 6013
     * is the code ShareFromAlbum starts the picker with.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(m_MainAC == null) return;

        if (m_TwitterAuthClient != null) {
            m_TwitterAuthClient.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG,String.format("onActivityResult - requestCode:%d resultCode:%d",requestCode,resultCode));
        }

        // Only a successful result for the album picker's request code reaches
        // ShareFromAlbumResult; other codes are handled by the auth client alone.
        if (6013 == requestCode && Activity.RESULT_OK == resultCode) {
            ShareFromAlbumResult(data.getData());
        }
    }

    public void Login(){

        if(m_MainAC == null) return;

        if (m_TwitterAuthClient != null) {
            m_TwitterAuthClient.authorize(m_MainAC, new Callback<TwitterSession>() {

                @Override
                public void success(Result<TwitterSession> result) {

                    TwitterSession session = result.data;

                    // RETRIEVE THE USER TOKEN AS FOLLOWS
                    TwitterAuthToken authToken = session.getAuthToken();
                    m_Token = authToken.token;
                    m_Secret = authToken.secret;

                    Log.d(TAG, "logIn success!");

                    Log.d(TAG, "twitter id: "+session.getId());
                    Log.d(TAG, "twitter userid: "+session.getUserId());
                    Log.d(TAG, "twitter username: "+session.getUserName());
                    notifyOnEventListener(EVENT_TWITTER_LOGIN_SUCCESS);

                }

                @Override
                public void failure(TwitterException exception) {

                    String failure_message = exception.getMessage();
                    Log.d(TAG,"logIn failure: " + failure_message);

                    // A request-token failure also shows a dialog; every failure, with or without
                    // the dialog, sends EVENT_TWITTER_LOGIN_FAIL.
                    if(failure_message.contains("Failed to get request token")){
                        XlUtil.GetDialog(m_MainAC,"Login Failure","Please check network connecting or date time.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                    notifyOnEventListener(EVENT_TWITTER_LOGIN_FAIL);
                }

            });
        }
    }

    public void Logout(){

        if(m_MainAC == null) return;

        // Clearing the active session makes IsLogin false and makes the share methods stop at
        // their session check.
        if (m_TwitterCore != null) {
            //LOG OUT
            m_TwitterCore.getSessionManager().clearActiveSession();
            Log.d(TAG,"Twitter logout!");
        }
    }

    /**
     * Restores a session from saved credentials without the login flow, which makes IsLogin true
     * and enables sharing; it does nothing until the constructor has set the activity and core.
     */
    public static void SetSession(String token,String secret,long userId,String userName)
    {
        if(m_MainAC == null) return;

        if (m_TwitterCore != null) {

            final TwitterAuthToken authToken = new TwitterAuthToken(token, secret);

            final TwitterSession session = new TwitterSession(authToken, userId, userName);

            m_TwitterCore.getSessionManager().setActiveSession(session);
        }
    }

    public boolean IsLogin()
    {
        if(m_MainAC == null) return false;

        if (m_TwitterCore != null) {

            TwitterSession activeSession = m_TwitterCore.getSessionManager().getActiveSession();

            // Any active session counts, including one installed by SetSession, and its token is
            // not checked here.
            if (activeSession != null) {
                return true;
            }else{
                return false;
            }
        }

        return false;
    }

    public void RequestEmail()
    {
        if(m_MainAC == null) return;

        if (m_TwitterAuthClient != null) {

            TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();
            // The result is only logged; no listener event is sent for either outcome.
            m_TwitterAuthClient.requestEmail(session, new Callback<String>() {
                @Override
                public void success(Result<String> result) {

                    Log.d(TAG,"RequestEmail success: "+result);
                }

                @Override
                public void failure(TwitterException exception) {

                    Log.d(TAG,"RequestEmail failure: "+exception);
                }

            });
        }
    }

    public void Share(int shareType,String content, String imageUrl,String imagePath)
    {
        // For example, content "Hi" and imageUrl "U" become "Hi\nU"; empty content stays empty, so
        // the URL is left out. The URL is appended in both share modes.
        if(!"".equals(content)){
            content += "\n" + imageUrl;
        }

        // SHARE_PICK defers the post until the picker returns; every other type posts the file at
        // imagePath right away.
        if(shareType != SHARE_PICK)
            ImgShare(content, imagePath);
        else
            ShareFromAlbum(content);
    }

    public void ShareLink(String message)
    {
        if(m_MainAC == null) return;

        TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();
        // Without a session holding an auth token, the composer is not opened and the call only
        // logs.
        if (session == null || session.getAuthToken() == null) {
            Log.e(TAG, "Login first");
            return;
        }

        Intent intent = new ComposerActivity.Builder(m_MainAC)
                .session(session)
                .text(message)
                .createIntent();
        m_MainAC.startActivity(intent);
    }

    public void ImgShare(String message,String imgPath)
    {
        if(m_MainAC == null) return;

        TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();
        if (session == null || session.getAuthToken() == null) {
            Log.d(TAG, "Login first");
            return;
        }

        final ComposerActivity.Builder builder = new ComposerActivity.Builder(m_MainAC)
                .session(session);
        builder.text(message);

        Log.d(TAG, "ShareLink image path: "+imgPath);
        File selectedFile = new File(imgPath);
        // A missing file only logs, and the composer still opens with the text alone.
        if (!selectedFile.exists())
        {
            Log.d(TAG, "ImgShare file not found. path: "+imgPath);
        } else{
            try {
                Uri uri = Uri.fromFile(selectedFile);
                builder.image(uri);
                Log.d(TAG,"ShareLink image uri: "+uri);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        Intent intent = builder.createIntent();
        m_MainAC.startActivity(intent);
    }

    public void ShareFromAlbum(String content) {
        if(m_MainAC == null) return;

        // Kept in a field because the text is needed later, when onActivityResult delivers the
        // picked media.
        m_Content = content;
        Intent intent = new Intent(Intent.ACTION_PICK);
        // From API 20 the picker offers images and videos through EXTRA_MIME_TYPES; older versions
        // ask only for video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("video/*");
        }
        // The picker starts only if some activity can handle the intent; otherwise the call does
        // nothing.
        if (m_MainAC.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            // Request code 6013 must match the check in onActivityResult for the pick to be
            // shared.
            m_MainAC.startActivityForResult(intent, 6013);
        }
    }

    private void ShareFromAlbumResult(Uri selectedMediaUri) {

        // The session is checked again at result time because it may have been cleared while the
        // picker was open.
        TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();
        if (session == null || session.getAuthToken() == null) {
            Log.e(TAG, "Login first");
            return;
        }
        if (selectedMediaUri == null) {
            Log.d(TAG,"selectedFile is null");
            ShowShareDialogErr(TWITTER_SHARE_ERR_NOTFOUND);
            return;
        }

        String type = null;
        // When the URI string has no recognizable extension, the type stays null and the content
        // resolver is asked instead.
        String extension = MimeTypeMap.getFileExtensionFromUrl(selectedMediaUri.toString()); //e. g. mp3 MimeTypeMap.getSingleton() is just mirror file extensions to type
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.d(TAG,"selectedFile type: "+type);
        if(type == null){
            type = m_MainAC.getContentResolver().getType(selectedMediaUri); //Gets the MIME type of the specified URI.
        }
        // Only when neither lookup gives a type is the file reported as unsupported.
        if(type == null){
            Log.d(TAG,"File invalid. Path: "+selectedMediaUri.toString());
            ShowShareDialogErr(TWITTER_SHARE_ERR_INVALIDFILE);
            return;
        }
        // A type starting with neither "image" nor "video" ends the call silently.
        if (type.startsWith("image")) {
            Intent intent = new ComposerActivity.Builder(m_MainAC)
                    .session(session)
                    .image(selectedMediaUri)
                    .text(m_Content)
                    .createIntent();
            m_MainAC.startActivity(intent);
        } else if (type.startsWith("video")) {
            // Video picks build the same composer intent as images, with the URI passed to
            // image().
            Intent intent = new ComposerActivity.Builder(m_MainAC)
                    .session(session)
                    .image(selectedMediaUri)
                    .text(m_Content)
                    .createIntent();
            m_MainAC.startActivity(intent);
        }
    }

    // 显示分享错误(文件找不到或不支持文件)
    private void ShowShareDialogErr( final String msg) {
        // Posted to the UI thread so the dialog is created there whichever thread calls this
        // method.
        m_MainAC.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XlUtil.GetDialog(m_MainAC, "", msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }

    static void OnUploadFailed() {
        // Uses the static activity so TwitterReceiver can call it without a TwitterSDK instance.
        XlUtil.GetDialog(m_MainAC, "", "Tweet upload Failed.")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
}
