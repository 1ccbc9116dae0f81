package com.ixtatec.paparazzi;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    volatile boolean running;
    volatile int frameDelay;
    private static final String[] stringTable;
    private static final int[][] levelData;
    private static final int[][] curves;
    private static final String[] dialogTexts;
    private static final String[] characterAnimations;
    public static final String APP_VERSION;

    public int screenWidth;
    public int screenHeight;
    private static int[] colorIndexes;
    private static int[] colorValues;
    public static boolean paused;
    static int checkpoint;
    private int[] scores;
    private String[][] levelStrings;
    private Image[] frameImages;
    private Player player;
    private short[] offsets;
    private boolean[] flagArray;
    private Thread gameThread;
    private char[] charBuffer;
    private int avatarIndex;
    private int[] bounds;
    private boolean active;
    private TiledFont font;
    private int[][] frameYs;
    private TiledFont font2;
    private String[] captions;
    private int endIndex;
    private int[] widths;
    private int[] cellValues;
    private String[] captions2;
    private int nameCount;
    private int cooldown;
    private String[] messages;
    private boolean paused2;
    private boolean dirty;
    private int baseY2;
    private int baseX3;
    private int canvasRight;
    private int layoutType;
    private int areaHeight;
    private int clipLeft;
    private int clipTop;
    public TiledFont[] fonts;
    public Object cachedObject;
    public byte[][] byteFrames;
    public TiledFont currentMap;
    public TiledFont font3;
    public String[] buttonLabels;
    public int scoreTotal;
    public int levelBonus;
    public int cameraX2;
    public int cameraY2;
    TiledFont byteMap;
    char[][] charMatrix;
    byte[] bitmapFlags;
    int baseY;
    Image arrowDownImage;
    Image awardCheckImage;
    int countJ;
    boolean changed;
    String centerText;
    String fileName;
    String caption2;
    String headerText;
    int[] frameTable2;
    int pendingLevel;
    int depthCount;
    int anchorX;
    int ammoLimit;
    int apLimit;
    int tickCount;

    /**
     * Chooses the colorIndexes table for the operators "SPR" and "NXT", and colorValues for every
     * other operator.
     */
    public static int[] getIndexTable() {
        if (getOperatorCommunity().equals("SPR") || getOperatorCommunity().equals("NXT")) {
            return colorIndexes;
        }
        return colorValues;
    }

    protected final void setAnchor(int x, int y) {
        this.anchorX = x;
        this.ammoLimit = y;
    }

    public final void setFonts(TiledFont font, TiledFont font1) {
        this.font = font;
        this.font2 = font1;
    }

    /**
     * Base of the constructor chain. The flag arguments are never read, and only their count picks
     * a constructor. GameCanvas(false) keeps key events delivered to the key callbacks.
     */
    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        super(false);
        this.setFullScreenMode(true);
    }

    /**
     * The loaded checkpoint is applied through initTitle right away.
     */
    public static void readTimer(DataInputStream stream) {
        try {
            checkpoint = stream.readInt();
            initTitle();
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Field order must match writeSaveData: depthCount first, then pendingLevel.
     */
    public final void readSaveData(DataInputStream stream) {
        try {
            this.depthCount = stream.readInt();
            this.pendingLevel = stream.readInt();
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    public final void writeSaveData(DataOutputStream stream) {
        try {
            stream.writeInt(this.depthCount);
            stream.writeInt(this.pendingLevel);
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * low is OR'ed without a mask, so it must be in 0..0xFFFF or it overwrites the high half.
     * packShorts(2, 5) is 0x00020005.
     */
    public static int packShorts(int high, int low) {
        return high << 16 | low;
    }

    /**
     * b2 lands in the low bits and nothing is shifted by 8. packBytes(1, 2, 3) is 0x01020003, and
     * a b2 above 255 spills into b1's bits.
     */
    public static int packBytes(int b0, int b1, int b2) {
        return b0 << 24 | b1 << 16 | b2;
    }

    final int getCenterX() {
        return 0 + this.currentMap.width / 2;
    }

    /**
     * With width 240 and a text block of 60, the left column is (240 - 60) / 3 = 60 and the right
     * column starts at 120.
     */
    public final int getLeftColumnWidth() {
        final int length = measureLines(this.font3, this.charMatrix, 0, this.charMatrix.length);
        return 0 + (this.currentMap.width - length) / 3;
    }

    public final int getRightColumnX() {
        final int length = measureLines(this.font3, this.charMatrix, 0, this.charMatrix.length);
        return 0 + (this.currentMap.width - length) / 3 + length;
    }

    /**
     * Indices past the end reuse the last entry. A negative baseY throws.
     */
    public final int getFrameValue() {
        return this.frameTable2[Math.min(baseY, this.frameTable2.length - 1)];
    }

    public static int[] makeRect(int minX, int minY, int maxX, int maxY) {
        return new int[]{minX, minY, maxX, maxY};
    }

    public static int[] getDefaultCodes() {
        return new int[]{(int)'s', (int)'u', (int)'w', (int)'y', (int)'{', (int)'}', (int)'\u0089', (int)'\u007f', (int)'\u0081', (int)'\u0083', (int)'\u0087', (int)'\u008b', (int)'\u008d', (int)'\u008f'};
    }

    /**
     * Inverted bounds: mins start at MAX_VALUE and maxes at MIN_VALUE, so the first point added
     * sets all four edges.
     */
    public static int[] newBounds() {
        return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    }

    public final void setClipRegion(Graphics g, int x, int y) {
        g.setClip(x, y, this.currentMap.width, this.currentMap.height);
    }

    /**
     * Puts the map centre in the middle of the view: with 400 columns and width 240, cameraX2 is
     * 200 - 120 = 80.
     */
    public final void centerViewport() {
        final int x = this.currentMap.columns / 2;
        final int y = this.currentMap.rows / 2;
        this.setCamera(x - this.currentMap.width / 2, y - this.currentMap.height / 2);
        this.levelBonus = 0;
        this.scoreTotal = 0;
        this.setCameraPosition(x, y);
    }

    /**
     * World coordinates become view coordinates by subtracting the camera offset.
     */
    public final void setViewportBounds(int minX, int minY, int maxX, int maxY) {
        this.currentMap.pushClip(minX - this.cameraX2, minY - this.cameraY2, maxX - this.cameraX2, maxY - this.cameraY2);
    }

    private void setClipRect(int clipLeft, int clipTop, int canvasRight, int areaHeight) {
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.canvasRight = canvasRight;
        this.areaHeight = areaHeight;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        this.cooldown = 0;
    }

    public GameScreen(boolean flag) {
        this(false, false, false, false, false, false, false);
        this.scores = new int[5];
        this.captions = new String[5];
        this.initScores();
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2) {
        this(false, false);
        this.caption2 = "";
        this.headerText = "";
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The changed flag is raised only for a value that actually differs, including a change to or
     * from null.
     */
    public final void setPrimaryText(String text) {
        if (equalStrings(this.centerText, text)) return;
        this.centerText = text;
        this.changed = true;
    }

    public final void setSecondaryText(String text) {
        if (equalStrings(this.fileName, text)) return;
        this.fileName = text;
        this.changed = true;
    }

    /**
     * A key outside byteFrames throws rather than returning false.
     */
    public final boolean hasPayload(int key) {
        if (this.byteFrames[key] == null) {
            return false;
        }
        return true;
    }

    /**
     * True for the same reference, including both null. A null on only one side gives false.
     */
    private static boolean equalStrings(String s1, String s2) {
        if (s1 != s2) {
            if (s1 == null) return false;
            else if (!s1.equals(s2)) return false;
        }
        return true;
    }

    public static int measureLines(TiledFont font, char[][] lines, int start, int end) {
        if (end >= lines.length) {
            end = lines.length;
        }
        int first = 0;
        if (first >= end) {
            first = end;
        }
        return (end - first) * font.rows;
    }

    /**
     * Format: an int count, then that many pairs of UTF key and byte array. A negative count fails
     * in the Hashtable constructor.
     */
    static Hashtable readTable(DataInputStream in) {
        try {
            final int size = in.readInt();
            final Hashtable hashtable = new Hashtable<String, byte[]>(size);
            for (int i = 0; i != size; ++i) {
                hashtable.put(in.readUTF(), readBytes((DataInput) in));
            }
            return hashtable;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    public static int[] readIntArray(int i0, String encoded) {
        final int count = encoded.charAt(i0);
        final int[] array = new int[count];
        ++i0;
        for (int j = 0; j < count; ++j) {
            array[j] = encoded.charAt(i0);
            ++i0;
        }
        return array;
    }

    public final synchronized void resumeLoop() {
        // a pending pause (1) turns into state 3; otherwise the loop is woken up
        if (this.frameDelay != 1 && this.frameDelay != 3) {
            this.frameDelay = 0;
            this.notifyAll();
        } else {
            this.frameDelay = 3;
        }
    }

    public final synchronized void startThread() {
        // A thread starts only once, and only while running is set. Later calls resume the
        // existing loop.
        if (this.gameThread == null && this.running) {
            this.frameDelay = 0;
            (this.gameThread = new Thread(this)).start();
        } else {
            this.resumeLoop();
        }
    }

    public final synchronized void pauseGame() {
        // Stop failures are ignored, so pausing still proceeds without a working player.
        try {
            this.player.stop();
        } catch (Exception ex) {
        }
        // A stop in state 2 is left as it is. Otherwise a running loop is marked 1, and resumeLoop
        // later turns that into 3.
        if (this.running && this.frameDelay != 2) {
            this.frameDelay = 1;
        }
    }

    /**
     * destroyApp runs only after platformRequest returns. If either call throws, the error is
     * dropped and the app keeps running.
     */
    public static void launchUrl(final String url) {
        try {
            Main.instance.platformRequest(url);
            Main.instance.destroyApp(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 0 when the property is absent or not a decimal integer.
     */
    public static int getDeployedVersion() {
        final String appProperty = Main.instance.getAppProperty("UNITYDEPLOYED");
        if (appProperty != null) {
            try {
                return Integer.parseInt(appProperty);
            } catch (Exception ex) {
            }
        }
        return 0;
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded.
     */
    public static Image loadImage(final String s) {
        try {
            return Image.createImage(s);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only 0 and 1 load a font. Every other index returns null.
     */
    public static final TiledFont getFont(final int i) {
        switch (i) {
            case 0: {
                return TiledFont.loadFont("/outlined");
            }
            case 1: {
                return TiledFont.loadFont("/plain");
            }
            default: {
                return null;
            }
        }
    }

    public static void drawLines(final Graphics g, final TiledFont tiledFont, final char[][] array, int n, int i, final int x, int baseY, final int n2) {
        int anchor = 0;
        // Maps the alignment code to MIDP anchors: 17 is TOP|HCENTER and 24 is TOP|RIGHT. Any
        // other code keeps 0.
        switch (n2) {
            case 0: {
                anchor = 0;
                break;
            }
            case 1: {
                anchor = 17;
                break;
            }
            case 2: {
                anchor = 24;
                break;
            }
        }
        if (i >= array.length) {
            i = array.length;
        }
        for (int line = 0; line < i; ++line) {
            final char[] elem = array[line];
            tiledFont.drawChars(g, elem, 0, elem.length, x, baseY, anchor);
            baseY += tiledFont.rows;
        }
    }

    /**
     * Draws nothing until charBuffer is set. The position is the world position minus the camera,
     * plus the given offset.
     */
    final void drawText(final Graphics g, final int n, final int n2) {
        if (this.charBuffer != null) {
            this.font3.drawChars(g, this.charBuffer, 0, this.charBuffer.length, this.baseX3 - this.cameraX2 + n, this.baseY2 - this.cameraY2 + n2, 0);
        }
    }

    /**
     * The check compares thousands before and after, so initTitle runs only when the value crosses
     * a multiple of 1000: 2050 minus 100 gives 1950, and 2 becomes 1, so it runs. Division
     * truncates toward zero, so 500 minus 1000 gives -500, both yield 0, and it does not run.
     */
    public static void consumeTime(int value) {
        int i = checkpoint / 1000;
        checkpoint -= value;
        if (i != checkpoint / 1000) {
            initTitle();
        }
    }

    public final void resetViewport() {
        if (this.currentMap != null) {
            this.currentMap.pushClip(0, 0, this.currentMap.width, this.currentMap.height);
        }
    }

    /**
     * The full-map clip is pushed again only when the camera really moves.
     */
    public final void setCamera(final int cameraX2, final int cameraY2) {
        if (this.cameraX2 != cameraX2 || this.cameraY2 != cameraY2) {
            this.cameraX2 = cameraX2;
            this.cameraY2 = cameraY2;
            if (this.currentMap != null) {
                this.currentMap.pushClip(0, 0, this.currentMap.width, this.currentMap.height);
            }
        }
    }

    /**
     * Available width is the area width, minus 20 for layout 2 or 3, minus the icon width: 200 -
     * 20 - 32 = 148.
     */
    private String[] wrapLabel(final int index) {
        int a = this.canvasRight - this.clipLeft;
        if (this.layoutType == 2 || this.layoutType == 3) {
            a -= 20;
        }
        if (this.frameImages[index] != null) {
            a -= this.frameImages[index].getWidth();
        }
        return wrapText(this.font2, this.captions2[index], this.levelStrings[index], a);
    }

    /**
     * Counts only bytes equal to 1, while countSet counts every non-zero byte.
     */
    public final int countSelected() {
        int n = 0;
        for (int i = 0; i < this.bitmapFlags.length; ++i) {
            if (this.bitmapFlags[i] == 1) {
                ++n;
            }
        }
        return n;
    }

    private static int countSet(byte[] array) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                ++n;
            }
        }
        return n;
    }

    static int countSetFlags(Hashtable t) {
        int n = 0;
        for (Enumeration elements = t.elements(); elements.hasMoreElements(); n += countSet((byte[]) elements.nextElement())) {
        }
        return n;
    }

    static int totalLength(Hashtable t) {
        int n = 0;
        for (Enumeration elements = t.elements(); elements.hasMoreElements(); n += ((byte[]) elements.nextElement()).length) {
        }
        return n;
    }

    /**
     * Works like an OR: a non-zero source byte sets the target byte to 1, and a zero source byte
     * leaves the target byte unchanged.
     */
    static void mergeFlags(Hashtable target, Hashtable source) {
        final Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            final Object nextElement = keys.nextElement();
            final byte[] array = (byte[]) source.get(nextElement);
            final byte[] bufferForWriting = getOrCreateBuffer(target, nextElement, array.length);
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != 0) {
                    bufferForWriting[i] = 1;
                }
            }
        }
    }

    /**
     * Pairs are written in the Hashtable's enumeration order. readTable does not depend on that
     * order. Keys must be Strings.
     */
    static void writeTable(DataOutputStream out, Hashtable hashtable) {
        try {
            out.writeInt(hashtable.size());
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement = keys.nextElement();
                out.writeUTF((String)nextElement);
                writeBytes(out, (byte[]) hashtable.get(nextElement));
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Returns record 1. Returns null when the store does not exist, since it is not created here,
     * or when any read fails. The store is closed even when getRecord throws.
     */
    public static byte[] loadRecord(final String recordStoreName) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(recordStoreName, false);
            try {
                return openRecordStore.getRecord(1);
            } finally {
                openRecordStore.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }


}
