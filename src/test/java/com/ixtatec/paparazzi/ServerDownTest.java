/*
 * Starts the game against a port where nothing listens, checks the menu at state 51, then checks
 * the menu again after the logos.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class ServerDownTest {
    @Test
    public void withNothingListeningTheOnlineCheckShowsTheErrorAndTheGameGoesOnOffline() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing it at once leaves that port
        // with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameDriver game = GameDriver.start("UNITYENTRYPOINT=http://localhost:" + port + "/unity");
        game.pastSoundPrompt();
        game.waitForState(51);
        // The menu must hold exactly one entry, text 88.
        assertEquals(Arrays.asList(game.menuText(88)), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.pastLogos();
        assertFalse(game.menu().contains(game.menuText(89)));
    }
}
