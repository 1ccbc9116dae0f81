/*
 * A game canvas that keeps the program's progress marks, map view, menu cursor, text entry and
 * pause handshake, and draws the related text and borders. Progress is held in Hashtables that map
 * String keys to byte arrays of marks: mergeMarks ORs new marks in, writeTable and readTable move
 * whole tables through data streams, and getSaveData reduces them to fourteen 0/1 flags. The map
 * is rebuilt from the camera offsets in rebuildGrid, and later camera moves only mark the whole
 * view for redraw. Key presses feed both a '#'-started code matcher and handleKey. requestPause
 * and resumeLoop pass a small state value in pauseRequest under the canvas monitor.
 */
package com.ixtatec.paparazzi;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Key events, drawing helpers and saved state all live on this one canvas, so the instance fields
 * below are shared by every method.
 */
public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    volatile boolean running;
    /**
     * Pause handshake state: requestPause sets 1; resumeLoop turns 1 into 3, leaves 3 as it is,
     * and resets any other value to 0 with a notifyAll.
     */
    volatile int pauseRequest;
    private static final int[] valueTable;
    private static final String[] resourceNames;
    private static final int[][] layoutTable;
    private static final String[] imageNames;
    private static final int[][] frameTable;
    private static final int[] offsetTable;
    private static final String[] defaultScoreNames;
    private static final String[] soundNames;
    private static final String[] menuTexts;
    private static final String[] helpTexts;
    private static final String[] captionTexts;
    private static final String[] messageTexts;
    private static final String[] labelTexts;
    public static final String mainMenuTitle;
    public static final String SKIN_PATH_3;
    public static final String aboutText;
    public static final String helpText;
    public static final String SKIN_PATH_1;
    public static final boolean debugMode;
    public static final String speechTitle;
    public int screenHeight;
    public int screenWidth;
    private static int[] fadeSteps;
    private static int[] defaultPalette;
    private static Image cornerBL;
    public static boolean paused;
    /**
     * Countdown in milliseconds, shared by all instances; tickCountdown lowers it and isTimeUp
     * reports true once it drops below zero.
     */
    static int countdownTime;
    private int[][] gridData;
    private Vector keyCodes;
    private StringBuffer keyBuffer;
    private int animState;
    private String[][] entryLabels;
    private Image[] entryIcons;
    private short[] pendingData;
    private int cursorIndex;
    private int[] frameBounds;
    private char[] pendingText;
    private boolean confirmed;
    private int[] slotValues;
    private int stateIndex;
    private boolean canScrollUp;
    private int[] highScores;
    private String[] textLines;
    private BitmapFont titleFont;
    private int menuState;
    private int menuIndex;
    private String[] highScoreNames;
    private int scrollOffset;
    private int anchorY;
    private int[] colors;
    private int[] pathX;
    private int[] pathFrames;
    private int anchorX;
    private String[] entryText;
    private boolean autoScroll;
    private int[] entryValues;
    private int[] groupSizes;
    private boolean upperCase;
    private int menuMode;
    private int maxCodeLength;
    private int fadeLevel;
    private int itemCount;
    private int cursor;
    private int hintX;
    private int fallback;
    private int matchedCode;
    private int hintY;
    private int flags;
    private int visibleRows;
    private int musicTrack;
    private int hintTimer;
    private int entryCount;
    private int target;
    private int backTarget;
    public BitmapFont[] fonts;
    public BitmapFont textFont;
    public BitmapFont[] spriteSheets;
    public BitmapFont map;
    public long randomSeed;
    public String centerText;
    public String leftLabel;
    public String messageBody;
    public String[] iconPaths;
    public int[] mapData;
    public String[] helpLines;
    public int cameraY;
    public int barY;
    public int viewTop;
    public int cameraX;
    BitmapFont stageMap;
    Hashtable imageCache;
    byte[] unlockFlags;
    byte[] order;
    Hashtable counters;
    int stageIndex;
    Image leftIcon;
    Image rightIcon;
    int orderLength;
    int bonusCount;
    int languageIndex;
    Hashtable actionTables;
    String topText;
    Hashtable targetTable;
    String middleText;
    String bottomText;
    int[] keyTimes;
    BitmapFont animSet;
    boolean finished2;
    Image barImage;
    boolean reachedGoal;
    int timeCentis;
    boolean checkpointed;
    boolean finished3;
    Image tileImage;
    String[] languages;
    boolean noDeaths;
    boolean lost;
    boolean textDirty;
    String[] menuLabels;
    int[] keyStates;
    int orderStart;
    int elapsed;
    int orderEnd;
    int score;

    /**
     * Each of the fourteen bytes is 1 or 0. Bytes 0, 3 and 4 are thresholds on the number of set
     * marks (at least 1, 5 or 20). Byte 5 is 1 if any single array in actionTables has every byte
     * set. Bytes 6, 10, 11 and 13 need finished2 and every byte of the named table set, e.g. 7 set
     * marks out of 9 bytes in total gives 0.
     */
    public final byte[] getSaveData() {
        byte[] result = new byte[14];
        result[0] = (byte) (countSetBytes(this.imageCache) >= 1 ? 1 : 0);
        result[1] = (byte) (this.reachedGoal ? 1 : 0);
        result[2] = (byte) (this.checkpointed ? 1 : 0);
        result[3] = (byte) (countSetBytes(this.actionTables) >= 5 ? 1 : 0);
        result[4] = (byte) (countSetBytes(this.actionTables) >= 20 ? 1 : 0);
        boolean bool = false;
        // Stops at the first fully set array; an empty actionTables leaves byte 5 at 0.
        Enumeration enumeration = this.actionTables.elements();
        while( true ) {
            if( !enumeration.hasMoreElements() ) {
                break;
            }
            byte[] marks = (byte[]) enumeration.nextElement();
            if( countNonZero(marks) == marks.length ) {
                bool = true;
                break;
            }
        }
        result[5] = (byte) (bool ? 1 : 0);
        result[6] = (byte) ((this.finished2 && countSetBytes(this.actionTables) == totalLength(this.actionTables)) ? 1 : 0);
        result[7] = (byte) (this.finished2 ? 1 : 0);
        result[8] = (byte) (this.lost ? 1 : 0);
        result[9] = (byte) (this.finished3 ? 1 : 0);
        result[10] = (byte) ((this.finished2 && countSetBytes(this.targetTable) == totalLength(this.targetTable)) ? 1 : 0);
        result[11] = (byte) ((this.finished2 && countSetBytes(this.counters) == totalLength(this.counters)) ? 1 : 0);
        result[12] = (byte) (this.noDeaths ? 1 : 0);
        result[13] = (byte) ((this.finished2 && countSetBytes(this.imageCache) == totalLength(this.imageCache)) ? 1 : 0);
        return result;
    }

    /**
     * Sums the non-zero bytes over every array in the table; an empty table gives 0. Values must
     * be byte arrays, or the cast throws.
     */
    static int countSetBytes( Hashtable table ) {
        int count = 0;
        Enumeration enumeration = table.elements();
        while( enumeration.hasMoreElements() ) {
            count += countNonZero((byte[]) enumeration.nextElement());
        }
        return count;
    }

    /**
     * Counts every byte slot, set or not, so comparing it with countSetBytes tells whether a table
     * is fully marked.
     */
    static int totalLength( Hashtable table ) {
        int total = 0;
        Enumeration enumeration = table.elements();
        while( enumeration.hasMoreElements() ) {
            total += ((byte[]) enumeration.nextElement()).length;
        }
        return total;
    }

    /**
     * Layout is the entry count as an int, then for each entry its key as UTF and its array
     * through writeByteArray. Keys must be Strings. Any exception is passed to rethrow, so callers
     * see an unchecked throw.
     */
    static void writeTable( DataOutputStream stream, Hashtable table ) {
        try {
            stream.writeInt(table.size());
            Enumeration enumeration = table.keys();
            while( enumeration.hasMoreElements() ) {
                Object key = enumeration.nextElement();
                stream.writeUTF((String) key);
                writeByteArray(stream, (byte[]) table.get(key));
            }
        } catch( Throwable thrown ) {
            throw rethrow(thrown);
        }
    }

    /**
     * Marks are only ever added: a source byte that is non-zero sets the target byte to 1, and a
     * zero never clears one. The target buffer for each key comes from getOrCreateBuffer, given
     * the source array's length.
     */
    static void mergeMarks( Hashtable target, Hashtable source ) {
        Enumeration enumeration = source.keys();
        while( enumeration.hasMoreElements() ) {
            Object key = enumeration.nextElement();
            byte[] sourceMarks = (byte[]) source.get(key);
            byte[] targetMarks = getOrCreateBuffer(target, key, sourceMarks.length);
            for( int i = 0; i < sourceMarks.length; i++ ) {
                if( sourceMarks[i] != 0 ) {
                    targetMarks[i] = 1;
                }
            }
        }
    }

    /**
     * The old map is dropped and System.gc runs before the new BitmapFont is built, so the old
     * grid can be reclaimed before the new one is allocated. The grid origin is the camera
     * position divided by the cell size, e.g. cameraX 100 with cellWidth 16 gives first column 6.
     * After that, each of the cellCols by cellRows cells from that origin is filled.
     */
    public final void rebuildGrid( int unused, int viewTop, int width, int height ) {
        this.map = null;
        System.gc();
        this.viewTop = viewTop;
        this.map = new BitmapFont(this.spriteSheets, this.fonts, this.mapData, width, height);
        BitmapFont bf = this.map;
        int offsetX = this.cameraX;
        int offsetY = this.cameraY;
        int firstCol = offsetX / bf.cellWidth;
        int firstRow = offsetY / bf.cellHeight;
        bf.originX = firstCol;
        int col = firstCol;
        bf.originY = firstRow;
        for( ; col < bf.cellCols + firstCol; col++ ) {
            for( int row = firstRow; row < bf.cellRows + firstRow; row++ ) {
                bf.fillCell(col, row);
            }
        }
    }

    /**
     * Moves along the keyframed path by delta time units. Outside the key time range the anchor is
     * parked at (-screenWidth, -screenHeight), off screen.
     */
    public final void scrollBy( int delta ) {
        this.timeCentis += delta;
        int x;
        int y;
        if( isInRange() ) {
            x = interpolate(this.keyTimes, this.pathX, this.timeCentis);
            y = interpolate(this.keyTimes, this.frameBounds, this.timeCentis);
        } else {
            x = -this.screenWidth;
            y = -this.screenHeight;
        }
        // The old rectangle is passed to drawPanel before the anchor is updated, so the area at
        // the previous position is redrawn; when nothing moves, no redraw is asked for.
        if( this.anchorX != x || this.anchorY != y ) {
            drawPanel(this.anchorX, this.anchorY, this.anchorX + this.animSet.frameWidth, this.anchorY + this.animSet.viewWidth);
            this.anchorX = x;
            this.anchorY = y;
        }
    }

    public final void keyPressed( int keyCode ) {
        if( !paused ) {
            // '#' starts a new key-code sequence that is matched against the known codes
            if( keyCode == 35 ) {
                this.keyBuffer = new StringBuffer();
            }
            if( this.keyBuffer != null ) {
                // Digits are appended only while the buffer is shorter than maxCodeLength, while
                // '*' and '#' are appended at any length. Any other key ends the sequence. A match
                // stores the index of the code in keyCodes and clears the buffer.
                if( this.keyBuffer.length() < this.maxCodeLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35 ) {
                    this.keyBuffer.append((char) keyCode);
                    int index = this.keyCodes.indexOf(this.keyBuffer.toString());
                    if( index != -1 ) {
                        this.keyBuffer = null;
                        this.matchedCode = index;
                    }
                } else {
                    this.keyBuffer = null;
                }
            }
            System.currentTimeMillis();
            // Every unpaused key press also goes to handleKey with 1; keyReleased passes 2.
            handleKey(keyCode, 1);
        }
    }

    /**
     * Unless upperCase is set, 'A' to 'Z' are shifted by 32 to lower case, e.g. 'Q' becomes 'q'.
     * The character is added to the end of entryText[1].
     */
    private void appendChar( char c ) {
        if( !this.upperCase && c >= 'A' && c <= 'Z' ) {
            c += 32;
        }
        StringBuffer buffer = new StringBuffer();
        String[] entryText = this.entryText;
        entryText[1] = buffer.append(entryText[1]).append(c).toString();
    }

    /**
     * Formats as minutes and seconds, with a tens-of-minutes digit only from ten minutes up, e.g.
     * 754000 gives 1, 2, ':', 75 % 6 = 3 and 754 % 10 = 4, that is "12:34". Minutes wrap after 99.
     */
    public static String formatTime( int millis ) {
        StringBuffer buffer = new StringBuffer();
        if( millis >= 600000 ) {
            buffer.append((millis / 600000) % 10);
        }
        buffer.append((millis / 60000) % 10);
        buffer.append(':');
        buffer.append((millis / 10000) % 6);
        buffer.append((millis / 1000) % 10);
        return buffer.toString();
    }

    /**
     * The time text is refreshed only when the whole-second count changes, e.g. 5100 minus 200
     * goes from 5 to 4 and calls updateTimeText, while 5100 minus 50 does not.
     */
    public static void tickCountdown( int amount ) {
        int seconds = countdownTime / 1000;
        countdownTime -= amount;
        if( seconds != countdownTime / 1000 ) {
            updateTimeText();
        }
    }

    /**
     * The score never drops below zero; a penalty larger than the score leaves 0.
     */
    public final void addScore( int amount ) {
        this.score += amount;
        if( this.score < 0 ) {
            this.score = 0;
        }
    }

    /**
     * Only the first call after confirmed is cleared takes effect. target must be stored before
     * currentValue is read, because currentValue selects its entry by target. A set bit 24 in that
     * value turns canScrollUp off.
     */
    private void confirmTarget( int target ) {
        if( !this.confirmed ) {
            this.target = target;
            this.confirmed = true;
            if( (currentValue() >>> 24 & 1) != 0 ) {
                this.canScrollUp = false;
            }
        }
    }

    /**
     * With flag bit 2 set, the cursor is a scroll position and stops at itemCount - visibleRows,
     * e.g. 10 items with 4 visible rows give 6. Otherwise it stops at the last item. Out-of-range
     * requests are clamped, not rejected.
     */
    private void setCursor( int cursor ) {
        this.cursor = cursor;
        int last;
        if( (this.flags & 2) != 0 ) {
            last = this.itemCount - this.visibleRows;
        } else {
            last = this.itemCount - 1;
        }
        if( this.cursor < 0 ) {
            this.cursor = 0;
        }
        if( this.cursor > last ) {
            this.cursor = last;
        }
        layoutItems();
    }

    /**
     * Nothing happens if the index is unchanged. Menu labels and help lines are reloaded only if
     * they had been loaded before, and the locale is loaded only when more than one language
     * exists.
     */
    public final void setLanguage( int index ) {
        if( this.languageIndex != index ) {
            this.languageIndex = index;
            if( this.menuLabels != null ) {
                this.menuLabels = null;
                reloadMenuLabels();
            }
            if( this.helpLines != null ) {
                this.helpLines = null;
                reloadHelpLines();
            }
            if( hasMultipleLanguages() ) {
                BitmapFont.loadLocale(Main.instance, currentLanguage());
            }
        }
    }

    public final boolean isKeyHeld( int index ) {
        boolean bool;
        // Bit 4 or bit 1 marks a held key, except for the exact value 7. Otherwise the answer comes
        // from the entry findEntry returns, and -1 ends the search.
        if( this.keyStates[index] != 7 && ((this.keyStates[index] & 4) != 0 || (this.keyStates[index] & 1) != 0) ) {
            bool = true;
        } else {
            bool = false;
        }
        if( !bool ) {
            int parent = findEntry(index);
            if( parent != -1 ) {
                return isKeyHeld(parent);
            }
        }
        return bool;
    }

    /**
     * The walk steps one item at a time until the group differs from the start group, so a step of
     * -1 stops on the last item of the previous group. If it comes back to the start, for example
     * with a single group, the cursor does not move. Without flag bit 1 it is a plain clamped
     * step.
     */
    private void moveCursor2( int step ) {
        if( (this.flags & 1) != 0 ) {
            // Jump to the first item of the neighbouring group, wrapping around
            int next = this.cursor;
            int start = this.cursor;
            while( true ) {
                // Adding itemCount keeps the index non-negative for step -1, e.g. cursor 0 of 10
                // gives 9.
                next = (next + step + this.itemCount) % this.itemCount;
                if( findGroup(next) != findGroup(start) ) {
                    break;
                }
                if( start == next ) {
                    return;
                }
            }
            setCursor(next);
            return;
        }
        setCursor(this.cursor + step);
    }

    /**
     * Walks the running total of groupSizes, e.g. sizes {3, 2} put item 4 in group 1. It returns
     * -1 for an item past the last group.
     */
    private int findGroup( int item ) {
        int end = 0;
        for( int group = 0; group < this.entryCount; group++ ) {
            end += this.groupSizes[group];
            if( item < end ) {
                return group;
            }
        }
        return -1;
    }

    /**
     * Only bytes exactly equal to 1 count.
     */
    public final int countUnlocked() {
        int count = 0;
        for( int i = 0; i < this.unlockFlags.length; i++ ) {
            if( this.unlockFlags[i] == 1 ) {
                count++;
            }
        }
        return count;
    }

    private static int countNonZero( byte[] bytes ) {
        int count = 0;
        for( int i = 0; i < bytes.length; i++ ) {
            if( bytes[i] != 0 ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares only over the length of first, so second must be at least that long. Equal prefixes
     * give -1.
     */
    static int firstDifference( byte[] first, byte[] second ) {
        for( int i = 0; i < first.length; i++ ) {
            if( first[i] != second[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The whole view is marked for redraw only when the camera really moves, and only once a map
     * exists.
     */
    public final void setOffsets( int cameraX, int cameraY ) {
        if( this.cameraX != cameraX || this.cameraY != cameraY ) {
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            if( this.map != null ) {
                this.map.markRect(0, 0, this.map.viewWidth, this.map.viewHeight);
            }
        }
    }

    public final void repaintMap() {
        if( this.map != null ) {
            this.map.markRect(0, 0, this.map.viewWidth, this.map.viewHeight);
        }
    }

    /**
     * The player is closed first, whatever the pause state.
     */
    public final synchronized void requestPause() {
        closePlayer();
        // Only moves to 1 while running is set and the request is not already 2.
        if( this.running && this.pauseRequest != 2 ) {
            this.pauseRequest = 1;
        }
    }

    /**
     * synchronized is needed so that notifyAll is called while holding the monitor that waiting
     * threads use.
     */
    public final synchronized void resumeLoop() {
        if( this.pauseRequest != 1 ) {
            if( this.pauseRequest != 3 ) {
                this.pauseRequest = 0;
                this.notifyAll();
            }
            return;
        }
        this.pauseRequest = 3;
    }

    /**
     * The map is repainted only if a hint was still showing, so clearing an already empty hint
     * costs nothing.
     */
    public final void clearLabels() {
        if( this.hintTimer > 0 ) {
            repaintMap();
        }
        this.hintTimer = 0;
        this.pendingText = null;
    }

    /**
     * Never returns null: a missing title is replaced once and kept.
     */
    public final String getTitle() {
        if( this.centerText == null ) {
            this.centerText = "";
        }
        return this.centerText;
    }

    // Index 255 falls back to the first language
    public final String currentLanguage() {
        if( this.languageIndex != 255 ) {
            return this.languages[this.languageIndex];
        }
        return this.languages[0];
    }

    /**
     * While canScrollUp is set and fadeLevel is below 8, a confirmed choice is still reported as
     * not confirmed, so the caller waits for the fade to end.
     */
    public final boolean isConfirmed() {
        if( this.canScrollUp && this.fadeLevel < 8 ) {
            return false;
        }
        return this.confirmed;
    }

    /**
     * The shift grows in eighths of the screen width, e.g. 240 wide at fadeLevel 4 gives 120.
     */
    private int computeShift() {
        if( !this.autoScroll && !this.canScrollUp ) {
            return 0;
        }
        return this.screenWidth * this.fadeLevel / 8;
    }

    /**
     * target -1 selects backTarget and -2 selects fallback. Any other target must fall inside the
     * groups, because a -1 from findGroup would be used as an array index.
     */
    private int currentValue() {
        if( this.target != -1 ) {
            if( this.target != -2 ) {
                return this.entryValues[findGroup(this.target)];
            }
            return this.fallback;
        }
        return this.backTarget;
    }

    final int computeCameraX() {
        int late;
        if( 1100 < this.elapsed ) {
            late = this.elapsed - 1100;
        } else {
            late = 0;
        }
        // Quadratic offset once elapsed passes 1100, e.g. viewHeight 200 and elapsed 1500 give
        // late 400 and 200*400*400/160000 = 200, added to viewTop + 100. The int product
        // overflows once viewHeight*late*late passes 2^31, e.g. late above about 3276 for
        // viewHeight 200.
        return (this.map.viewHeight * late * late) / 160000 + (this.viewTop + this.map.viewHeight / 2);
    }

    /**
     * Fills order with consecutive indices from orderStart up to the smaller of the stage map's
     * cellHeight and orderEnd, e.g. start 2, end 10 and cellHeight 6 give {2, 3, 4, 5}. Values are
     * stored as bytes, so any above 127 read back negative.
     */
    public final void buildOrder() {
        int i = 0;
        this.order = new byte[Math.min(this.stageMap.cellHeight, this.orderEnd) - this.orderStart];
        for( ; i < this.order.length; i++ ) {
            this.order[i] = (byte) (i + this.orderStart);
        }
        this.orderLength = this.order.length;
    }

    /**
     * The same randomSeed always gives the same order. The >>> 1 clears the sign bit so the
     * remainder is never negative. Each position i swaps with one at or after it, e.g. orderLength
     * 4 at i = 1 picks an offset of 0 to 2.
     */
    public final void shuffleOrder() {
        Random random = new Random(this.randomSeed);
        for( int i = 0; i < this.orderLength - 1; i++ ) {
            int offset = (random.nextInt() >>> 1) % (this.orderLength - i);
            byte swap = this.order[i];
            this.order[i] = this.order[i + offset];
            this.order[i + offset] = swap;
        }
    }

    /**
     * Sets five default scores from 10000 down to 2000 in steps of 2000, and cycles through
     * defaultScoreNames if there are fewer than five.
     */
    public final void initLabels() {
        for( int i = 0; i < 5; i++ ) {
            this.highScores[i] = (5 - i) * 2000;
            this.highScoreNames[i] = defaultScoreNames[i % defaultScoreNames.length];
        }
    }

    /**
     * While paused, only key code 53 is acted on: it clears paused and resumes through showNotify.
     * Releases are not passed to handleKey during a pause.
     */
    public final void keyReleased( int keyCode ) {
        if( paused ) {
            if( keyCode == 53 ) {
                paused = false;
                showNotify();
                return;
            }
        } else {
            handleKey(keyCode, 2);
        }
    }

    /**
     * When the hint time runs out, the text is dropped and the map is repainted so the hint
     * disappears.
     */
    public final void reduceTimer( int elapsed ) {
        if( this.hintTimer > 0 ) {
            this.hintTimer -= elapsed;
            if( this.hintTimer <= 0 ) {
                this.pendingText = null;
                repaintMap();
            }
        }
    }

    /**
     * Format is an int length and then that many bytes. A zero length gives null rather than an
     * empty array. Read failures go through rethrow.
     */
    public static byte[] readBytes( DataInput input ) {
        try {
            int length = input.readInt();
            if( length != 0 ) {
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                return bytes;
            }
            return null;
        } catch( Throwable thrown ) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only the two operator community values "SPR" and "NXT" get fadeSteps; every other value gets
     * defaultPalette.
     */
    public static int[] getPalette() {
        if( !getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT") ) {
            return defaultPalette;
        }
        return fadeSteps;
    }

    /**
     * Resumes only when the game is not paused by the player, so a paused game stays stopped after
     * the canvas is shown again.
     */
    public final void showNotify() {
        if( !paused ) {
            resumeLoop();
        }
    }

    public final boolean hasNoData() {
        if( this.pendingData != null ) {
            return false;
        }
        return true;
    }

    public final void paintTop( Graphics graphics ) {
        setClipRect(graphics, 0, this.viewTop);
    }

    public final void drawCursor( Graphics graphics ) {
        paintBorders(graphics, 0, this.viewTop, 0);
    }

    /**
     * True until elapsed reaches 1500.
     */
    public final boolean inStartPhase() {
        if( this.elapsed >= 1500 ) {
            return false;
        }
        return true;
    }

    /**
     * True until elapsed reaches 100.
     */
    public final boolean inIntroPhase() {
        if( this.elapsed >= 100 ) {
            return false;
        }
        return true;
    }

    public final boolean hasMultipleLanguages() {
        if( this.languages.length > 1 ) {
            return true;
        }
        return false;
    }

    public static boolean isDemoMode() {
        // Only the exact property value "Y" turns demo mode on; a missing property means off.
        String property = ((MIDlet) Main.instance).getAppProperty("UNITYDEMOMODE");
        if( property != null && property.equals("Y") ) {
            return true;
        }
        return false;
    }

    public static int getCommunityTitleIndex() {
        // The same two operator values give text 71 instead of 89.
        if( !getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT") ) {
            return 89;
        }
        return 71;
    }

    /**
     * Does nothing when the entry text is already empty.
     */
    private void removeLastChar() {
        if( this.entryText[1].length() > 0 ) {
            this.entryText[1] = this.entryText[1].substring(0, this.entryText[1].length() - 1);
        }
    }

    /**
     * A track of -1 means no music is pending.
     */
    public final void applyPending() {
        if( this.musicTrack != -1 ) {
            playMusic(this.musicTrack);
        }
    }

    /**
     * The hint's map position is turned into a screen position by subtracting the camera and then
     * adding the caller's offset.
     */
    final void drawPending( Graphics graphics, int x, int y ) {
        if( this.pendingText != null ) {
            this.textFont.drawChars(graphics, this.pendingText, 0, this.pendingText.length, this.hintX - this.cameraX + x, this.hintY - this.cameraY + y, 0);
        }
    }

    /**
     * Entries beyond the capacity of entryValues are dropped without notice. The four arrays are
     * filled at the same index, so they must be at least as long as entryValues.
     */
    public final void addEntry( String text, String[] labels, int value, Image icon ) {
        if( this.entryCount < this.entryValues.length ) {
            this.entryText[this.entryCount] = text;
            this.entryLabels[this.entryCount] = labels;
            this.entryValues[this.entryCount] = value;
            this.entryIcons[this.entryCount] = icon;
            this.entryCount++;
        }
    }

    /**
     * textDirty is raised only when the text really changes, so setting the same text again causes
     * no redraw.
     */
    public final void setTopText( String topText ) {
        if( !stringsEqual(this.topText, topText) ) {
            this.topText = topText;
            this.textDirty = true;
        }
    }

    public final void setMiddleText( String middleText ) {
        if( !stringsEqual(this.middleText, middleText) ) {
            this.middleText = middleText;
            this.textDirty = true;
        }
    }

    public final void setBottomText( String bottomText ) {
        if( !stringsEqual(this.bottomText, bottomText) ) {
            this.bottomText = bottomText;
            this.textDirty = true;
        }
    }

    /**
     * False for a negative or too large index, a missing iconPaths array or an empty slot.
     */
    public final boolean hasEntry( int index ) {
        if( index >= 0 && this.iconPaths != null && index < this.iconPaths.length && this.iconPaths[index] != null ) {
            return true;
        }
        return false;
    }

    /**
     * The path is active from time 0 up to and including the last key time.
     */
    private boolean isInRange() {
        if( this.keyTimes != null && this.timeCentis >= 0 && this.timeCentis <= this.keyTimes[this.keyTimes.length - 1] ) {
            return true;
        }
        return false;
    }

    /**
     * A countdown of exactly zero is not yet over.
     */
    public static boolean isTimeUp() {
        if( countdownTime < 0 ) {
            return true;
        }
        return false;
    }

    /**
     * The bar shows in eighths of its image height, e.g. a 40 pixel bar at fadeLevel 2 shows 10.
     */
    private int getBarHeight() {
        if( this.barImage != null ) {
            return this.fadeLevel * this.barImage.getHeight() / 8;
        }
        return 0;
    }

    /**
     * Anchor 20 is TOP | LEFT, and tiles are repeated to cover the whole screen, clipping at the
     * right and bottom edges.
     */
    private void paintTiles( Graphics graphics ) {
        if( this.tileImage != null ) {
            for( int x = 0; x < this.screenWidth; x += this.tileImage.getWidth() ) {
                for( int y = 0; y < this.screenHeight; y += this.tileImage.getHeight() ) {
                    graphics.drawImage(this.tileImage, x, y, 20);
                }
            }
        }
    }

    /**
     * The left label is anchored at TOP | LEFT (20) two pixels from the left edge, and the message
     * at TOP | RIGHT (24) two pixels from the right edge.
     */
    public final void paintLabels( Graphics graphics, int offsetY ) {
        BitmapFont bf = this.textFont;
        int y = this.screenHeight - getRowStart() + offsetY;
        if( this.leftLabel != null ) {
            bf.drawString(graphics, this.leftLabel, 2, y, 20);
        }
        if( this.messageBody != null ) {
            bf.drawString(graphics, this.messageBody, this.screenWidth - 2, y, 24);
        }
    }

    /**
     * Fills in black each strip of the view that the map does not cover, e.g. cameraX -10 gives a
     * 10 pixel strip on the left. The right and bottom strips are what is left of the view past
     * the map's textWidth and lineSpacing.
     */
    public final void paintBorders( Graphics graphics, int left, int top, int unused ) {
        graphics.setColor(0);
        if( this.cameraX < 0 ) {
            graphics.fillRect(left, top - this.cameraY, -this.cameraX, this.map.lineSpacing);
        }
        int rightGap = this.map.viewWidth - (-this.cameraX + this.map.textWidth);
        if( rightGap > 0 ) {
            graphics.fillRect(left + this.map.viewWidth - rightGap, top - this.cameraY, rightGap, this.map.lineSpacing);
        }
        if( this.cameraY < 0 ) {
            graphics.fillRect(left, top, this.map.viewWidth, -this.cameraY);
        }
        int bottomGap = this.map.viewHeight - (-this.cameraY + this.map.lineSpacing);
        if( bottomGap > 0 ) {
            graphics.fillRect(left, top + this.map.viewHeight - bottomGap, this.map.viewWidth, bottomGap);
        }
    }

    // Draws the first `count` lines from the top; `start` is not used
    public static void drawLines( Graphics graphics, BitmapFont font, char[][] lines, int start, int count, int x, int y, int align ) {
        int anchor = 0;
        if( align != 0 ) {
            // Align 1 gives TOP | HCENTER (17) and align 2 gives TOP | RIGHT (24); any other value
            // keeps 0.
            switch( align ) {
                case 1:
                    anchor = 17;
                    break;
                case 2:
                    anchor = 24;
                    break;
                default:
                    break;
            }
        }
        if( count >= lines.length ) {
            count = lines.length;
        }
        int line = 0;
        for( int lineY = y; line < count; lineY += font.lineSpacing ) {
            font.drawChars(graphics, lines[line], 0, lines[line].length, x, lineY, anchor);
            line++;
        }
    }

    /**
     * After count is clamped to the number of lines, the height is count times lineSpacing, or 0
     * when count is not positive, e.g. 3 lines at spacing 12 give 36.
     */
    public static int measureLines( BitmapFont font, char[][] lines, int start, int count ) {
        if( count >= lines.length ) {
            count = lines.length;
        }
        int first;
        if( 0 >= count ) {
            first = count;
        } else {
            first = 0;
        }
        return (count - first) * font.lineSpacing;
    }

    /**
     * Reads the layout that writeTable writes, using readBytes for each value. Any exception goes
     * through rethrow.
     */
    static Hashtable readTable( DataInputStream stream ) {
        try {
            int count = stream.readInt();
            Hashtable table = new Hashtable(count);
            for( int i = 0; i != count; i++ ) {
                table.put(stream.readUTF(), readBytes((DataInput) stream));
            }
            return table;
        } catch( Throwable thrown ) {
            throw rethrow(thrown);
        }
    }

    // The char at `offset` holds the length, followed by that many values
    public static int[] readIntArray( int offset, String data ) {
        char length = data.charAt(offset);
        int[] values = new int[length];
        int position = offset + 1;
        for( int i = 0; i < length; i++ ) {
            // Each char is taken as an unsigned value from 0 to 65535.
            values[i] = data.charAt(position);
            position++;
        }
        return values;
    }

    /**
     * The part not yet read, from cursorIndex on, is kept in front of the new data, e.g. 10
     * entries with cursorIndex 7 keep 3 and then add the new ones. The cursor then starts again at
     * 0.
     */
    private void appendData( short[] data ) {
        if( this.pendingData != null ) {
            int remaining = this.pendingData.length - this.cursorIndex;
            short[] previous = this.pendingData;
            this.pendingData = new short[data.length + remaining];
            System.arraycopy(previous, this.cursorIndex, this.pendingData, 0, remaining);
            System.arraycopy(data, 0, this.pendingData, remaining, data.length);
        } else {
            this.pendingData = data;
        }
        setBounds(0, this.pendingData.length);
        this.cursorIndex = 0;
    }
}
