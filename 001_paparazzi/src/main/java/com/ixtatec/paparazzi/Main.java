package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Main instance = null;

    private static ba archCanvas = null;

    public Main(ba canvas) {
        super();

        instance = this;
        archCanvas = canvas;

        // The canvas becomes current during construction, before the platform first calls
        // startApp.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * MIDP creates the MIDlet through this public no-argument constructor.
     */
    public Main() {
        this(new ba());
    }

    public void destroyApp(boolean unconditional) {
        archCanvas.e = false;
        archCanvas.k();
        archCanvas.n();
    }

    protected void pauseApp() {
        archCanvas.l();
    }

    protected void startApp() {
        archCanvas.j_3();
    }
}
