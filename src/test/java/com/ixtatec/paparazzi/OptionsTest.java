/*
 * Turns sound off and switches the language to French from the options menu, then checks record b
 * after exiting and again at the next start. The reads from b follow the layout the game writes: a
 * version int, the sound flag, a string, an int, then the language code. Any change to that layout
 * breaks them.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndLanguageAreSetKeptInRecordBAndReadBackAtTheNextStart() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        // Sound was switched on at the prompt: the menu music plays through MMAPI.
        assertTrue(game.getBoolean("soundEnabled"));
        game.waitFor("the music", () -> game.get("player") != null);
        game.choose(game.menuText(14));
        game.waitForState(4);
        game.choose(game.sharedText(19));
        game.waitFor("sound off", () -> !game.getBoolean("soundEnabled"));
        assertEquals(game.sharedText(20), game.menu().get(0));
        // The player object still exists after sound is switched off, but it must no longer be in
        // the STARTED state.
        assertTrue(((Player) game.get("player")).getState() != Player.STARTED);

        String englishNewGame = game.menuText(13), englishExit = game.sharedText(12);
        game.choose(game.menuText(22));
        game.waitForState(5);
        game.choose("Français");
        game.waitForState(4);
        // The menu and shared tables were reloaded from /menu_fr.utf8 and /shared_fr.utf8.
        assertTrue(!englishNewGame.equals(game.menuText(13)) && !englishExit.equals(game.sharedText(12)));
        // alpha indexes languageCodes to give the chosen language.
        assertEquals("fr", ((String[]) game.get("languageCodes"))[game.getInt("alpha")]);

        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);
        game.exit();
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(GameDriver.record("b")));
        assertEquals(20, b.readInt());
        assertFalse(b.readBoolean());
        // The string and int between the sound flag and the language are skipped because this test
        // never sets them.
        b.readUTF();
        b.readInt();
        assertEquals("fr", b.readUTF());

        // The next start reads "b" back: no language list, French tables, sound off.
        GameDriver next = game.restart();
        next.waitForState(2);
        assertFalse(next.getBoolean("soundEnabled"));
        // The old driver's table still holds the French text, so equality shows that the new start
        // loaded French from record b.
        assertEquals(game.menuText(13), next.menuText(13));
        // With sound stored as off, no player is created at the next start.
        assertNull(next.get("player"));
        assertNotNull(next.get("labelTexts"));
    }
}
