package com.welbelix.fusionsdk.inf;

/**
 * What FusionSDKLaunchActivity asks of the game's launch activity. It answers the first two
 * itself; onSplashFinish is left to the game.
 */
public interface IFusionLaunchSDK {

    /** Background colour of the splash layout; 0 keeps the layout's own. */
    int getBackgroundColor();

    /** Whether the splash activity finishes after the hand-off. */
    boolean isFinishCurActivity();

    /** Called once the splash has played: the game takes over from here. */
    void onSplashFinish();
}
