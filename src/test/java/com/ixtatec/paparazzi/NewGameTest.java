package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void withTheLevelTableHiddenANewGameGoesThroughTheEndOfRunScreensBackToTheMenu() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.choose(game.menuText(13));
        // No stage row exists, so the run ends at once: first each award it earns (state 18) ...
        game.waitForState(18);
        // ... then "the end", and with a community and no score submission, the menu.
        game.toEndOfRun();
        assertEquals(game.menuText(58), game.menu().get(0));
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(3);
        assertEquals(game.menuText(13), game.menu().get(0));

        game.exit();
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(GameDriver.record("a")));
        assertEquals(135, a.readInt());
        assertEquals(-1, a.readInt());
    }
}
