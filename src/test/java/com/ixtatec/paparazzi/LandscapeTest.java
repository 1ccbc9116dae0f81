package com.ixtatec.paparazzi;

import org.junit.Test;

public class LandscapeTest {
    @Test
    public void aScreenWiderThanTallShowsTheSwitchToPortraitMessage() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=", "--resizableDevice", "320", "240");
        // paint() locks the input and pauses the game while the message is up.
        game.waitFor("the portrait message", () -> game.getBoolean("inputLocked") && game.getBoolean("paused"));
    }
}
