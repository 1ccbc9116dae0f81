package com.ixtatec.paparazzi;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the real MIDlet on MicroEmulator's headless device (one emulator per test JVM) and drives it the way
 * the platform does: key presses, pause and resume. The game's classes come from MicroEmulator's MIDlet class
 * loader, so its state is read by reflection.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";

    /** URLs the game handed to platformRequest. */
    static final List<String> platformRequests = new Vector<String>();

    final MIDlet midlet;
    final Object screen;

    private GameDriver(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.screen = field(midlet, "mainScreen");
    }

    /**
     * Starts the game with the repository's JAD, where each "NAME=value" replaces a property and "NAME="
     * removes it; arguments starting with "--" (and the numbers after them) go to the emulator.
     */
    static GameDriver start(String... overrides) throws Exception {
        List<String> args = new Vector<String>();
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get("paparazzi.jad"))) {
            int colon = line.indexOf(':');
            if (colon > 0) props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        for (String o : overrides) {
            int eq = o.indexOf('=');
            if (eq < 0) args.add(o);
            else if (eq == o.length() - 1) props.remove(o.substring(0, eq));
            else props.put(o.substring(0, eq), o.substring(eq + 1));
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            for (Map.Entry<String, String> e : props.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        Message.addListener((level, title, text, thrown) -> {
            if (text != null && text.startsWith(URL_MESSAGE)) platformRequests.add(text.substring(URL_MESSAGE.length()));
        });
        args.addAll(Arrays.asList("--rms", "memory", "com.ixtatec.paparazzi.Main", "--propertiesjad", jad.getPath()));
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])), "headless");
        t.setDaemon(true);
        t.start();
        return started(null);
    }

    private static GameDriver started(MIDlet previous) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != previous && m.getClass().getName().equals("com.ixtatec.paparazzi.Main")
                    && field(m, "mainScreen") != null) {
                return new GameDriver(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the MIDlet again in the same emulator, as the next start of the game: record stores are kept. */
    GameDriver restart() throws Exception {
        waitForEnd();
        Thread.sleep(300);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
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

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits for the condition, failing if the game loop ends first. The condition is checked under the game's
     * lock, which each frame's update holds, so it sees a state together with the screen built for it.
     */
    void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (get("lock")) {
                if (c.holds()) return;
            }
            if (!running()) throw new AssertionError("the game ended while waiting for " + what + " in state " + state());
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; the state is " + state());
    }

    /** Waits until the game's thread has ended. */
    void waitForEnd() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (((Thread) get("gameThread")).isAlive()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not end; the state is " + state());
            Thread.sleep(20);
        }
    }

    /** Waits until the state is reached, its loading steps are done and its screen is built. */
    void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state && get("offsets") == null);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, held for a few frames as a player would (a key that ends the game is not released). */
    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        if (MIDletBridge.getMIDletContext(midlet) != null) display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Types digits, '*' and '#' on the keypad. */
    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) press(c);
    }

    /** Goes from the start through the language list (choosing English) and the sound prompt (yes). */
    GameDriver pastSoundPrompt() throws Exception {
        waitFor("the language list or the sound prompt", () -> state() == 57 || state() == 2);
        if (state() == 57) {
            choose("English");
            waitForState(2);
        }
        press(LEFT_SOFT);
        return this;
    }

    /** Goes from the start through the language list, the sound prompt and the logos to the main menu. */
    GameDriver toMainMenu() throws Exception {
        return pastSoundPrompt().pastLogos();
    }

    /** After the sound prompt and the online check: key 5 skips the logos, then the main menu comes. */
    GameDriver pastLogos() throws Exception {
        waitFor("the logos", () -> state() == 65 || state() == 3);
        if (state() == 65) press('5');
        waitForState(3);
        return this;
    }

    /** After "new game": confirms each award of the run (state 18) until the end-of-run screen (16). */
    void toEndOfRun() throws Exception {
        waitFor("an award or the end of the run", () -> (state() == 18 || state() == 16) && getInt("entryCount") > 0);
        while (state() == 18) {
            press(LEFT_SOFT);
            waitFor("an award or the end of the run", () -> (state() == 18 || state() == 16) && getInt("entryCount") > 0);
        }
    }

    /** From the main menu: Exit, confirmed, and waits until the game has ended. */
    void exit() throws Exception {
        choose(sharedText(12));
        waitForState(8);
        press(LEFT_SOFT);
        waitForEnd();
    }

    /** The entries of the menu or dialog on screen. */
    List<String> menu() {
        List<String> items = new Vector<String>();
        String[] captions = (String[]) get("entryTitles");
        for (int i = 0; i < getInt("entryCount"); i++) items.add(captions[i]);
        return items;
    }

    /** Moves the cursor down to the entry and selects it with the left soft key. */
    void choose(String entry) throws Exception {
        waitFor(entry + " on screen", () -> menu().contains(entry));
        while (!entry.equals(menu().get(getInt("cursorLine")))) press(DOWN);
        press(LEFT_SOFT);
    }

    /**
     * Puts text into the text entry on screen, as its multi-tap keys would: the table of those keys is hidden
     * data (a blank string), so no key types a character. The soft key then reads OK, as after a typed key.
     */
    void enterText(String text) throws Exception {
        synchronized (get("lock")) {
            ((String[]) get("entryTitles"))[1] = text;
            Field title = screen.getClass().getDeclaredField("leftSoftKey");
            title.setAccessible(true);
            title.set(screen, sharedText(14));
        }
    }

    /** An entry of the /menu_ string table now loaded. */
    String menuText(int index) {
        return ((String[]) get("buttonLabels"))[index];
    }

    /** An entry of the /shared_ string table now loaded. */
    String sharedText(int index) {
        return ((String[]) get("labelTexts"))[index];
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }
}
