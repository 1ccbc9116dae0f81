/*
 * Ties the MIDlet lifecycle to one game canvas: construction shows it, startApp starts its thread,
 * pauseApp asks it to pause, and destroyApp stops its loop and saves.
 */
package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Main instance = null;

    private static PaparazziCanvas gameCanvas = null;

    public Main(PaparazziCanvas canvas) {
        super();

        instance = this;
        gameCanvas = canvas;

        Display.getDisplay(this).setCurrent(canvas);
    }

    public Main() {
        this(new PaparazziCanvas());
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.running = false;
        // Runs after running is cleared, so a resumed loop sees the flag off.
        gameCanvas.resumeLoop();
        gameCanvas.saveAll();
    }

    protected void pauseApp() {
        gameCanvas.requestPause();
    }

    protected void startApp() {
        gameCanvas.startThread();
    }
}
