/*
 * Types hash codes on the keypad and checks the effect of each one through the game screen's
 * fields. The codes cover the frame counter and memory display in debugText, the score, the time
 * limit, cheat mode and the player name. The last code removes every record store and ends the
 * game.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatTest {
    @Test
    public void hashCommandsTypedOnTheKeypadDoWhatTheCodeSays() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        // A help page: there the digits only scroll the text.
        game.choose(game.sharedText(17));
        game.waitForState(6);
        game.choose(game.menuText(0));
        game.waitForState(70);
        char[][] debug = (char[][]) game.get("debugText");
        game.type("#2005");
        game.waitFor("the frame counter", () -> debug[0] != null);
        game.type("#2006");
        game.waitFor("the memory display", () -> debug[1] != null && debug[2] != null);
        // Typing #2005 a second time clears debugText[0] again, so the code toggles the counter
        // rather than only switching it on.
        game.type("#2005");
        game.waitFor("the frame counter off", () -> debug[0] == null);

        game.type("#7788#7788");
        game.waitFor("2000 points", () -> game.getInt("score") == 2000);
        game.type("#8877");
        game.waitFor("1000 points", () -> game.getInt("score") == 1000);
        game.type("#9987");
        game.waitFor("the 300 s time limit", () -> game.getInt("timeLeft") == 300000);
        // cheatMode is read first because the check only needs #7799 to flip it, whatever value it
        // had before.
        boolean cheat = game.getBoolean("cheatMode");
        game.type("#7799");
        game.waitFor("cheat mode toggled", () -> game.getBoolean("cheatMode") != cheat);

        game.type("#3000");
        game.waitFor("the name cleared", () -> "".equals(game.get("playerName")));

        // #4444 deletes every record store and exits without writing the settings back.
        RecordStore x = RecordStore.openRecordStore("x", true);
        x.addRecord(new byte[] {1}, 0, 1);
        x.closeRecordStore();
        game.type("#4444");
        game.waitForEnd();
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("x"));
        assertArrayEquals(null, GameDriver.record("b"));
    }
}
