/*
 * Checks that the more-games entry and the community lobby entry each pass a URL to the platform
 * and then end the MIDlet. The requests are collected across a restart of the game.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheCatalogAndTheCommunityMenuTheLobby() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.choose(game.menuText(18));
        game.waitForState(23);
        game.press(GameDriver.LEFT_SOFT);
        // The device gets the URL, then the game closes itself.
        game.waitForEnd();
        assertFalse(game.running());
        assertEquals(Arrays.asList("http://localhost:8642/catalog"), GameDriver.platformRequests);

        game = game.restart().toMainMenu();
        game.choose(game.menuText(89));
        game.waitForState(27);
        game.choose(game.menuText(76));
        game.waitForEnd();
        // platformRequests is static and never cleared, so after the restart it must hold both
        // URLs in the order they were requested.
        assertEquals(Arrays.asList("http://localhost:8642/catalog", "http://localhost:8642/lobby?game=snapshot"),
                GameDriver.platformRequests);
    }
}
