package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void startGoesFromTheSplashScreensThroughLanguageAndSoundToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=");
        // State 1 loads the settings, strings and fonts; the splash screens then wait in state 55.
        game.waitForState(55);
        assertTrue(game.get("font3") != null);
        // /langs.utf8 names two languages and none is chosen yet: the language list comes next.
        game.waitForState(57);
        assertEquals(Arrays.asList("English", "Français"), game.menu());
        game.choose("English");
        game.waitForState(2);
        game.press(GameDriver.LEFT_SOFT);
        // Offline, the online check passes straight on to the logos, which key 5 skips.
        game.waitForState(65);
        game.press('5');
        game.waitForState(3);
        assertEquals(game.menuText(13), game.menu().get(0));
        assertTrue(game.menu().contains(game.sharedText(12)));
    }
}
