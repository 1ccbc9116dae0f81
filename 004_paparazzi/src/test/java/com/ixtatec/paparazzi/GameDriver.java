package com.ixtatec.paparazzi;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the real MIDlet on MicroEmulator's headless device (once per test JVM) and drives it the way the
 * platform does: key presses, pause and resume. The game's classes come from MicroEmulator's MIDlet class
 * loader, so its state is read by reflection.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** URLs the game handed to platformRequest. */
    final List<String> platformRequests = new Vector<String>();
    final MIDlet midlet;
    final Object screen;

    private GameDriver(MIDlet midlet, Object screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /**
     * Starts the game with the repository's JAD, where each "NAME=value" replaces a property and "NAME="
     * removes it.
     */
    static GameDriver start(String... overrides) throws Exception {
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get("004_paparazzi/paparazzi.jad"))) {
            int colon = line.indexOf(':');
            if (colon > 0) props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        for (String o : overrides) {
            int eq = o.indexOf('=');
            if (eq == o.length() - 1) props.remove(o.substring(0, eq));
            else props.put(o.substring(0, eq), o.substring(eq + 1));
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        for (Map.Entry<String, String> e : props.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        w.close();
        final List<String> urls = new Vector<String>();
        Message.addListener((level, title, text, thrown) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) urls.add(text.substring(prefix.length()));
        });
        final String[] args = {"--rms", "memory", "com.ixtatec.paparazzi.Main", "--propertiesjad", jad.getPath()};
        Thread t = new Thread(() -> Headless.main(args), "headless");
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("com.ixtatec.paparazzi.Main")) {
                Object screen = m.getClass().getField("instance").get(null) == m ? field(m, "mainScreen") : null;
                if (screen != null) {
                    GameDriver d = new GameDriver(m, screen);
                    d.platformRequests.addAll(urls);
                    Message.addListener((level, title, text, thrown) -> {
                        String prefix = "MIDlet requests that the device handle the following URL: ";
                        if (text != null && text.startsWith(prefix)) d.platformRequests.add(text.substring(prefix.length()));
                    });
                    return d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A field of the game screen (static or not). */
    Object get(String name) {
        try {
            return field(screen, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    int state() {
        return getInt("gameState");
    }

    boolean running() {
        return getBoolean("running");
    }

    /** Waits until the game's state machine is in the state, failing if the loop has ended. */
    void waitForState(int state) throws InterruptedException {
        waitFor("state " + state, () -> state() == state);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                if (c.holds()) return;
                if (!running()) throw new AssertionError("the game loop ended while waiting for " + what + " (state " + state() + ")");
                Thread.sleep(20);
            }
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting for " + what + "; state is " + state());
    }

    private DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access.getDisplayAccess();
    }

    /** Presses and releases a key, held for a few frames as a player would. */
    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Types digits, '*' and '#' on the keypad. */
    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) press(c);
    }

    void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }
}
