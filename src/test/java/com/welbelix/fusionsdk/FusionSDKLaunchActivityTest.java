/*
 * Tests FusionSDKLaunchActivity through the subclass Launch, whose overrides read static fields
 * that are reset before each test. handOffs counts onSplashFinish calls, keep decides whether the
 * activity finishes, colour sets the background, and fail makes the hand-off throw. Each activity
 * is only created, so a test can check the splash before running the main looper, which plays the
 * splash out and hands off.
 */
package com.welbelix.fusionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FusionSDKLaunchActivityTest {

    /**
     * These are static because Robolectric instantiates Launch itself, so per-test settings cannot
     * be passed in any other way.
     */
    static int handOffs;
    static boolean keep;
    static int colour;
    static boolean fail;

    public static class Launch extends FusionSDKLaunchActivity {
        @Override
        public void onSplashFinish() {
            handOffs++;
            if (fail) {
                throw new IllegalStateException("no game activity");
            }
        }

        @Override
        public boolean isFinishCurActivity() {
            // keep=false makes the activity finish after the hand-off; keep=true keeps it open.
            return !keep;
        }

        @Override
        public int getBackgroundColor() {
            return colour;
        }
    }

    @Before
    public void reset() {
        handOffs = 0;
        keep = false;
        colour = 0;
        fail = false;
    }

    /** Created only: each further lifecycle step runs the looper, which plays the splash out. */
    private Launch launch() {
        return Robolectric.buildActivity(Launch.class).create().get();
    }

    private int splashResId(Launch a) {
        ImageView image = (ImageView) a.getWindow().getDecorView().findViewWithTag("image_view_splash");
        // Reads which drawable resource the splash ImageView, found by tag, was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private int drawableId(Launch a, String name) {
        return a.getResources().getIdentifier(name, "drawable", a.getPackageName());
    }

    @Test
    public void splashShowsAfterInitAndHandsOverWhenItEnds() {
        Launch a = launch();
        // Portrait uses the _p_1 image; the landscape test expects _l_1 instead.
        assertEquals(drawableId(a, "mk_game_splash_p_1"), splashResId(a));
        assertEquals(0, handOffs);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handOffs);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesTheLandscapeImage() {
        Launch a = launch();
        assertEquals(drawableId(a, "mk_game_splash_l_1"), splashResId(a));
    }

    @Test
    public void subclassCanColourTheSplashAndStayOpen() {
        keep = true;
        colour = 0xFF102030;
        Launch a = launch();
        // The colour sits on the splash image's parent layout as a ColorDrawable.
        View layout = (View) a.getWindow().getDecorView().findViewWithTag("image_view_splash").getParent();
        assertEquals(colour, ((ColorDrawable) layout.getBackground()).getColor());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handOffs);
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedHandOffIsShownAndTheSplashStillFinishes() {
        fail = true;
        Launch a = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // When onSplashFinish throws, this toast text is shown and the activity finishes anyway.
        assertEquals("调转到游戏启动Activity类出错，请联系GM解决", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backCannotLeaveTheSplash() {
        Launch a = launch();
        // Back is consumed (onKeyDown returns true) and does not finish the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
    }
}
