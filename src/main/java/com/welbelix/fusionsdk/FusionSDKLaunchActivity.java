/*
 * Shows a full-screen splash screen once SDK initialization reports back, then hands control to
 * the game. onCreate registers a callback with the SDKAdapterHelper singleton and forwards
 * onCreate to it. Success and failure both lead to initSplash, which picks landscape or portrait
 * images and fades through up to five of them on one ImageView. When the images run out, or none
 * exist, finishAndLaunchGameActivity calls onSplashFinish, which subclasses must supply, and
 * finishes the activity unless isFinishCurActivity is overridden to return false.
 */
package com.welbelix.fusionsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.welbelix.fusionsdk.helper.SDKAdapterHelper;
import com.welbelix.fusionsdk.inf.IAdapterHelperCallback;
import com.welbelix.fusionsdk.inf.IFusionLaunchSDK;
import com.welbelix.fusionsdk.resource.utils.CustomResourceMgmt;
import com.welbelix.fusionsdk.resource.utils.ResourceUtils;
import com.welbelix.fusionsdk.util.MkLog;
import com.welbelix.fusionsdk.util.MkUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class FusionSDKLaunchActivity extends Activity implements IFusionLaunchSDK {

    private String imgResourcePrefix;
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The callback is registered before the helper's onCreate runs so its init result cannot
        // be missed; both outcomes show the splash, so a failed init never blocks entry to the
        // game.
        SDKAdapterHelper.getInstance().setHelperCallback(new IAdapterHelperCallback() {
            @Override
            public void onInitSuccess(String extra) {
                initSplash();
            }

            @Override
            public void onInitFailed(int code, int subCode, String msg) {
                initSplash();
            }
        });
        SDKAdapterHelper.getInstance().onCreate(this, savedInstanceState);
    }

    private void initSplash() {
        if (MkUtil.isLandScape(this)) { // 横屏
            imgResourcePrefix = "mk_game_splash_l_";
        }
        else { // 竖屏
            imgResourcePrefix = "mk_game_splash_p_";
        }
        // Only image 1 is probed here; getIdentifier returns 0 when no drawable of that name
        // exists.
        int numid = getResources()
                .getIdentifier(imgResourcePrefix + 1, "drawable", getApplicationInfo().packageName);
        contentView = CustomResourceMgmt.getInstance(this).getLayout("mk_game_splash_layout");
        this.setContentView(contentView);
        if (numid != 0) {
            appendAnimation();
        }
        else { // 如果启动图片图片没提供,直接进入游戏
            finishAndLaunchGameActivity();
        }

        // A color of 0 means the layout's own background is kept.
        if (getBackgroundColor() != 0) {
            contentView.setBackgroundColor(getBackgroundColor());
        }
    }

    private ImageView _imageView;

    @SuppressWarnings("deprecation")
    private void appendAnimation() {
        final List<Drawable> drawableResourceList = new ArrayList<Drawable>();
        // Indices 1 to 5 are probed and missing ones are skipped, so images 1, 2 and 4 give a
        // three-entry list with no gap.
        for (int i = 1; i <= 5; i++) {
            int id = getResources().getIdentifier(imgResourcePrefix + i, "drawable", getApplicationInfo().packageName);
            if (id != 0) {
                Drawable background = CustomResourceMgmt.getInstance(this)
                        .getDrawable(imgResourcePrefix + i, false);
                drawableResourceList.add(background);
            }
        }
        if (drawableResourceList.size() > 0) {
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setRepeatMode(AlphaAnimation.REVERSE);
            // With REVERSE each image gets one fade-in run and one fade-out run: for 3 images the
            // repeat count is 5, giving 6 one-second runs, 6 seconds in all.
            aa.setRepeatCount(drawableResourceList.size() * 2 - 1);
            aa.setDuration(1 * 1000);
            aa.setFillAfter(true);
            // The ImageView is located by its tag, so the layout must carry that tag.
            _imageView = contentView.findViewWithTag("image_view_splash");
            if (drawableResourceList.get(0) != null) {
                ResourceUtils.setImageViewSrc(_imageView, drawableResourceList.get(0));
            }
            _imageView.setAnimation(aa);
            aa.setAnimationListener(new Animation.AnimationListener() {

                int idx = 0;

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // idx counts repeats; odd values are the start of a fade-out and even values
                    // the start of a fade-in. With 3 images, idx 2 shows image 1 and idx 4 shows
                    // image 2, and the last repeat, idx 5, is odd, so idx / 2 never passes the
                    // list end.
                    idx++;
                    // Each image fades in and out, so switch image every second repeat
                    if (idx % 2 == 0) {
                        Drawable d = drawableResourceList.get(idx / 2);
                        if (d != null) {
                            ResourceUtils.setImageViewSrc(_imageView, d);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Fires after the final fade-out of the last image.
                    finishAndLaunchGameActivity();
                }
            });
        }
        else { // 如果启动图片没提供,直接进入游戏
            finishAndLaunchGameActivity();
        }
    }

    private void finishAndLaunchGameActivity() {
        try {
            launchGameActivity();
        } catch (Exception e) {
            MkUtil.showTip(this, "调转到游戏启动Activity类出错，请联系GM解决");
            MkLog.e("调转到游戏启动Activity类出错，请联系GM解决", e);
        } finally {
            // Finishing sits in finally so the splash closes even when the hand-off throws; the
            // tip is shown first.
            finishActivity();
        }
    }

    private void launchGameActivity() {
        onSplashFinish();
    }

    private void finishActivity() {
        // The isFinishing check prevents finish from being called twice.
        if (isFinishCurActivity() && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKAdapterHelper.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        // Passing 0, 0 turns off the transition animation when leaving.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKAdapterHelper.getInstance().onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be dismissed by the user.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getBackgroundColor() {
        return 0;
    }

    @Override
    public boolean isFinishCurActivity() {
        return true;
    }
}
