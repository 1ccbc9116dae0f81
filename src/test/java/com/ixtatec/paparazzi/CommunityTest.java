/*
 * Runs the game against a local GameServerStub on which the game's user id (player-1) is
 * registered as Ann and Bob holds a 5000 score. It walks the community menu through the top
 * scores, the rating screen and the recommendation screen, then submits a score after a run.
 * Finally the server is stopped, which must give the error screen while the game keeps running.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stubs.GameServerStub;

public class CommunityTest {
    @Test
    public void aKnownPlayerSeesTheTopScoresRecommendsTheGameAndSubmitsAScore() throws Exception {
        GameServerStub server = new GameServerStub(0);
        StubClient.request(server.port(), "player-1", "REGISTERUSER", "Ann");
        StubClient.request(server.port(), "player-2", "REGISTERUSER", "Bob");
        // Bob's 5000 ranks first, so Ann's later score of 1000 has to come in at rank 2.
        StubClient.request(server.port(), "player-2", "addHighScore", 5000, "", "");
        GameDriver game = GameDriver.start("UNITYENTRYPOINT=http://localhost:" + server.port() + "/unity");
        game.pastSoundPrompt();
        // The online check knows the nickname.
        game.waitForState(30);
        assertEquals(Arrays.asList("Ann"), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.pastLogos();

        game.choose(game.menuText(89));
        game.waitForState(27);
        game.choose(game.menuText(72));
        game.waitForState(42);
        // The single entry holds one line per ranked score followed by a text from the menu table.
        // Once Ann has a score, that trailing text changes from entry 111 to entry 110.
        assertTrue(game.menu().get(0).startsWith("1. Bob - 5000\n" + game.menuText(111)));
        game.press(GameDriver.RIGHT_SOFT);

        game.waitForState(27);
        game.choose(game.menuText(75));
        // The rating choices come from a hidden table (blank), so the list is empty and nothing is sent.
        game.waitForState(37);
        assertTrue(game.menu().isEmpty());
        game.press(GameDriver.RIGHT_SOFT);

        game.waitForState(27);
        game.choose(game.menuText(73));
        game.waitForState(49);
        // The screen's one entry is menuText(79) with Bob, the other registered player, on a
        // second line.
        assertEquals(Arrays.asList(game.menuText(79) + "\nBob"), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(27);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);

        // After a run the score is submitted and the server's answer shown.
        game.choose(game.menuText(13));
        game.waitForState(18);
        // #7788 gives this run the 1000 points that the server then saves.
        game.type("#7788");
        game.toEndOfRun();
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(45);
        assertEquals(Arrays.asList("Score 1000 saved: rank 2."), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(3);
        game.choose(game.menuText(89));
        game.waitForState(27);
        game.choose(game.menuText(72));
        game.waitForState(42);
        assertTrue(game.menu().get(0).startsWith("1. Bob - 5000\n2. Ann - 1000\n" + game.menuText(110)));

        // The server goes away: the code's error screen, and the game goes on.
        server.stop();
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(27);
        game.choose(game.menuText(72));
        // State 43 is reached instead of the list's state 42, and its only entry is menuText(78).
        game.waitForState(43);
        assertEquals(Arrays.asList(game.menuText(78)), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(27);
    }
}
