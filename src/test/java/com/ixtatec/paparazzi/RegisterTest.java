package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import stubs.GameServerStub;

public class RegisterTest {
    @Test
    public void anUnknownPlayerRegistersANameAndIsThenKnown() throws Exception {
        GameServerStub server = new GameServerStub(0);
        StubClient.request(server.port(), "player-2", "REGISTERUSER", "Bob", "secret");
        GameDriver game = GameDriver.start("UNITYENTRYPOINT=http://localhost:" + server.port() + "/unity");
        game.pastSoundPrompt();
        // The online check found no nickname for this user id.
        game.waitForState(29);
        assertEquals(Arrays.asList(game.menuText(66), game.menuText(87)), game.menu());

        // A name that another player holds: the server's failure message is shown.
        register(game, "Bob");
        game.waitForState(36);
        assertEquals(Arrays.asList("The nickname Bob is taken."), game.menu());
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(29);

        // With the server gone the registration fails, and its screen leads back to the register prompt.
        int port = server.port();
        server.stop();
        register(game, "Ann");
        game.waitForState(36);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(29);
        server = new GameServerStub(port);

        register(game, "Ann");
        game.waitForState(35);
        assertEquals(Arrays.asList("Welcome, Ann!"), game.menu());
        assertEquals("Ann", server.nicknames.get("player-1"));
        assertEquals("pw", server.passwords.get("player-1"));

        // At the next start the nickname lookup knows the player.
        game.press(GameDriver.LEFT_SOFT);
        game.pastLogos();
        game.exit();
        game = game.restart().pastSoundPrompt();
        game.waitForState(30);
        assertEquals(Arrays.asList("Ann"), game.menu());
        server.stop();
    }

    private static void register(GameDriver game, String name) throws Exception {
        game.choose(game.menuText(66));
        game.waitForState(32);
        game.enterText(name);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(33);
        game.enterText("pw");
        game.press(GameDriver.LEFT_SOFT);
    }
}
