/*
 * Exits from the main menu through the confirmation, then checks that the game loop has stopped
 * and that both record stores were written. The first int must be 20 in store b and 135 in store
 * a.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidletWithItsRecordsSaved() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.exit();
        assertFalse(game.running());
        assertEquals(20, new DataInputStream(new ByteArrayInputStream(GameDriver.record("b"))).readInt());
        assertEquals(135, new DataInputStream(new ByteArrayInputStream(GameDriver.record("a"))).readInt());
    }
}
