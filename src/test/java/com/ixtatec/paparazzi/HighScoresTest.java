package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest {
    private static byte[] settings(int version, int... scores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeBoolean(true);
        out.writeUTF("");
        out.writeInt(-1);
        out.writeUTF("en");
        for (int i = 0; i < scores.length; i++) {
            out.writeInt(scores[i]);
            out.writeUTF("P" + i);
        }
        return bytes.toByteArray();
    }

    private static void setRecordB(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("b", true);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    private static GameDriver exitAndRestart(GameDriver game, byte[] b) throws Exception {
        game.exit();
        setRecordB(b);
        return game.restart();
    }

    @Test
    public void withoutACommunityTheMenuShowsTheTopFiveOfRecordB() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=", "OPERATORCOMMUNITY=").toMainMenu();
        game.choose(game.menuText(21));
        game.waitForState(9);
        // The default table; its names are hidden data, so blank.
        assertEquals(Arrays.asList("1.  - 10000", "2.  - 8000", "3.  - 6000", "4.  - 4000", "5.  - 2000"), game.menu());
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);

        // Record "b" of version 20 is read back at the next start: the language needs no asking.
        game = exitAndRestart(game, settings(20, 900, 700, 500, 300, 100));
        game.waitForState(2);
        game.toMainMenu().choose(game.menuText(21));
        game.waitForState(9);
        assertEquals(Arrays.asList("1. P0 - 900", "2. P1 - 700", "3. P2 - 500", "4. P3 - 300", "5. P4 - 100"), game.menu());
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);

        // Another version is ignored: the defaults stay and the language list comes back.
        game = exitAndRestart(game, settings(19, 900, 700, 500, 300, 100));
        game.waitForState(57);
        game.toMainMenu().choose(game.menuText(21));
        game.waitForState(9);
        assertEquals("1.  - 10000", game.menu().get(0));
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);

        // Without a community, the end of a run asks for the name; a score above the fifth is put in its place.
        game.choose(game.menuText(13));
        game.waitForState(18);
        game.type("#7788#7788#7788#7788#7788");
        game.toEndOfRun();
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(68);
        assertTrue(game.menuText(19).startsWith(((String[]) game.get("menuLabels"))[0]));
        game.enterText("Ann");
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(3);
        game.choose(game.menuText(21));
        game.waitForState(9);
        assertEquals(Arrays.asList("1.  - 10000", "2.  - 8000", "3.  - 6000", "4. Ann - 5000", "5.  - 4000"), game.menu());
    }
}
