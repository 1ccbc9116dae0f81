/*
 * Holds the state of a full-screen game canvas, together with helpers that load images, fonts and
 * string tables, draw boxed panels and measure caption blocks. Except for the 20-argument one, the
 * overloaded boolean constructors hand off to another constructor with a different argument count,
 * read none of their flags, and apply their own defaults only after that delegate returns. The
 * 20-argument constructor builds the GameCanvas and turns on full-screen mode. Per-stage settings
 * sit in parallel tables indexed by stage number, and selectStage copies one entry of each into
 * the current fields. initCaches and resetState put fresh tables and default values in place,
 * while releaseResources drops image, font and text references and asks for garbage collection.
 */
package com.ixtatec.paparazzi;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    /**
     * Set to true as the last step of the 16-argument constructor; until then startThread only
     * calls resumeLoop and creates no thread.
     */
    volatile boolean running;
    /**
     * Cleared in the 15-argument constructor and again by startThread just before a new thread
     * starts.
     */
    volatile int pauseRequest;
    private static final int[] NO_FIELD;
    /**
     * resetState takes layoutId from the first element of the first row, so that row must exist
     * and be non-empty.
     */
    private static final int[][] emptyLayouts;
    private static final int[][] layoutTables;
    private static final int[] flags2;
    private static final String[] flagPaths;
    private static final String[] effectAnimations;
    public static final String aboutText;
    public static final String SKIN_PATH_3;
    public static final String baseUrl;
    public static final String meteorPath;
    /**
     * Created in the 16-argument constructor; it is a separate object from lock, which initBuffers
     * creates.
     */
    private Object updateLock;
    /**
     * Both screen sizes are read in the 14-argument constructor, after the base constructor has
     * set full-screen mode, so they are the full-screen values.
     */
    public int screenHeight;
    public int screenWidth;
    private static Image backgroundImage;
    public static boolean paused;
    static String statusText;
    static Image cachedImage;
    /**
     * One of the per-stage tables that selectStage indexes by stage number. This table and
     * stageRoutes, stageDurations, stageGoals, stageSpeeds, stageSpawnRates, stageBonuses,
     * stageLives and stageParamTable must each have an entry for any index passed to it.
     */
    private int[][] stageTargets;
    private Vector contacts;
    /**
     * -1 after the 1-argument constructor and after releaseResources, which also puts cursorIndex
     * back to 0.
     */
    private int lastKey;
    private String[][] entryLabels;
    private Image[] entryIcons;
    private short[] pendingData;
    private boolean[] entryFlags;
    /**
     * While this is non-null, startThread resumes the loop instead of starting a second thread.
     */
    private Thread gameThread;
    private int cursorIndex;
    private int[] route;
    private int maxDigits;
    /**
     * The 16-argument constructor gives this three empty slots before it adds its two lines.
     */
    private char[][] debugLines;
    private int[] stageGoals;
    private int selectedIndex;
    private int[][] stageRoutes;
    private boolean canScrollUp;
    private int highlightIndex;
    private String[] optionLabels;
    /**
     * Used by wrapLabel to break an entry's text to the width left in the list panel.
     */
    private BitmapFont textFont;
    private int frameCount;
    private int layoutId;
    private int[] stageSpeeds;
    private int spawnRate;
    private int[] stageSpawnRates;
    private int[] stageBonuses;
    private int duration;
    private int lives;
    private int[] stageLives;
    private int[] targets;
    private int[] stageDurations;
    private String[] entryText;
    private int bonus;
    private int targetIndex;
    private boolean autoScroll;
    private int speed;
    private int[] hitBox;
    private boolean showHint;
    private boolean showCursor;
    private int goal;
    /**
     * With listTop, panelRight and listBottom this holds the list panel's edges as set by
     * initBoundsPanel. drawListPanel draws the panel from these edges, and wrapLabel takes the
     * wrap width from them.
     */
    private int panelLeft;
    private int animFrame;
    /**
     * 8 while autoScroll is on and 0 otherwise; setScrollFlags is the place that sets it.
     */
    private int scrollSpeed;
    private int listBottom;
    private int listTop;
    private int pressedKey;
    private int panelRight;
    private int tickCount;
    /**
     * In modes 2 and 3, wrapLabel takes a further 20 pixels off the wrap width.
     */
    private int mode;
    public BitmapFont[] fonts;
    public long startTime;
    /**
     * closePlayer sets this to null even when closing fails, so a repeat call does nothing.
     */
    public Player musicPlayer;
    public BitmapFont menuFont;
    public BitmapFont[] spriteSheets;
    public int currentIndex;
    public int pendingIndex;
    /**
     * Its viewWidth and viewHeight give the visible map area used for clipping, centring and
     * caption placement, and its width and height give the full map size.
     */
    public BitmapFont map;
    public String pendingText2;
    public boolean soundOn;
    public int[] mapData;
    /**
     * Loaded only while null. releaseResources sets it back to null, so the next loadMenuImages
     * reads the strings again.
     */
    public String[] menuImages;
    /**
     * setActive(false) also closes the music player.
     */
    public boolean active;
    public int lastKey2Value;
    public int fracY;
    /**
     * The top edge of the map view; the caption block is measured down from it.
     */
    public int viewTop;
    public int fracX;
    public int currentTrack2;
    BitmapFont focusSprite;
    char[][] captionLines;
    char[] splashText;
    Hashtable imageCache;
    Image backgroundTile;
    Object lock;
    /**
     * getSaveLength caps its length at maxSaveLength, so this must be non-null before that call.
     */
    byte[] configBytes2;
    Hashtable counters;
    Image footerIcon;
    byte[][] spriteMasks;
    int bestScore;
    Image doorImage;
    int totalCount;
    Image markerImage;
    int blinkCounter;
    int prevIndex;
    int dragStartX;
    int hitCount;
    int missCount;
    Hashtable stageTable;
    Image leadingIcon;
    String[] labelStrings;
    byte[] cellCols;
    Image backgroundImage2;
    /**
     * initCaches and resetState both put a new empty table here, and neither keeps the old
     * entries.
     */
    Hashtable scoreTable;
    String centerText;
    byte[] cellRows;
    int[][] stageParamTable;
    BitmapFont targetSprite;
    Hashtable targetTable;
    String headLabel;
    Image overlayImage;
    byte[] configBytes;
    String currentText;
    Image frameImage2;
    int[] stageParams;
    String buttonText;
    Image frameIcon;
    Image keyImage;
    BitmapFont headSprite;
    String footer;
    Image infoImage;
    String leftText;
    BitmapFont detailSprite;
    Image frameImage;
    Image keyImageAlt;
    BitmapFont keySprite;
    Image lockImage;
    /**
     * These visibility and outcome flags are cleared by initCaches along with the tables it
     * recreates.
     */
    boolean lost;
    Image mineImage;
    boolean questDone;
    Image nodeImage;
    Image orbImage;
    int scrollOffset;
    boolean mineVisible;
    boolean nodeVisible;
    Image portalImage;
    boolean orbVisible;
    Image questImage;
    boolean portalVisible;
    Image radarImage;
    Image smokeImage;
    Image trailImage;
    Image ropeImage;
    /**
     * Unlike menuImages, this is not cleared by releaseResources, so once loaded it stays until
     * something else replaces it.
     */
    String[] sharedStrings;
    /**
     * initBuffers gives this and frameKeyStates 23 slots each.
     */
    int[] keyStates;
    Image wallImage;
    int[] frameKeyStates;
    Image wallImageAlt;
    Image gateImage;
    Image ladderImage;
    int stageIndex;
    Image ladderImageAlt;
    /**
     * releaseResources sets this to 1500 rather than 0.
     */
    int elapsed;
    boolean autoSave;
    /**
     * The upper bound getSaveLength applies to the configBytes2 length.
     */
    int maxSaveLength;
    /**
     * The 31-argument constructor sets firstLayer to 1, lastLayer to 2 and autoSave to true.
     */
    int firstLayer;
    int lastLayer;
    int stateTimer;

    /**
     * Writes a length-prefixed block: a 4-byte count followed by the bytes. A 3-byte array becomes
     * 7 bytes. A null array writes only a 4-byte zero, the same as an empty array, so a reader
     * cannot tell the two apart.
     */
    public static void writeBytes(DataOutput output, byte[] bytes) {
        try {
            if (bytes == null) {
                output.writeInt(0);
                return;
            }
            output.writeInt(bytes.length);
            output.write(bytes);
        } catch (Throwable thrown) {
            // The method declares no checked exceptions, so any failure, including an IOException
            // from the DataOutput, is passed to rethrow and whatever it returns is thrown.
            throw rethrow(thrown);
        }
    }

    /**
     * Null-tolerant equality. The same reference, including both being null, gives true. null
     * against "a" gives false without calling equals, and "a" against a distinct "a" falls through
     * to equals and gives true.
     */
    private static boolean stringsEqual(String first, String second) {
        if (first != second && (first == null || !first.equals(second))) {
            return false;
        }
        return true;
    }

    /**
     * Maps 14 to 5; every other code gives -1.
     */
    public final int lookupCode(int code) {
        switch (code) {
            case 14:
                return 5;
            default:
                return -1;
        }
    }

    public final void closePlayer() {
        if (musicPlayer != null)
            try {
                musicPlayer.close();
            } catch (Exception _ex) {
            } finally {
                musicPlayer = null;
            }
    }

    /**
     * Closes any player that reports end of media. The event is compared by reference to the
     * literal, and musicPlayer is left pointing at that player, so a later closePlayer closes it
     * again and discards any error.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event == "endOfMedia") {
            try {
                player.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Reads the UNITYDEPLOYED application property. A missing property or a value that does not
     * parse as an int gives 0.
     */
    public static int getDeployedFlag() {
        String appProperty = ((MIDlet) Main.instance).getAppProperty("UNITYDEPLOYED");
        if (appProperty != null) {
            try {
                return Integer.parseInt(appProperty);
            } catch (Exception _ex) {
            }
        }
        return 0;
    }

    public static void openUrl(String url) {
        // Any exception from the platform request is discarded, so the caller gets no sign that
        // the request failed.
        try {
            ((MIDlet) Main.instance).platformRequest(url);
        } catch (Exception _ex) {
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded, so each caller must check
     * for null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception _ex) {
            return null;
        }
    }

    // Reads a short count followed by that many UTF strings; null on any failure.
    public static String[] readStringTable(String prefix, String name) {
        // The resource name is the prefix, the name and ".utf8" joined together; prefix "/a_" with
        // name "b" opens "/a_b.utf8".
        DataInputStream stream = openResource(prefix + name + ".utf8");
        String[] strings;
        try {
            // The count is a signed short, so a stored count above 32767 reads as negative. The
            // array allocation then throws, and the catch below turns that into null.
            strings = new String[stream.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
        } catch (Exception _ex) {
            strings = null;
        }
        // The stream is closed on both the success and the failure path. If closing throws, null
        // is returned even when every string was read.
        try {
            stream.close();
        } catch (Exception _ex) {
            return null;
        }
        return strings;
    }

    /**
     * The top of the caption block: a third of the map view's spare height below the view's top
     * (viewTop). With viewHeight 176 at y 0 and a block 110 high this gives 66 / 3 = 22. The
     * result is above the view when the block is taller than the view.
     */
    public final int getCaptionOffset() {
        int textSize = measureLines(menuFont, captionLines, 0, captionLines.length);
        // The integer division rounds toward zero, so a block 186 high in a view 176 high gives
        // -10 / 3 = -3, and the block starts 3 pixels above viewTop.
        return viewTop + (map.viewHeight - textSize) / 3;
    }

    /**
     * The bottom of the caption block, using the same third. With the numbers above this is
     * 110 + 22 = 132, which leaves 44 pixels below.
     */
    public final int getCaptionEnd() {
        // The lines are measured again rather than reused from getCaptionOffset, so the two
        // results agree only while captionLines and menuFont do not change between the calls.
        int textSize = measureLines(menuFont, captionLines, 0, captionLines.length);
        return textSize + viewTop + (map.viewHeight - textSize) / 3;
    }

    /**
     * One pixel of spacing below each line; a font 12 high gives 13.
     */
    public final int getLineHeight() {
        return menuFont.height + 1;
    }

    /**
     * A spaced line plus an unspaced one: with a font 12 high this is 13 + 12 = 25.
     */
    public final int getTwoLineHeight() {
        return getLineHeight() + menuFont.height;
    }

    /**
     * With 300 config bytes and maxSaveLength 256 this gives 256; with 100 bytes it gives 100.
     */
    public final int getSaveLength() {
        return Math.min(configBytes2.length, maxSaveLength);
    }

    /**
     * The lookup goes through String's class, so only a path with a leading slash is found from
     * the resource root. A missing resource gives a stream over null, whose first read throws.
     */
    public static final DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Style 0 loads the outlined font and style 1 the plain one; any other style gives null.
     */
    public static final BitmapFont loadFont(int style) {
        switch (style) {
            case 0:
                return BitmapFont.load("/outlined");
            case 1:
                return BitmapFont.load("/plain");
            default:
                return null;
        }
    }

    // Draws a filled box with a drop shadow and a one-pixel border.
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor,
            int borderColor) {
        graphics.setColor(0);
        // The shadow is two 2-pixel strips offset by 2. For a 40x20 box at (10,10) the right strip
        // covers columns 50-51, rows 12-31, and the bottom strip covers rows 30-31, columns 12-51.
        graphics.fillRect(x + width, y + 2, 2, height);
        graphics.fillRect(x + 2, y + height, width, 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        // drawRect covers width + 1 pixels, so width - 1 keeps the border on the outermost filled
        // pixels; in the example above that is columns 10 to 49.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private void drawListPanel(Graphics graphics, int fillColor) {
        // The panel is shifted sideways by getPanelOffset, while its width and height come
        // straight from the stored edges and the border is a fixed mid grey.
        drawPanel(graphics, panelLeft + getPanelOffset(), listTop, panelRight - panelLeft, listBottom - listTop,
                fillColor, 0x888888);
    }

    /**
     * Takes edges rather than a size: the right and bottom values are subtracted from the left and
     * top to get the width and height.
     */
    private void initBoundsPanel(int left, int top, int right, int bottom) {
        this.panelLeft = left;
        this.listTop = top;
        this.panelRight = right;
        this.listBottom = bottom;
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false,
                false);
        this.maxDigits = 10;
    }

    protected PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false);
    }

    /**
     * The base constructor. It turns on full-screen mode before any caller in the chain reads
     * getWidth or getHeight. Passing false to GameCanvas keeps normal key events flowing to the
     * canvas.
     */
    protected PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Builds a new array on each call, so a caller may change the one it gets without affecting
     * later calls.
     */
    public static int[] getDefaultIds() {
        return new int[] { 115, 117, 119, 121, 123, 125, 137, 127, 129, 131, 135, 139, 141, 143 };
    }

    /**
     * Rectangles are {left, top, right, bottom} and the tests are strict, so edges that only touch
     * do not count: {0,0,10,10} and {10,0,20,10} fail at 10 > 10 and give false.
     */
    public static boolean rectsIntersect(int[] rect1, int[] rect2) {
        if (rect1[0] < rect2[2] && rect1[2] > rect2[0] && rect1[1] < rect2[3] && rect1[3] > rect2[1]) {
            return true;
        }
        return false;
    }

    /**
     * Turning the canvas inactive also releases the music player. Turning it active starts nothing
     * by itself.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (!active)
            closePlayer();
    }

    public final void loadMenuImages() {
        if (menuImages == null)
            menuImages = loadStrings("/menu_");
    }

    public final void loadSharedImages() {
        if (sharedStrings == null)
            sharedStrings = loadStrings("/shared_");
    }

    /**
     * If a thread already exists, or running is false, this resumes the loop instead, so calling
     * it twice in a row does not start a second thread. pauseRequest is cleared before the new
     * thread starts so that it does not see an old request.
     */
    public final synchronized void startThread() {
        if (gameThread != null || !running) {
            resumeLoop();
            return;
        } else {
            pauseRequest = 0;
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
    }

    /**
     * Auto-scroll runs at a fixed 8; switching it off sets the speed to 0 as well.
     */
    public final void setScrollFlags(boolean autoScroll, boolean canScrollUp) {
        this.autoScroll = autoScroll;
        this.canScrollUp = canScrollUp;
        if (autoScroll) {
            this.scrollSpeed = 8;
            return;
        } else {
            this.scrollSpeed = 0;
            return;
        }
    }

    /**
     * The wrap width is the panel width, less 20 pixels in modes 2 and 3, less the entry's icon
     * width if it has one. A 200-pixel panel in mode 2 with a 16-pixel icon leaves 164. The index
     * must be valid for entryIcons, entryText and entryLabels.
     */
    private String[] wrapLabel(int i) {
        int j = panelRight - panelLeft;
        if (mode == 2 || mode == 3)
            j -= 0x14;
        if (entryIcons[i] != null)
            j -= entryIcons[i].getWidth();
        return wrapLines(this.textFont, entryText[i], entryLabels[i], j);
    }

    /**
     * Returns the buffer already stored under the key whatever size is asked for: a first call
     * with size 10 and a second with size 20 both return the same 10-byte array. A Hashtable
     * rejects a null key, so the key must not be null.
     */
    private static byte[] getOrCreateBuffer(Hashtable table, Object obj, int size) {
        if (table.containsKey(obj)) {
            return (byte[]) table.get(obj);
        } else {
            byte[] res = new byte[size];
            table.put(obj, res);
            return res;
        }
    }

    /**
     * Button and footer text start as empty strings rather than null.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2) {
        this(false, false, false);
        this.buttonText = "";
        this.footer = "";
    }

    public PaparazziCanvas(boolean flag1) {
        this(false, false);
        this.lastKey = -1;
        this.cursorIndex = 0;
    }

    /**
     * currentIndex starts at -1 and pendingIndex at 0, with no pending text.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false);
        this.pendingText2 = null;
        this.currentIndex = -1;
        this.pendingIndex = 0;
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        this.tickCount = 0;
    }

    /**
     * Sets running to true last, after the buffers and lines are ready. Until it is set,
     * startThread only calls resumeLoop.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        this.pressedKey = -1;
        this.animFrame = 0;
        this.contacts = new Vector();
        this.updateLock = new Object();
        this.debugLines = new char[3][];
        this.initBuffers();
        this.addLine("#2005");
        this.addLine("#2006");
        this.running = true;
    }

    /**
     * A fresh lock object replaces any earlier one, so this should not be called while another
     * thread is synchronized on the old lock.
     */
    public final void initBuffers() {
        this.keyStates = new int[23];
        this.frameKeyStates = new int[23];
        this.lock = new Object();
    }

    /**
     * Creates new, empty tables instead of clearing the old ones, so anything still holding an old
     * table keeps its contents.
     */
    public final void initCaches() {
        this.lost = false;
        this.questDone = false;
        this.mineVisible = false;
        this.nodeVisible = false;
        this.orbVisible = false;
        this.imageCache = new Hashtable();
        this.counters = new Hashtable();
        this.stageTable = new Hashtable();
        this.scoreTable = new Hashtable();
        this.portalVisible = false;
        this.targetTable = new Hashtable();
        this.configBytes = null;
    }

    /**
     * layoutId comes from the first entry of emptyLayouts, and the shared statusText is cleared
     * for every instance because it is static. Camera, targets and effects are reset before the
     * highlight, hit and miss counters and the score table.
     */
    public final void resetState() {
        this.targetIndex = -1;
        this.selectedIndex = -1;
        this.frameCount = 0;
        this.layoutId = emptyLayouts[0][0];
        statusText = null;
        this.stateTimer = 0;
        this.resetCamera();
        this.resetTargets();
        this.resetEffects();
        this.highlightIndex = -1;
        this.hitCount = 0;
        this.missCount = 0;
        this.scoreTable = new Hashtable();
    }

    /**
     * Drops references so the images, fonts, text and map data can be reclaimed, then asks for
     * garbage collection. The static backgroundImage and cachedImage are cleared for every
     * instance. sharedStrings and the tables from initCaches are kept.
     */
    public final void releaseResources() {
        this.ladderImage = null;
        this.keyImage = null;
        this.infoImage = null;
        this.lockImage = null;
        this.frameImage = null;
        this.keyImageAlt = null;
        this.mineImage = null;
        this.nodeImage = null;
        this.orbImage = null;
        this.portalImage = null;
        this.questImage = null;
        this.radarImage = null;
        this.smokeImage = null;
        this.trailImage = null;
        this.ropeImage = null;
        this.wallImage = null;
        this.wallImageAlt = null;
        this.gateImage = null;
        this.ladderImageAlt = null;
        this.backgroundTile = null;
        this.footerIcon = null;
        this.leadingIcon = null;
        this.currentText = null;
        this.headLabel = null;
        this.centerText = null;
        cachedImage = null;
        this.headSprite = null;
        this.captionLines = null;
        this.elapsed = 1500;
        this.clearAll();
        this.targetSprite = null;
        this.clearLabels();
        this.focusSprite = null;
        this.labelStrings = null;
        this.backgroundImage2 = null;
        backgroundImage = null;
        this.overlayImage = null;
        this.frameIcon = null;
        this.frameImage2 = null;
        this.cellCols = null;
        this.cellRows = null;
        this.spriteMasks = null;
        this.detailSprite = null;
        backgroundImage = null;
        this.clearAll();
        this.clearLabels();
        this.keySprite = null;
        backgroundImage = null;
        this.splashText = null;
        this.spriteSheets = null;
        this.fonts = null;
        this.map = null;
        this.mapData = null;
        this.menuImages = null;
        this.lastKey = -1;
        this.pendingData = null;
        this.cursorIndex = 0;
        // Only a request; the collector may run later or not at all.
        System.gc();
    }

    /**
     * Copies one entry of each per-stage table into the current fields. Array entries are shared,
     * not copied, so changing targets or route also changes the stage table. An offset of 30 gives
     * scrollOffset -30.
     */
    public final void selectStage(int stageIndex, int offset) {
        this.stageIndex = stageIndex;
        // stageIndex is stored before this first table read, so an index out of range throws here
        // with stageIndex already changed.
        this.stageParams = stageParamTable[stageIndex];
        this.targets = stageTargets[stageIndex];
        this.route = stageRoutes[stageIndex];
        this.duration = stageDurations[stageIndex];
        this.goal = stageGoals[stageIndex];
        this.speed = stageSpeeds[stageIndex];
        this.spawnRate = stageSpawnRates[stageIndex];
        this.bonus = stageBonuses[stageIndex];
        this.lives = stageLives[stageIndex];
        this.scrollOffset = -offset;
    }

    /**
     * The clip starts at the given origin and has the map view's size, not the map's full size.
     */
    public final void clipToMap(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, map.viewWidth, map.viewHeight);
    }

    /**
     * For a 480x320 map and a 176x208 view, the centre is (240, 160), the view scrolls to (152,
     * 56), and the cursor moves to (240, 160). fracX and fracY are set to 0 after the scroll.
     */
    public final void centerMap() {
        int centerX = map.width / 2;
        int centerY = map.height / 2;
        scrollTo(centerX - map.viewWidth / 2, centerY - map.viewHeight / 2);
        fracX = 0;
        fracY = 0;
        moveCursorTo(centerX, centerY);
    }

    /**
     * Relative to the view, not the map: a view 176 wide gives 88.
     */
    final int getMapCenterX() {
        return map.viewWidth / 2;
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        this(false, false, false, false);
    }

    /**
     * Passes null as the fourth argument of the four-argument form.
     */
    public final void showDialog(String title, String[] lines, int type) {
        showDialog(title, lines, type, null);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Records the screen size once the base constructor has switched to full screen.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The canvas starts inactive, with lastKey2Value and currentTrack2 both at -1.
     */
    protected PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
        this.active = false;
        this.lastKey2Value = -1;
        this.currentTrack2 = -1;
    }

    protected PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false);
        this.pauseRequest = 0;
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    /**
     * stateTimer is zeroed only after the whole delegated chain has run.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        this.stateTimer = 0;
    }

    /**
     * Sets the layer range 1 to 2 and turns autoSave on.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        this.firstLayer = 1;
        this.lastLayer = 2;
        this.autoSave = true;
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32, boolean flag33) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false);
    }
}
