package com.example.game;

import com.welbelix.fusionsdk.FusionSDKLaunchActivity;

/**
 * The game's launch activity: the fusion SDK plays its splash, then hands over to the game.
 */
public class GameLaunchActivity extends FusionSDKLaunchActivity {

    @Override
    public void onSplashFinish() {
        ExampleGame.enterGame(this);
    }
}
