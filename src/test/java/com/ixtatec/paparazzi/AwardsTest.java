/*
 * Checks the awards list reached from the main menu. On a fresh start it shows 14 entries and
 * every check image is null, and one entry opens a page holding a single text. After a run, each
 * award announced in state 18 must have a non-null check at its list position, while all other
 * entries stay null. The final loop assumes frameImages lines up index by index with the menu
 * entries.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AwardsTest {
    @Test
    public void theListShowsTheFourteenAwardsWithChecksForThoseEarnedAndEachAwardsText() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.choose(game.menuText(146));
        game.waitForState(75);
        assertEquals(14, game.menu().size());
        for (Object check : (Image[]) game.get("frameImages")) assertNull(check);
        game.choose(game.menuText(115));
        game.waitForState(76);
        assertEquals(Arrays.asList(game.menuText(116)), game.menu());
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(75);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3);

        // A run earns the end-of-run awards, each announced in state 18.
        game.choose(game.menuText(13));
        List<String> earned = new Vector<String>();
        while (game.state() != 16) {
            // The wait also needs levelStrings[0] to be filled, so the award name read on the next
            // line is never null while the state is already 18.
            game.waitFor("an award or the end", () -> game.state() == 16 || game.state() == 18 && ((String[][]) game.get("levelStrings"))[0] != null);
            if (game.state() == 18) {
                earned.add(((String[][]) game.get("levelStrings"))[0][0]);
                // LEFT_SOFT confirms the award, and the run moves on to the next award or to state
                // 16.
                game.press(GameDriver.LEFT_SOFT);
            }
        }
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(3);
        game.choose(game.menuText(146));
        game.waitForState(75);
        Image[] checks = (Image[]) game.get("frameImages");
        // An award counts as earned only if its exact name came up during the run; for example, no
        // award announced means all 14 checks must be null.
        for (int i = 0; i < 14; i++) {
            if (earned.contains(game.menu().get(i))) assertNotNull(checks[i]);
            else assertNull(checks[i]);
        }
    }
}
