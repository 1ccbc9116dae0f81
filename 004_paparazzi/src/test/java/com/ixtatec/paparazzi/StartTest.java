package com.ixtatec.paparazzi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theLoopLeavesItsInitStateAndShowsTheSplashScreens() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=");
        // State 1 loads the settings, strings and fonts, then the splash screens wait in state 55.
        game.waitForState(55);
        assertTrue(game.running());
        assertTrue(game.get("font3") != null);
    }
}
