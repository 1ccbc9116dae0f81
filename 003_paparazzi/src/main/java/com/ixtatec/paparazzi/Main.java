package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Application entry MIDlet. */
public class Main extends MIDlet {

	// singleton instance of the Main class
	public static Main instance;

	// canvas attached to the instance
	private static GameCanvas canvas;
	
	/** 
	 * Default constructor creating a new GameCanvas 
	 */
	public Main() {
		// The application manager creates the MIDlet through this public no-argument constructor,
		// so every launch builds a new canvas.
		this(new GameCanvas());
	}
	
	/**
	 * Main constructor with GameCanvas argument
	 */
	public Main(GameCanvas canvas) {
		// define singleton instance
		instance = this;
		
		// store canvas as game instance
		Main.canvas = canvas;
		
		// activate the display with the canvas instance
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	// this is called when the MIDlet should shutdown
	public void destroyApp(boolean unconditional)
	{
		// stop the game
		final GameCanvas c = canvas;
		c.running = false;
		c.stop();
		// release resources
		c.release();
	}

	// if the pauseApp occurs, the GameCanvas must pause the game
	protected void pauseApp()
	{
		canvas.pause();
	}

	// if the startApp occurs, the GameCanvas must resume the game
	protected void startApp()
	{
		// The platform calls startApp on first launch as well as after pauseApp, so resume also
		// runs for the initial start.
		canvas.resume();
	}
}
