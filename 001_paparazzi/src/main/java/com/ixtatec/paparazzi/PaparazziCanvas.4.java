/*
 * Holds the state of a MIDP GameCanvas and ties together keypad input, a map cursor with a
 * scrolling view, music playback through MMAPI, record-store saves and text layout helpers.
 * setKeyState stores key codes as bit flags in keyStates under lock, updateKeyStates marks down or
 * released keys as consumed, and isKeyDown reads either keyStates or frameKeyStates. moveCursor
 * turns held keys into accelerating sub-pixel motion, redraws the old cursor area with drawCursor,
 * and passes the new position to setCursor, which clamps it and moves the view offsets part way
 * toward it. loadFrame copies per-scene data out of the static tables for the layout row at
 * currentIndex, and playTrack swaps the one musicPlayer for a new track.
 */
package com.ixtatec.paparazzi;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    volatile boolean running;
    private static final int[] typeIdTable;
    private static final String[] titleTable;
    private static final int[][] layoutTable;
    private static final String[] sceneKeyTable;
    private static final int[][] frameScheduleTable;
    private static final int[] sceneXTable;
    private static final String[] subtitleTable;
    private static final String[] hintTable;
    private static final String[] altTextTable;
    private static final int[] typeFlagTable;
    private static final boolean useImageCursor;
    public static final String appName;
    public static final String appVersion;
    public int screenWidth;
    private static int[] defaultPalette;
    private static int[] fadeSteps;
    private static Image cursorImage;
    // Graphics anchor of the cursor image: 3 = centered, 36 = bottom-left
    private static int cursorAnchor;
    private int currentState;
    private String[][] entryLabels;
    private char[][] textLines;
    private long nextTickTime;
    private int[] indices;
    private int currentIndex;
    private String[] optionNames;
    private String[] allItems;
    private int[] groupSizes;
    private String[] digitLabels;
    private String[] choiceNames;
    private int anchorY;
    private int clipHeight;
    private int clipX;
    private int anchorX;
    private int layerStart;
    private String[] compactLabels;
    private int clipWidth;
    private int[] groupCounts;
    private int[] baseTable;
    private int clipY;
    private int focusIndex;
    /**
     * Width kept free at the right edge of the map; setCursor keeps cursorX below mapWidth -
     * borderWidth.
     */
    private int borderWidth;
    /**
     * Smallest cursorY that setCursor allows.
     */
    private int minY;
    private int itemCount;
    private int entryCount;
    public int currentPage;
    public BitmapFont[] fonts;
    public long startTime;
    public Player musicPlayer;
    public byte[][] mediaData;
    public int defaultPage;
    public int lastPage;
    public BitmapFont map;
    public String[] mimeTypes;
    public String pendingText2;
    public String[] strings;
    public boolean soundEnabled;
    public int cameraY;
    /**
     * Set to -1 when a player is torn down and to 0 after a successful start; playTrack keeps a
     * running track only when this is above zero.
     */
    public int playCount;
    public int fracY;
    /**
     * Cursor speed in fixed units, capped at ±7000 by moveCursor and reset to 0 when the direction
     * reverses or no key is held.
     */
    public int velocityX;
    public int velocityY;
    public int cursorY;
    /**
     * Leftover motion below one pixel, where 2000000 / tileSize units make a pixel; it keeps its
     * sign after the % step.
     */
    public int fracX;
    public int cameraX;
    /**
     * -1 when no track is recorded; set before the player starts so a failed start is still
     * cleaned up.
     */
    public int currentTrack;
    public int cursorX;
    /**
     * Guards keyStates across setKeyState, updateKeyStates and the consuming branch of isKeyDown.
     */
    Object lock;
    int sceneX;
    int lineHeight;
    int areaHeight;
    int alpha;
    String sceneKey;
    BitmapFont animSet;
    String title;
    int[] frameSchedule;
    String hintText2;
    String altText;
    String subtitle;
    String[] buttonLabels;
    // Key state bits: 1 = down, 2 = consumed, 4 = released
    int[] keyStates;
    int typeId;
    /**
     * Key slots that isKeyDown reads when the 0x8000000 bit is clear; these reads never mark
     * anything as consumed.
     */
    int[] frameKeyStates;
    int typeFlags;
    String[] itemNames;
    int orderStart;
    int maxLength;
    int orderLimit;

    /**
     * Chains to the 18-flag constructor, then sets alpha to 255 and clears buttonLabels and
     * strings.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false);
        this.alpha = 255;
        this.buttonLabels = null;
        this.strings = null;
    }

    /**
     * Chains to the 12-flag constructor and allocates the five-slot groupSizes and choiceNames
     * arrays before createObjects runs.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false,
                false, false, false, false, false, false);
        this.groupSizes = new int[5];
        this.choiceNames = new String[5];
        createObjects();
    }

    /**
     * Chains to the 31-flag constructor and adds nothing of its own.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19) {
        this(false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false);
    }

    /**
     * Clamps the cursor to the map and moves the view a quarter of the way toward a target that
     * tracks the cursor in proportion across the map. For mapWidth 600, viewWidth 240 and cameraX
     * 0, border_x is 40; cursorX 300 gives (440 * 300 / 600) - 40 = 180, and a quarter of that
     * moves the view to x 45, inside the range [0, 360].
     */
    public final void setCursor(int x, int y) {
        int i;
        int i2;
        int i3;
        int i4 = 0;
        this.cursorX = x;
        this.cursorY = y;
        if (this.cursorX < 0) {
            this.cursorX = 0;
        }
        if (this.cursorY < this.minY) {
            this.cursorY = this.minY;
        }
        if (this.cursorX >= this.map.mapWidth - this.borderWidth) {
            this.cursorX = this.map.mapWidth - this.borderWidth - 1;
        }
        if (this.cursorY >= this.map.mapHeight) {
            this.cursorY = this.map.mapHeight - 1;
        }
        // A sixth of the view on each side lets the target run past both map edges, so the cursor
        // is not pinned to the screen border.
        int border_x = this.map.viewWidth / 6;
        int border_y = this.map.viewHeight / 6;
        int i5 = (((((this.map.mapWidth - this.map.viewWidth) + (border_x << 1)) * this.cursorX) / this.map.mapWidth) - border_x) - this.cameraX;
        int i6 = ((((((this.map.mapHeight - this.map.viewHeight) + (border_y << 1)) * this.cursorY) / this.map.mapHeight) - border_y) - this.cameraY) / 4;
        // X divides its distance by 4 here; Y did the same when i6 was computed. Both give the
        // same quarter-step easing.
        int centerX = (i5 / 4) + this.cameraX;
        int cY = i6 + this.cameraY;
        if (this.map.mapWidth >= this.map.viewWidth) {
            if (centerX >= 0) {
                i = centerX;
            } else {
                i = 0;
            }
            i2 = this.map.mapWidth - this.map.viewWidth;
            if (i < i2) {
                i2 = i;
            }
        } else {
            // When the map is narrower than the view, the offset is negative half the gap, which
            // centers the map, and the cursor has no effect.
            i2 = (-(this.map.viewWidth - this.map.mapWidth)) / 2;
        }
        if (this.map.mapHeight >= this.map.viewHeight) {
            if (cY >= 0) {
                i4 = cY;
            }
            i3 = this.map.mapHeight - this.map.viewHeight;
            if (i4 < i3) {
                i3 = i4;
            }
        } else {
            // Same centering as for X when the map is shorter than the view.
            i3 = (-(this.map.viewHeight - this.map.mapHeight)) / 2;
        }
        setOffsets(i2, i3);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it releases resources (except when
     * leaving state 1), applies the entry sequence for the new state, then an extra sequence when
     * leaving states 6, 7 or 8. currentState is assigned last, so applySequence still sees the old
     * state.
     */
    public final void setState(int state) {
        int prevState = this.currentState;
        if (state != this.currentState) {
            if (this.currentState != 1) {
                releaseResources();
            }
            switch (state) {
                case 1:
                    applySequence(new short[]{});
                    break;
                case 2:
                    applySequence(new short[]{});
                    break;
                case 3:
                    applySequence(new short[]{});
                    break;
                case 4:
                    applySequence(new short[]{});
                    break;
                case 5:
                    applySequence(new short[]{});
                    break;
                case 6:
                    applySequence(new short[]{});
                    break;
                case 7:
                    applySequence(new short[]{});
                    break;
                case 8:
                    applySequence(new short[]{});
                    break;
                case 9:
                    applySequence(new short[]{});
                    break;
                case 10:
                    applySequence(new short[]{});
                    break;
                case 11:
                    applySequence(new short[]{});
                    break;
                case 12:
                    applySequence(new short[]{});
                    break;
                default:
                    break;
            }
            switch (prevState) {
                case 6:
                case 7:
                case 8:
                    applySequence(new short[]{});
                    break;
                default:
                    break;
            }
            this.currentState = state;
        }
    }

    /**
     * Maps a key code to a slot: KEY_NUM0..KEY_NUM9 (48–57) go to slots 0–9, KEY_STAR to 10,
     * KEY_POUND to 11, and the listed negative codes to slots 14–22. Other codes are ignored.
     */
    private void setKeyState(int keyCode, int state) {
        int key = -1;
        if (keyCode < 48 || keyCode > 57) {
            switch (keyCode) {
                case -11:
                    key = 20;
                    break;
                case -8:
                    key = 19;
                    break;
                case -7:
                    key = 22;
                    break;
                case -6:
                    key = 21;
                    break;
                case -5:
                    key = 14;
                    break;
                case -4:
                    key = 18;
                    break;
                case -3:
                    key = 17;
                    break;
                case -2:
                    key = 16;
                    break;
                case -1:
                    key = 15;
                    break;
                case 35:
                    key = 11;
                    break;
                case 42:
                    key = 10;
                    break;
            }
        } else {
            key = keyCode - 48;
        }
        synchronized (this.lock) {
            if (key != -1) {
                // A press (1) replaces the slot, which clears consumed and released bits from an
                // earlier press. Other states are ORed in, so a release keeps the down bit until
                // updateKeyStates and readers deal with it.
                if (state != 1) {
                    this.keyStates[key] = state | this.keyStates[key];
                } else {
                    this.keyStates[key] = state;
                }
            }
        }
    }

    /**
     * Marks each of the 23 slots that is down or released as consumed (bit 2); keyStates must hold
     * at least 23 entries.
     */
    public final void updateKeyStates() {
        synchronized (this.lock) {
            for (int i = 0; i < 23; i++) {
                if ((this.keyStates[i] & 4) != 0 || (this.keyStates[i] & 1) != 0) {
                    this.keyStates[i] = this.keyStates[i] | 2;
                }
            }
        }
    }

    /**
     * Reports a key as down when bit 1 is set and released bit 4 is clear; the consumed bit is not
     * tested. If the slot is not down, resolveIndex may give another slot, which is checked
     * recursively with the same queue bit.
     */
    public final boolean isKeyDown(int key) {
        int[] states;
        // Bit 0x8000000 selects the queued key states and marks a hit as consumed
        boolean isQueued = (134217728 & key) != 0;
        // Clears bit 0x8000000 to get the bare slot index.
        int state = key & -134217729;
        if (isQueued) {
            states = this.keyStates;
        } else {
            states = this.frameKeyStates;
        }
        // A queued query first tries the frame states for the same slot and returns on a hit
        // without consuming anything.
        if (isQueued && isKeyDown(state)) {
            return true;
        }
        boolean isKeyDown = (states[state] & 1) != 0 && (states[state] & 4) == 0;
        if (!isKeyDown) {
            state = resolveIndex(state);
            if (state != -1) {
                isKeyDown = isKeyDown((state) | (134217728 & key));
            }
        }
        // A queued hit marks the slot as consumed; after the resolveIndex fallback this is the
        // resolved slot, not the one asked for.
        if (isQueued && isKeyDown) {
            synchronized (this.lock) {
                this.keyStates[state] = this.keyStates[state] | 2;
            }
        }
        return isKeyDown;
    }

    /**
     * Plays the media bytes at mediaData[track] with the MIME type at mimeTypes[track] through a
     * new Player. Any exception during teardown or setup is swallowed. If setup fails after the
     * player is created, currentTrack stays set and playCount stays -1, so the next call closes
     * that player.
     */
    public final void playTrack(int track, int line) {
        if (!soundEnabled || !hasEntry(track))
            return;

        try {
            if (this.currentTrack != -1) {
                if (this.musicPlayer != null) {
                    // Leave a track that is already playing alone
                    if (playCount > 0 && musicPlayer.getState() == Player.STARTED) {
                        return;
                    }
                    try {
                        this.musicPlayer.close();
                        try {
                            // Short pause after closing before a new player is created.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    } finally {
                        this.musicPlayer = null;
                    }
                }

                // Reset even when musicPlayer was already null, so the state always matches "no
                // track".
                this.currentTrack = -1;
                playCount = -1;
            }
        } catch (Exception e) {
            return;
        }

        try {
            this.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
                            this.mediaData[track]),
                    this.mimeTypes[track]);
            // Set before the player is started, so a player that fails to start is still closed
            // by the next call.
            this.currentTrack = track;
            this.musicPlayer.addPlayerListener(this);
            // realize comes before getControl because a Player in the UNREALIZED state throws on
            // getControl. Level 25 is on the 0–100 VolumeControl scale.
            this.musicPlayer.realize();
            ((VolumeControl) this.musicPlayer
                    .getControl("VolumeControl"))
                    .setLevel(25);
            this.musicPlayer.prefetch();
            this.musicPlayer.start();

            playCount = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the named record store with one holding data as its single record. It returns false
     * if the store can't be opened or the write or close fails.
     */
    private static boolean saveRecord(byte[] data, String recordName) {
        RecordStore recordStore;
        try {
            try {
                // Failure is ignored, for example when the store does not exist yet.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e2) {
            }
            recordStore = RecordStore.openRecordStore(recordName, true);
        } catch (Exception e) {
            return false;
        }
        try {
            try {
                // After a successful delete the store is new and empty, so addRecord creates
                // record ID 1. setRecord covers a store that still holds records because the
                // delete was refused.
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e3) {
            return false;
        }
    }

    /**
     * Returns record 1 of an existing store, or null when the store is absent or the read or close
     * throws. A close failure after a good read also yields null, because the finally exception
     * replaces the return.
     */
    public static byte[] loadRecord(String recordName) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
        } catch (Exception e) {
            return null;
        }
        try {
            byte[] record;
            try {
                record = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
            return record;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Chains to the 24-flag constructor, then loads baseTable and fills two 11-entry label arrays
     * that share the same slot order.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false);
        this.baseTable = loadTable(0,
                "");
        this.compactLabels = new String[]{"1", "", "", "", "", "", "", "", "", "0", "_"};
        this.digitLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0+", ""};
    }

    /**
     * Takes the layout row at currentIndex; its column 1 selects the scene row used to index every
     * per-scene table, so each table needs more than that many entries. Columns 3, 4 and 5 supply
     * orderStart, orderLimit and maxLength.
     */
    private final void loadFrame() {
        int[] item = layoutTable[this.currentIndex];
        int which = item[1];
        this.sceneKey = sceneKeyTable[which];
        String str = titleTable[which];
        String str4 = subtitleTable[which];
        int i2 = item[3];
        int i3 = item[4];
        int i4 = item[5];
        this.title = str;
        this.subtitle = str4;
        this.maxLength = i4;
        this.orderStart = i2;
        this.orderLimit = i3;
        this.sceneX = sceneXTable[which];
        this.frameSchedule = frameScheduleTable[which];
        String str5 = hintTable[which];
        String str6 = altTextTable[which];
        int i5 = typeIdTable[which];
        int i6 = typeFlagTable[which];
        this.hintText2 = str5;
        this.altText = str6;
        this.typeId = i5;
        this.typeFlags = i6;
    }

    /**
     * Flattens the items of each of the entryCount groups into allItems and records each group's
     * size in groupCounts. Items of group i start at the sum of the earlier counts. itemCount, not
     * allItems.length, is the number of valid entries.
     */
    private void buildItemList() {
        this.itemCount = 0;
        this.allItems = new String[5];
        for (int i = 0; i < this.entryCount; i++) {
            String[] menuItems = groupItems(i);
            this.groupCounts[i] = menuItems.length;
            for (int j = 0; j < this.groupCounts[i]; j++) {
                // Grows the array by five slots when it is full. Groups of 3 and 4 fill the first
                // five slots, grow the array to 10 and end with itemCount 7 and three trailing
                // nulls.
                if (this.itemCount >= this.allItems.length) {
                    String[] newItems = new String[(this.allItems.length + 5)];
                    for (int k = 0; k < this.itemCount; k++) {
                        newItems[k] = this.allItems[k];
                    }
                    this.allItems = newItems;
                }
                this.allItems[this.itemCount] = menuItems[j];
                this.itemCount++;
            }
        }
    }

    /**
     * Opens a dialog tagged packPair(255, page) and adds one message per item name tagged
     * packPair(index, page), so the index half of the tag tells the dialog from its items.
     * selectItem(-1) leaves nothing selected.
     */
    private void drawLabels(int page, String content) {
        int i = 0;
        String[] menuItems = this.itemNames;
        showDialog(this.strings[22], this.buttonLabels[14], content, packPair(255, page), 1, 1);
        for (; i < menuItems.length; i++) {
            showMessage(menuItems[i], packPair(i, page));
        }
        selectItem(-1);
    }

    /**
     * Builds the pending text from strings[79], a newline and the messages joined by commas, so
     * ["a", "b"] gives strings[79] + "\na,b". An empty vector uses strings[74] instead. Both pages
     * reset to defaultPage before refreshSheets.
     */
    public final void setMessageList(Vector messages) {
        if (messages.size() != 0) {
            String text = new StringBuffer().append(this.strings[79]).append("\n").toString();
            for (int i = 0; i < messages.size(); i++) {
                if (i > 0) {
                    text = new StringBuffer().append(text).append(",").toString();
                }
                text = new StringBuffer().append(text).append((String) messages.elementAt(i)).toString();
            }
            this.pendingText2 = text;
        } else {
            this.pendingText2 = this.strings[74];
        }
        this.currentPage = this.defaultPage;
        this.lastPage = this.defaultPage;
        refreshSheets();
    }

    /**
     * Tries prefix + content + suffix first, then trims content one character at a time with "..."
     * appended until wrapText returns a single line. For content "abcdef" it tries "abcdef",
     * "abcde...", down to "ab...". If even that wraps, only prefix + suffix is returned.
     */
    public static String fitText(PaparazziCanvas canvas, BitmapFont font, String prefix, String content, String suffix, int maxWidth) {
        int contentLen = content.length();
        String msg;
        int lineCount;
        // Shorten the content until the whole text fits on one line
        do {
            String head = new StringBuffer().append(prefix).append(content.substring(0, contentLen)).toString();
            if (contentLen < content.length()) {
                head = new StringBuffer().append(head).append("...").toString();
            }
            msg = new StringBuffer().append(head).append(suffix).toString();
            // Decrementing before the test means the shortest attempt keeps two characters;
            // content of length 0 or 1 is tried only once, whole.
            contentLen--;
            lineCount = wrapText(font, msg.toCharArray(), maxWidth, null).length;
        } while (contentLen > 1 && lineCount > 1);
        if (lineCount > 1) {
            return new StringBuffer().append(prefix).append(suffix).toString();
        }
        return msg;
    }

    /**
     * Converts linkText to char arrays for wrapText (null when absent) and turns each wrapped line
     * back into a String; the result has exactly as many entries as wrapText returned.
     */
    public final String[] wrapLines(BitmapFont font, String text, String[] linkText, int maxWidth) {
        char[][] tokens = null;
        if (linkText != null) {
            tokens = new char[linkText.length][];
            for (int i = 0; i < linkText.length; i++) {
                tokens[i] = linkText[i].toCharArray();
            }
        }
        char[][] lines = wrapText(font, text.toCharArray(), maxWidth, tokens);
        String[] result = new String[lines.length];
        for (int i2 = 0; i2 < lines.length; i2++) {
            result[i2] = new String(lines[i2]);
        }
        return result;
    }

    // Cubic Bezier interpolation over keyframes, 12-bit fixed point
    public static int interpolate(int[] x, int[] y, int t) {
        int i = 0;
        if (t >= x[0]) {
            int lowerBound = 0;
            int upperBound = x.length;
            // Upper-bound binary search: i becomes the last index with x[i] <= t, so with repeated
            // times the later keyframe wins.
            while (lowerBound < upperBound) {
                int middle = (lowerBound + upperBound) >> 1;
                if (x[middle] > t) {
                    upperBound = middle;
                } else {
                    lowerBound = middle + 1;
                }
            }
            i = lowerBound - 1;
        } else {
            // A time before the first keyframe gets an out-of-range index, which falls through to
            // returning y[0].
            i = x.length;
        }
        if (i < x.length - 1) {
            int i3 = i * 3;
            // Fraction of the way through the segment scaled to 4096; with x = {0, 100} and t =
            // 25, f is 1024.
            int f = ((t - x[i]) << 12) / (x[i + 1] - x[i]);
            int a = y[i3];
            int b = y[i3 + 1];
            int c = 3 * (b - a);
            int d = 3 * (y[i3 + 2] - b) - c;
            // Horner form of the cubic Bezier: c, d and the inner term are its coefficients in f,
            // P0 is added last.
            return fixedMultiply(fixedMultiply(d + fixedMultiply(y[i3 + 3] - a - c - d, f), f) + c, f) + a;
        } else if (t >= x[0]) {
            return y[y.length - 1];
        } else {
            return y[0];
        }
    }

    /**
     * Tests the cursor rectangle against the animation bounds at the anchor point. The bounds are
     * grown by margin on every side and then clipped to the clip rectangle. Out of range, the test
     * uses emptyBounds instead. Rectangles are {x1, y1, x2, y2}.
     */
    public final boolean intersectsView(int margin) {
        int[] cursor = getCursorRect();
        int[] view;
        if (isInRange()) {
            view = animSet.computeBounds(this.anchorX, this.anchorY, currentTileIndex());
            view[0] = view[0] - margin;
            view[1] = view[1] - margin;
            view[2] = view[2] + margin;
            view[3] = view[3] + margin;
            int view_x1 = this.clipX;
            int view_y1 = this.clipY;
            int view_x2 = this.clipX + this.clipWidth;
            int view_y2 = this.clipY + this.clipHeight;
            if (view[0] < view_x1) {
                view[0] = view_x1;
            }
            if (view[1] < view_y1) {
                view[1] = view_y1;
            }
            if (view[2] > view_x2) {
                view[2] = view_x2;
            }
            if (view[3] > view_y2) {
                view[3] = view_y2;
            }
        } else {
            view = emptyBounds();
        }
        return rectsIntersect(cursor, view);
    }

    /**
     * Calls drawPanel over the area a cursor at (x, y) covers, plus a margin. With tileSize 12 and
     * no image, the shape case covers x-7..x+8 by y-5..y+6. Image cursors with anchors other than
     * 3 and 36 draw nothing.
     */
    public static void drawCursor(PaparazziCanvas canvas, int x, int y) {
        if (useImageCursor) {
            if (cursorAnchor == 3) {
                int halfImageWidth = cursorImage.getWidth() / 2;
                int halfImageHeight = cursorImage.getHeight() / 2;
                canvas.drawPanel((x - halfImageWidth) - 1, (y - halfImageHeight) - 1, x + halfImageWidth + 1, y + halfImageHeight + 1);
                return;
            }
            if (cursorAnchor == 36) {
                // With anchor 36 the image extends up and right from (x, y).
                canvas.drawPanel(x - 1, (y - cursorImage.getHeight()) - 1, (x + cursorImage.getWidth()) + 1, y + 1);
            }
            return;
        }
        int size = canvas.map.tileSize;
        canvas.drawPanel((x - (size / 2)) - 1, (y - (size / 3)) - 1, x + (size / 2) + 2, y + (size / 3) + 2);
    }

    /**
     * Gives a hit box smaller than the drawn area. A centered image uses a third of its width and
     * height on each side. The shape cursor spans half a tile sideways and a third of a tile
     * vertically. An image cursor with any other anchor returns null.
     */
    public final int[] getCursorRect() {
        if (useImageCursor) {
            if (cursorAnchor == 3) {
                int x = this.cursorX;
                int y = this.cursorY;
                int thirdImageWidth = cursorImage.getWidth() / 3;
                int thirdImageHeight = cursorImage.getHeight() / 3;
                return makeRect(x - thirdImageWidth, y - thirdImageHeight, x + thirdImageWidth, y + thirdImageHeight);
            }
            return null;
        }
        int x2 = this.cursorX;
        int y2 = this.cursorY;
        int size = this.map.tileSize;
        return makeRect(x2 - (size / 2), y2 - (size / 3), x2 + (size / 2), y2 + (size / 3));
    }

    /**
     * Held keys accelerate the cursor by elapsed * 50 per call, capped at 7000. Slot 18 or digits
     * 3/6/9 move right, 17 or 1/4/7 left, 16 or 7/8/9 down, and 15 or 1/2/3 up, so corner digits
     * move diagonally. Reversing first zeroes the opposing velocity.
     */
    public final void moveCursor(int elapsed) {
        int oldX = this.cursorX;
        int oldY = this.cursorY;
        int i2 = elapsed * 50;
        // Keys are ignored for one second after startTime
        if (((System.currentTimeMillis() - this.startTime) >= 1000) && (isKeyHeld(18) || isKeyHeld(3) || isKeyHeld(6) || isKeyHeld(9))) {
            if (this.velocityX < 0) {
                this.velocityX = 0;
            }
            this.fracX += this.velocityX * elapsed;
            this.velocityX += i2;
            if (this.velocityX >= 7000) {
                this.velocityX = 7000;
            }
        } else if (((System.currentTimeMillis() - this.startTime) >= 1000) && (isKeyHeld(17) || isKeyHeld(1) || isKeyHeld(4) || isKeyHeld(7))) {
            if (this.velocityX > 0) {
                this.velocityX = 0;
            }
            this.fracX += this.velocityX * elapsed;
            this.velocityX -= i2;
            if (this.velocityX <= -7000) {
                this.velocityX = -7000;
            }
        } else {
            this.velocityX = 0;
        }
        // While a key is held the velocity is added to the fraction twice, once before and once
        // after acceleration. With no key held the velocity is already 0, so this adds nothing.
        this.fracX += this.velocityX * elapsed;
        if (((System.currentTimeMillis() - this.startTime) >= 1000) && (isKeyHeld(16) || isKeyHeld(7) || isKeyHeld(8) || isKeyHeld(9))) {
            if (this.velocityY < 0) {
                this.velocityY = 0;
            }
            this.fracY += this.velocityY * elapsed;
            this.velocityY += i2;
            if (this.velocityY >= 7000) {
                this.velocityY = 7000;
            }
        } else if (((System.currentTimeMillis() - this.startTime) >= 1000) && (isKeyHeld(15) || isKeyHeld(1) || isKeyHeld(2) || isKeyHeld(3))) {
            if (this.velocityY > 0) {
                this.velocityY = 0;
            }
            this.fracY += this.velocityY * elapsed;
            this.velocityY -= i2;
            if (this.velocityY <= -7000) {
                this.velocityY = -7000;
            }
        } else {
            this.velocityY = 0;
        }
        this.fracY += this.velocityY * elapsed;
        // At tileSize 16 the scale is 125000; a capped velocity of 7000 over elapsed 20 adds
        // 280000, which moves 2 pixels and keeps 30000.
        int scale = 2000000 / this.map.tileSize;
        this.cursorX = (this.fracX / scale) + this.cursorX;
        this.fracX %= scale;
        this.cursorY = (this.fracY / scale) + this.cursorY;
        this.fracY %= scale;
        // The old cursor area is redrawn only when the whole-pixel position changed; setCursor
        // then clamps the position and scrolls the view.
        if (!(oldX == this.cursorX && oldY == this.cursorY)) {
            drawCursor(this, oldX, oldY);
        }
        setCursor(this.cursorX, this.cursorY);
    }

}
