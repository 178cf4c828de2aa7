package com.example.game;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welbelix.fusionsdk.helper.SDKAdapterHelper;
import com.welbelix.fusionsdk.inf.IFusionResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.SdkServer;

/**
 * The game's part, run under Robolectric against the stand-in server:
 * the splash plays and hands over, then the game logs in and prints what it receives.
 * Run: mvn -q -Pexample test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static String loginAccount;

    /** Where GameLaunchActivity hands over: the game starts by logging in. */
    static void enterGame(Activity activity) {
        System.out.println("game: splash handed over");
        SDKAdapterHelper.getInstance().getAdapter().login(activity, "login");
    }

    @Test
    public void run() throws Exception {
        SdkServer server = SdkServer.start(SdkServer.PORT);
        SDKAdapterHelper.getInstance().setResultListener(new IFusionResultListener() {
            @Override
            public void onLoginSuccess(String account) {
                System.out.println("game: login " + account);
                loginAccount = account;
            }

            @Override
            public void onLogoutSuccess() {
                System.out.println("game: logout");
            }

            @Override
            public void onPaySuccess() {
                System.out.println("game: pay success");
            }

            @Override
            public void onPayFailed(int code, String msg) {
                System.out.println("game: pay failed " + code + " " + msg);
            }

            @Override
            public void onExtMethodResult(String method, boolean ok, String data) {
                System.out.println("game: " + method + " " + ok + " " + data);
            }
        });

        ActivityController<GameLaunchActivity> launch = Robolectric.buildActivity(GameLaunchActivity.class).create();
        boolean splash = launch.get().getWindow().getDecorView().findViewWithTag("image_view_splash") != null;
        System.out.println("game: init done, splash " + (splash ? "playing" : "not shown"));

        // Running the looper plays the splash to its end; the login then goes to the server on a
        // worker thread and its result comes back through the looper.
        launch.start().resume().visible();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && loginAccount == null; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The game closes: its lifecycle calls go on to the adapter, which stops the SDK's work.
        SDKAdapterHelper.getInstance().getAdapter().onDestroy(launch.get());
        server.stop();
        assertNotNull("no login result reached the game", loginAccount);
    }
}
