/*
 * MIDlet that shows a GameScreen, passes pause and resume on to it, and on destroy stops it and
 * waits for its thread to end.
 */
package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private static GameScreen game;

	public static Main instance;

	/**
	 * Relies on instance, which only the constructor sets; any failure is silently ignored.
	 */
	public static void openUrl(String url) {
		try {
			instance.platformRequest(url);
			instance.destroyApp(true);
		} catch (Exception e) {
		}
	}

	public Main(GameScreen g) {
		instance = this;
		game = g;
		Display.getDisplay(this).setCurrent(game);
	}

	public Main() {
		this(new GameScreen());
	}

	protected void pauseApp() {
		game.pauseGame();
	}

	protected void startApp() {
		game.resumeGame();
	}

	public void destroyApp(boolean unconditional) {
		game.running = false;
		game.stopGame();
		// A thread joining itself would wait forever.
		if (Thread.currentThread() != game.gameThread) {
			try {
				game.gameThread.join();
			} catch (Exception e) {
			}
		}
	}
}
