/*
 * Robolectric tests that drive TwitterSDK through login, a kept session, email lookup and sharing
 * on a fresh Activity, checking which composer Intent it starts and what outcome comes back. setUp
 * records the SDK's own event names in `events`, and records share outcomes from XlAccountAPI's
 * listener in `shared`. The helpers work as a chain: picture() writes a small file to the cache,
 * composer() takes and checks the next started ComposerActivity intent, and tweet() presses that
 * screen's Tweet button and drains the main looper. Each share test first calls Login or
 * SetSession, because a ShareLink with no session starts nothing.
 */
package com.dalrovel.sdk.ibridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dalrovel.sdk.XlAccountAPI;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterSDKTest {
    Activity activity;
    TwitterSDK sdk;
    /**
     * Names passed to TwitterSDK's own listener, in the order they arrive.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Each entry is the listener's id joined to its first argument, e.g.
     * "twitter_share_succ=1234".
     */
    final List<String> shared = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Lets files ending in .png resolve to image/png; unknownPictureTypeShowsError depends on
        // ".zzz" having no such mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        sdk = new TwitterSDK(activity);
        sdk.setOnEventListener((name, args) -> events.add(name));
        // Tweet outcomes are read from this XlAccountAPI listener, not from sdk's events.
        new XlAccountAPI(activity).setOnEventListener((id, args) -> shared.add(id + "=" + args[0]));
    }

    Intent composer() {
        // Taking the next started activity removes it from the queue, so each share must be
        // followed by exactly one composer() call; a null intent fails at getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Presses the composer screen's Tweet button; the result comes back through TwitterReceiver. */
    void tweet(Intent intent) {
        ComposerActivity screen = Robolectric.buildActivity(ComposerActivity.class, intent).setup().get();
        screen.getWindow().getDecorView().findViewWithTag(ComposerActivity.TAG_TWEET_BUTTON).performClick();
        // Runs the tasks posted to the main looper so that the result has reached the listeners
        // before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    Uri picture(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        // Writes only the first four bytes of a PNG file; the shares here need the file to exist
        // and be readable, not to decode.
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        return Uri.fromFile(f);
    }

    @Test
    public void loginThenLogout() {
        assertFalse(sdk.IsLogin());
        sdk.Login();
        assertEquals(Arrays.asList(TwitterSDK.EVENT_TWITTER_LOGIN_SUCCESS), events);
        // The token that Login stores carries this fixed prefix, followed by a generated part.
        assertTrue(sdk.m_Token.startsWith("xl_twitter_key-"));
        assertTrue(sdk.IsLogin());
        sdk.Logout();
        assertFalse(sdk.IsLogin());
    }

    @Test
    public void keptSessionSharesLinkAndUploads() {
        sdk.ShareLink("https://example.com/p");
        assertNull(shadowOf(activity).getNextStartedActivity()); // no session yet
        // Sets a session statically without calling Login; the user name given here comes back as
        // the composer's EXTRA_SESSION_USER.
        TwitterSDK.SetSession("tok", "sec", 42L, "kept_user");
        assertTrue(sdk.IsLogin());
        sdk.ShareLink("https://example.com/p");
        Intent intent = composer();
        assertEquals("kept_user", intent.getStringExtra(ComposerActivity.EXTRA_SESSION_USER));
        assertEquals("https://example.com/p", intent.getStringExtra(ComposerActivity.EXTRA_TEXT));
        tweet(intent);
        assertEquals(1, shared.size());
        // The id must be followed by digits only, e.g. "twitter_share_succ=1001".
        assertTrue(shared.get(0).matches("twitter_share_succ=\\d+"));
    }

    @Test
    public void emailNeedsSession() {
        // The first call comes before any login and must log a failure; the second comes after
        // Login and must log a generated address.
        sdk.RequestEmail();
        sdk.Login();
        sdk.RequestEmail();
        List<String> log = new ArrayList<>();
        // Keeps only the RequestEmail lines, in logging order, so index 0 is the call made before
        // login.
        ShadowLog.getLogsForTag("TwitterSDK").forEach(l -> { if (l.msg.startsWith("RequestEmail")) log.add(l.msg); });
        assertTrue(log.get(0).startsWith("RequestEmail failure"));
        assertTrue(log.get(1).matches("RequestEmail success: user\\d+@mail.standin"));
    }

    @Test
    public void sharesStayInertWithoutInit() throws Exception {
        // As after a constructor that found no credentials.
        java.lang.reflect.Field ac = TwitterSDK.class.getDeclaredField("m_MainAC");
        ac.setAccessible(true);
        ac.set(null, null);
        TwitterSDK.m_TwitterCore = null;
        // Both share kinds are called with an empty url and path, and neither may start an
        // activity.
        sdk.Share(TwitterSDK.SHARE_URL_IMG, "Look", "", "");
        sdk.Share(TwitterSDK.SHARE_PICK, "Look", "", "");
        sdk.ShareLink("https://example.com/p");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareFileWithText() throws Exception {
        Uri png = picture("shot.png");
        sdk.Login();
        sdk.Share(TwitterSDK.SHARE_URL_IMG, "Look", "https://img.example/1", png.getPath());
        Intent intent = composer();
        assertEquals("Look\nhttps://img.example/1", intent.getStringExtra(ComposerActivity.EXTRA_TEXT));
        assertEquals(png, intent.getParcelableExtra(ComposerActivity.EXTRA_IMAGE));
        tweet(intent);
        assertEquals(1, shared.size());
    }

    @Test
    public void shareFromAlbum() throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("*/*"), gallery);
        sdk.Login();
        sdk.Share(TwitterSDK.SHARE_PICK, "From album", "", "");
        // 6013 is the request code the album pick uses; the test answers it by calling
        // onActivityResult directly.
        assertEquals(6013, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri png = picture("album.png");
        sdk.onActivityResult(6013, Activity.RESULT_OK, new Intent().setData(png));
        Intent intent = composer();
        assertEquals(png, intent.getParcelableExtra(ComposerActivity.EXTRA_IMAGE));
        // The url is empty, so the text is "From album" followed by the newline with nothing after
        // it.
        assertEquals("From album\n", intent.getStringExtra(ComposerActivity.EXTRA_TEXT));
    }

    @Test
    public void unreadablePictureFailsUpload() {
        sdk.Login();
        // The picked file was never written: the composer still opens, but the upload fails,
        // nothing reaches `shared`, and a dialog reports the failure.
        sdk.onActivityResult(6013, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        tweet(composer());
        assertTrue(shared.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tweet upload Failed.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void unknownPictureTypeShowsError() {
        sdk.Login();
        sdk.onActivityResult(6013, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.zzz")));
        // The error dialog is posted, so the looper must run before the dialog is read.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(TwitterSDK.TWITTER_SHARE_ERR_INVALIDFILE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
