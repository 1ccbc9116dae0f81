/*
 * A full-screen Nokia canvas that holds most of the game's state: scene and level tables, menu and
 * shared text, sounds, list items, dialog lines and a short queue. Record-store helpers save and
 * load one byte record per store name, and readTable builds a Hashtable of byte arrays from a
 * stream. The worker thread is run through running and state under this object's monitor:
 * startWorker creates the thread once, suspend moves state to 1, and releaseWait either wakes
 * waiters with state 0 or records state 3. Constructors ignore their boolean arguments and
 * delegate along a chain of overloads, most of them adding field setup after their delegate
 * returns.
 */
package com.ixtatec.paparazzi;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInput;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas
        implements Runnable {
    /**
     * startWorker creates a thread only while this is true, and suspend changes state only while
     * it is true; volatile makes writes visible to the worker thread.
     */
    volatile boolean running;
    /**
     * Values set here: 0 by startWorker and releaseWait, 1 by suspend, 3 by releaseWait when state
     * was 1; suspend leaves 2 unchanged.
     */
    volatile int state;
    private static final int[][] sceneTable;
    private static final int[][] layoutGrid;
    private static final String[] labelTexts;
    private static final String[] captionTexts;
    private static final int[] valueTable;
    private static final String[] sceneDescriptions;
    private static final String[] sceneExtras;
    private static final String[] sceneHints;
    private static final String[] noteTexts;
    private static final String[] sceneTitles;
    private Object lock;
    private static int[] sharedValues;
    private static int[] sharedOffsets;
    private Vector commands;
    private int[] slotValues;
    private String[][] itemArgs;
    private Image[] images;
    private String[] entryTexts;
    /**
     * Queue of shorts whose live part starts at bufferOffset; appendShorts drops the consumed
     * prefix before appending.
     */
    private short[] pendingShorts;
    private boolean[] slotFlags;
    private char[] charBuffer;
    private int bufferOffset;
    private boolean fadeActive;
    private String[] detailLines;
    private char[][] textRows;
    private int[] levelSpeeds;
    private int[] levelGoals;
    private String[] lineTexts;
    private int[][] levelStarts;
    private int[][] levelEnds;
    private boolean redrawPending;
    private int[] frameValues;
    private boolean fullMode;
    /**
     * -1 selects defaultBand, -2 selects fallbackBand, and any other value is an item index
     * resolved through findSegment in getActiveBand.
     */
    private int focusIndex;
    private int frameCount;
    private int cursorX;
    private int sceneId;
    private Renderer fontRenderer;
    private int startScene;
    private Renderer headerFont;
    private int[] levelLimits;
    private int[] itemCodes;
    private int cursorY;
    private int stepCount;
    private int offsetY;
    private int sceneIndex;
    private int[] levelTimes;
    private int[] ends;
    private int[] levelBonuses;
    private boolean active;
    private boolean locked;
    private int[] starts;
    private int[] levelPenalties;
    private int topMargin;
    /**
     * Once true, further setFocusIndex calls change nothing while it stays true.
     */
    private boolean focusLocked;
    private int speed;
    private int stepX;
    private int stepY;
    private int maxItemLength;
    private int holdTime;
    private int layoutMode;
    private int bottomEdge;
    private int firstVisible;
    private int pendingAction;
    private int itemCount;
    private int offsetX;
    private int baseX;
    private int time;
    private int selectedItem;
    private int pendingBackground;
    private int defaultBand;
    private int goal;
    private int leftEdge;
    private int previousScene;
    private int penalty;
    private int bonus;
    private int limit;
    private int pendingCount;
    private int fallbackBand;
    /**
     * Counted in eighths: getFadeAlpha maps 8 to 128, getBandHeight maps 8 to the full band image
     * height, and isReady needs 8 while fullMode is set.
     */
    private int alphaLevel;
    public Sound[] sounds;
    public byte[] soundLoops;
    public int pendingChoice;
    public int baseSize;
    public int messageScroll;
    public int messageScrollTarget;
    public int pageIndex;
    public Renderer canvasPanel;
    public int[] resultValues;
    public boolean infoVisible;
    public Renderer font;
    public String message;
    public String statusText;
    public String[] menuStrings;
    public String inputText;
    public boolean soundEnabled;
    public int moveY;
    public int pointerY;
    public int pointerX;
    public int currentSound;
    public int bodyY;
    public int moveX;
    public int scrollX;
    public int scrollY;
    /**
     * Reset to 0 by showDialog; isUnderLimit tests it below 100 and isBelowLimit below 1500.
     */
    int dialogTimer;
    char[][] dialogLines;
    int[][] allLevelWidths;
    Thread thread;
    boolean changed;
    Hashtable objectCache;
    byte[] buttonStates;
    String sceneTitle;
    Hashtable bitmapCache;
    String sceneDescription;
    int statusValue;
    int displayValue;
    int shownValue;
    int storedValue;
    /**
     * 255 means no language was chosen, and getCurrentUnit then falls back to langNames[0].
     */
    int languageIndex;
    int resumeX;
    int resumeY;
    int dialogMode;
    Hashtable textCache;
    String sceneExtra;
    String subtitleText;
    Hashtable levelCache;
    Hashtable eventCache;
    String footerText;
    String headerText;
    Renderer dialogFont;
    byte[] byteBuffer;
    String entryText;
    String entryLabel;
    Image bandImage;
    boolean started;
    boolean completed;
    boolean finished;
    String hintTitle;
    String hintText;
    int level;
    boolean bonusTaken;
    int[] levelWidths;
    String[] sharedStrings;
    String[] langNames;
    int extraCount;
    boolean firstFrame;
    boolean recordSaved;
    boolean failed;
    int score;
    int rangeStart;
    int rangeEnd;
    /**
     * selectLevel sets it to minus the start value, so it begins below the range that
     * isIndexInRange accepts.
     */
    int scrollPosition;

    /**
     * The stream holds an int count, then count pairs of a UTF key and a byte array read by
     * Renderer.readByteArray; a repeated key keeps the last array. A negative count makes the
     * Hashtable constructor throw, and that error is passed on like read errors.
     */
    static Hashtable readTable(DataInputStream stream) {
        try {
            int count = stream.readInt();
            Hashtable table = new Hashtable(count);
            for (int i = 0; i != count; ) {
                String key = stream.readUTF();
                table.put(key, Renderer.readByteArray((DataInput) stream));
                i++;
            }
            return table;
        } catch (Throwable thrown) {
            // passes read errors on unchecked, the method declares no exceptions
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Opens only an existing store and returns its record 1; a missing store, a missing record or
     * any other exception gives null, and the finally block closes the store even when getRecord
     * throws.
     */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            return record;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Deleting the store first makes the reopened store empty, so the addRecord branch normally
     * runs and the new record gets id 1; setRecord is reached only when the store still holds
     * records after the delete attempt. Any exception, null data included, returns false, and by
     * then the old store may already be deleted.
     */
    private static boolean writeRecord(byte[] data, String name) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Keeps only the unconsumed tail and appends the new values: with length 10, bufferOffset 6
     * and 3 new values, entries 6 to 9 move to 0 to 3 and the new ones fill 4 to 6, length 7. When
     * the queue is null the caller's array is adopted as the queue without copying.
     */
    private void appendShorts(short[] values) {
        if (pendingShorts != null) {
            int remaining = pendingShorts.length - bufferOffset;
            short[] previous = pendingShorts;
            pendingShorts = new short[remaining + values.length];
            System.arraycopy(previous, bufferOffset, pendingShorts, 0, remaining);
            System.arraycopy(values, 0, pendingShorts, remaining, values.length);
        } else {
            pendingShorts = values;
        }
        // The range spans the whole rebuilt queue and the offset restarts at 0, because the
        // consumed entries were dropped.
        setRange(0, pendingShorts.length);
        bufferOffset = 0;
    }

    /**
     * Needs menuStrings loaded. Entries "a" and "b" give menuStrings[79] followed by a newline and
     * "a,b"; an empty vector shows menuStrings[74] instead.
     */
    public final void setStatusList(Vector entries) {
        if (entries.size() != 0) {
            String str = menuStrings[79] + "\n";
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) {
                    str = str + ",";
                }
                str = str + (String) entries.elementAt(i);
            }
            message = str;
        } else {
            message = menuStrings[74];
        }
        // Setting both scroll values to baseSize restarts the message scroll from its base
        // position.
        messageScroll = baseSize;
        messageScrollTarget = baseSize;
        bindListener();
    }

    /**
     * The sign is removed before the magnitude goes into the template sharedStrings[21], then put
     * back in front: -42 becomes "-" plus the first laid-out line for "42". Integer.MAX_VALUE as
     * width keeps the text on one line.
     */
    public final String formatNumber(Renderer renderer, int value) {
        String sign = "";
        if (value < 0) {
            value = -value;
            sign = "-";
        }
        String[] args = new String[1];
        args[0] = ("" + value);
        return sign + layoutText(renderer, sharedStrings[21], args, Integer.MAX_VALUE)[0];
    }

    /**
     * The coordinate box is filled 10 pixels wider than the text and one font cell high at bodyY,
     * so the text drawn over it stays readable.
     */
    public final void paintInfo(Graphics graphics, int x, int y) {
        Renderer.drawHint(graphics, this, x, y);
        if (infoVisible) {
            String coordinates = "" + pointerX + "," + pointerY;
            graphics.setColor(16711935);
            graphics.fillRect(0, bodyY, font.stringWidth(coordinates, coordinates.length()) + 10, font.cellHeight);
            font.drawString(graphics, coordinates, 0, bodyY, 20);
        }
    }

    /**
     * Cursor coordinates are in map space; subtracting the scroll turns them into screen space,
     * and offset shifts the result vertically.
     */
    final void paintSelection(Graphics g, int offset) {
        if (charBuffer != null) {
            font.drawChars(g, charBuffer, 0, charBuffer.length, cursorX - scrollX, cursorY - scrollY + offset, 0);
        }
    }

    /**
     * Fills four parallel arrays at itemCount; when itemCodes is full the item is dropped without
     * any signal.
     */
    public final void addItem(String text, String[] args, int code, Image image) {
        if (itemCount >= itemCodes.length) {
            return;
        }
        detailLines[itemCount] = text;
        itemArgs[itemCount] = args;
        itemCodes[itemCount] = code;
        images[itemCount] = image;
        itemCount += 1;
    }

    /**
     * Disabling stops the current music, but enabling starts nothing; playSound does nothing while
     * this is false.
     */
    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopMusic();
        }
    }

    /**
     * stringsEqual treats two nulls as equal, so changed is raised only by a real change and an
     * unchanged header causes no redraw.
     */
    public final void setHeaderText(String text) {
        if (!stringsEqual(headerText, text)) {
            headerText = text;
            changed = true;
        }
    }

    public final void setFooterText(String text) {
        if (!stringsEqual(footerText, text)) {
            footerText = text;
            changed = true;
        }
    }

    public final void setSubtitle(String text) {
        if (!stringsEqual(subtitleText, text)) {
            subtitleText = text;
            changed = true;
        }
    }

    /**
     * Only the first call after focusLocked is cleared takes effect. If bit 24 of the newly active
     * band code is set, for example 0x01000000, fullMode is switched off.
     */
    private void setFocusIndex(int index) {
        if (!focusLocked) {
            focusIndex = index;
            focusLocked = true;
            if ((getActiveBand() >>> 24 & 0x1) != 0) {
                fullMode = false;
            }
        }
    }

    /**
     * Score is clamped at zero: 5 plus -8 gives 0 rather than -3.
     */
    public final void addScore(int amount) {
        score += amount;
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Loaded lazily; setUnit sets the array to null so this reloads it for the new language.
     */
    public final void loadMenuStrings() {
        if (menuStrings == null) {
            menuStrings = splitText("/menu_");
        }
    }

    public final void loadSharedStrings() {
        if (sharedStrings == null) {
            sharedStrings = splitText("/shared_");
        }
    }

    /**
     * -1 means no background is pending.
     */
    public final void restoreBackground() {
        if (pendingBackground != -1) {
            setBackground(pendingBackground);
        }
    }

    public final void stopMusic() {
        if ((sounds != null) && (currentSound != -1) && (sounds[currentSound] != null)) {
            sounds[currentSound].stop();
        }
    }

    /**
     * If the current sound reports state 0, the new sound is refused; in any other state a
     * different current sound is stopped first and the requested one plays with its stored loop
     * count. sounds must be loaded whenever currentSound is not -1.
     */
    public final void playSound(int index, int mode) {
        if (!soundEnabled) return;
        boolean canPlay = true;
        if (currentSound != -1) {
            Sound playing = sounds[currentSound];
            if (playing.getState() != 0) {
                if (currentSound != index) {
                    playing.stop();
                }
            } else {
                canPlay = false;
            }
        }
        if (canPlay) {
            if (sounds[index] != null) {
                sounds[index].play(soundLoops[index]);
                currentSound = index;
            }
        }
    }

    /**
     * Width available for an item's text: with maxItemLength 126, leftEdge 6, layoutMode 2 and a
     * 16 pixel icon, the text wraps at 126 - 6 - 4 - 16 = 100.
     */
    private String[] wrapItemText(int index) {
        int width = maxItemLength - leftEdge;
        if ((layoutMode == 2) || (layoutMode == 3)) {
            width -= 4;
        }
        if (images[index] != null) {
            width -= images[index].getWidth();
        }
        return layoutText(fontRenderer, detailLines[index], itemArgs[index], width);
    }

    /**
     * Counts only entries equal to exactly 1, unlike countNonZero, which counts every nonzero
     * byte.
     */
    public final int countMarked() {
        int i = 0;
        for (int j = 0; j < buttonStates.length; j++) {
            if (buttonStates[j] == 1) {
                i++;
            }
        }
        return i;
    }

    private static int countNonZero(byte[] values) {
        int i = 0;
        for (int j = 0; j < values.length; j++) {
            if (values[j] != 0) {
                i++;
            }
        }
        return i;
    }

    /**
     * Only first's length is scanned, so second must be at least as long; -1 means the compared
     * prefix matches.
     */
    static int firstMismatch(byte[] first, byte[] second) {
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Key code 14 is the only one mapped, to action 5; every other key gives -1.
     */
    public final int keyToAction(int key) {
        switch (key) {
            case 14:
                return 5;
        }
        return -1;
    }

    private static boolean stringsEqual(String first, String second) {
        return (first == second) || ((first != null) && (first.equals(second)));
    }

    /**
     * Tests only whether the queue array exists, so a queue whose entries have all been consumed
     * still counts as not empty.
     */
    public final boolean isEmpty() {
        if (pendingShorts != null) {
            return false;
        }
        return true;
    }

    public final boolean isBelowLimit() {
        if (dialogTimer < 1500) {
            return true;
        }
        return false;
    }

    /**
     * Both ends are inclusive, and the last entry of levelWidths is taken as the upper limit.
     */
    private boolean isIndexInRange() {
        if ((levelWidths != null) && (scrollPosition >= 0) && (scrollPosition <= levelWidths[(levelWidths.length - 1)])) {
            return true;
        }
        return false;
    }

    /**
     * True only when the application property is exactly "Y"; a missing property gives null and
     * equals returns false.
     */
    public static boolean isDemoMode() {
        return "Y".equals(((MIDlet) Main.instance).getAppProperty("UNITYDEMOMODE"));
    }

    public final boolean hasMultipleUnits() {
        if (langNames.length <= 1) {
            return false;
        }
        return true;
    }

    public final boolean isUnderLimit() {
        if (dialogTimer < 100) {
            return true;
        }
        return false;
    }

    public final boolean hasSound(int index) {
        if (sounds[index] == null) {
            return false;
        }
        return true;
    }

    /**
     * The sound is built with format 1 and loop count 1. When the resource is missing the slot
     * keeps any earlier sound, so the result is true only if the slot ends up non-null.
     */
    public final boolean loadSound(String path, String type, int index) {
        byte[] data = Renderer.readResourceBytes(path);
        if (data != null) {
            sounds[index] = new Sound(data, 1);
            soundLoops[index] = 1;
        }
        if (sounds[index] == null) {
            return false;
        }
        return true;
    }

    /**
     * Resolves focusIndex to a band code: items map through findSegment into itemCodes, while -1
     * and -2 choose the two stored bands.
     */
    private int getActiveBand() {
        if (focusIndex != -1) {
            if (focusIndex == -2) {
                return fallbackBand;
            }
            return itemCodes[findSegment(focusIndex)];
        }
        return defaultBand;
    }

    /**
     * Replaces null with an empty string so callers never get null here.
     */
    public final String getStatusText() {
        if (statusText == null) {
            statusText = "";
        }
        return statusText;
    }

    public final String getCurrentUnit() {
        if (languageIndex == 255) {
            return langNames[0];
        }
        return langNames[languageIndex];
    }

    /**
     * In fullMode focus counts as ready only after alphaLevel reaches 8.
     */
    public final boolean isReady() {
        if ((fullMode) && (alphaLevel < 8)) {
            return false;
        }
        return focusLocked;
    }

    /**
     * Maps eighths to 0 to 128: alphaLevel 4 gives 64; nothing is faded unless fadeActive or
     * fullMode is set.
     */
    private int getFadeAlpha() {
        if ((!fadeActive) && (!fullMode)) {
            return 0;
        }
        return alphaLevel * 128 / 8;
    }

    /**
     * With a 40 pixel band image and alphaLevel 2 the band is 2 * 40 / 8 = 10 pixels high.
     */
    private int getBandHeight() {
        if (bandImage != null) {
            return alphaLevel * bandImage.getHeight() / 8;
        }
        return 0;
    }

    /**
     * Music stops even when the worker is not running; state 2 is left as it is.
     */
    public final synchronized void suspend() {
        stopMusic();
        if (!running) return;
        if (state == 2) return;
        state = 1;
    }

    /**
     * A pending suspend (state 1) becomes 3 without waking anyone; from 3 nothing changes;
     * otherwise state goes to 0 and notifyAll wakes every thread waiting on this object's monitor.
     */
    public final synchronized void releaseWait() {
        if (state != 1) {
            if (state != 3) {
                state = 0;
                notifyAll();
            }
        } else {
            state = 3;
        }
    }

    /**
     * The thread is created only once; later calls, or calls while not running, go to releaseWait
     * instead.
     */
    public final synchronized void startWorker() {
        if ((this.thread == null) && (this.running)) {
            this.state = 0;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            releaseWait();
        }
    }

    /**
     * The panel is repainted only when items were pending; the count and the selection text are
     * then cleared.
     */
    public final void resetPage() {
        if (pendingCount > 0) {
            repaintPanel();
        }
        pendingCount = 0;
        charBuffer = null;
    }

    /**
     * Choosing the current index does nothing. Only text lists that are already loaded are dropped
     * and reloaded, so unloaded ones pick up the new language when first loaded.
     */
    public final void setUnit(int index) {
        if (languageIndex == index) {
            return;
        }
        languageIndex = index;
        if (sharedStrings != null) {
            sharedStrings = null;
            loadSharedStrings();
        }
        if (menuStrings != null) {
            menuStrings = null;
            loadMenuStrings();
        }
        if (hasMultipleUnits()) {
            Renderer.initWithLanguage(Main.instance, getCurrentUnit());
        }
    }

    /**
     * Clips to a full view-sized rectangle whose top is at the given offset.
     */
    public final void setClipRegion(Graphics g, int top) {
        g.setClip(0, top, canvasPanel.viewWidth, canvasPanel.viewHeight);
    }

    /**
     * Places the view so the map centre sits in the middle: a 200 by 160 map with a 128 by 96 view
     * gives origin (36, 32). Motion is cleared before centering so the view does not drift
     * afterwards.
     */
    public final void centerView() {
        int centerX = canvasPanel.mapWidth / 2;
        int centerY = canvasPanel.mapHeight / 2;
        setViewSize(centerX - canvasPanel.viewWidth / 2, centerY - canvasPanel.viewHeight / 2);
        moveY = 0;
        moveX = 0;
        centerViewOn(centerX, centerY);
    }

    /**
     * Fresh tables replace the old ones, so no cached object, bitmap, text, level or event entry
     * carries into the next level.
     */
    public final void resetLevelFlags() {
        started = false;
        completed = false;
        finished = false;
        failed = false;
        bonusTaken = false;
        objectCache = new Hashtable();
        bitmapCache = new Hashtable();
        textCache = new Hashtable();
        levelCache = new Hashtable();
        recordSaved = false;
        eventCache = new Hashtable();
        byteBuffer = null;
    }

    /**
     * Scene indices of -1 mean none is active; the first row of sceneTable supplies the starting
     * scene, and score, progress, bonuses and effects are reset together.
     */
    public final void resetGame() {
        previousScene = -1;
        sceneIndex = -1;
        stepCount = 0;
        startScene = sceneTable[0][0];
        Renderer.timeText = null;
        score = 0;
        resetProgress();
        resetBonuses();
        resetEffects();
        pendingAction = -1;
        resumeX = 0;
        resumeY = 0;
        levelCache = new Hashtable();
    }

    /**
     * Each constructor in the chain runs its own assignments after its delegate returns, so the
     * innermost setup happens first and the outer ones may overwrite it.
     */
    public GameCanvas() {
        this(false, false);
        stepX = 1;
        stepY = 1;
        active = true;
        locked = false;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        // Buffers are created before the two resources load, and running is set last, so
        // startWorker can start the worker only after these loads have returned.
        this(false, false, false, false, false, false);
        selectedItem = -1;
        firstVisible = 0;
        commands = new Vector();
        lock = new Object();
        textRows = new char[3][];
        initBuffers();
        loadResource("#2005");
        loadResource("#2006");
        running = true;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
        message = null;
        pendingChoice = -1;
        pageIndex = 0;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false);
        score = 0;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        // These values are set after every constructor further down the chain has run, so they
        // overwrite any earlier range.
        rangeStart = 1;
        rangeEnd = 2;
        firstFrame = true;
    }

    protected final void setRange(int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * fontRenderer measures item text in wrapItemText; headerFont is kept for header drawing.
     */
    public final void setScreens(Renderer header, Renderer items) {
        headerFont = header;
        fontRenderer = items;
    }

    public final void paintBody(Graphics g) {
        drawBorders(g, bodyY, 0);
    }

    public final void paintFooter(Graphics g) {
        setClipRegion(g, bodyY);
    }

    public final void paintHud(Graphics g) {
        // Draws the panel below the header at bodyY, offset by the current scroll.
        canvasPanel.paint(g, 0, bodyY, scrollX, scrollY);
    }

    public GameCanvas(boolean flag) {
        this(false, false, false, false, false);
        entryText = "";
        entryLabel = "";
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        languageIndex = 255;
        sharedStrings = null;
        menuStrings = null;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The lines are wrapped at width 128 with font, while the renderer passed in is kept in
     * dialogFont; resetting the timer restarts the isUnderLimit and isBelowLimit windows.
     */
    public final void showDialog(Renderer dialogFont, int mode, String text) {
        dialogTimer = 0;
        this.dialogFont = dialogFont;
        dialogMode = mode;
        dialogLines = wrapText(font, text.toCharArray(), 128, null);
    }

    /**
     * maxItemLength is fixed at 126 here, and wrapItemText subtracts leftEdge and the extras from
     * it.
     */
    private void setPageMetrics(int leftEdge, int topMargin, int bottomEdge) {
        this.leftEdge = leftEdge;
        this.topMargin = topMargin;
        maxItemLength = 126;
        this.bottomEdge = bottomEdge;
    }

    /**
     * Column 1 of the current sceneTable row indexes the text arrays; sceneIndex must point at a
     * real row, not the -1 left by resetGame.
     */
    private final void loadHint() {
        int id = sceneTable[sceneIndex][1];
        String title = sceneTitles[id];
        String hint = sceneHints[id];
        hintTitle = title;
        hintText = hint;
    }

    /**
     * Uses the same column 1 lookup as loadHint, and also stores the id in sceneId.
     */
    private final void loadScene() {
        sceneId = sceneTable[sceneIndex][1];
        String title = sceneTitles[sceneId];
        String description = sceneDescriptions[sceneId];
        String extra = sceneExtras[sceneId];
        sceneTitle = title;
        sceneDescription = description;
        sceneExtra = extra;
    }

    /**
     * Copies the chosen level's entry from each per-level table into the current fields. With
     * start 30 the position becomes -30, so isIndexInRange stays false until it reaches 0.
     */
    public final void selectLevel(int level, int start) {
        this.level = level;
        levelWidths = allLevelWidths[level];
        starts = levelStarts[level];
        ends = levelEnds[level];
        speed = levelSpeeds[level];
        goal = levelGoals[level];
        limit = levelLimits[level];
        bonus = levelBonuses[level];
        penalty = levelPenalties[level];
        time = levelTimes[level];
        scrollPosition = -start;
    }

    /**
     * Size changes are ignored, so the layout stays at its initial size.
     */
    public final void sizeChanged(int width, int height) {
    }

    protected GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
        // The worker state starts at 0, the value that releaseWait also uses for running.
        state = 0;
    }
}
