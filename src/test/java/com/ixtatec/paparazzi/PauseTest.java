/*
 * Checks the two ways the game stops. pauseApp makes the loop wait, with frameTicks frozen until
 * startApp. Hiding the canvas sets paused, which ignores other keys until key 5 is pressed.
 */
package com.ixtatec.paparazzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseAppStopsTheLoopAndStartAppResumesIt() throws Exception {
        GameDriver game = GameDriver.start("UNITYDEPLOYED=").toMainMenu();
        game.pauseApp();
        // frameTicks is sampled only once frameDelay reaches 2, so the 300 ms sleep measures a
        // loop that has already stopped.
        game.waitFor("the loop to wait", () -> game.getInt("frameDelay") == 2);
        int frames = game.getInt("frameTicks");
        Thread.sleep(300);
        assertEquals(frames, game.getInt("frameTicks"));
        game.startApp();
        game.waitFor("the loop to run", () -> game.getInt("frameTicks") > frames);
        game.press(GameDriver.DOWN);
        assertEquals(1, game.getInt("cursorLine"));

        // Another screen hides the canvas (hideNotify): the game shows "press 5" until key 5.
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        game.waitFor("the pause screen", () -> game.getBoolean("paused"));
        display.setCurrent(canvas);
        game.press(GameDriver.DOWN);
        assertTrue(game.getBoolean("paused"));
        // The cursor stays at 1 because DOWN is ignored while paused; after key 5 the same key
        // moves it to 2.
        assertEquals(1, game.getInt("cursorLine"));
        game.press('5');
        assertFalse(game.getBoolean("paused"));
        game.waitFor("the loop to run", () -> game.getInt("frameDelay") == 0);
        game.press(GameDriver.DOWN);
        assertEquals(2, game.getInt("cursorLine"));
    }
}
