/*
 * A full-screen Nokia canvas that is also a Runnable, holding the state of a menu and text screen
 * and painting it. drawHeader paints one of six backdrop layouts, then a scrolling window of text
 * items with a typewriter reveal or a per-segment icon, then scroll arrows and captions, and it
 * does this only while needsRedraw is set. keyPressed tracks typed '#' command codes against the
 * commands list, and every key press or release then goes to handleKey. Static helpers read
 * application properties through Main.instance. save and load move elapsed and currentLevel as two
 * ints, so both must keep the same order.
 */
package com.ixtatec.paparazzi;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Painting a layout depends on several fields lining up: layoutMode picks the backdrop,
 * firstVisible, visibleLines and flatItems pick the text rows, and leftEdge, cameraAngle,
 * topMargin and bottomEdge bound the frame and the arrows.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Marked volatile so a write from one thread is seen by any other thread that reads the flag.
     */
    volatile boolean running;
    private static final int[][] cellTable;
    private static final int[][] edgeTable;
    private static final String[] labels;
    private static final String[] defaultNames;
    private static final String[] buttonLabels;
    private static final String[] errorTexts;
    private static final String[] hints;
    private static final String[] keyNames;
    private static final int[] codes;
    /**
     * getOperatorTable returns either this table or levelHeights, depending on the operator
     * property.
     */
    private static int[] levelWidths;
    private static int[] levelHeights;
    /**
     * drawHeader's layout 2 chooses a head image by tabIndex only when this is above 1, so the
     * default of 3 turns that choice on.
     */
    private static int layoutMode2 = 3;
    /**
     * Holds the command code strings added by addCommand. keyPressed looks up the typed buffer
     * here with indexOf.
     */
    private Vector commands;
    /**
     * This is non-null only while a code that began with '#' is being typed, and it is dropped on
     * a match or on a key that does not fit.
     */
    private StringBuffer buffer;
    private Image[] images;
    private String[] detailLines;
    private int[] cellKinds;
    private boolean isMasked;
    private int tickRate;
    private int[] counters;
    /**
     * Index of the item that drawHeader's masked mode is revealing. Items before it show in full
     * and items after it are hidden.
     */
    private int revealLine;
    private int[][] cellGrid;
    private boolean needsRedraw;
    private int[][] edgeGrid;
    private boolean caseSensitive;
    private int lineHeight;
    private int[] auxValues;
    private GameUtils fontRenderer;
    private int[] markerTable;
    private String[] flatItems;
    private int levelIndex;
    private int[] anchorX;
    private int[] anchorY;
    private int[] pathTable;
    private boolean exitRequested;
    private boolean paused;
    private int[] blinkTable;
    private int[] weightTable;
    private int[] extraTable;
    private int topMargin;
    private boolean active;
    private boolean isInverted;
    private int clipX;
    private int currentScreen;
    private int itemHeight;
    private int cameraAngle;
    private int firstVisible;
    private int layoutMode;
    private int flags;
    private int bottomEdge;
    /**
     * Length of the longest command added so far. Digits are appended to the buffer only while it
     * is shorter than this.
     */
    private int maxItemLength;
    /**
     * Number of characters of the revealLine item that are shown in masked mode.
     */
    private int phase;
    private int cursorY;
    private int flatItemCount;
    /**
     * Index in commands of the last code that was fully matched.
     */
    private int commandIndex;
    private int selection;
    private int leftEdge;
    private int cursorY2;
    private int tabIndex;
    private int cursorX2;
    private int visibleLines;
    private int lastKeyIndex;
    private int alphaLevel;
    private int cursorTop;
    private int baseY;
    /**
     * markCell writes 16 into an entry of this array.
     */
    public byte[] cellStates;
    public GameUtils canvasPanel;
    public GameUtils focusButton;
    public String title;
    public String statusText;
    public int remainderX;
    public int aimY;
    public int aimX;
    public int bodyY;
    public int scrollX;
    public int scrollY;
    /**
     * attachWorker passes this screen to the worker's attach method.
     */
    RequestWorker gameState;
    char[][] glyphRows;
    Object flagLock;
    int[][] bitmapRows;
    int animB;
    int targetsLeft;
    int cameraY;
    int cameraSwing;
    byte[] dataBytes;
    GameUtils animSprite;
    int[] stepValues;
    Image bottomImage;
    Image iconImage;
    Image tile2Image;
    Image tile5Image;
    Image bandImage;
    int[] columnMap;
    int[] pointY;
    Image defaultTitleImage;
    /**
     * initBuffers allocates 23 entries here, and the same number in frameKeyFlags.
     */
    int[] keyFlags;
    Image headImage;
    int[] frameKeyFlags;
    Image altTitleImage;
    /**
     * Written by save and read back by load. clearLevel sets it to -1.
     */
    int currentLevel;
    Image tile4Image;
    Image char1Image;
    int[] curveX;
    Image char2Image;
    Image char3Image;
    Image char4Image;
    int dataLength;
    Image arrowUpImage;
    int stepIndex;
    Image arrowDownImage;
    /**
     * A value of -1 means no timer, and startTimedItem sets it to 1600. updateTimer is called
     * after each change.
     */
    int countdown;
    /**
     * currentFrame advances one frame for every 100 units of this. It is also saved and loaded.
     */
    int elapsed;

    // Overloads that differ only in arity; each forwards to another overload.
    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22, boolean pad23, boolean pad24, boolean pad25, boolean pad26, boolean pad27) {
        // The 28-argument form passes 31 arguments, so it runs the 31-argument overload, which in
        // turn passes 26.
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public final int getTextBottom() {
        // Measures the whole glyphRows array, from row 0 through its last row.
        int textHeight = GameUtils.measureLines(focusButton, glyphRows, 0, glyphRows.length);
        // The text block sits a third of the way down the view's free space, below bodyY. For a
        // view 128 high at bodyY 0 and text of 32, the top is 32 and the bottom 64. Text taller
        // than the view starts above it.
        return textHeight + ((canvasPanel.viewHeight - textHeight) / 3 + bodyY);
    }

    public final int getTextTop() {
        int textHeight = GameUtils.measureLines(focusButton, glyphRows, 0, glyphRows.length);
        // Uses the same offset as getTextBottom, so getTextTop plus the text height equals
        // getTextBottom. Java division truncates toward zero, so a free space of -10 gives an
        // offset of -3.
        return bodyY + (canvasPanel.viewHeight - textHeight) / 3;
    }

    final int halfHeight() {
        // Integer half, truncated, so a height of 129 gives 64.
        return 0 + canvasPanel.height / 2;
    }

    public final int getHighByte() {
        // Takes bits 16 to 23. For packPair(5, 300) the result is 5. With a packTriple value the
        // top byte is masked away.
        return currentPacked() >> 16 & 0xff;
    }

    public final int getLowWord() {
        // Takes the low 16 bits, so packPair(5, 300) gives 300.
        return currentPacked() & 0xffff;
    }

    private int currentFrame() {
        // Advances one frame every 100 units of elapsed and wraps by frameCount. With elapsed 1250
        // and 4 frames, 12 % 4 gives frame 0. A frameCount of 0 throws ArithmeticException.
        return elapsed / 100 % animSprite.frameCount;
    }

    public final int rowHeight() {
        // A glyph's height plus one pixel of spacing between rows.
        return focusButton.glyphHeight + 1;
    }

    public final int screenX() {
        // Converts from world to screen coordinates by subtracting the horizontal scroll.
        return aimX - scrollX;
    }

    private int detailLength() {
        // Reads the second detail line, the one that appendChar grows.
        return detailLines[1].length();
    }

    public final int currentStepValue() {
        // Clamps stepIndex to the last entry, so an index of 7 into 5 values returns
        // stepValues[4]. A negative index or an empty array still throws.
        return stepValues[Math.min(stepIndex, stepValues.length - 1)];
    }

    public final int screenY() {
        // Unlike screenX, this also adds the bodyY offset before taking off the scroll.
        return aimY + bodyY - scrollY;
    }

    public final void resetSelection() {
        // Both fields are cleared to -1 before updateTimer runs, so the timer sees the cleared
        // countdown.
        countdown = -1;
        selection = -1;
        updateTimer();
    }

    public final void initBuffers() {
        // This must run before any code touches keyFlags, frameKeyFlags or flagLock, since all
        // three start out null.
        keyFlags = new int[23];
        frameKeyFlags = new int[23];
        flagLock = new Object();
    }

    public final void clearLevel() {
        // Drops only three level tables and marks that no level is loaded. releaseAll frees much
        // more.
        currentLevel = -1;
        curveX = null;
        blinkTable = null;
        anchorY = null;
    }

    public final void releaseAll() {
        // Clearing these references lets the level data be garbage collected. The two cursor
        // coordinates are also reset to -128 at the end.
        animSprite = null;
        curveX = null;
        blinkTable = null;
        anchorY = null;
        bitmapRows = null;
        cellGrid = null;
        edgeGrid = null;
        cellKinds = null;
        counters = null;
        markerTable = null;
        pathTable = null;
        columnMap = null;
        pointY = null;
        extraTable = null;
        anchorX = null;
        cursorX2 = -128;
        cursorY2 = -128;
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4) {
        this(false, false, false);
        // Runs after the whole constructor chain has returned, so no chained constructor's value
        // for tickRate survives.
        tickRate = 10;
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public final void markRegion(int x1, int y1, int x2, int y2) {
        // Both corners move into view coordinates. For example, x1 = 200 with scrollX = 150
        // becomes 50.
        canvasPanel.setRegion(x1 - scrollX, y1 - scrollY, x2 - scrollX, y2 - scrollY);
    }

    public final void save(DataOutputStream stream) {
        try {
            // DataOutputStream writes each int as 4 big-endian bytes, elapsed first. Any Throwable
            // is passed to rethrow and its result is thrown, so callers need not declare
            // IOException.
            stream.writeInt(elapsed);
            stream.writeInt(currentLevel);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void load(DataInputStream stream) {
        try {
            // Reads must keep the same order as save, elapsed and then currentLevel, or the two
            // values swap.
            elapsed = stream.readInt();
            currentLevel = stream.readInt();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static int[] getOperatorTable() {
        // Only the operator values "SPR" and "NXT" select levelWidths. Every other value selects
        // levelHeights.
        if (!getOperator().equals("SPR") && !getOperator().equals("NXT")) {
            return levelHeights;
        }
        return levelWidths;
    }

    public static int getOperatorValue() {
        if (!getOperator().equals("SPR") && !getOperator().equals("NXT")) {
            // The operator values "SPR" and "NXT" give 71, and all others give 89.
            return 89;
        }
        return 71;
    }

    public static int getUnityDeployed() {
        String appProperty = ((MIDlet) Main.instance).getAppProperty("UNITYDEPLOYED");
        if (appProperty != null) {
            try {
                // A missing property or one that is not a number falls through and returns 0.
                return Integer.parseInt(appProperty);
            } catch (Exception e) {}
        }
        return 0;
    }

    public final void markCell(int index) {
        cellStates[index] = 16;
    }

    public final void startTimedItem(int item) {
        // Sets the countdown before updateTimer reads it. Unlike selectItem, this leaves selection
        // unchanged.
        countdown = 1600;
        updateTimer();
        startItem(item, 0);
    }

    public final void selectItem(int selection) {
        countdown = -1;
        updateTimer();
        // The parameter shadows the field, so the field has to be written through this.
        this.selection = selection;
        startItem(selection, 0);
    }

    public final void keyReleased(int keyCode) {
        // Releases reach handleKey with mode 2, while presses use mode 1.
        handleKey(keyCode, 2);
    }

    public final void addCommand(String command) {
        commands.addElement(command);
        // Keeps maxItemLength equal to the longest command, which bounds how far the typed buffer
        // can grow.
        maxItemLength = Math.max(command.length(), maxItemLength);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22, boolean pad23, boolean pad24, boolean pad25) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22, boolean pad23, boolean pad24, boolean pad25, boolean pad26, boolean pad27,
            boolean pad28, boolean pad29, boolean pad30) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22, boolean pad23, boolean pad24, boolean pad25, boolean pad26, boolean pad27,
            boolean pad28, boolean pad29) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    /**
     * After the chain returns, selection and countdown are set to -1, so the screen starts with no
     * item selected and no timer running.
     */
    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false);
        selection = -1;
        countdown = -1;
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20,
            boolean pad21, boolean pad22, boolean pad23) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false);
    }

    protected GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5,
            boolean pad6, boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12,
            boolean pad13, boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19,
            boolean pad20, boolean pad21) {
        this(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    /**
     * The body is empty, so the chains that end here set no fields beyond the implicit FullCanvas
     * super() call.
     */
    GameScreen(boolean pad0, boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6,
            boolean pad7, boolean pad8, boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13,
            boolean pad14, boolean pad15, boolean pad16, boolean pad17, boolean pad18, boolean pad19, boolean pad20) {}

    /**
     * MIDP calls this when the canvas is hidden, and the screen pauses. showNotify resumes it.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    public final String getDetailText() {
        return detailLines[1];
    }

    public static int packPair(int high, int low) {
        // The low value must fit in 16 bits and not be negative, or it spills into the high half.
        // packPair(1, -1) gives -1.
        return high << 16 | low;
    }

    public static int packTriple(int top, int middle, int low) {
        // Puts top in bits 24 to 31, middle in bits 16 to 23 and low in bits 0 to 15. A middle
        // value above 255 overlaps top.
        return top << 24 | middle << 16 | low;
    }

    public final void showText(String text, int mode) {
        showFormattedText(text, (String[]) null, mode);
    }

    private void drawFrame(Graphics screen, int color) {
        // The frame is shifted right by computeHeightA and spans from leftEdge to cameraAngle and
        // from topMargin to bottomEdge. 0x888888 is the second color passed.
        GameUtils.drawFrame(screen, leftEdge + computeHeightA(), topMargin, cameraAngle - leftEdge, bottomEdge - topMargin, color, 0x888888);
    }

    public final void showFormattedText(String text, String[] args, int mode) {
        // Passes null as the fourth argument to showDialog.
        showDialog(text, args, mode, null);
    }

    public final void drawAtCursor(Graphics screen) {
        drawAt(screen, screenX(), screenY());
    }

    public final int availableData() {
        // Caps the count at the array's capacity, so a recorded length larger than the buffer
        // never leads to a read past its end.
        return Math.min(dataBytes.length, dataLength);
    }

    public final int twoRowHeight() {
        // One spaced row plus one bare glyph height.
        return rowHeight() + focusButton.glyphHeight;
    }

    public final int[] cursorPoint() {
        return GameUtils.mapPoint(this, aimX, aimY);
    }

    public final void keyPressed(int keyCode) {
        // '#' starts typing a command code that is matched against the command list
        if (keyCode == 35) {
            // Pressing '#' always starts a new buffer, even in the middle of a code.
            buffer = new StringBuffer();
        }
        if (buffer != null) {
            // && binds before ||, so '*' (42) and '#' (35) are appended even when the buffer is
            // full, while digits need room. Typing #, 1, 2 against the command "#12" builds "#",
            // then "#1", then "#12", which matches and sets commandIndex.
            if (buffer.length() < maxItemLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                buffer.append((char) keyCode);
                int index = commands.indexOf(buffer.toString());
                if (index != -1) {
                    buffer = null;
                    commandIndex = index;
                }
            } else {
                buffer = null;
            }
        }
        System.currentTimeMillis();
        // Every key reaches handleKey, whether or not it was part of a code.
        handleKey(keyCode, 1);
    }

    private void appendChar(char ch) {
        if (!caseSensitive && ch >= 'A' && ch <= 'Z') {
            // Unless caseSensitive is set, A to Z become lowercase by adding 32, so 'Q' (81)
            // becomes 'q' (113).
            ch += 32;
        }
        detailLines[1] += ch;
    }

    public static String getLobbyUrl() {
        String lobbyUri = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Lobby-URI");
        String gameMain = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Main");
        if (lobbyUri != null && gameMain != null) {
            // Joins the lobby URI and the main entry. If either property is missing, the method
            // returns null.
            return new StringBuffer().append(lobbyUri).append(gameMain).toString();
        }
        return null;
    }

    public static String getCatalogUrl() {
        return ((MIDlet) Main.instance).getAppProperty("UNITYGAMECATALOGURL");
    }

    public static String getOperator() {
        return ((MIDlet) Main.instance).getAppProperty("OPERATORCOMMUNITY");
    }

    public final String[] wrapText(String text) {
        // Splits the text at the separator that getLineBreak returns.
        return splitText(text, getLineBreak());
    }

    public final void attachWorker() {
        gameState.attach(this);
    }

    public final void drawHeader(Graphics screen) {
        if (needsRedraw) {
            // The flag is cleared first, so a later call paints nothing until something sets it
            // again.
            needsRedraw = false;
            // layoutMode values 1 to 6 each paint a backdrop. Any other value skips the backdrop
            // but still draws the highlight, the items, the arrows and the captions.
            switch (layoutMode) {
                case 1: {
                    drawBackground(screen);
                    // The image is centered on (64, 64), the middle of the 128-pixel square.
                    screen.drawImage(tile2Image, 64, 64,
                            Graphics.VCENTER | Graphics.HCENTER);

                    // The band is bottom-aligned and centered horizontally, then moved down by
                    // computeHeightB. A 100×20 band is placed at x 14 and y 108 plus that offset.
                    int barStartY = 128 - bandImage.getHeight();
                    int barStartX = (128 - bandImage.getWidth()) / 2;
                    int barY = barStartY + computeHeightB();
                    screen.drawImage(bandImage, barStartX, barY, Graphics.TOP | Graphics.LEFT);
                    drawForeground(screen);
                    break;
                }
                case 2: {
                    drawBackground(screen);

                    Image head;
                    if (layoutMode2 > 1) {
                        switch (tabIndex) {
                            case 1:
                                head = headImage;
                                break;
                            case 2:
                                head = altTitleImage;
                                break;
                            default:
                                head = defaultTitleImage;
                                break;
                        }
                    } else {
                        head = defaultTitleImage;
                    }
                    if (head != null) {

                        // Tiles the head image across the width, aligned to a centered copy. A
                        // 40-wide image steps from 44 to 4 to -36, then draws at -36, 4, 44, 84
                        // and 124.
                        int bandX = (128 - head.getWidth()) / 2;
                        while (bandX > 0) {
                            bandX -= head.getWidth();
                        }
                        while (bandX < 128) {
                            screen.drawImage(head, bandX, 3, Graphics.TOP | Graphics.LEFT);
                            bandX += head.getWidth();
                        }
                    }
                    // The speech bubble and the frame use the same rectangle, and
                    // GameUtils.useSpeechBubbles chooses between them.
                    if (GameUtils.useSpeechBubbles) {
                        GameUtils.drawSpeechBubble(screen, leftEdge + computeHeightA(), topMargin, cameraAngle - leftEdge, bottomEdge - topMargin);
                    } else {
                        drawFrame(screen, 0xEBEBDF);
                    }

                    break;
                }
                case 3:
                    drawBackground(screen);
                    if (tile4Image != null) {
                        // Slides the image left by alphaLevel eighths of its width, so an 80-wide
                        // image at level 2 starts at x = -20.
                        int bandX = 0 - tile4Image.getWidth() * alphaLevel / 8;
                        screen.drawImage(tile4Image, bandX, 64,
                                Graphics.LEFT | Graphics.VCENTER);
                    }
                    drawFrame(screen, 0xEBEBDF);
                    break;
                case 4:
                    drawBackground(screen);
                    if (char1Image != null) {
                        // The first two images are centered vertically in 128 pixels at the right
                        // and left edges. The next two are centered on 192, which puts their
                        // middle at y = 96, so a 60-high image starts at 66.
                        int bandY = (128 - char1Image.getHeight()) / 2;
                        screen.drawImage(char1Image, 128, bandY,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    if (char2Image != null) {
                        int bandY = (128 - char2Image.getHeight()) / 2;
                        screen.drawImage(char2Image, 0, bandY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (char3Image != null) {
                        int bandY = (192 - char3Image.getHeight()) / 2;
                        screen.drawImage(char3Image, 21, bandY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (char4Image != null) {
                        int bandY = (192 - char4Image.getHeight()) / 2;
                        screen.drawImage(char4Image, 106, bandY,
                                Graphics.RIGHT | Graphics.TOP);
                    }

                    drawForeground(screen);
                    break;
                case 5: {
                    screen.setColor(0x000000);
                    // Black lines every second pixel in both directions leave a grid of single
                    // unpainted pixels.
                    for (int line = 0; line < 128; line += 2) {
                        screen.fillRect(0, line, 128, 1);
                    }
                    for (int line = 0; line < 128; line += 2) {
                        screen.fillRect(line, 0, 1, 128);
                    }
                    drawFrame(screen, 0x444444);
                    break;
                }
                case 6: {
                    drawBackground(screen);
                    int bandX = 0;
                    int bandY = 0;
                    if (iconImage != null) {
                        // The icon is centered at the top, and tile5 is centered on it with its
                        // bottom 7 pixels above the icon's bottom. Without an icon, bottomImage
                        // tiles from (0, 0).
                        bandX = (128 - iconImage.getWidth()) / 2;
                        screen.drawImage(iconImage, bandX, 0, Graphics.LEFT | Graphics.TOP);
                        bandY += iconImage.getHeight();
                        if (tile5Image != null) {
                            screen.drawImage(tile5Image, bandX + iconImage.getWidth() / 2, bandY - 7,
                                    Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                    if (bottomImage != null) {
                        // Stacks copies of bottomImage downward from the icon's bottom until y
                        // reaches 128.
                        while (bandY < 128) {
                            screen.drawImage(bottomImage, bandX, bandY,
                                    Graphics.LEFT | Graphics.TOP);
                            bandY += bottomImage.getHeight();
                        }
                    }
                    break;
                }
            }

            // Bit 1 of flags, with alphaLevel 0, draws a 130-wide band from x = -1 that covers
            // cursorTop - 1 through cursorY + 1.
            if ((flags & 1) != 0) {
                if (alphaLevel == 0) {
                    GameUtils.drawFrame(screen,
                            -1, cursorTop - 1, 130, cursorY - cursorTop + 1 + 1,
                            0xD53011, 0xFFFFFF);
                }
            }

            int y = baseY;
            // visibleLines items are drawn starting at firstVisible, so firstVisible +
            // visibleLines must not exceed flatItems.length.
            for (int i = 0; i < visibleLines; ++i) {
                int textWidth = fontRenderer.measureString(flatItems[firstVisible + i], flatItems[firstVisible + i].length());
                // Centers each item between leftEdge and cameraAngle, so a 40-wide item between 0
                // and 128 starts at 44. Even rows, or every row in layout 3, then shift right by
                // computeHeightA, and odd rows shift left.
                int baseX = (cameraAngle + leftEdge - textWidth) / 2;
                int x = baseX;
                if ((firstVisible + i) % 2 == 0 || layoutMode == 3) {
                    x += computeHeightA();
                } else {
                    x -= computeHeightA();
                }
                if (isMasked) {
                    // Typewriter reveal: items before revealLine show in full, item revealLine
                    // shows its first phase characters, and later items show nothing. phase must
                    // not exceed that item's length, or substring throws.
                    if (firstVisible + i == revealLine) {
                        String text = flatItems[firstVisible + i].substring(0, phase);
                        fontRenderer.drawString(screen, text, x, y, Graphics.LEFT | Graphics.TOP);
                    } else if (firstVisible + i < revealLine) {
                        fontRenderer.drawString(screen, flatItems[firstVisible + i], x, y, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    // The icon comes from the item's segment and is drawn only on the segment's
                    // first row. The text then starts after the icon's width.
                    Image thisIcon = images[findSegment(firstVisible + i)];
                    if (thisIcon != null && (i + firstVisible == 0 || findSegment(i + firstVisible) != findSegment(i + firstVisible - 1))) {
                        screen.drawImage(thisIcon, x, y, Graphics.LEFT | Graphics.TOP);
                        x += thisIcon.getWidth();
                    }
                    fontRenderer.drawString(screen, flatItems[firstVisible + i], x, y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineHeight;
                // Runs after y has moved down a row. An item in segment 1 gets a one-"W"-wide,
                // 3-pixel black box with a white inner line after its text, when bit 2 or bit 3 of
                // flags is set and lastKeyIndex is -1.
                if (findSegment(firstVisible + i) == 1 && (flags & 0xC) != 0 && lastKeyIndex == -1) {
                    int w = fontRenderer.measureString("W", 1);
                    screen.setColor(0x000000);
                    screen.fillRect(x + textWidth, y, w, 3);
                    screen.setColor(0xffffff);
                    screen.fillRect(x + textWidth + 1, y + 1, w - 2, 1);
                }
            }

            screen.setColor(0x000000);
            // The up arrow shows when items lie above the window, and the down arrow when any lie
            // below, with flatItemCount as the item total.
            if (firstVisible > 0) {
                int bandX = (leftEdge + cameraAngle) / 2;
                screen.drawImage(arrowUpImage, bandX, topMargin, Graphics.HCENTER | Graphics.TOP);
            }
            if (firstVisible + visibleLines < flatItemCount) {
                int bandX = (leftEdge + cameraAngle) / 2;
                screen.drawImage(arrowDownImage, bandX, bottomEdge - arrowUpImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }

            // Captions are drawn last, with the same computeHeightB offset as layout 1's band, so
            // they sit on top of everything else.
            drawCaptions(screen, computeHeightB());
        }
    }
}
