/*
 * Part of a full-screen game canvas: it paints whichever screen currentScreen selects (or a
 * loading bar), then overlays up to three text rows. Key presses are recorded as bit flags in
 * keyFlags, beside a second table, frameKeyFlags. Queries on the flags follow keyToAction to other
 * indices until one matches. An order of item indices in dataBytes is built by initOrder, shuffled
 * from clock, shown as wrapped text, and recorded into Hashtables of byte arrays that can be
 * merged, summed or written to a stream. wrapLines does all text wrapping: it fills in "$n"
 * placeholders, then breaks the text to a pixel width.
 */
package com.ixtatec.paparazzi;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint holds lockObject throughout; setKeyFlag and checkFlagChain change keyFlags while holding
 * flagLock.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    volatile boolean running;
    volatile int pauseState;
    private static final int[][] layoutTable;
    private static final String[] labels;
    private static final String[] defaultNames;
    private static final String[] buttonLabels;
    private static final int[] indexTable;
    private static final String[] resourceNames;
    /**
     * Monitor held for the whole of paint, including the text overlay.
     */
    private Object lockObject;
    private Vector commands;
    /**
     * Five scores, highest first once initHighScores has run; labels2 holds the matching names.
     */
    private int[] highScores;

    private Image[] images;
    private String[] emptyStrings;
    private char[][] lines;
    private char[] charBuffer;
    private String[] detailLines;
    /**
     * Three overlay rows drawn in black on white at the top of the screen after every other
     * drawing; a null row leaves its slot empty.
     */
    private char[][] charRows;

    private boolean needsRedraw;
    private int lineHeight;
    private int focusIndex;
    private String[] labels2;
    private int selectedLine;
    private String[] activeStrings;
    private int gameMode;
    private int count;
    private int[] anchorX;
    private int[] blinkTable;
    private int clipX;
    /**
     * Chooses the branch paint takes; a value with no case draws nothing but the overlay.
     */
    private int currentScreen;
    /**
     * Bit 2 changes the scroll limit in setScroll.
     */
    private int flags;
    private int flatItemCount;
    private int clipY;
    private int cursorY2;
    private int clipH;
    private int clipW;
    private int cursorX;
    /** Countdown (ms) before the current tip text is cleared. */
    private int pendingCount;
    private int visibleLines;
    /**
     * Seed for shuffleOrder, so equal clocks give equal orders.
     */
    public long clock;
    public GameUtils canvasPanel;
    public GameUtils focusButton;
    public GameUtils backSprite;
    public int velocityY;
    public int bodyY;
    public int scrollX;
    public int scrollY;
    int slideTime;
    int backgroundColor;
    Object flagLock;
    boolean changed;
    Hashtable cacheA;
    GameUtils codec;
    Hashtable bitmapCache;
    int anim;
    int animB;
    int targetsLeft;
    int cameraX;
    int animTarget;
    int hintKind;
    int comboSum;
    int bonusSum;
    /**
     * Item indices in play order; the first targetsLeft entries are the ones still listed and
     * shuffled, later ones are marked by saveProgress.
     */
    byte[] dataBytes;
    GameUtils currentSprite;
    GameUtils baseSprite;
    boolean headerDirty;
    String saveKey;
    String markerPath;
    boolean thresholdReached;
    /**
     * One entry per key group (23 in all). Bit 1 is set on a press, bit 2 marks a keyFlags hit
     * found by checkFlagChain, and bit 4 stops an entry from counting as a press.
     */
    int[] keyFlags;
    int[] frameKeyFlags;
    String[] itemNames;
    int[] curveX;
    String[] buttonLabels2;
    int orderBase;
    int maxOrder;
    Image splashImage;
    boolean markerState;
    boolean loadingVisible;
    boolean pending;
    boolean ready;
    boolean active;
    /**
     * progress over progressMax sets the loading bar's filled width.
     */
    int progress;
    int progressMax;
    int phase2;
    int bonusTotal;
    int comboCount2;


/**
 * When isEmpty() reports true, draws the screen for currentScreen; otherwise draws the loading
 * view. Any exception while drawing ends the application, and the overlay rows are drawn after
 * that in both cases.
 */
public final void paint(Graphics g) {
    synchronized (lockObject) {
        try {

        if (isEmpty()) {
            switch (currentScreen) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 16:
                case 17:
                case 18:
                case 19:
                case 23:
                case 24:
                case 26:
                case 27:
                case 29:
                case 30:
                case 32:
                case 33:
                case 35:
                case 36:
                case 37:
                case 39:
                case 40:
                case 42:
                case 43:
                case 45:
                case 46:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 57:
                case 58:
                case 66:
                case 68:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                    paintMenu2(g);
                    break;
                case 12:
                case 67:
                case 69:
                    // These screens show the menu over a game view; when needsRedraw is set, the
                    // whole panel is invalidated and the gameMode view is repainted beneath the
                    // menu first.
                    if (needsRedraw) {
                        repaintPanel();
                        changed = true;
                        headerDirty = true;
                        switch (gameMode) {
                            case 15:
                                paintMenu(g);
                                break;
                            case 14:
                                paintWorld(g);
                                break;
                            case 13:
                                paint2(g);
                                break;
                            default:
                                break;
                        }
                    }
                    paintMenu2(g);
                    break;
                case 15:
                    paintMenu(g);
                    break;
                case 14:
                    paintWorld(g);
                    break;
                case 13:
                    paint2(g);
                    break;
                case 55:
                case 56:
                case 65: {
                    // Splash image centred on the background colour; all but 55 add a prompt at the bottom.
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, 128, 128);
                    Image splash = splashImage;
                    if (splash != null) {
                        // Centred on the 128x128 screen: an image 100 pixels wide starts at x =
                        // 14.
                        g.drawImage(splash,
                                (128 - splash.getWidth()) / 2,
                                (128 - splash.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if (currentScreen != 55) {
                        String[] promptLines = wrapText(focusButton, buttonLabels2[25], null, 128);
                        // Lines stack upward from the bottom, ending 2 pixels above it; with
                        // cellWidth 10 and two lines, the first starts at y = 106.
                        int lineY = 128 - focusButton.cellWidth * promptLines.length - 2;
                        for (int i = 0; i < promptLines.length; i++) {
                            focusButton.drawString(g, promptLines[i], 64, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += focusButton.cellWidth;
                        }
                    }
                    break;
                }
                default:
                    break;
            }

        } else {
            // Loading screen with progress bar.
            if (loadingVisible) {
                g.setColor(0x444444);
                g.fillRect(0, 0, 128, 128);
            }
            g.setColor(0xC0C0C0);
            // Frame of the bar; the fill below sits 2 pixels inside it.
            g.drawRect(0, 106, 127, 13);
            g.setColor(0xA0A0A0);
            // Fill width scales from 2 to 124 pixels: progress 1 of 2 gives 122 * 1 / 2 + 2 = 63.
            // A progressMax of 0 throws inside the try, which ends the app.
            g.fillRect(2, 108, 122 * progress / progressMax + 2, 10);
            // The label needs focusButton loaded and loadingVisible set, and it is skipped when
            // hasMultipleUnits() holds and hintKind is 0xFF.
            if ((!hasMultipleUnits() || hintKind != 0xFF) && focusButton != null && loadingVisible) {
                focusButton.drawString(g, buttonLabels2[0], 64, 104, Graphics.BOTTOM | Graphics.HCENTER);
            }

        }
        } catch (Exception ex) {
            // A failure in painting is treated as fatal rather than skipped for one frame.
            Main.instance.destroyApp(true);
        }

        // Text rows drawn on white over everything else.
        if ((charRows[0] != null || charRows[2] != null) && backSprite != null) {
            // Resets any clip left by earlier drawing so the rows cover the full width.
            g.setClip(0, 0, 128, 128);
            int rowY = 0;
            // Each slot advances by one line even when its row is null, so rows keep fixed
            // positions.
            int rowH = backSprite.cellWidth + 1;
            for (int loop = 0; loop < 3; loop++) {
                char[] row = charRows[loop];
                if (row != null) {
                    int w = backSprite.measureChars(row, 0, row.length);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, rowY, w, rowH);
                    g.setColor(0x000000);
                    g.drawChars(row, 0, row.length, 0, rowY, Graphics.TOP | Graphics.LEFT);
                }
                rowY += rowH;
            }
        }
    }
}

    /** Vertical offset that grows quadratically once slideTime passes 1100. */
    final int slideOffset() {
        int elapsed;
        // Nothing is added until slideTime passes 1100; after that the drop grows with the square
        // of the extra time.
        if (1100 >= slideTime) {
            elapsed = 0;
        } else {
            elapsed = slideTime - 1100;
        }
        // For example, viewHeight 160 and slideTime 1500 give elapsed 400 and 160 * 400 * 400 /
        // 160000 = 160, added to bodyY plus half the view height (80).
        return canvasPanel.viewHeight * elapsed * elapsed / 160000 +
                (bodyY +
                canvasPanel.viewHeight / 2);
    }

    /**
     * Fills dataBytes with orderBase up to one below min(codec.cellWidth, maxOrder): cellWidth 12,
     * maxOrder 10, orderBase 2 give the eight values 2..9 and targetsLeft 8. orderBase must not
     * exceed that bound, or the array size is negative.
     */
    public final void initOrder() {
        int total = codec.cellWidth;
        int defaultCount = Math.min(total, maxOrder);
        int minGroup = orderBase;

        // initialize order with natural order
        int poolSize = defaultCount - minGroup;
        dataBytes = new byte[poolSize];
        for (int i = 0; i < dataBytes.length; i++) {
            dataBytes[i] = (byte) (i + minGroup);
        }
        targetsLeft = dataBytes.length;
    }

    public final void clearFlags() {
        // Zeroes all 23 key-group entries, dropping every press and mark.
        for (int i = 0; i < 23; i++)
            keyFlags[i] = 0;
    }


    /** Reset the high score table to its default scores and names. */
    public final void initHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = 2000 * (5 - i);  // 10000,8000,6000,4000,2000
            // Names repeat from defaultNames when it holds fewer than five.
            labels2[i] = defaultNames[i % defaultNames.length];
        }
    }

    public final void shuffleOrder() {
        // Shuffle seeded with clock
        Random rng = new Random(clock);
        int count = targetsLeft;
        // Shuffles only the first targetsLeft entries; with a count of 0 or 1 nothing moves. The same
        // clock value always gives the same order.
        for (int i = 0; i < count - 1; i++) {
            int remaining = count - i;
            // The unsigned shift makes the random value non-negative, so pick is 0..remaining-1
            // and each entry swaps with one at or after it.
            int pick = (rng.nextInt() >>> 1) % remaining;
            // swap
            byte tmp = dataBytes[i];
            dataBytes[i] = dataBytes[i + pick];
            dataBytes[i + pick] = tmp;
        }
    }

    /**
     * Adds countNonZero of every value; each value must be a byte array or the cast throws.
     */
    static int sumTotalSize(Hashtable table) {
        int total = 0;
        Enumeration enumeration = table.elements();
        while (enumeration.hasMoreElements()) {
            total += countNonZero((byte[]) enumeration.nextElement());
        }
        return total;
    }

    /**
     * Adds the lengths of all byte-array values, zero or not.
     */
    static int totalSize(Hashtable table) {
        int total = 0;
        Enumeration enumeration = table.elements();
        while (enumeration.hasMoreElements()) {
            total += ((byte[]) enumeration.nextElement()).length;
        }
        return total;
    }

    /**
     * ORs each delta array into base under the same key. A non-zero byte sets the base entry to 1,
     * and a zero byte never clears one already set.
     */
    static void mergeFlags(Hashtable base, Hashtable delta) {
        Enumeration enumeration = delta.keys();
        while (enumeration.hasMoreElements()) {
            Object topicNum = enumeration.nextElement();
            byte[] sourceFlags = (byte[]) delta.get(topicNum);
            // The base array for this key comes from getOrCreateBytes, given the delta array's
            // length.
            byte[] baseFlags = getOrCreateBytes(base, topicNum, sourceFlags.length);
            for (int i = 0; i < sourceFlags.length; i++) {
                if (sourceFlags[i] != 0) {
                    baseFlags[i] = (byte) 1;
                }
            }
        }
    }

    /**
     * Writes the entry count, then for each entry its String key as UTF and its byte array through
     * GameUtils.writeByteArray. Entries come in Hashtable enumeration order, so the order is not
     * fixed.
     */
    static void writeTable(DataOutputStream out, Hashtable table) {
        try {
            out.writeInt(table.size());
            Enumeration enumeration = table.keys();
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                out.writeUTF((String) key);
                GameUtils.writeByteArray(out, (byte[]) table.get(key));
            }
        } catch (Throwable thrown) {
            // Any failure, including IOException, is handed to rethrow and the result thrown, so
            // callers see no checked exception.
            throw rethrow(thrown);
        }
    }

    /** Whether the cursor's bounds, clipped to the clip rectangle, overlap the computed bounds. */
    public final boolean intersectsClip(int frames) {
        int[] bounded = this.computeBounds();
        int[] active;
        // With no valid index, the cursor counts as empty bounds.
        if (!isIndexInRange()) {
            active = GameUtils.emptyBounds();
        } else {
            // The cell bounds act as left, top, right, bottom. Each edge is clamped to the clip
            // rectangle: clipX 10 and clipW 50 turn 0..80 horizontally into 10..60.
            int[] cell = currentSprite.getCellBounds(cursorX, cursorY2, getAnimFrame());
            cell[0] = cell[0];
            cell[1] = cell[1];
            cell[2] = cell[2];
            cell[3] = cell[3];
            int clipLeft = clipX;
            int clipTop = clipY;
            int clipRight = clipX + clipW;
            int clipBottom = clipY + clipH;
            if (cell[0] < clipLeft) cell[0] = clipLeft;
            if (cell[1] < clipTop) cell[1] = clipTop;
            if (cell[2] > clipRight) cell[2] = clipRight;
            if (cell[3] > clipBottom) cell[3] = clipBottom;
            active = cell;
        }
        return GameUtils.boundsOverlap(bounded, active);
    }

    /**
     * Bit 0x8000000 selects keyFlags instead of frameKeyFlags. An unset entry is looked up
     * again through keyToAction; a hit in keyFlags is marked with bit 2.
     */
    public final boolean checkFlagChain(int rawFlag) {
        // For example, rawFlag 0x8000005 queries keyFlags[5] after first trying frameKeyFlags[5].
        int useFlags = 0;
        // A set 0x8000000 bit selects keyFlags; it is masked off to form the index.
        if ((rawFlag & 0x8000000) != 0) useFlags = 1;
        int index = (rawFlag & 0xF7FFFFFF);
        int[] table = (useFlags == 0) ? frameKeyFlags : keyFlags;

        boolean result = false;
        // A keyFlags query first tries the same index in frameKeyFlags. A hit there returns at once, without
        // marking bit 2.
        if (useFlags != 0 && checkFlagChain(index)) {
            return true;
        }

        // An entry counts when bit 1 is set and bit 4 is not; bit 2 does not matter.
        if ((table[index] & 1) != 0 && (table[index] & 4) == 0)
            result = true;

        if (!result) {
            // keyToAction gives another index to try, or -1 to stop; the keyFlags bit is carried
            // into the recursive query.
            index = keyToAction(index);
            if (index != -1) result = checkFlagChain(index | (rawFlag & 0x8000000));
        }

        if (useFlags != 0 && result) {
            synchronized (flagLock) {
                // index may by now be the remapped one, so bit 2 goes on the last index tried
                // rather than the one asked for.
                keyFlags[index] |= 2;
            }
        }
        return result;
    }

    public final boolean isResolved(int opcode) {
        boolean result = false;
        // An entry of exactly 7 (all three bits) is excluded; otherwise either bit 4 or bit 1
        // resolves it.
        if (frameKeyFlags[opcode] != 7 && ((frameKeyFlags[opcode] & 4) != 0 || (frameKeyFlags[opcode] & 1) != 0))
            result = true;

        if (!result) {
            int joinedWith = keyToAction(opcode);
            // An unresolved opcode follows the keyToAction chain until a match or -1.
            if (joinedWith != -1) result = isResolved(joinedWith);
        }
        return result;
    }

    /**
     * Mode 1 overwrites the entry with 1, clearing bits 2 and 4; any other mode is ORed in, so an
     * entry of 3 with mode 4 becomes 7.
     */
    private void setKeyFlag(int key, int mode) {
        int group;
        if (key >= '0' && key <= '9') {
            // Digits map straight to groups 0-9; no key maps to groups 12 or 13.
            group = key - '0';
        } else {
            // '*' maps to 10 and '#' to 11; the listed negative key codes map to 14-22. Any other
            // key is ignored. keyFlags has 23 entries, per clearFlags.
            switch (key) {
                case -7:
                    group = 22;
                    break;
                case -8:
                    group = 19;
                    break;
                case -1:
                    group = 15;
                    break;
                case -2:
                    group = 16;
                    break;
                case -3:
                    group = 17;
                    break;
                case -4:
                    group = 18;
                    break;
                case -11:
                    group = 20;
                    break;
                case -5:
                    group = 14;
                    break;
                case -6:
                    group = 21;
                    break;
                case 35:
                    group = 11;
                    break;
                case 42:
                    group = 10;
                    break;
                default:
                    group = -1;
                    break;
            }
        }
        synchronized (flagLock) {
            if (group != -1) {
                if (mode != 1) {
                    keyFlags[group] |= mode;
                } else {
                    keyFlags[group] = mode;
                }
            }
        }
    }

    /** Count down the tip timer and clear the tip text when it runs out. */
    public final void updateTipTimer() {
        if (pendingCount > 0) {
            // Falls by a fixed 50 per call: 120 becomes 70, then 20, then -30, clearing the tip on
            // the third call.
            pendingCount -= 50;
            if (pendingCount <= 0) {
                charBuffer = null;
                // The whole panel is invalidated so the cleared tip disappears on the next paint.
                repaintPanel();
            }
        }
    }

    /**
     * Marks the full view as dirty; does nothing before canvasPanel exists.
     */
    public final void repaintPanel() {
        if (canvasPanel != null) {
            canvasPanel.addClipRect(0, 0, canvasPanel.viewWidth, canvasPanel.viewHeight);
        }
    }


    /**
     * Drops the last character of the second detail line; an empty line is left as it is.
     */
    private void removeLastChar() {
        if (detailLines[1].length() > 0) {
            detailLines[1] = detailLines[1].substring(0, detailLines[1].length() - 1);
        }
    }

    /**
     * The panel is invalidated only when the offset actually changes, so repeated equal calls cost
     * nothing.
     */
    public final void setViewSize(int scrollX, int scrollY) {
        if (this.scrollX != scrollX || this.scrollY != scrollY) {
            this.scrollX = scrollX;
            this.scrollY = scrollY;
            if (canvasPanel != null)
                canvasPanel.addClipRect(0, 0, canvasPanel.viewWidth, canvasPanel.viewHeight);
        }
    }

    private void setScroll(int scroll) {
        selectedLine = scroll;
        int limit;
        // With flag bit 2 set, visibleLines rows are kept off the end. For example, flatItemCount 20
        // and visibleLines 5 give a maximum of 15.
        if ((flags & 2) != 0) {
            limit = flatItemCount - visibleLines;
        } else {
            limit = flatItemCount - 1;
        }
        if (selectedLine < 0) selectedLine = 0;
        // This clamp runs last, so when limit is below 0 (fewer items than visibleLines)
        // selectedLine ends at that negative limit.
        if (selectedLine > limit) selectedLine = limit;
        updateScrollLayout();
    }

    /** Advance the cursor along its curve by one update interval. */
    public final void updateCursor(int elapsedMs) {
        // The curve phase advances a fixed 50 per call.
        phase2 += 50;
        int newX;
        int newY;
        if (!isIndexInRange()) {
            // Without a valid index the cursor is parked at -128, -128, above and left of the
            // 128-pixel screen.
            newX = -128;
            newY = -128;
        } else {
            newX = GameUtils.interpolateCurve(curveX, blinkTable, phase2);
            newY = GameUtils.interpolateCurve(curveX, anchorX, phase2);
        }
        if (cursorX != newX || cursorY2 != newY) {
            // The old rectangle is passed to setRegion before the move; this only happens when the
            // position changes.
            setRegion(cursorX, cursorY2, cursorX + currentSprite.visibleCols, cursorY2 + currentSprite.clipCount);
            cursorX = newX;
            cursorY2 = newY;
        }
    }

    /**
     * paddingX is the maximum line width in pixels as measured by font; a null args performs no
     * substitution.
     */
    public final String[] wrapText(GameUtils font, String text, String[] args, int paddingX) {
        char[][] args1 = null;
        if (args != null) {
            args1 = new char[args.length][];
            for (int loop = 0; loop < args.length; loop++)
                args1[loop] = args[loop].toCharArray();
        }

        char textChar[] = text.toCharArray();
        char[][] temp = wrapLines(font, textChar, paddingX, args1);
        String temp2[] = new String[temp.length];
        for (int i = 0; i < temp.length; i++)
            temp2[i] = new String(temp[i]);

        return temp2;
    }

    /**
     * Replaces "$n" with args[n], then breaks the text into lines no wider than
     * paddingX, preferring spaces, then break marks, then soft hyphens.
     */
    public static char[][] wrapLines(GameUtils font, char[] text, int paddingX, char[][] args) {
        // For example "Hi $0!" with args {"Bob"} becomes "Hi Bob!". Only one digit is read, so
        // args beyond index 9 are never used, and a "$" not followed by a valid digit stays as it
        // is.
        if (args != null && args.length > 0) {
            StringBuffer buf = new StringBuffer();
            boolean hasPrepended = false;
            int to = text.length;
            int charsBuffered = 0;
            for (int i = 0; i < to; i++) {
                char c = text[i];
                if (c == '$') {
                    hasPrepended = true;
                } else if (hasPrepended && c >= '0' && c <= '9' && c - '0' < args.length) {
                    // Copies the text up to the '$', leaving the '$' out.
                    int howMany = i - 1 - charsBuffered;
                    if (text.length != 0)
                        buf.append(text, charsBuffered, howMany);

                    hasPrepended = false;
                    char[] ins = args[c - '0'];
                    if (ins.length != 0)
                        buf.append(ins, 0, ins.length);
                    charsBuffered = i + 1;
                } else {
                    hasPrepended = false;
                }
            }

            int howMany = to - charsBuffered;
            if (text.length != 0)
                buf.append(text, charsBuffered, howMany);

            text = new char[buf.length()];
            if (buf.length() != 0)
                buf.getChars(0, buf.length(), text, 0);
        }


        int to = text.length;
        int charsAdded = 0;
        Vector<char[]> lines = new Vector(10);
        // Empty text yields one empty line rather than none.
        if (text.length != 0) {
            StringBuffer buffer = new StringBuffer();


            // Begin Constants
            char BACKQUOTE = (char) 0x82;
            char SHY = (char) 0xAD;
            char SOFTHYPHEN = (char) 0x82;
            char SPC = ' ';

            int candidateAt = 0;
            int candidateIndex = 0;
            for (int i = 0; i < to; i++) {
                char currentChar = text[i];
                boolean doFlush = false;
                // Newlines, SHY and the break marks are kept out of the line buffer but stay in
                // text, where the backward scan below looks for them.
                if (currentChar == '\n' || currentChar == BACKQUOTE || currentChar == SHY || currentChar == SOFTHYPHEN) {

                } else {
                    buffer.append(currentChar);
                }
                // A word ends at a space, a newline or the last character; the trailing space is
                // left out of the measured width.
                if (currentChar == SPC || i == to - 1 || currentChar == '\n') {

                    int wordLen = buffer.length();

                    if (currentChar == SPC) {
                        wordLen--;
                    }

                    char[] word = new char[wordLen];
                    if (wordLen != 0)
                        buffer.getChars(0, wordLen, word, 0);

                    // If the line so far is too wide, it is broken: at the last space that fitted
                    // when there is one, otherwise inside the word.
                    if (font.measureChars(word, 0, wordLen) > paddingX) {
                        if (candidateIndex == 0) {

                            boolean hasShyCandidate = false;
                            int keptChars = 0;
                            for (int backCharsOffset = 0; backCharsOffset < i - charsAdded - candidateIndex; backCharsOffset++) {
                                char back = text[i - backCharsOffset];
                                if (back != BACKQUOTE && back != SOFTHYPHEN && back != SHY) {
                                    keptChars++;
                                } else if (back == SHY) {
                                    char[] NEXT = {'-'};
                                    if (paddingX - font.measureChars(NEXT, 0, NEXT.length) >= font.measureChars(word, 0, buffer.length() - keptChars)) {
                                        int newDelFrom = buffer.length() - keptChars;
                                        int newDelTo = buffer.length();
                                        buffer.delete(newDelFrom, newDelTo);
                                        hasShyCandidate = true;
                                        i -= backCharsOffset;
                                        buffer.append('-');
                                        break;
                                    }
                                } else if (font.measureChars(word, 0, buffer.length() - keptChars) <= paddingX) {
                                    hasShyCandidate = true;

                                    i -= backCharsOffset;
                                    int newDelFrom = buffer.length() - keptChars;
                                    int newDelTo = buffer.length();
                                    buffer.delete(newDelFrom, newDelTo);
                                    break;
                                }
                            }

                            // With no usable mark, the word is cut wherever the measured width
                            // exceeds paddingX.
                            if (!hasShyCandidate) {
                                for (int deleteIndex = candidateIndex; deleteIndex < buffer.length() - candidateAt - 1; deleteIndex++) {
                                    if (font.measureChars(word, 0, deleteIndex) > paddingX) {
                                        int newDelFrom = deleteIndex - 1;
                                        int newDelTo = i - charsAdded + 1;
                                        buffer.delete(newDelFrom, newDelTo);
                                        i = charsAdded + deleteIndex - 1;
                                    }
                                }
                            }
                        } else {
                            // Rewinds to the last fitting space and drops what followed it, so
                            // that word starts the next line.
                            i = candidateIndex;
                            buffer.delete(candidateAt, buffer.length());
                        }
                        doFlush = true;
                    } else if (i == to - 1 || currentChar == '\n') {
                        doFlush = true;
                    } else {
                        // Remembers this fitting space as the fallback break point.
                        candidateAt = buffer.length() - 1;
                        candidateIndex = i;

                    }

                }

                if (doFlush) {
                    int bufferlen = buffer.length();
                    char[] bufferlen2 = new char[bufferlen];
                    if (bufferlen != 0)
                        buffer.getChars(0, bufferlen, bufferlen2, 0);
                    candidateAt = 0;
                    // charsAdded limits later backward scans to the current line.
                    charsAdded = i + 1;
                    buffer = new StringBuffer();
                    candidateIndex = 0;
                    lines.addElement(bufferlen2);
                }
            }
        } else {
            lines.addElement(text);
        }
        char[][] linesText = new char[lines.size()][];
        for (int i = 0; i < lines.size(); i++)
            linesText[i] = lines.elementAt(i);

        return linesText;
    }

    /**
     * Builds "A, B, C" from itemNames for the first targetsLeft entries of dataBytes. The
     * delimiter label is appended only to the end of each partial list, never to the full one.
     */
    public final void buildOrderText() {
        String delim = buttonLabels2[27];
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < targetsLeft; i++) {
            if (i != 0)
                buf.append(", ");
            buf.append(itemNames[dataBytes[i]]);
            String startDelim = i != targetsLeft - 1 ? delim : "";
            char textChar[] = (buf.toString() + startDelim).toCharArray();

            char[][] newLines = wrapLines(baseSprite, textChar, 113, null);
            // Each longer list replaces lines only while it wraps to at most two lines of 113
            // pixels, so a list that would need three lines leaves the last one that fitted.
            if (newLines.length <= 2) {
                lines = newLines;
            }
        }
        headerDirty = true;
    }

    /** Adds the round's totals and marks the items played this round in the saved tables. */
    final void saveProgress() {
        // Set once either counter reaches 3; it is never cleared here.
        if (Math.max(anim, animB) >= 3) {
            thresholdReached = true;
        }
        comboSum += comboCount2;
        bonusSum += bonusTotal;
        // Flags are indexed by item number, so the array is sized by codec.cellWidth, the same
        // upper bound initOrder uses.
        byte[] userFlags = getOrCreateBytes(cacheA, saveKey, codec.cellWidth);
        byte[] possible = dataBytes;
        int loop = targetsLeft;
        int count = getVisibleCount();
        // Marks the saved flag for the entries from targetsLeft up to getVisibleCount().
        while (loop < count) {
            int index = possible[loop];
            userFlags[index] = 1;
            loop++;
        }

        if (markerPath != null) {
            Hashtable TEMP = new Hashtable();
            // Because mergeFlags only sets bytes, a false markerState never clears a 1 already
            // stored under markerPath.
            if (!markerState)
                TEMP.put(markerPath, new byte[]{0});
            else
                TEMP.put(markerPath, new byte[]{1});
            mergeFlags(bitmapCache, TEMP);
        }
    }

}
