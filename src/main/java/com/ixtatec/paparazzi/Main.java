/*
 * MIDlet entry point that shows one GameScreen and forwards lifecycle events to it: start runs its
 * thread, pause pauses the game, and destroy clears running, calls resumeLoop, then clears the
 * screen.
 */
package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;
    private static GameScreen mainScreen;
    
    
    public Main( GameScreen screen ) {
        instance = this;
        Main.mainScreen = screen;
        Display.getDisplay(this).setCurrent( mainScreen );
    }
    
    public Main(){
        // MIDP instantiates MIDlets through this public no-argument constructor.
        this(new GameScreen());
    }
    
    protected void startApp() {
        mainScreen.startThread();
    }

    protected void pauseApp() {
        mainScreen.pauseGame();
    }

    public void destroyApp( boolean unconditional ) {
        mainScreen.running = false;
	mainScreen.resumeLoop();
        mainScreen.clearAll();
    }
    
}
