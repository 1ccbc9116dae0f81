/*
 * Opens each help topic from the help menu, checks that its page shows the matching text entry,
 * and returns with the right soft key. It then opens About, whose first levelStrings row must hold
 * the name, version and vendor.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachHelpTopicShowsItsPageAndAboutShowsTheMidletsNameVersionAndVendor() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.choose(game.sharedText(17));
        game.waitForState(6);
        // Each row gives the menu entry to choose, the entry its page must show, and the state it
        // opens. For example, entry 0 opens state 70, which shows entry 1.
        int[][] topics = {{0, 1, 70}, {8, 9, 71}, {2, 3, 72}, {4, 5, 73}, {6, 7, 74}, {146, 145, 77}};
        for (int[] topic : topics) {
            game.choose(game.menuText(topic[0]));
            game.waitForState(topic[2]);
            assertEquals(Arrays.asList(game.menuText(topic[1])), game.menu());
            game.press(GameDriver.RIGHT_SOFT);
            game.waitForState(6);
        }
        game.choose(game.menuText(10));
        game.waitForState(7);
        String[][] about = (String[][]) game.get("levelStrings");
        assertEquals(Arrays.asList("Snapshot", "1.0.0", "Game Team"), Arrays.asList(about[0]));
        assertEquals(game.menuText(11), game.menu().get(0));
    }
}
