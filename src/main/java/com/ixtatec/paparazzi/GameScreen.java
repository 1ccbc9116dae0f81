/*
 * Runs the whole game on one full-screen canvas. A thread started by startThread executes run(),
 * which every 50 ms handles typed debug commands, ages the key states that keyPressed and
 * keyReleased write, and then either works through the queue of loading steps built by
 * changeScreen or advances the numeric state machine held in gameState. The three play modes are
 * kept in stageState: 13 finds and photographs named targets on a scrolling map, 14 tears pieces
 * out of a split map view, and 15 shoots a sprite that follows a timed curve. On each state
 * change, run() applies the choice made in the old state, queues resources for the new one and
 * calls dispatchAction, which builds the next dialog through openDialog, addEntry and
 * layoutDialog. paint() and run() share the lock object, and paint picks paintDialog, drawScene,
 * paintMapView or paintScene from gameState. Settings and progress are written to the record
 * stores "b" and "a" by saveProfile and saveGame, and state 1 reads them back at start-up.
 */
package com.ixtatec.paparazzi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏屏幕直接继承GameCanvas
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Number of key slots in cardStates and cardStatesPrev that markKeysSeen visits;
     * updateKeyState maps every known key code into a slot below this count.
     */
    private static final int KEY_COUNT = 23;

    // 运行标志
    volatile boolean running;
    /**
     * volatile, so a write made on one thread is visible to the thread running this Runnable.
     * In run(), a value of 1 pauses and waits, 2 is set while waiting, and 3 saves once without
     * waiting before returning to 0.
     */
    volatile int frameDelay;

    // 场景关卡名字
    private static final String[] stringTable;
    /**
     * One row per stage in play order, indexed by gameMode. Column 0 is the stage type that
     * becomes stageState, column 1 the scene index used for the per-scene tables below, column 2
     * the time limit in milliseconds, and columns 3 to 5 the first-mode stageOffset, apLimit and
     * tickCount read by loadStageData.
     */
    private static final int[][] levelData;
    /**
     * Per scene, the points a missed photo costs in first mode; loadStageData copies the entry
     * into missPenalty.
     */
    private static final int[] missPenalties;
    // 道具地图文件名字
    private static final String[] itemMapFiles;
    /**
     * Per scene, the table of costs for asking for a new target. getNewTargetCost indexes it by
     * newTargetCostIndex and reuses the last entry beyond its end. Scenes share rows in pairs, and
     * a one-entry row of zero makes every request free.
     */
    private static final int[][] curves;
    /**
     * Per scene, the lower bound of the random start delay for the bonus path; loadStageData
     * copies it into minStartTime.
     */
    private static final int[] codes;
    /**
     * Names given to the default high-score rows; initScores cycles through them by index modulo
     * their count.
     */
    private static final String[] defaultNames;
    // Per scene, the path prefix of its target names file
    private static final String[] targetNamePaths;
    /**
     * Per scene, the upper bound of the random start delay for the bonus path; loadStageData
     * copies it into maxStartTime, and step 23 draws a delay in [minStartTime, maxStartTime).
     */
    private static final int[] emptyIndices;
    /**
     * Per scene, the piece file of second mode. loadStageLabels stores it as secondModeKey, which
     * is also the key of that scene's entry in setTable. Scenes holding null have no second-mode
     * stage.
     */
    private static final String[] characterSlots;
    /**
     * Per scene, the arrow sprite image of third mode, also drawn as the badge on the paper menu
     * in loading step 7.
     */
    private static final String[] characterImages;
    /**
     * Per scene, the path file of third mode. It becomes thirdModeKey, which keys the frame flags
     * in dataCache and dataMap.
     */
    private static final String[] characterAnimations;
    /**
     * Per scene, the sprite of the first-mode bonus, used as bonusKey. A null entry means the
     * scene has no bonus sprite, so commitFirstMode records no bonus flag and step 23 loads no
     * path.
     */
    private static final String[] effectImages;
    /**
     * Per scene, the path file of the first-mode bonus sprite, stored as finderFile and passed to
     * loadMap in step 23.
     */
    private static final String[] effectAnimations;
    /**
     * Selects how the cursor is drawn and measured. When true, drawCursor draws backgroundImage2
     * with cursorType as the anchor and getSpriteBounds derives the photo frame from the image
     * size; when false a frame sized from the tile width is used.
     */
    private static final boolean debugEnabled;
    public static final String constructionPrefix;
    public static final String bubbleTopRightPath;
    /**
     * Reused as the bonus sprite of the two scenes that share it in effectImages.
     */
    public static final String newspaperSprite;
    /**
     * Holds the target-name prefix of scene 2 in targetNamePaths.
     */
    public static final String buildVersion;
    public static final String fontImagePath;
    public static final String bubbleBottomRightPath;
    /**
     * Holds the target-name prefix of scene 5 in targetNamePaths.
     */
    public static final String errorText;
    public static final String meteorSprite;
    public static final String residencePrefix;
    public static final String newspaperAnimation;
    public static final String meteorAnimation;
    public static final String appName;
    public static final String docksPrefix;

    /** 为真时对话框带边框绘制 */
    public static final boolean optionEnabled;
    public static final String bubbleTopLeftPath;
    public static final String bubbleBottomLeftPath;
    /**
     * Number of sound slots that state 1 allocates in soundData and soundTypes; loading step 33
     * fills slots 0 to 3.
     */
    public static final int stepCount;
    /**
     * Held by run() while it advances a frame and by paint() while it draws, so a frame is never
     * painted halfway through a state change or a loading step.
     */
    private Object lock;

    /** 屏幕宽度 */
    public int screenWidth;
    /** 屏幕高度 */
    public int screenHeight;
    /**
     * Entries index buttonLabels for the rating dialog; getIndexTable returns this table for two
     * particular community values and colorValues otherwise.
     */
    private static int[] colorIndexes;
    private static int[] colorValues;

    // 对话框边框图片
    private static Image bubbleTopLeftImage;
    /**
     * Small tail drawn above the speech box of list dialogs; loaded in step 39.
     */
    private static Image bubbleTipImage;
    private static Image bubbleTopRightImage;
    private static Image bubbleBottomLeftImage;
    private static Image bubbleBottomRightImage;
    /**
     * Number of header strip images cycled by list dialogs: each openDialog with layout type 2
     * moves cycleIndex on by one modulo this count.
     */
    private static int cycleSize;
    /**
     * Cursor image installed by setLoadingImage. Its anchor is cursorType, so the same point can
     * mean the image centre or its lower left corner.
     */
    private static Image backgroundImage2;
    /**
     * Graphics anchor for backgroundImage2. Value 3 is HCENTER | VCENTER, a centred finder frame;
     * value 36 is BOTTOM | LEFT, a marker whose tip sits at the cursor. repaintCursor and
     * getSpriteBounds size their boxes by this value.
     */
    private static int cursorType;
    /**
     * Set by hideNotify and cleared when key 5 is released; while set, paint shows only the resume
     * message and key presses are ignored.
     */
    public static boolean paused;
    /**
     * Set by paint while the canvas is wider than tall; key events are ignored and a rotate
     * message is shown until it clears.
     */
    public static boolean inputLocked;

    /** 当前难度等级 */
    public static int selectedIndex;
    /**
     * Photo shown during the flash after a shot in first mode; loaded in step 19 and dropped by
     * releaseResources.
     */
    static Image photoImage;
    /**
     * Remaining stage time formatted by formatTime; initTitle rebuilds it and state 13 and 14 copy
     * it to the footer.
     */
    static String currentMessage;
    /**
     * Milliseconds left in the current timed stage. consumeTime lowers it by 50 each frame, and a
     * negative value ends the stage through hasNoCheckpoint.
     */
    static int				timeLeft;
    /**
     * Command strings matched against typed keys. Index 0 and 1 toggle the debug overlays in
     * run(), and the rest are compared by text.
     */
    private Vector commandList;
    /**
     * Resource set last queued by changeScreen; -1 after releaseResources, so the next
     * changeScreen always queues a full reload.
     */
    private int currentState;
    /**
     * Characters typed since the last '#'; null while no command is being typed.
     */
    private StringBuffer logBuffer;
    /**
     * The five high scores, kept in descending order by the insertion in run() and paired index by
     * index with highScoreNames.
     */
    private int[]				scores;
    /**
     * Per dialog entry, the strings substituted for "$0", "$1"... when the entry title is wrapped.
     */
    private String[][] levelStrings;
    /**
     * Per dialog entry, an optional icon drawn before its first line and subtracted from the wrap
     * width.
     */
    private Image[] frameImages;
    /**
     * The single media player; playSound closes it before creating the next one.
     */
    private Player player;
    /**
     * Queue of loading step ids run by run() from index loadStep. Null means nothing is queued,
     * which isQueueEmpty tests to decide between loading and playing.
     */
    private short[] offsets;
    /**
     * Per second-mode piece, whether it overlaps an area being repainted this frame; set by
     * paintMapView and read by drawEntities.
     */
    private boolean[]			flagArray;
    private Thread gameThread;
    /**
     * Wrapped list of remaining target names shown in the first-mode header, at most three lines.
     */
    private char[][] charGrid;
    /**
     * Index of the next loading step in offsets.
     */
    private int loadStep;
    /**
     * Floating text such as a score change, drawn by drawText at textX, textY until cooldown runs
     * out.
     */
    private char[] charBuffer;
    /**
     * When set, a chosen dialog slides out before isReady reports it; a chosen entry with bit 24
     * in its value clears it so the choice applies at once.
     */
    private boolean				bufferReady;
    /**
     * Seconds shown by the sound prompt (screen 2). It starts at 10, drops by one on each showing,
     * and 0 makes the timeout choose the current sound setting.
     */
    private int countdown;
    /**
     * Three debug overlay lines: frame rate, then free and total memory. A null line is hidden,
     * and the memory lines are refreshed only while the third is shown.
     */
    private char[][] debugText;
    /**
     * Clock time after which the open dialog confirms itself with defaultValue; -1 when no timeout
     * is set.
     */
    private long confirmTime;
    /**
     * Chapter number; it rises at each stage of type 17 and picks the avatar image in loading step
     * 38.
     */
    private int				avatarIndex;
    /**
     * Per path, the top edge of the box the path sprite is clipped to; selectLayer copies it into
     * boundsTop.
     */
    private int[]				bounds;
    /**
     * Per path, the x control values of its curve, three per segment plus one; read by evalCurve
     * through animFrames.
     */
    private int[][]			frameTable;
    /**
     * Set once a dialog entry is chosen; further presses are ignored until a new dialog opens.
     */
    private boolean active;
    private String[] altKeyChars;
    private long multiTapDeadline;
    private TiledFont messageFont;
    /**
     * Per path, the y control values, laid out like frameTable.
     */
    private int[][] frameYs;
    /**
     * Which text screen 18 shows before a stage: 1 after a failed first-mode stage, 2 after a
     * failed third-mode stage, 0 otherwise.
     */
    private int				levelCount;
    /**
     * Scene index of the current third-mode stage; also picks the badge image in loading step 7.
     */
    private int				imageIndex;
    private TiledFont listFont;
    /**
     * x control values of the active path.
     */
    private int[] animFrames;
    private String[]			highScoreNames;
    /**
     * Index of the current row in levelData; -1 before the first stage of a game.
     */
    private int				gameMode;
    /**
     * Type of the current stage. Values 13, 14 and 15 are the play modes; advanceStage sets 18
     * while it shows a text screen between stages.
     */
    private int				stageState;
    /**
     * Result shown on screen 66 after a third-mode stage: frames missed plus one, so 1 means every
     * frame was photographed.
     */
    private int				endIndex;
    /**
     * Per path, the width of the sprite's clip box (right minus left from the file).
     */
    private int[]				widths;
    /**
     * Score at the start of the current first-mode stage, restored when the stage is failed and
     * replayed.
     */
    private int savedScore;
    /**
     * Per path, the height of the sprite's clip box (bottom minus top from the file).
     */
    private int[]				actorY;
    /**
     * Sum of time left over the chapter's first-mode stages, shown on the chapter summary (screen
     * 19) and cleared at each stage of type 17.
     */
    private int				chapterTimeLeft;
    /**
     * Index of the award flag being announced by screen 18, or -1 when the stage text is shown.
     */
    private int				matchIndex;
    /**
     * Per path, the layer after the last one redrawn over the path sprite.
     */
    private int[]				priorities;
    /**
     * Pieces torn out over the chapter's second-mode stages.
     */
    private int				chapterPiecesFound;
    /**
     * Per path, the first layer redrawn over the path sprite so foreground tiles hide it.
     */
    private int[]				cellValues;
    /**
     * Titles of the dialog entries. In text-entry dialogs entry 1 doubles as the edit buffer that
     * appendChar and deleteLastChar change.
     */
    private String[] entryTitles;
    /**
     * Sound slot to resume when the activeSlot delay ends; -1 when none.
     */
    private int nameCount;
    /**
     * Per path, the left edge of the sprite's clip box.
     */
    private int[]				nameOffsets;
    /**
     * Characters each multi-tap key gives, indexed like keyCodes; an entry of two or more
     * characters cycles on repeated presses.
     */
    private String[] keyChars;
    /**
     * Milliseconds the floating text stays visible.
     */
    private int cooldown;
    /**
     * y control values of the active path.
     */
    private int[] frameCounts;
    /**
     * Key slot tested for each multi-tap position; index i pairs with keyChars[i] and
     * altKeyChars[i].
     */
    private int[] keyCodes;
    /**
     * Every wrapped line of every entry, in entry order; labelBuffer says how many belong to each
     * entry.
     */
    private String[] allLines;
    /**
     * Top edge of the active path's clip box.
     */
    private int				boundsTop;
    /**
     * Heading of the open dialog, wrapped to 90% of the screen width; null when there is none.
     */
    private String[] menuLabels;
    /**
     * When false, appendChar lowers capital letters; key slot 10 toggles it and layoutDialog turns
     * it on.
     */
    private boolean shiftOn;
    /**
     * Key character table in use, altKeyChars when dialog flag 4 is set, otherwise keyChars.
     */
    private String[] activeKeyChars;
    /**
     * Height of the active path's clip box.
     */
    private int				boundsHeight;
    /**
     * Lines per dialog entry, written by flattenPages and summed by segmentOf.
     */
    private int[] labelBuffer;
    /**
     * Value of each dialog entry. Its low 16 bits are the next state, bits 16 to 23 a choice read
     * by getCellType, and bit 24 skips the slide-out.
     */
    private int[] itemIds;
    /**
     * When false, saveGame and saveProfile store empty records; the store-deleting command clears
     * it.
     */
    private boolean				saveOnExit;
    /**
     * Set by markDirty after a pause; run() then sends a play mode to the pause menu (state 12).
     */
    private boolean pauseRequested;
    /**
     * Width of the active path's clip box.
     */
    private int				baseLine;
    /**
     * Set whenever the dialog needs redrawing; paintDialog returns at once while it is clear.
     */
    private boolean dirty;
    /**
     * True while a dialog's text is being revealed a few characters per frame.
     */
    private boolean animating;
    /**
     * Set one frame after confirmTime passes; the next handleInput then chooses defaultValue.
     */
    private boolean confirmPending;
    /**
     * Set for dialogs that slide in; while no entry is chosen handleInput lowers fadeLevel to 0.
     */
    private boolean autoMode;
    /**
     * End (exclusive) of the layers redrawn over the path sprite.
     */
    private int layerEnd;
    /**
     * Current state of the state machine in run(); paint and the menu code branch on it.
     */
    private int gameState;
    /**
     * State before the last change; passed to dispatchAction to choose the music.
     */
    private int previousState;
    /**
     * Smallest cursor y that setCursorPosition allows.
     */
    private int minCursorY;
    /**
     * Total pieces of the chapter's second-mode stages.
     */
    private int				chapterPieceCount;
    /**
     * Frames photographed in the chapter's third-mode stages.
     */
    private int				chapterCorrect;
    /**
     * Frames offered in the chapter's third-mode stages.
     */
    private int				chapterAttempts;
    /**
     * Left edge of the active path's clip box.
     */
    private int				bonusPoints;
    /**
     * Distance from the map's right edge that setCursorPosition keeps the cursor away from.
     */
    private int cursorRightMargin;
    /**
     * First layer redrawn over the path sprite.
     */
    private int layerStart;
    /**
     * Map y of the floating text; scrollToText adds cameraY so the text moves with the map.
     */
    private int textY;
    /**
     * Map y of the path sprite; minus the screen height while no path is running, which keeps it
     * out of view.
     */
    private int				pathY;
    /**
     * Map x of the path sprite, moved off view the same way.
     */
    private int				pathX;
    /**
     * Map x of the floating text.
     */
    private int textX;
    /**
     * Line the player chose, or -1 for the cancel key and -2 for the timeout; currentCellValue
     * maps it to an entry value.
     */
    private int lastTouchX;
    /**
     * Number of entries in the open dialog, at most the length of itemIds.
     */
    private int entryCount;
    /**
     * Screen y of the first visible list line.
     */
    private int dragOffsetX;
    /**
     * Right edge of the dialog text area.
     */
    private int canvasRight;
    /**
     * Value the dialog takes when confirmTime passes.
     */
    private int defaultValue;
    /**
     * Slide amount from 0 (in place) to 8 (fully out); computeFadeWidth and getFadeHeight turn it
     * into pixels.
     */
    private int fadeLevel;
    private int charIndex;
    /**
     * Dialog flags. Bit 1 makes up and down jump between entries and shows the pulse, bit 2 pins
     * the cursor to the top of the view, and bits 4 and 8 turn on text entry.
     */
    private int flags;
    /**
     * Dialog look, 1 to 6, chosen per screen; paintDialog and layoutDialog branch on it.
     */
    private int layoutType;
    /**
     * Height of one list line in pixels, the row height of listFont.
     */
    private int lineHeight;
    /**
     * Number of lines in allLines.
     */
    private int lineTotal;
    /**
     * Bottom edge of the dialog text area.
     */
    private int areaHeight;
    private int lineIndex;
    /**
     * First list line shown.
     */
    private int scrollPos;
    /**
     * Line under the cursor; its entry is the one chosen.
     */
    private int cursorLine;
    /**
     * Number of list lines that fit between the arrows.
     */
    private int visibleLines;
    /**
     * Value returned when the dialog is cancelled.
     */
    private int dialogId;
    /**
     * Left edge of the dialog text area.
     */
    private int clipLeft;
    /**
     * Header strip currently shown by list dialogs.
     */
    private int cycleIndex;
    /**
     * Multi-tap position being cycled; -1 once the 1000 ms window closes or the key has one
     * character.
     */
    private int lastKey;
    /**
     * Screen y where the highlighted entry's lines begin.
     */
    private int flashTop;
    /**
     * Screen y where the highlighted entry's lines end.
     */
    private int flashBottom;
    /**
     * Length of the longest command; typed buffers that reach it without a match are dropped.
     */
    private int maxInputLength;
    private int frameTicks;
    /**
     * Command typed last, as an index into commandList; -1 when none is waiting.
     */
    private int commandIndex;
    /**
     * Top edge of the dialog text area.
     */
    private int clipTop;
    /**
     * Character chosen within the current multi-tap key.
     */
    private int charCursor;
    public int onlineFailureState;
    /**
     * Map layers read by loadLevel, one per entry of pixelOffsets.
     */
    public TiledFont[]			fonts;
    /**
     * Guards player and currentSound between the game thread and the calls that stop or start
     * sound.
     */
    public Object soundLock;
    public byte[][]				soundData;
    /**
     * Start time of the current frame in milliseconds; also seeds every Random the game creates.
     */
    public long clock;
    public TiledFont[]			spriteSheets;
    /**
     * Score to send online; -1 sends finalScore instead.
     */
    public int pendingScore;
    public int pendingCount;
    public int onlineSuccessState;
    public int offlineState;
    public int pendingState;
    /**
     * Map shown by the current play mode, built by createMap from the loaded sheets and layers.
     */
    public TiledFont currentMap;
    public String[] soundTypes;
    public boolean showCursorReadout;
    public boolean cheatMode;
    /**
     * Whether music and effects play; setActive stops the player when it turns off.
     */
    public boolean				soundEnabled;
    /**
     * Main outlined font, used for soft keys, footers and floating text.
     */
    public TiledFont font3;
    /**
     * Font for the debug overlay; null until state 1 has loaded the fonts.
     */
    public TiledFont cursorSprite;
    public String[] buttonLabels;
    public String pendingText;
    public String listText;
    public String playerName;
    public String leftSoftKey;
    public String rightSoftKey;
    /**
     * Cursor x in map pixels.
     */
    public int cursorMapX;
    /**
     * Cursor x restored from the save; state 13 starts the pointing hand here and state 14 tests
     * pieces against it.
     */
    public int cursorX;
    /**
     * Whether the player agreed to the online features.
     */
    public boolean onlineConsent;
    /**
     * Sub-pixel y movement kept between frames by updateMovement.
     */
    public int accumY;
    /**
     * Per map layer, the sprite sheet it is drawn with. Layers on sheet 0 hold the photographable
     * targets: markReachable clears tiles there, and loadLevel drops them when loading for third
     * mode.
     */
    public int[] pixelOffsets;
    /**
     * Set once state 1 has read the stored settings; saves are refused before that so defaults
     * never overwrite them.
     */
    public boolean				dataLoaded;
    /**
     * Cursor y speed; positive is down, capped at 7000 either way.
     */
    public int velocityY;
    public int cursorMapY;
    public int cursorY;
    public int velocityX;
    /**
     * Sub-pixel x movement kept between frames.
     */
    public int accumX;
    public int finalScore;
    public int currentSound;
    /**
     * Map x shown at the view's left edge; negative when the map is narrower than the view.
     */
    public int				cameraX;
    /**
     * Screen y of the map view's top.
     */
    public int mapTop;
    /**
     * Map y shown at the view's top edge.
     */
    public int				cameraY;
    int onlineBackState;
    /**
     * Target table of first mode: row n lists the tiles of target id n, and column 0 also gives
     * its sprite frame plus one.
     */
    TiledFont				byteMap;
    int[][] finderFrames;
    /**
     * Caption wrapped to the screen width and drawn over the photo.
     */
    char[][]				charMatrix;
    /**
     * Banner text of third mode, shortened as bossPhase runs down.
     */
    char[] bannerChars;
    /**
     * First-mode progress per item map, one byte per target id set to 1 once photographed.
     */
    Hashtable				bitmapCache;
    /**
     * When set, the next third-mode map load centres the view; set by resetScroll and cleared
     * after use.
     */
    boolean					hasBoss;
    Image hudCameraImage;
    /**
     * Third-mode result per path, 1 once that frame was photographed.
     */
    byte[]					bitmapFlags;
    String resourceName;
    /**
     * Time at which the current splash state moves on.
     */
    long deadline;
    /**
     * Target ids of the stage. The first targetsLeft are still to be found; photographed ones are
     * moved behind them.
     */
    byte[]					audioBytes;
    /**
     * Bonus flags per bonus sprite, 1 once the bonus was taken.
     */
    Hashtable				cardMap;
    Image cursorIcon;
    /**
     * Guards cardStates between the key callbacks and the game thread.
     */
    Object keyLock;
    String arrowImagePath;
    TiledFont bodySprite;
    byte[][] pieceData;
    /**
     * Points taken for a miss in first mode.
     */
    int missPenalty;
    Image arrowUpImage;
    /**
     * Position in newTargetCosts for the next new-target request.
     */
    int					newTargetCostIndex;
    Image arrowDownImage;
    /**
     * New targets requested in the current stage.
     */
    int					newTargetCount;
    Image awardCheckImage;
    /**
     * Misses in the current stage.
     */
    int					missCount;
    /**
     * Hits in a row.
     */
    int streak;
    /**
     * Longest streak so far in the stage; commitFirstMode grants an award at 3.
     */
    int					bestStreak;
    /**
     * Targets still to be photographed.
     */
    int targetsLeft;
    /**
     * Height of the first-mode header: three rows of the body font plus a separator line.
     */
    int hudHeight;
    /**
     * Map x the pointing hand moves to.
     */
    int targetX;
    /**
     * Map y the pointing hand moves to.
     */
    int targetY;
    int handX;
    int handY;
    /**
     * Amplitude of the hand's vertical bob in pixels; its sign depends on which way the hand
     * points.
     */
    int handWave;
    /**
     * Milliseconds left for the hand's approach.
     */
    int handTime;
    /**
     * Index of the chosen language; 255 means none has been chosen yet.
     */
    int					alpha;
    int piecesFound;
    /**
     * Reward multiplier in second mode: a hit earns comboLevel times 10 points, and a miss sets it
     * back to 2.
     */
    int comboLevel;
    /**
     * New targets requested over the whole game; zero earns an award.
     */
    int newTargetTotal;
    /**
     * Misses over the whole game; zero earns an award.
     */
    int					missTotal;
    String[] targetNames;
    /**
     * Second-mode progress per piece file, one byte per piece.
     */
    Hashtable setTable;
    Image clockImage;
    String thirdModeKey;
    TiledFont smallFont;
    /**
     * Per second-mode piece, the tile column it covers.
     */
    byte[]					cellTypes;
    Image editorHeadImage;
    /**
     * Third-mode frames photographed in this game, per path file; resetState empties it.
     */
    Hashtable				dataCache;
    String dataName;
    /**
     * Per second-mode piece, the tile row it covers.
     */
    byte[]					cellOwners;
    Image handImage;
    String[] labelTexts;
    /**
     * Key times of the active path in milliseconds, ascending.
     */
    int[] indexArray;
    /**
     * Set when the footer texts change; paintFooter redraws and clears it.
     */
    boolean changed;
    /**
     * Third-mode frames ever offered, per path file; an all-zero entry still adds its length to
     * totalLength.
     */
    Hashtable				dataMap;
    String centerText;
    /**
     * Per second-mode piece, nonzero once torn out; the value minus one is the check-mark frame.
     */
    byte[]					cellFilled;
    /**
     * Award flags already announced, one byte per flag of buildAwardFlags.
     */
    byte[] shownProgress;
    String fileName;
    Image handDownImage;
    int[]					anchorX;
    TiledFont				checkSprite;
    String accountName;
    Image handUpImage;
    /**
     * Index of the path now running in third mode; -1 before the first.
     */
    int frameIndex;
    /**
     * Sprite of the moving bonus or target along the path.
     */
    TiledFont				currentFont;
    String accountPassword;
    Image paperImage;
    String infoText;
    /**
     * When set, the next first-mode map load centres the view.
     */
    boolean					fogEnabled;
    TiledFont bottomFont;
    Image paperTopImage;
    String firstModeKey;
    /**
     * Whether the bonus sprite has been shot in this stage; after that every shot counts as an
     * ordinary photo.
     */
    boolean bonusTaken;
    /**
     * Sprite sheet whose frame heightCount is drawn over the photo; null for a miss.
     */
    TiledFont fontOverride;
    Image largeNewspaperImage;
    boolean dialogShown;
    String bonusKey;
    Image filmRollImage;
    String finderFile;
    /**
     * Set by choosing a new target from the pause menu; the next first-mode frame charges for it
     * and points the hand.
     */
    boolean newTargetPending;
    Image badgeImage;
    String targetNamePath;
    int[]					anchorY;
    TiledFont onlineClient;
    /**
     * When set, the next second-mode map load centres the view.
     */
    boolean					mapFlag;
    Image backdropImage;
    /**
     * Set when the last row of levelData has been completed.
     */
    boolean gameFinished;
    String introText;
    Image bandImage;
    /**
     * Milliseconds left of the pause after a third-mode shot; the banner shrinks as it runs down.
     */
    int					bossPhase;
    boolean					streakAward;
    String secondModeKey;
    Image bannerStart;
    boolean					finished2;
    Image backgroundTile;
    boolean					noNewTargetAward;
    /**
     * Cost table of the current scene.
     */
    int[] newTargetCosts;
    /**
     * Path selected by selectLayer, or -1 when none is active.
     */
    int					pendingLevel;
    Image topImage;
    /**
     * Language codes read from "/langs", parallel to languageNames.
     */
    String[] languageCodes;
    boolean					noMissAward;
    Image editorStrip2Image;
    boolean					allFoundAward;
    String[] languageNames;
    Image editorStrip3Image;
    /**
     * Live key states by slot: bit 1 pressed, bit 4 seen by at least one frame, bit 2 released or
     * consumed.
     */
    int[] cardStates;
    Image editorImage;
    /**
     * Copy of cardStates taken at the start of each frame; isKeyDown and wasKeyPressed read it, so
     * every check in a frame sees the same keys.
     */
    int[] cardStatesPrev;
    Image charImageA;
    /**
     * Set while menus load; the loading screen then fills the background and may show a label.
     */
    boolean exiting;
    /**
     * Lower bound of the bonus path's start delay.
     */
    int minStartTime;
    Image charImageB;
    Image charImageC;
    Image charImageD;
    /**
     * First target id the stage uses.
     */
    int stageOffset;
    /**
     * Set at start-up when several languages exist and none was saved; state 62 then asks for one.
     */
    boolean askLanguage;
    Image splashImage;
    /**
     * Upper bound (exclusive) of the bonus path's start delay.
     */
    int maxStartTime;
    Image bottomImage;
    /**
     * Milliseconds since the photo flash began. Below 100 the stage is starting, below 1500 the
     * flash is still running.
     */
    int elapsedTicks;
    /**
     * Frame of fontOverride drawn over the photo.
     */
    int heightCount;
    /**
     * Time along the active path in milliseconds. A negative value counts up towards the start, so
     * the sprite appears only once it reaches 0.
     */
    int					depthCount;
    /**
     * Loading steps done; together with loadTotal sets the progress bar.
     */
    int loadProgress;
    /**
     * Loading steps queued.
     */
    int loadTotal;
    int scrollStepX;
    int scrollStepY;
    /**
     * Upper bound (exclusive) of the target ids the stage uses.
     */
    int apLimit;
    /**
     * Milliseconds until the music in nameCount is resumed; run() lowers it by 50 per frame, and
     * -1 means nothing is scheduled.
     */
    int activeSlot;
    /**
     * Most targets a stage asks for; getMaxCount caps it by the number of ids.
     */
    int					tickCount;
    int score;
    int splashColor;
    /**
     * Read by dispatchAction for the online result screens 36, 39 and 42.
     */
    public int resultValue;
    /**
     * Passed to openDialog for screen 6 as its cancel state. dispatchAction sets it to 3 or 12.
     */
    int backState;



    static {
        // Fixed build settings; the tables below are indexed by the scene number in levelData
        // column 1.
        debugEnabled = true;
        stepCount = 4;
        bubbleTopLeftPath = "/speechtl.png";
        bubbleTopRightPath = "/speechtr.png";
        bubbleBottomLeftPath = "/speechbl.png";
        bubbleBottomRightPath = "/speechbr.png";
        appName = "";
        newspaperSprite = "/newspaper";
        meteorSprite = "/meteor";
        fontImagePath = "";
        newspaperAnimation = "/newspaper.ani";
        meteorAnimation = "/meteor.ani";
        buildVersion = "/park_";
        residencePrefix = "/residence_";
        constructionPrefix = "/construction_";
        errorText = "/train_";
        docksPrefix = "/docks_";
        optionEnabled = true;
        inputLocked = false;
        paused = false;
        cycleSize = 3;
        // One-entry cost table of zero, used by the first two scenes, so asking for a new target
        // there costs nothing.
        int[] zeroRow = {0};
        int[] parkRow = readIntArray(143,
                "");
        int[] constructionRow = readIntArray(148,
                "");
        int[] docksRow = readIntArray(153,
                "");
        levelData = new int[][]{};
        stringTable = new String[]{"/gates.scn", "", "", "/residence.scn", "/construction.scn",
                "/trainstation.scn", "/docks.scn", "/backalley.scn"};
        itemMapFiles = new String[]{"/gatesitems.map", "/poolitems.map", "/parkitems.map", "/residenceitems.map",
                "/constructionitems.map", "/trainstationitems.map", "/docksitems.map", "/backalleyitems.map"};
        targetNamePaths = new String[]{"/gates_", "/pool_", buildVersion, residencePrefix, constructionPrefix,
                errorText, docksPrefix, "/backalley_"};
        missPenalties = readIntArray(104,
                "");
        // Scenes pair up on cost tables: 0 and 1 share zeroRow, 2 and 3 parkRow, and so on.
        curves = new int[][]{zeroRow, zeroRow, parkRow, parkRow, constructionRow, constructionRow,
                docksRow, docksRow};
        characterSlots = new String[]{null, "", "", null, "", null, "", null};
        characterImages = new String[]{null, "/char1.png", null, "/char2.png", null, "/char3.png", null, "/char4.png"};
        characterAnimations = new String[]{null, "", null, "/residence.ani", null, "/trainstation.ani", null,
                "/backalley.ani"};
        effectImages = new String[]{null, null, newspaperSprite, newspaperSprite, meteorSprite, meteorSprite, appName, appName};
        effectAnimations = new String[]{null, null, newspaperAnimation, newspaperAnimation, meteorAnimation, meteorAnimation,
                fontImagePath, fontImagePath};
        codes = new int[]{};
        emptyIndices = new int[]{};
        defaultNames = new String[]{"", "", "", "", ""};
        colorIndexes = readIntArray(18,
                "");
        colorValues = readIntArray(12,
                "");
        // Starting value of the difficulty field.
        selectedIndex = 1;
    }


    public static String getCatalogUrl() {
        // Reads the catalog URL from the application properties; a missing property gives null,
        // and state 24 passes the value to launchUrl.
        return ((MIDlet) Main.instance).getAppProperty("UNITYGAMECATALOGURL");
    }


    public static String getOperatorCommunity() {
        // Community code of the operator from the application properties. Several menus compare it
        // with fixed codes, and a missing property gives null.
        return ((MIDlet) Main.instance).getAppProperty("OPERATORCOMMUNITY");
    }


    public static String getGameLobbyUrl() {
        // The lobby address is the lobby URI followed by the game's main name; the result is null
        // unless both properties are present.
        String lobbyUri = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Lobby-URI");
        String gameMain = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Main");
        return lobbyUri != null && gameMain != null ? lobbyUri + gameMain : null;
    }


    /**
     * Writes data as record 1 of the named store, replacing the old contents. The store is deleted
     * first, so openRecordStore normally creates it empty and addRecord makes record 1, which
     * loadRecord reads; setRecord covers a store that could not be deleted. Any failure returns
     * false instead of throwing.
     */
    private static boolean writeRecordStore(byte[] data, String name) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
                // record store may not exist yet – ignore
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
            return false;
        }
    }


    /**
     * Adds the release bit to every key that is down. The aging step in run() then resets those
     * slots to 0, so keys held while the loop starts do not count as new presses.
     */
    public final void markKeysSeen() {
        synchronized (keyLock) {
            for (int i = 0; i < KEY_COUNT; ++i) {
                if ((cardStates[i] & 4) != 0 || (cardStates[i] & 1) != 0) {
                    cardStates[i] |= 2;
                }
            }

        }
    }


    private void updateKeyState(int keyCode, int flag) {
        int slot;
        // Digit keys '0' to '9' map to slots 0 to 9, '*' to 10 and '#' to 11. The negative codes
        // are device keys: slots 15 to 18 steer the cursor, 14 selects, 21 confirms and 22
        // cancels.
        if (keyCode >= 48 && keyCode <= 57) {
            slot = keyCode - 48;
        } else {
            switch (keyCode) {
                case KEY_STAR:
                    slot = 10;
                    break;
                case KEY_POUND:
                    slot = 11;
                    break;
                case -1:
                    slot = 15;
                    break;
                case -2:
                    slot = 16;
                    break;
                case -3:
                    slot = 17;
                    break;
                case -4:
                    slot = 18;
                    break;
                case -5:
                    slot = 14;
                    break;
                case -6:
                    slot = 21;
                    break;
                case -7:
                    slot = 22;
                    break;
                case -8:
                    slot = 19;
                    break;
                case -11:
                    slot = 20;
                    break;
                default:
                    slot = -1;
            }
        }

        synchronized (keyLock) {
            if (slot != -1) {
                // A press replaces the whole state, so a new press clears old release and seen
                // bits and counts as fresh; a release only adds its bit.
                if (flag != 1) {
                    cardStates[slot] |= flag;
                } else {
                    cardStates[slot] = flag;
                }
            }

        }
    }


    public final int[] getSpriteBounds() {
        // Builds the photo frame around the cursor in map pixels.
        int x = cursorMapX;
        int y = cursorMapY;
        if (debugEnabled) {
            // Only a centred cursor image (anchor 3) yields a box, spanning two thirds of the
            // image: a 60 by 45 image gives x-20..x+20 and y-15..y+15. Other anchors give null.
            if (cursorType == 3) {
                int hw = backgroundImage2.getWidth() / 3;
                int hh = backgroundImage2.getHeight() / 3;
                return makeRect(x - hw, y - hh, x + hw, y + hh);
            } else {
                return null;
            }
        } else {
            // The drawn frame is tileWidth wide and two thirds of tileWidth high, centred on the
            // cursor.
            int tw = currentMap.tileWidth;
            int hw = tw / 2;
            int hh = tw / 3;
            return makeRect(x - hw, y - hh, x + hw, y + hh);
        }
    }


    public static void repaintCursor(GameScreen game, int x, int y) {
        int x2;
        int y1;
        // Marks the old cursor area for repainting so the previous image is erased; the box is one
        // pixel larger than the image on each side.
        if (debugEnabled) {
            if (cursorType != 3) {
                // Anchor 36 is BOTTOM | LEFT, so the image extends up and right from the cursor
                // point.
                if (cursorType == 36) {
                    x2 = x + backgroundImage2.getWidth() + 1;
                    y1 = y - (backgroundImage2.getHeight() + 1);
                    y += 1;
                    --x;
                    game.setViewportBounds(x, y1, x2, y);
                }

            } else {
                int x1 = backgroundImage2.getWidth() / 2;
                int y2 = backgroundImage2.getHeight() / 2;
                game.setViewportBounds(x - 1 - x1, y - 1 - y2, 1 + x + x1, 1 + y + y2);
            }
        } else {
            // Matches the frame drawn by drawCursor, widened by one to two pixels for its shadow.
            int tw = game.currentMap.tileWidth;
            int x1 = tw / 2;
            int y2 = tw / 3;
            x2 = x - 1 - x1;
            y1 = y - 1 - y2;
            x += 2 + x1;
            y += 2 + y2;
            game.setViewportBounds(x2, y1, x, y);
        }

    }


    public final void createMap(int left, int top, int width, int height) {
        // Drops the old map and runs the collector before building the new one, so both are not
        // held at once.
        this.currentMap = null;
        System.gc();
        this.mapTop = top;
        this.currentMap = new TiledFont(spriteSheets, fonts, pixelOffsets, width, height);
        TiledFont map = this.currentMap;
        // The loaded block starts at the camera's tile and covers visibleCols by visibleRows
        // tiles.
        int firstColumn = cameraX / map.tileWidth;
        int firstRow = cameraY / map.tileHeight;
        map.originCol = firstColumn;
        map.originRow = firstRow;
        // load every tile visible from the camera's current position
        for (int column = firstColumn; column < map.visibleCols + firstColumn; column++) {
            for (int row = firstRow; row < map.visibleRows + firstRow; row++) {
                map.paintCell(column, row);
            }
        }
    }


    /**
     * Turns each parameter into a char array, wraps with the static wrapText and converts the
     * lines back to strings.
     */
    public final String[] wrapText(TiledFont font, String text, String[] extra, int width) {
        char[][] extraChars = null;
        if (extra != null) {
            extraChars = new char[extra.length][];
            for (int i = 0; i < extra.length; i++) {
                extraChars[i] = extra[i].toCharArray();
            }
        }
        char[][] lines = wrapText(font, text.toCharArray(), width, extraChars);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new String(lines[i]);
        }
        return result;
    }


    // Shortens text (adding "...") until prefix + text + suffix fits on one line.
    public static String fitText(GameScreen game, TiledFont font, String prefix, String text, String suffix, int width) {
        // Each pass appends "..." once the text is cut. With prefix "1. ", text "ALEXANDER" and
        // suffix " - 10000", the first pass tries the full text, then "ALEXANDE...", "ALEXAND..."
        // and so on, until the result wraps to one line or the text is down to two characters; if
        // it still does not fit, only prefix and suffix are returned.
        int length = text.length();
        String candidate;
        int lineCount;
        do {
            String head = prefix + text.substring(0, length);
            if (length < text.length()) {
                head = head + "...";
            }
            length--;
            candidate = head + suffix;
            lineCount = wrapText(font, candidate.toCharArray(), width, null).length;
        } while (length > 1 && lineCount > 1);
        if (lineCount > 1) {
            return prefix + suffix;
        }
        return candidate;
    }


    public final void layoutSelectedItems() {
        // Header width: the screen minus the head image, an 8 pixel margin and 30 pixels of room
        // on its left.
        int width = screenWidth - 8 - editorHeadImage.getWidth() - 30;
        String suffix = labelTexts[27];
        StringBuffer buffer = new StringBuffer();
        // Names are added one at a time, and the last layout that wraps to three lines or fewer
        // wins, so the header shows as many names as fit.
        for (int i = 0; i < targetsLeft; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            buffer.append(targetNames[audioBytes[i]]);
            // Every entry but the last carries labelTexts[27] after it, so the layout reserves room
            // for it.
            String tail = i == targetsLeft - 1 ? "" : suffix;
            char[][] lines = wrapText(bodySprite, (buffer.toString() + tail).toCharArray(), width, null);
            // keep the last layout that still fits on three lines
            if (lines.length <= 3) {
                charGrid = lines;
            }
        }
        // Makes drawScene repaint the header on the next frame.
        dialogShown = true;
    }


    public final byte[] buildAwardFlags() {
        // Fourteen flags in the order of getDefaultCodes; screen 75 shows a check for each nonzero
        // flag and advanceStage announces the first new one.
        byte[] flags = new byte[14];
        // Flag 0: at least one first-mode target photographed. Flags 3 and 4 need 5 and 20
        // second-mode pieces.
        flags[0] = (byte) (countSetFlags(bitmapCache) >= 1 ? 1 : 0);
        flags[1] = (byte) (streakAward ? 1 : 0);
        flags[2] = (byte) (finished2 ? 1 : 0);
        flags[3] = (byte) (countSetFlags(setTable) >= 5 ? 1 : 0);
        flags[4] = (byte) (countSetFlags(setTable) >= 20 ? 1 : 0);
        boolean fullSet = false;
        // Flag 5: some piece file has every piece torn out.
        Enumeration enumeration = setTable.elements();
        while (enumeration.hasMoreElements()) {
            byte[] set = (byte[]) enumeration.nextElement();
            if (countSet(set) == set.length) {
                fullSet = true;
                break;
            }
        }
        flags[5] = (byte) (fullSet ? 1 : 0);
        // Flags 6, 10, 11 and 13 need a finished game with every second-mode piece, third-mode
        // frame, bonus or first-mode target collected, comparing set bytes with the total bytes of
        // each table.
        flags[6] = (byte) (gameFinished && countSetFlags(setTable) == totalLength(setTable) ? 1 : 0);
        flags[7] = (byte) (gameFinished ? 1 : 0);
        flags[8] = (byte) (allFoundAward ? 1 : 0);
        flags[9] = (byte) (noNewTargetAward ? 1 : 0);
        flags[10] = (byte) (gameFinished && countSetFlags(dataMap) == totalLength(dataMap) ? 1 : 0);
        flags[11] = (byte) (gameFinished && countSetFlags(cardMap) == totalLength(cardMap) ? 1 : 0);
        flags[12] = (byte) (noMissAward ? 1 : 0);
        flags[13] = (byte) (gameFinished && countSetFlags(bitmapCache) == totalLength(bitmapCache) ? 1 : 0);
        return flags;
    }


    public final void updateMovement(int elapsed) {
        // Speed in units where 2000000 / tileWidth make one pixel; it grows by 50 per elapsed
        // millisecond while a direction is held. Reversing a direction drops the speed to 0 before
        // accelerating.
        int acceleration = elapsed * 50;
        int oldX = this.cursorMapX;
        int oldY = this.cursorMapY;
        // Slots 18 and the digit keys 3, 6 and 9 move right; 17 and 1, 4, 7 move left.
        if (isKeyDown(18) || isKeyDown(3) || isKeyDown(6) || isKeyDown(9)) {
            if (velocityX < 0) {
                velocityX = 0;
            }
            // While a direction is held, movement is added before and after the speed step, so a
            // frame moves at both the old and the new speed.
            accumX += velocityX * elapsed;
            velocityX += acceleration;
            if (velocityX >= 7000) {
                velocityX = 7000;
            }
        } else if (isKeyDown(17) || isKeyDown(1) || isKeyDown(4) || isKeyDown(7)) {
            if (velocityX > 0) {
                velocityX = 0;
            }
            accumX += velocityX * elapsed;
            velocityX -= acceleration;
            if (velocityX <= -7000) {
                velocityX = -7000;
            }
        } else {
            velocityX = 0;
        }
        accumX += velocityX * elapsed;
        // Slots 16 and 8 (with 7 and 9) move down, 15 and 2 (with 1 and 3) move up.
        if (isKeyDown(16) || isKeyDown(7) || isKeyDown(8) || isKeyDown(9)) {
            if (velocityY < 0) {
                velocityY = 0;
            }
            accumY += velocityY * elapsed;
            velocityY += acceleration;
            if (velocityY >= 7000) {
                velocityY = 7000;
            }
        } else if (isKeyDown(15) || isKeyDown(1) || isKeyDown(2) || isKeyDown(3)) {
            if (velocityY > 0) {
                velocityY = 0;
            }
            accumY += velocityY * elapsed;
            velocityY -= acceleration;
            if (velocityY <= -7000) {
                velocityY = -7000;
            }
        } else {
            velocityY = 0;
        }
        accumY += velocityY * elapsed;
        // accumulated movement converted to whole pixels, remainder kept
        int step = 2000000 / currentMap.tileWidth;
        this.cursorMapX += accumX / step;
        accumX %= step;
        this.cursorMapY += accumY / step;
        accumY %= step;
        if (oldX != this.cursorMapX || oldY != this.cursorMapY) {
            repaintCursor(this, oldX, oldY);
        }
        // Clamps the cursor and eases the camera even when the cursor did not move, so the camera
        // keeps catching up.
        setCursorPosition(this.cursorMapX, this.cursorMapY);
    }


    public final void setCursorPosition(int x, int y) {
        // Here map.columns and map.rows are compared with cursor pixels and view sizes, so they
        // act as the map's size in pixels.
        TiledFont map = currentMap;
        this.cursorMapX = x;
        this.cursorMapY = y;
        if (this.cursorMapX < 0) {
            this.cursorMapX = 0;
        }
        if (this.cursorMapY < minCursorY) {
            this.cursorMapY = minCursorY;
        }
        if (this.cursorMapX >= map.columns - cursorRightMargin) {
            this.cursorMapX = map.columns - cursorRightMargin - 1;
        }
        if (this.cursorMapY >= map.rows) {
            this.cursorMapY = map.rows - 1;
        }
        int marginX = map.width / 6;
        int marginY = map.height / 6;
        // Each 1/6-view margin lets the target pass the map edges before clamping. With columns
        // 400, width 120 and marginX 20: x=0 gives -20, clamped to 0; x=399 gives 299, clamped
        // to 280.
        int targetX = this.cursorMapX * (map.columns - map.width + (marginX << 1)) / map.columns - marginX;
        int targetY = this.cursorMapY * (map.rows - map.height + (marginY << 1)) / map.rows - marginY;
        // camera moves a quarter of the way towards its target
        int newX = cameraX + (targetX - cameraX) / 4;
        int newY = cameraY + (targetY - cameraY) / 4;
        // A map narrower than the view is centred instead: width 240 and columns 200 give cameraX
        // -20, and fillOutsideArea blacks out the 20 pixel strips.
        if (map.columns >= map.width) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= map.columns - map.width) {
                newX = map.columns - map.width;
            }
        } else {
            newX = -(map.width - map.columns) / 2;
        }
        if (map.rows >= map.height) {
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= map.rows - map.height) {
                newY = map.rows - map.height;
            }
        } else {
            newY = -(map.height - map.rows) / 2;
        }
        setCamera(newX, newY);
    }


    public final void changeScreen(int state) {
        // Queues the loading steps run() executes for a screen; the numbers are cases of the
        // loader switch. Nothing happens when the screen is already current.
        int previous = this.currentState;
        if (state != this.currentState) {
            // The resources of the previous screen are dropped first; state 1 is the first screen
            // and has nothing to release.
            if (this.currentState != 1) {
                releaseResources();
            }
            switch (state) {
                case 1:
                    queueSamples(new short[]{1, 33, 37, 39});
                    break;
                case 2:
                    // Menu screens load strings, backgrounds and the newspaper art.
                    queueSamples(new short[]{2, 11, 4, 5, 8, 9, 10});
                    break;
                case 3:
                    queueSamples(new short[]{2, 11, 12, 13});
                    break;
                case 4:
                    queueSamples(new short[]{2, 11, 13, 38});
                    break;
                case 5:
                    queueSamples(new short[]{2, 11, 9, 10, 5, 14, 15, 16, 17});
                    break;
                case 6:
                    // The first-mode screen orders its steps so that 24 sets hudHeight before 22
                    // builds the map below it, and 21 clears photographed targets from a map and
                    // layers that 22 has loaded.
                    queueSamples(new short[]{18, 19, 24, 25, 22, 23, 21});
                    break;
                case 7:
                    // Second mode: footer images, check marks, the lower map and the piece file.
                    queueSamples(new short[]{18, 26, 27, 28});
                    break;
                case 8:
                    // Third mode: footer images, the map, the frame strip font, the arrow sprite
                    // and the path file.
                    queueSamples(new short[]{18, 29, 30, 31, 32});
                    break;
                case 9:
                    queueSamples(new short[]{34});
                    break;
                case 10:
                    queueSamples(new short[]{35});
                    break;
                case 11:
                    queueSamples(new short[]{36, 2});
                    break;
                case 12:
                    queueSamples(new short[]{2, 11, 3, 6, 7});
                    break;
                default:
                    break;
            }
            // Leaving any play screen queues step 20, which saves settings and progress.
            switch (previous) {
                case 6:
                case 7:
                case 8:
                    queueSamples(new short[]{20});
                    break;
                default:
                    break;
            }
            this.currentState = state;
        }
    }


    public final boolean isKeyDown(int key) {
        // A state of exactly 7 counts as released even though bits 1 and 4 are set. This reads the
        // cardStatesPrev snapshot. An unset slot falls back through mapKeyCode until that
        // returns -1.
        boolean down = cardStatesPrev[key] != 7
                && ((cardStatesPrev[key] & 4) != 0 || (cardStatesPrev[key] & 1) != 0);
        if (!down) {
            int linked = mapKeyCode(key);
            if (linked != -1) {
                return isKeyDown(linked);
            }
        }
        return down;
    }


    // Bit 0x8000000 selects the live key states and marks a found press as handled.
    public final boolean wasKeyPressed(int key) {
        // Without the bit, a press shows as bit 1 set and bit 4 clear in the snapshot, which holds
        // only for the frame right after keyPressed, because aging then adds bit 4. A press and
        // release within one frame (state 3) also counts.
        boolean live = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        int[] states = live ? cardStates : cardStatesPrev;
        // In live mode the snapshot is tried first, so a press already seen this frame is still
        // reported.
        if (live && wasKeyPressed(index)) {
            return true;
        }
        boolean pressed = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if (!pressed) {
            index = mapKeyCode(index);
            if (index != -1) {
                pressed = wasKeyPressed(index | key & 0x8000000);
            }
        }
        // Adding the release bit makes the aging step clear the slot, so a consumed press is not
        // reported again.
        if (live && pressed) {
            synchronized (keyLock) {
                cardStates[index] |= 2;
            }
        }
        return pressed;
    }


    public final void stopSound() {
        // Does nothing before state 1 has created soundLock; the player is stopped only while a
        // sound is current.
        if (soundLock != null) {
            synchronized (soundLock) {
                if (this.currentSound != -1) {
                    int sound = this.currentSound;
                    synchronized (soundLock) {
                        if (sound >= 0 && sound == this.currentSound && player != null) {
                            try {
                                player.stop();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }


    public final void playSound(int sound, int option) {
        // Each sound gets a fresh player built from its stored bytes and type, with the volume set
        // to 40. Failures are swallowed, so a slot without data or a device that cannot play it
        // stays silent.
        synchronized (soundLock) {
            if (player != null) {
                player.getState();
            }
            if (soundEnabled && sound >= 0) {
                try {
                    if (player != null) {
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                    if (player == null) {
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound]);
                        player.realize();
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(40);
                    }
                    player.start();
                    this.currentSound = sound;
                } catch (Exception e) {
                }
            }
        }
    }


	public final boolean collidesAt(int xOff) {
		// True when the photo frame overlaps the path sprite. A positive xOff widens the sprite
		// box by that much on every side and a negative one shrinks it: collidesAt(-10) needs the
		// frame to reach 10 pixels inside the sprite.
		int[] entityBounds = getSpriteBounds();
		int[] hitbox;
		if (isPathValid()) {
			hitbox = currentFont.getGlyphRect(pathX, pathY, getCurrentRow());
			hitbox[0] -= xOff;
			hitbox[1] -= xOff;
			hitbox[2] += xOff;
			hitbox[3] += xOff;
			// clamp the widened box to the bounds area
			int bx1 = bonusPoints;
			int by1 = boundsTop;
			int bx2 = bonusPoints + baseLine;
			int by2 = boundsTop + boundsHeight;
			if (hitbox[0] < bx1) {
				hitbox[0] = bx1;
			}

			if (hitbox[1] < by1) {
				hitbox[1] = by1;
			}

			if (hitbox[2] > bx2) {
				hitbox[2] = bx2;
			}

			if (hitbox[3] > by2) {
				hitbox[3] = by2;
			}
		} else {
			// Without a running path the inverted box from newBounds overlaps nothing, so the
			// result is false.
			hitbox = newBounds();
		}

		return rectsIntersect(entityBounds, hitbox);
	}


	public static int evalCurve(int[] xs, int[] seg, int x) {
		// Maps a time x to a value on a piecewise cubic curve: xs holds ascending key times, and
		// seg holds four control values per segment with neighbours sharing one, 3n-2 values for n
		// keys.
		int idx;
		if (x >= xs[0]) {
			idx = 0;
			int hi = xs.length;

			// Binary search for the first key time above x; the decrement then gives the segment
			// whose start is at or before x.
			while (idx < hi) {
				int mid = idx + hi >> 1;
				if (xs[mid] <= x) {
					idx = mid + 1;
				} else {
					hi = mid;
				}
			}

			idx--;
		} else {
			idx = xs.length;
		}

		// Times before the first key give seg[0]; times at or after the last key give the final
		// value.
		if (idx < xs.length - 1) {
			// cubic Bezier segment in 20.12 fixed point
			int steps = ((x - xs[idx] << 12) / (xs[idx + 1] - xs[idx]));
			idx *= 3;
			int dx = seg[idx];
			int dy = seg[idx + 1];
			int sx = 3 * (dy - dx);
			int sy = 3 * (seg[idx + 2] - dy) - sx;
			int fx = seg[idx + 3] - dx - sx - sy;
			return dx + fixedMul(fixedMul(fixedMul(fx, steps) + sy, steps) + sx, steps);
		} else {
			return x < xs[0] ? seg[0] : seg[seg.length - 1];
		}
	}


	private final void drawEntities(Graphics g, int basePx, int basePy) {
		// Draws a check mark on each torn-out piece that is being repainted; basePx and basePy
		// shift from map to screen.
		int i = 0;

		for (int n = cellFilled.length; i < n; ++i) {
			if (cellFilled[i] != 0 && flagArray[i]) {
				byte col = cellTypes[i];
				byte row = cellOwners[i];
				int px = col * currentMap.tileWidth + basePx - cameraX;
				int py = row * currentMap.tileHeight + basePy - cameraY;
				// The stored value minus one picks the check frame.
				checkSprite.drawGlyph(g, px, py, cellFilled[i] - 1, 0);
			}
		}
	}


	final void markReachable(byte[] rows, int startRow, int endRow) {
		// Removes from the map every tile belonging to the targets in rows[startRow..endRow) and
		// repaints those cells. Tile ids index seen, so they must stay below 256.
		boolean[] seen = new boolean[256];
		int bw = byteMap.extent;

		int i;
		for (i = startRow; i < endRow; ++i) {
			byte by = rows[i];

			for (int col = 0; col < bw; ++col) {
				// Each column of a target's row in byteMap is one of its tiles.
				seen[byteMap.cellAt(col, by)] = true;
			}
		}

		// Tile 0 is empty and must never be cleared.
		seen[0] = false;
		i = 0;

		for (int n = pixelOffsets.length; i < n; ++i) {
			// Only layers drawn with sheet 0 hold target tiles.
			if (pixelOffsets[i] == 0) {
				TiledFont entry = fonts[i];
				int rw = entry.extent;
				int rh = entry.clipDepth;
				int row = 0;

				for (; row != rh; ++row) {
					for (int col = 0; col != rw; ++col) {
						if (seen[entry.cellAt(col, row)]) {
							if (col >= 0 && row >= 0 && col < entry.extent && row < entry.clipDepth) {
								entry.cells[col + row * entry.extent] = 0;
							}

							// Each cleared cell is rebuilt in the map and queued for repaint.
							int tw = currentMap.tileWidth;
							int th = currentMap.tileHeight;
							currentMap.paintCell(col, row);
							setViewportBounds(col * tw, row * th, (col + 1) * tw, (row + 1) * th);
						}
					}
				}
			}
		}
	}


	public final boolean loadResource(String path, String tag, int slot) {
		// Reads the whole resource into memory and stores it with its MIME tag in a sound slot.
		try {
			byte[] data = null;

			try {
				InputStream ds = openResource(path);

				try {
					int pos = 0;
					int chunk = 0;
					Vector parts = new Vector();
					byte[] buf = new byte[1024];

					// read in 1 KB blocks until the stream ends
					do {
						// pos is the fill level of buf; a full 1 KB block is kept and a new one
						// started. A 2500 byte file gives two full blocks and pos 452, so 2500
						// bytes are copied.
						pos += chunk;
						if (pos == 1024) {
							parts.addElement(buf);
							buf = new byte[1024];
							pos = 0;
						}
						chunk = ds.read(buf, pos, 1024 - pos);
					} while (chunk > 0);

					int count = parts.size();
					byte[] bytes = new byte[(count << 10) + pos];

					for (int i = 0; i < count; ++i) {
						System.arraycopy((byte[]) parts.elementAt(i), 0, bytes, i << 10, 1024);
					}

					if (pos > 0) {
						System.arraycopy(buf, 0, bytes, count << 10, pos);
					}

					data = bytes;
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed read leaves data null; a failed close keeps what was read
			}

			// A negative slot, a failed read or an occupied slot all return false. An occupied
			// slot is never overwritten. soundData and soundTypes share the slot index.
			boolean success = slot >= 0;
			if (success && data != null) {
				if (soundData[slot] == null) {
					soundData[slot] = data;
					soundTypes[slot] = tag;
					return true;
				}
				return false;
			}
		} catch (Exception e) {
		}

		return false;
	}


	public static char[][] wrapText(TiledFont font, char[] text, int maxWidth, char[][] params) {
		// "$n" in the text is replaced with params[n]
		if (params != null && params.length > 0) {
			int l = text.length;
			boolean replaceOn = false;
			StringBuffer res = new StringBuffer();
			int mark = 0;

			for (int i = 0; i < l; ++i) {
				char c = text[i];
				if (c != '$') {
					if (replaceOn && c >= '0' && c <= '9' && c - 48 < params.length) {
						int delta = i - 1 - mark;
						if (text.length != 0) {
							res.append(text, mark, delta);
						}

						char[] add = params[c - 48];
						if (add.length != 0) {
							res.append(add, 0, add.length);
						}

						mark = i + 1;
					}
					replaceOn = false;
				} else {
					replaceOn = true;
				}
			}

			int rest = l - mark;
			if (text.length != 0) {
				res.append(text, mark, rest);
			}

			text = new char[res.length()];
			if (res.length() != 0) {
				res.getChars(0, res.length(), text, 0);
			}
		}

		// Greedy word wrap to maxWidth. Spaces and newlines end words, and the marks 0x82 and soft
		// hyphen 0xAD are dropped but still allow a break; an empty text gives one empty line.
		int len = text.length;
		Vector arr = new Vector(10);
		if (text.length != 0) {
			// index of the last space on the current line, 0 when there is none
			int breakAt = 0;
			StringBuffer word = new StringBuffer();
			int spaceBF = 0;
			int lineStart = 0;

			for (int id = 0; id < len; ++id) {
				boolean breakHere = false;
				char c = text[id];
				if (c != '\n' && c != 0x82 && c != 0x82 && c != 0x00AD) {
					word.append(c);
				}

				// A word ends at a space, a newline or the last character; the trailing space is
				// not measured.
				if (c == ' ' || id == len - 1 || c == '\n') {
					int sl = word.length();
					if (c == ' ') {
						--sl;
					}

					char[] chrs = new char[sl];
					if (sl != 0) {
						word.getChars(0, sl, chrs, 0);
					}

					// When the line so far is too wide and an earlier space exists, the scan goes
					// back to that space and the line ends before it. If "HELLO THERE" fits but
					// "HELLO THERE FRIEND" does not, the line is "HELLO THERE" and scanning
					// resumes at "FRIEND".
					if (font.measureChars(chrs, 0, sl) > maxWidth) {
						// A single word too wide for the line is first broken at a soft hyphen,
						// adding "-", or at a break mark; failing that it is cut where the
						// characters stop fitting.
						if (breakAt == 0) {
							int v = 0;
							boolean prevBackward = false;

							// look back for a soft hyphen or break mark that fits
							for (int i = 0; i < id - lineStart - breakAt; ++i) {
								if (text[id - i] != 0x82 && text[id - i] != 0x82 && text[id - i] != 0x00AD) {
									++v;
								} else if (text[id - i] == 0x00AD) {
									char[] y = new char[]{
										'-'
									};
									if (maxWidth - font.measureChars(y, 0, y.length) >= font.measureChars(chrs, 0, word.length() - v)) {
										id -= i;
										prevBackward = true;
										word.delete(word.length() - v, word.length());
										word.append('-');
										break;
									}
								} else if (font.measureChars(chrs, 0, word.length() - v) <= maxWidth) {
									prevBackward = true;
									id -= i;
									word.delete(word.length() - v, word.length());
									break;
								}
							}

							if (!prevBackward) {
								for (int i = breakAt; i < word.length() - spaceBF - 1; ++i) {
									if (font.measureChars(chrs, 0, i) > maxWidth) {
										word.delete(i - 1, id - lineStart + 1);
										id = lineStart + (i - 1) - 1;
									}
								}
							}
						} else {
							id = breakAt;
							word.delete(spaceBF, word.length());
						}

						breakHere = true;
					} else if (id != len - 1 && c != '\n') {
						spaceBF = word.length() - 1;
						breakAt = id;
					} else {
						breakHere = true;
					}
				}

				if (breakHere) {
					int v = word.length();
					char[] temp = new char[v];
					if (v != 0) {
						word.getChars(0, v, temp, 0);
					}

					word = new StringBuffer();
					arr.addElement(temp);
					spaceBF = 0;
					breakAt = 0;
					// The next line starts after the last character used, which may lie before id
					// when the scan stepped back.
					lineStart = id + 1;
				}
			}
		} else {
			arr.addElement(text);
		}

		char[][] lines = new char[arr.size()][];

		for (int i = 0; i < arr.size(); ++i) {
			lines[i] = (char[]) arr.elementAt(i);
		}

		return lines;
	}


	public static String[] readStrings(String baseName, String ext) {
		// Reads baseName + ext + ".utf8": a short count followed by that many UTF strings, so
		// readStrings("/menu_", "en") reads "/menu_en.utf8". A missing or short file gives null.
		DataInputStream ds = openResource(baseName + ext + ".utf8");
		String[] v;

		try {
			try {
				v = new String[ds.readShort()];

				for (int i = 0; i < v.length; ++i) {
					v[i] = ds.readUTF();
				}
			} finally {
				ds.close();
			}
		} catch (Exception e) {
			return null;
		}

		return v;
	}


	public final void loadLevel(String path, boolean fromMap) {
		// Reads a level: a skipped int, the sprite sheet names, the sheet index of each layer into
		// pixelOffsets, then each layer. Third mode passes fromMap true, which drops the sheet-0
		// target layers.
		try {
			DataInputStream ds = openResource(path);

			try {
				ds.readInt();
				int sprLen = ds.readInt();
				this.spriteSheets = new TiledFont[sprLen];

				for (int i = 0; i < sprLen; ++i) {
					String name = ds.readUTF();
					this.spriteSheets[i] = TiledFont.loadFontImages("/" + name);
				}

				int fontCount = ds.readInt();
				pixelOffsets = new int[fontCount];

				for (int i = 0; i < fontCount; ++i) {
					pixelOffsets[i] = ds.readInt();
				}

				this.fonts = new TiledFont[fontCount];

				for (int i = 0; i < fontCount; ++i) {
					this.fonts[i] = new TiledFont(ds);
					if (fromMap && pixelOffsets[i] == 0) {
						this.fonts[i] = null;
					}
				}
			} finally {
				ds.close();
			}
		} catch (Throwable t) {
			// rethrow passes IOException and other checked errors on unchanged, so a bad file
			// reaches the loader's catch in run().
			throw rethrow(t);
		}
	}


	public final void loadMap(String path) {
		// Reads the paths of a stage. Each has a clip box stored as left, top, width and height, a
		// cursor anchor, a layer range and n key times followed by 3n-2 x and 3n-2 y control
		// values for evalCurve.
		try {
			DataInputStream ds = openResource(path);

			try {
				ds.readInt();
				int count = ds.readUnsignedShort();
				this.finderFrames = new int[count][];
				this.frameTable = new int[count][];
				this.frameYs = new int[count][];
				nameOffsets = new int[count];
				this.bounds = new int[count];
				this.widths = new int[count];
				this.actorY = new int[count];
				this.anchorX = new int[count];
				this.anchorY = new int[count];
				cellValues = new int[count];
				priorities = new int[count];

				for (int i = 0; i < count; ++i) {
					nameOffsets[i] = ds.readShort();
					this.bounds[i] = ds.readShort();
					this.widths[i] = ds.readShort() - nameOffsets[i];
					this.actorY[i] = ds.readShort() - this.bounds[i];
					this.anchorX[i] = ds.readShort();
					this.anchorY[i] = ds.readShort();
					cellValues[i] = ds.readUnsignedByte();
					priorities[i] = ds.readUnsignedByte();
					int len = ds.readUnsignedShort();
					int tableLen = len * 3 - 2;
					this.finderFrames[i] = new int[len];
					this.frameTable[i] = new int[tableLen];
					this.frameYs[i] = new int[tableLen];

					int j;
					for (j = 0; j < this.finderFrames[i].length; ++j) {
						this.finderFrames[i][j] = ds.readInt();
					}

					for (j = 0; j < this.frameTable[i].length; ++j) {
						this.frameTable[i][j] = ds.readShort();
					}

					for (j = 0; j < this.frameYs[i].length; ++j) {
						this.frameYs[i][j] = ds.readShort();
					}
				}

				// A restored game has pendingLevel and depthCount set before the file is read.
				// Passing -depthCount makes selectLayer keep the same time, because it stores the
				// negated argument.
				if (this.pendingLevel != -1) {
					this.selectLayer(this.pendingLevel, -this.depthCount);
				}
			} finally {
				ds.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}


	public final boolean saveGame(int slot) {
		// Refused until dataLoaded so a save before start-up cannot replace stored progress;
		// returns whether the record store write succeeded.
		if (this.dataLoaded) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			boolean saved = false;

			try {
				try {
					// If the flag is off, an empty record is still written to "a". The order of
					// fields is the record layout, and the block after the common fields depends
					// on stageState. Values other than 13, 14 and 15 add nothing there.
					if (this.saveOnExit) {
						// Version 135 marks the layout; the reader in run() accepts no other value
						// and reads the fields back in exactly this order, so a change here must
						// be matched there.
						ds.writeInt(135);
						ds.writeInt(this.gameMode);
						ds.writeInt(this.score);
						ds.writeInt(this.stageState);
						ds.writeInt(this.avatarIndex);
						ds.writeInt(this.imageIndex);
						ds.writeInt(this.endIndex);
						ds.writeInt(this.levelCount);
						ds.writeInt(this.chapterTimeLeft);
						ds.writeInt(this.chapterPiecesFound);
						ds.writeInt(this.chapterPieceCount);
						ds.writeInt(this.chapterCorrect);
						ds.writeInt(this.chapterAttempts);
						ds.writeInt(this.cameraX);
						ds.writeInt(this.cameraY);
						ds.writeInt(this.cursorMapX);
						ds.writeInt(this.cursorMapY);
						switch (this.stageState) {
						case 13:
							ds.writeInt(this.savedScore);
							ds.writeInt(timeLeft);
							this.writeSaveData(ds);
							ds.writeBoolean(this.bonusTaken);
							ds.writeInt(this.targetsLeft);
							writeBytes(ds, this.audioBytes);
							ds.writeBoolean(this.fogEnabled);
							ds.writeInt(this.newTargetCostIndex);
							ds.writeInt(this.newTargetCount);
							ds.writeInt(this.missCount);
							ds.writeInt(this.streak);
							ds.writeInt(this.bestStreak);
							break;
						case 14:
							ds.writeInt(timeLeft);
							writeBytes(ds, this.cellFilled);
							ds.writeInt(this.piecesFound);
							ds.writeInt(this.comboLevel);
							ds.writeBoolean(this.mapFlag);
							break;
						case 15:
							this.writeSaveData(ds);
							ds.writeInt(this.frameIndex);
							writeBytes(ds, this.bitmapFlags);
							ds.writeInt(this.bossPhase);
							ds.writeBoolean(this.hasBoss);
							break;
						default:
							break;
						}

						ds.writeInt(this.matchIndex);
						ds.writeBoolean(this.gameFinished);
						ds.writeBoolean(this.streakAward);
						ds.writeBoolean(this.finished2);
						ds.writeInt(this.newTargetTotal);
						ds.writeBoolean(this.noNewTargetAward);
						ds.writeInt(this.missTotal);
						ds.writeBoolean(this.noMissAward);
						writeTable(ds, this.bitmapCache);
						writeTable(ds, this.cardMap);
						writeTable(ds, this.setTable);
						writeTable(ds, this.dataCache);
						ds.writeBoolean(this.allFoundAward);
						writeTable(ds, this.dataMap);
						writeBytes(ds, this.shownProgress);
					}

					ds.flush();
					saved = writeRecordStore(bs.toByteArray(), "a");
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed close keeps the result of the write
			}

			return saved;
		} else {
			return false;
		}
	}


	public final boolean saveProfile(int slot) {
		// Settings record "b", tagged with version 20; the start-up reader expects these fields in
		// this order.
		if (this.dataLoaded) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			boolean saved = false;

			try {
				try {
					if (this.saveOnExit) {
						ds.writeInt(20);
						ds.writeBoolean(this.soundEnabled);
						ds.writeUTF(this.getTitle());
						ds.writeInt(this.pendingScore);
						// The language is stored as its code only once one has been chosen (alpha
						// other than 255), and "" otherwise.
						if (this.alpha != 255) {
							ds.writeUTF(this.getLanguageName());
						} else {
							ds.writeUTF("");
						}

						// scores and highScoreNames are written in pairs, so highScoreNames needs at least
						// scores.length entries.
						for (int i = 0; i < this.scores.length; ++i) {
							ds.writeInt(this.scores[i]);
							ds.writeUTF(this.highScoreNames[i]);
						}
					}

					ds.flush();
					saved = writeRecordStore(bs.toByteArray(), "b");
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed close keeps the result of the write
			}

			return saved;
		} else {
			return false;
		}
	}


    private void flattenPages() {
        // Wraps every entry and joins the lines in allLines, growing the array five slots at a
        // time; labelBuffer keeps each entry's line count for segmentOf.
        lineTotal = 0;
        allLines = new String[Math.min(10, 5)];
        for (int i = 0; i < entryCount; i++) {
            String[] strArr = wrapLabel(i);
            labelBuffer[i] = strArr.length;
            for (int i2 = 0; i2 < labelBuffer[i]; i2++) {
                if (lineTotal >= allLines.length) {
                    String[] strArr2 = new String[allLines.length + 5];
                    for (int i3 = 0; i3 < lineTotal; i3++) {
                        strArr2[i3] = allLines[i3];
                    }
                    allLines = strArr2;
                }
                allLines[lineTotal] = strArr[i2];
                lineTotal++;
            }
        }
    }


    final void commitFirstMode() {
        // A streak of 3 hits in the stage earns the streak award.
        if (Math.max(streak, bestStreak) >= 3) {
            streakAward = true;
        }
        newTargetTotal += newTargetCount;
        missTotal += missCount;
        // The progress buffer has one byte per target id, since byteMap.clipDepth counts the
        // target rows.
        byte[] progress = getOrCreateBuffer(bitmapCache, firstModeKey, byteMap.clipDepth);
        byte[] collectedIndices = this.audioBytes;
        int index = targetsLeft;
        int end = getMaxCount();
        // Photographed targets sit behind the remaining ones in audioBytes, so indices targetsLeft
        // to getMaxCount() are exactly those found.
        for (; index < end; index++) {
            // Marks every index collected since targetsLeft as seen.
            progress[collectedIndices[index]] = 1;
        }
        // mergeFlags only sets bytes, so a bonus taken in an earlier play stays recorded.
        if (bonusKey != null) {
            Hashtable hashtable = new Hashtable();
            if (!bonusTaken) {
                hashtable.put(bonusKey, new byte[]{0});
            } else {
                hashtable.put(bonusKey, new byte[]{1});
            }
            mergeFlags(cardMap, hashtable);
        }
    }


    // Commits the stage just played and moves on; returns the type of the stage now active.
    public final int advanceStage() {
        // The stage types decide what is committed; a failed stage returns 18 at once and skips
        // the award check.
        switch (stageState) {
            case 13:
                // A first-mode stage whose targetsLeft is 0 counts as done and adds its value
                // to the total. One with a later start is committed but then replayed.
                if (targetsLeft == 0) {
                    commitFirstMode();
                    chapterTimeLeft += timeLeft;
                    break;
                }
                commitFirstMode();
                // Retry: time and score go back to their start values, and gameMode is lowered so
                // the next advance returns to the same row; levelCount 1 makes screen 18 show the
                // retry text.
                timeLeft = levelData[gameMode][2];
                initTitle();
                score = savedScore;
                resetInput();
                levelCount = 1;
                gameMode--;
                stageState = 18;
                return 18;
            case 14:
                {
                    byte[] secondModeData = this.cellFilled;
                    if (secondModeData != null) {
                        Hashtable hashtable = new Hashtable();
                        hashtable.put(secondModeKey, secondModeData);
                        mergeFlags(setTable, hashtable);
                        chapterPieceCount += secondModeData.length;
                    }
                    chapterPiecesFound += piecesFound;
                    break;
                }
            case 15:
                {
                    // Third mode passes with at least one photographed frame. With 8 frames and 6
                    // photographed, endIndex is 3.
                    if (countSelected() != 0) {
                        int correct = countSelected();
                        int length = this.bitmapFlags.length;
                        endIndex = length - correct + 1;
                        int attempts = length;
                        chapterCorrect += correct;
                        chapterAttempts += attempts;
                        byte[] thirdModeData = this.bitmapFlags;
                        if (thirdModeData != null) {
                            Hashtable hashtable = new Hashtable();
                            hashtable.put(thirdModeKey, thirdModeData);
                            mergeFlags(dataCache, hashtable);
                            mergeFlags(dataMap, hashtable);
                        }
                        break;
                    }
                    byte[] thirdModeData = this.bitmapFlags;
                    if (thirdModeData != null) {
                        Hashtable hashtable = new Hashtable();
                        hashtable.put(thirdModeKey, thirdModeData);
                        mergeFlags(dataMap, hashtable);
                    }
                    // No frame photographed: the frames still count as offered in dataMap, and the
                    // stage is replayed with retry text 2.
                    resetScroll();
                    levelCount = 2;
                    gameMode--;
                    stageState = 18;
                    return 18;
                }
            default:
                break;
        }
        // After the last row the game counts as finished and the game-wide awards are settled.
        if (gameMode == levelData.length - 1) {
            gameFinished = true;
            if (newTargetTotal == 0) {
                noNewTargetAward = true;
            }
            if (missTotal == 0) {
                noMissAward = true;
            }
            if (countSetFlags(dataCache) == totalLength(dataMap)) {
                allFoundAward = true;
            }
        }
        byte[] progress = buildAwardFlags();
        if (shownProgress == null) {
            shownProgress = new byte[progress.length];
        }
        // Compares announced flags with the current ones; the first difference is announced before
        // moving on.
        matchIndex = indexOfMismatch(shownProgress, progress);
        // Nothing new to show: go on to the next stage
        if (matchIndex == -1) {
            // A demo build starting a game skips from -1 straight to row 3.
            if (gameMode == -1 && isDemoMode()) {
                gameMode = 3;
            } else {
                gameMode++;
            }
            levelCount = 0;
            currentMessage = null;
            // Each stage type prepares its own state before its screen loads; 17 opens a chapter
            // and clears the chapter totals.
            if (gameMode != levelData.length) {
                stageState = levelData[gameMode][0];
                switch (stageState) {
                    case 13:
                        timeLeft = levelData[gameMode][2];
                        initTitle();
                        loadStageData();
                        resetInput();
                        savedScore = score;
                        break;
                    case 14:
                        timeLeft = levelData[gameMode][2];
                        initTitle();
                        loadStageLabels();
                        resetTimers();
                        break;
                    case 15:
                        loadStageNames();
                        resetScroll();
                        break;
                    case 17:
                        avatarIndex++;
                        chapterTimeLeft = 0;
                        chapterPiecesFound = 0;
                        chapterPieceCount = 0;
                        chapterCorrect = 0;
                        chapterAttempts = 0;
                        break;
                    case 19:
                        finished2 = true;
                        break;
                    default:
                        break;
                }
                return stageState;
            }
            // Past the last row the final score is kept for the high-score screen, the game state
            // is reset, and state 16 ends the game.
            finalScore = score;
            resetState();
            return 16;
        }
        byte[] current = buildAwardFlags();
        if (shownProgress == null) {
            shownProgress = new byte[current.length];
        }
        // Only the first differing byte is copied into shownProgress, so each call reveals one
        // progress change. advanceStage keeps returning 18 until shownProgress matches
        // buildAwardFlags(), and only then moves to the next stage.
        int changedIndex = indexOfMismatch(shownProgress, current);
        shownProgress[changedIndex] = current[changedIndex];
        stageState = 18;
        return 18;
    }


    public final void openDialog(String message, String leftSoftKey, String rightSoftKey, int dialogId, int flags, int dialogType) {
        // Starts a new dialog with room for 16 entries; the entries follow through addEntry and
        // the layout through layoutDialog.
        if (message != null) {
            menuLabels = wrapText(messageFont, message, null, screenWidth * 9 / 10);
        } else {
            menuLabels = null;
        }
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        entryCount = 0;
        entryTitles = new String[16];
        levelStrings = new String[16][];
        itemIds = new int[16];
        labelBuffer = new int[16];
        frameImages = new Image[16];
        this.flags = flags;
        cursorLine = 0;
        confirmTime = -1;
        confirmPending = false;
        multiTapDeadline = 0L;
        lastKey = -1;
        charCursor = 0;
        // Flag 4 switches to the alternative key characters for text entry.
        if ((this.flags & 4) != 0) {
            activeKeyChars = altKeyChars;
        } else {
            activeKeyChars = keyChars;
        }
        this.dialogId = dialogId;
        this.layoutType = dialogType;
        // List dialogs (type 2) advance the header strip; types 2 and 3 draw entries in the small
        // font.
        switch (this.layoutType) {
            case 2:
                if (cycleSize > 1) {
                    cycleIndex = (cycleIndex + 1) % cycleSize;
                }
                // falls through
            case 3:
                setFonts(font3, smallFont);
                break;
            default:
                setFonts(font3, font3);
                break;
        }
        animating = dialogType == 2;
        lineIndex = 0;
        charIndex = 0;
        // Types 1 and 3 start slid out (fadeLevel 8) and slide in as handleInput runs; other types
        // appear at once.
        if (dialogType != 1 && dialogType != 3) {
            setAutoMode(false, false);
        } else {
            setAutoMode(true, true);
        }
        lineHeight = listFont.rows;
    }


    public final void handleInput() {
        // Key 21 always confirms, while keys 14 and 5 confirm only when one of the two low flag
        // bits is set. Nothing happens without a left soft key. While text is still being revealed, the
        // first press only finishes the reveal.
        if ((wasKeyPressed(21) || (wasKeyPressed(14) || wasKeyPressed(5)) && (flags & 3) != 0) && leftSoftKey != null) {
            // While text is revealed the first press only completes it; the next press chooses the
            // line.
            if (!animating) {
                selectIndex(cursorLine);
            } else {
                animating = false;
                dirty = true;
            }
        }
        // Without text entry the cancel key chooses -1, which currentCellValue turns into
        // dialogId.
        if ((flags & 0xc) == 0 && wasKeyPressed(22) && rightSoftKey != null) {
            selectIndex(-1);
        }
        if (wasKeyPressed(16) || wasKeyPressed(8)) {
            moveCursor(1);
        }
        if (wasKeyPressed(15) || wasKeyPressed(2)) {
            moveCursor(-1);
        }
        // Text entry with multi-tap keys
        if ((flags & 0xc) != 0) {
            boolean handled = false;
            if (wasKeyPressed(10)) {
                shiftOn = !shiftOn;
            }
            // In text entry the cancel key deletes a character and cancels only when the text is
            // empty.
            if (wasKeyPressed(22)) {
                if (getInputLength() <= 0) {
                    selectIndex(-1);
                } else {
                    deleteLastChar();
                }
                handled = true;
            }
            for (int key = 0; key < keyCodes.length; key++) {
                if (wasKeyPressed(keyCodes[key])) {
                    if (activeKeyChars[key].length() > 0) {
                        // Pressing the same key within 1000 ms replaces the last character with
                        // the next one of that key: key 9 gives "0", pressed again "+", then "0"
                        // again. A new key appends, replacing the last character once 12 are
                        // typed.
                        if (key == lastKey) {
                            charCursor = (charCursor + 1) % activeKeyChars[key].length();
                            deleteLastChar();
                            appendChar(activeKeyChars[key].charAt(charCursor));
                        } else {
                            charCursor = 0;
                            if (getInputLength() >= 12) {
                                deleteLastChar();
                            }
                            appendChar(activeKeyChars[key].charAt(0));
                        }
                        if (activeKeyChars[key].length() > 1) {
                            lastKey = key;
                        } else {
                            lastKey = -1;
                        }
                    }
                    handled = true;
                }
            }
            if (handled) {
                flattenPages();
                updateLayout();
                multiTapDeadline = clock + 1000;
            }
            // After 1000 ms without a key the cycle closes, so the next press appends.
            if (clock > multiTapDeadline) {
                lastKey = -1;
                charCursor = 0;
                dirty = true;
            }
        }
        // The timeout chooses defaultValue one frame after confirmTime passes.
        if (confirmPending) {
            selectIndex(-2);
            confirmPending = false;
        }
        if (confirmTime > -1 && confirmTime < clock) {
            confirmPending = true;
            confirmTime = -1;
        }
        // A chosen dialog slides out over eight frames, and isReady waits for it; an unchosen
        // sliding dialog slides in.
        if (active) {
            if (bufferReady && fadeLevel < 8) {
                fadeLevel++;
                dirty = true;
            }
        } else if (autoMode && fadeLevel > 0) {
            fadeLevel--;
            dirty = true;
        }
        // Reveal the text a few characters per tick
        if (animating) {
            charIndex += 2;
            // Two characters per frame; a finished line moves the reveal to the next one.
            if (charIndex >= allLines[lineIndex].length()) {
                charIndex = 0;
                lineIndex++;
                if (lineIndex >= lineTotal) {
                    animating = false;
                }
            }
            dirty = true;
        }
    }


    private void updateLayout() {
        int start;
        // Room for list lines between the two arrow images.
        int i = (areaHeight - clipTop) - (2 * arrowUpImage.getHeight());
        visibleLines = Math.min(i / lineHeight, lineTotal);
        int i2 = i + (2 * arrowUpImage.getHeight());

        // Without flag 2 the cursor line is centred in the view. With 10 lines, 4 visible and
        // cursor 6, scrolling starts at 4; cursor 9 asks for 7, which the clamp brings to 6.
        if ((flags & 2) == 0) {
            start = cursorLine - visibleLines / 2;
        } else {
            start = cursorLine;
        }
        scrollPos = Math.max(start, 0);
        scrollPos = Math.min(scrollPos, lineTotal - visibleLines);

        // The visible block is centred vertically in the area, arrows included.
        dragOffsetX = (clipTop + ((i2 - (visibleLines * lineHeight)) / 2));

        int i3 = segmentOf(cursorLine);

        // flashTop and flashBottom span the visible lines of the cursor's entry, where the pulse
        // is drawn.
        flashTop = -1;
        int i4 = dragOffsetX;
        for (int line = scrollPos; line < scrollPos + visibleLines; line++) {
            if (i3 == segmentOf(line) && flashTop == -1) {
                flashTop = i4;
            }
            i4 += lineHeight;
            if (i3 == segmentOf(line)) {
                flashBottom = i4;
            }
        }

        // Only the exact values 4 and 8 relabel the soft keys from the length of entryTitles[1],
        // which must be non-null here.
        if (flags == 4 || flags == 8) {
            this.leftSoftKey = entryTitles[1].length() >= 1 ? this.labelTexts[14] : null;
            this.rightSoftKey = entryTitles[1].length() > 0 ? this.labelTexts[13] : this.labelTexts[11];
        }

        dirty = true;
    }


    public final void layoutDialog(int selectedId) {
        int right = screenWidth - 10;
        int bottom = screenHeight - 10 - getBaseline();
        setClipRect(10, 10, right, bottom);
        int left = 10;
        int top = 10;
        switch (layoutType) {
            case 1:
            case 4:
            case 6:
                if (bandImage != null) {
                    top = 10 + bandImage.getHeight() + 10;
                }
                break;
            case 2:
            case 5:
                {
                    // List layouts centre their lines between the header and the soft keys: a
                    // bottom of 300, no header and a 100 pixel list give a list top of 105 and an
                    // area starting half a line above it.
                    int lines = 0;
                    for (int item = 0; item < entryCount; item++) {
                        lines += wrapLabel(item).length;
                    }
                    int listHeight = lineHeight * lines + 2 * arrowUpImage.getHeight();
                    if (topImage != null) {
                        top = 10 + topImage.getHeight();
                    }
                    int listTop = top + (bottom - top - listHeight) / 2;
                    top = listTop - lineHeight / 2;
                    int listBottom = listTop + listHeight + lineHeight / 2;
                    if (listBottom > bottom) {
                        top = bottom - listHeight;
                        listBottom = bottom;
                    }
                    bottom = listBottom;
                    if (topImage != null) {
                        // A header image keeps the list below two thirds of its height.
                        int minTop = (topImage.getHeight() << 1) / 3 + 8 + 3;
                        if (top < minTop) {
                            top = minTop;
                        }
                        break;
                    }
                    if (top < 8) {
                        top = 8;
                    }
                    break;
                }
            case 3:
                if (editorImage != null) {
                    left = 10 + editorImage.getWidth();
                }
                if (bottomImage != null) {
                    top = 10 + (bottomImage.getHeight() + 10);
                }
                break;
            default:
                break;
        }
        int line = 0;
        setClipRect(left, top, right, bottom);
        active = false;
        flattenPages();
        for (; line < lineTotal; line++) {
            if (selectedId == itemIds[segmentOf(line)]) {
                cursorLine = line;
                break;
            }
        }
        // Text entry starts with capitals until key slot 10 toggles them.
        shiftOn = true;
        updateLayout();
    }


    public final void paint(Graphics g) {
        int x;
        int z;

        // Turning landscape pauses the game: hideNotify sets paused, so showNotify does not
        // resume, and after turning back the pause message waits for key 5.
        if (getWidth() > getHeight()) {
            if (!inputLocked) {
                inputLocked = true;
                this.hideNotify();
                this.showNotify();
            }
        } else {
            inputLocked = false;
        }

        if (inputLocked) {
            int ly = 0;

            String[] text = new String[5];

            int y = getHeight() / (g.getFont().getHeight() * text.length);
            int extraSpace = g.getFont().getHeight() << 1;
            y += extraSpace;

            text[0] = "Switch to Portrait";
            text[1] = "Passe en mode portrait";
            text[2] = "Passa a display verticale";
            text[3] = "Ins Hochformat wechseln";
            text[4] = "Cambiar a vertical";

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            for (; ly < text.length; ly++) {
                // All lines share one left edge, centred on the width of a single sample line.
                int lx = (getWidth() >> 1) - (g.getFont().stringWidth(text[2]) >> 1);
                g.drawString(text[ly], lx, y, Graphics.LEFT | Graphics.TOP);
                y += 5 + Font.getDefaultFont().getHeight();
            }
            return;
        }
        if (paused) {
            int ly = 0;
            Font f = Font.getFont(0, 0, 8);
            Font old = g.getFont();
            g.setFont(f);

            String[] text = new String[5];

            int y = getHeight() / (g.getFont().getHeight() * text.length);
            int extraSpace = g.getFont().getHeight() << 1;
            y += extraSpace;

            text[0] = "Press 5 to Continue";
            text[1] = "Appuie sur 5 pour continuer";
            text[2] = "Premi 5 per continuare";
            text[3] = "Dr\u00fccke 5 zum Fortfahren";
            text[4] = "Pulsa 5 para continuar";

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            for (; ly < text.length; ly++) {
                int lx = (getWidth() >> 1) - (g.getFont().stringWidth(text[1]) >> 1);
                g.drawString(text[ly], lx, y, Graphics.LEFT | Graphics.TOP);
                y += 5 + Font.getDefaultFont().getHeight();
            }
            g.setFont(old);
            return;
        }

        // Held while drawing so run() cannot change state mid-paint.
        synchronized (lock) {
            try {
                // With loading queued only the progress bar is drawn.
                if (this.isQueueEmpty()) {
                    switch (gameState) {
                        case 55:
                        case 56:
                        case 65:
                            g.setColor(splashColor);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (this.splashImage != null) {
                                g.drawImage(this.splashImage, (screenWidth - this.splashImage.getWidth()) / 2, (screenHeight - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                            // States 56 and 65 add labelTexts[25] at the bottom; both also accept
                            // key 5 in run().
                            if (gameState != 55) {
                                String[] lines = wrapText(this.font3, labelTexts[25], null, screenWidth);
                                z = (screenHeight - (this.font3.rows * lines.length)) - 2;
                                x = 0;
                                for (; x < lines.length; ) {
                                    this.font3.drawString(g, lines[x], screenWidth / 2, z, 1 | 16);
                                    z += this.font3.rows;x ++;
                                }
                            }
                            break;
                        // The third-mode scene.
                        case 15:
                            paintScene(g);
                            break;
                        case 12:
                        case 67:
                        case 69:
                            // The stage scene is redrawn only when dirty. Control then falls
                            // through so paintDialog draws the dialog over it.
                            if (dirty) {
                                resetViewport();
                                changed = true;
                                dialogShown = true;
                                switch (stageState) {
                                    case 13:
                                        drawScene(g);
                                        break;
                                    case 14:
                                        paintMapView(g);
                                        break;
                                    case 15:
                                        paintScene(g);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // falls through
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
                            paintDialog(g);
                            break;
                        case 14:
                            paintMapView(g);
                            break;
                        case 13:
                            drawScene(g);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Loading bar
                    z = this.screenHeight - 10 - 10;
                    // Loading during menus darkens the whole screen first.
                    if (this.exiting) {
                        g.setColor(4473924);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    g.setColor(12632256);
                    g.drawRect(0, z - 2, this.screenWidth - 1, 13);
                    g.setColor(10526880);
                    // Fill width is loadProgress over loadTotal times screenWidth - 6, plus 2. At 240
                    // px with 50 of 100 this is 117 + 2 = 119. An loadTotal of 0 throws, which the
                    // catch turns into exit.
                    g.fillRect(2, z, ((this.loadProgress * ((this.screenWidth - 6))) / this.loadTotal) + 2, 10);
                    // The loading label shows once a language is settled and the font is loaded.
                    if ((!hasMultipleLanguages() || this.alpha != 255) && this.font3 != null && this.exiting) {
                        this.font3.drawString(g, this.labelTexts[0], screenWidth / 2, z - 4, 1 | 32);
                    }
                }
            } catch (Exception ex) {
                Main.instance.destroyApp(true);
            }
            // Debug overlay: up to three lines stacked from the top on magenta strips, each one
            // cursorSprite row plus one high.
            if ((this.debugText[0] != null || this.debugText[2] != null) && this.cursorSprite != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int i3 = 0;
                int i4 = i3 + 1;
                z = this.cursorSprite.rows + 1;
                int i5 = 0;
                while (i3 < 3) {
                    char[] cArr = this.debugText[i3];
                    if (cArr != null) {
                        x = this.cursorSprite.measureChars(cArr, 0, cArr.length);
                        g.setColor(16711935);
                        g.fillRect(0, i5, x, z);
                        g.setColor(0);
                        this.cursorSprite.drawChars(g, cArr, 0, cArr.length, 0, i5, 4 | 16);
                    }
                    i5 += z;
                    i3 = i4;i4++;
                }
            }
        }
    }


    public final void paintDialog(Graphics graphics) {
        // Draws only when something changed, so static dialogs cost nothing per frame.
        int cx;
        int cy;
        int curveIdx;
        Image curImage;

        if (!dirty) {
            return;
        }

        dirty = false;

        switch (layoutType) {
            case 1:
                drawBackground(graphics);
                graphics.drawImage(largeNewspaperImage, screenWidth / 2, screenHeight / 2, 3);

                // The desk slides down by getFadeHeight as the dialog fades out.
                cx = screenHeight - backdropImage.getHeight();
                cy = (screenWidth - backdropImage.getWidth()) / 2;
                graphics.drawImage(backdropImage, cy, cx + getFadeHeight(), 20);

                paintBanner(graphics);
                break;

            case 2:
                drawBackground(graphics);

                // With cycleSize above 1, the header tile follows cycleIndex (1 gives editorStrip2Image, 2
                // gives editorStrip3Image); otherwise topImage is used.
                if (cycleSize > 1) {
                    switch (cycleIndex) {
                        case 1:
                            curImage = editorStrip2Image;
                            break;
                        case 2:
                            curImage = editorStrip3Image;
                            break;
                        default:
                            curImage = topImage;
                            break;
                    }
                } else {
                    curImage = topImage;
                }

                // The strip is started so that one copy is centred and then tiled across the whole
                // width.
                if (curImage != null) {
                    int d5 = (screenWidth - curImage.getWidth()) / 2;
                    while (d5 > 0) {
                        d5 -= curImage.getWidth();
                    }
                    while (d5 < screenWidth) {
                        graphics.drawImage(curImage, d5, 3, 20);
                        d5 += curImage.getWidth();
                    }
                }

                if (optionEnabled) {
                    // The speech box follows the list area and slides with computeFadeWidth; it
                    // gets a 2 pixel shadow on the right and below.
                    cx = clipLeft + computeFadeWidth();
                    cy = clipTop;
                    curveIdx = canvasRight - clipLeft;
                    int d5 = areaHeight - clipTop;
                    if (bubbleTopLeftPath != null) {
                        int a6 = bubbleTopLeftImage.getWidth();
                        int b6 = bubbleTopLeftImage.getHeight();
                        graphics.setColor(16118505);
                        graphics.fillRect(cx + a6, cy, curveIdx - (a6 << 1) + 2, b6);
                        graphics.fillRect(cx, cy + b6, curveIdx, d5 - (b6 << 1) + 2);
                        graphics.fillRect(cx + a6, cy + d5 - b6 + 2, curveIdx - (a6 << 1) + 2, b6 - 2);

                        graphics.setColor(0);
                        graphics.fillRect(cx + a6, cy + d5, curveIdx - (a6 << 1) + 2, 2);
                        graphics.fillRect(cx + curveIdx, cy + b6, 2, d5 - (b6 << 1) + 2);

                        graphics.drawImage(bubbleTopLeftImage, cx, cy, 0);
                        graphics.drawImage(bubbleTopRightImage, cx + curveIdx - a6 + 2, cy, 0);
                        graphics.drawImage(bubbleBottomLeftImage, cx, cy + d5 - b6 + 2, 0);
                        graphics.drawImage(bubbleBottomRightImage, cx + curveIdx - a6 + 2, cy + d5 - b6 + 2, 0);
                    } else {
                        graphics.setColor(16118505);
                        graphics.fillRect(cx, cy, curveIdx, d5);
                        graphics.setColor(0);
                        graphics.fillRect(cx + 2, cy + d5, curveIdx, 2);
                        graphics.fillRect(cx + curveIdx, cy + 2, 2, d5);
                    }
                    // Bottom-anchored, so bubbleTipImage sits just above the box top, centred.
                    graphics.drawImage(bubbleTipImage, cx + curveIdx / 2, cy, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    drawHighlight(graphics, 15461343);
                }
                break;

            case 3:
                drawBackground(graphics);

                if (editorImage != null) {
                    cx = screenHeight / 2;
                    // Slides left by an eighth of the image width per fadeLevel: width 80 at
                    // fadeLevel 4 gives x -40, and fadeLevel 0 gives x 0.
                    cy = -(editorImage.getWidth() * fadeLevel) / 8;
                    graphics.drawImage(editorImage, cy, cx, Graphics.LEFT | Graphics.VCENTER);
                }

                drawHighlight(graphics, 15461343);

                if (bottomImage != null) {
                    // Rests 10 px above clipTop. Each fadeLevel raises it by (cx + height)/8, so at
                    // fadeLevel 8 its top is at -height, just off the screen.
                    cx = this.clipTop - (bottomImage.getHeight() + 10);
                    cy = -((cx + bottomImage.getHeight()) * fadeLevel) / 8;
                    graphics.drawImage(bottomImage, (clipLeft + canvasRight - bottomImage.getWidth()) / 2, cx + cy, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 4:
                drawBackground(graphics);

                if (charImageA != null) {
                    // Character pictures sit at the edges and at one sixth in from each side, the
                    // inner pair lower down.
                    cx = (screenHeight - charImageA.getHeight()) / 2;
                    graphics.drawImage(charImageA, screenWidth, cx, Graphics.TOP | Graphics.RIGHT);
                }
                if (charImageB != null) {
                    cx = (screenHeight - charImageB.getHeight()) / 2;
                    graphics.drawImage(charImageB, 0, cx, Graphics.TOP | Graphics.LEFT);
                }
                if (charImageC != null) {
                    cx = (screenHeight * 3 / 2 - charImageC.getHeight()) / 2;
                    graphics.drawImage(charImageC, screenWidth / 6, cx, Graphics.TOP | Graphics.LEFT);
                }
                if (charImageD != null) {
                    cx = (screenHeight * 3 / 2 - charImageD.getHeight()) / 2;
                    graphics.drawImage(charImageD, screenWidth * 5 / 6, cx, Graphics.TOP | Graphics.RIGHT);
                }

                paintBanner(graphics);
                break;

            case 5:
                // 网格底纹
                graphics.setColor(0);
                for (cx = 0; cx < screenHeight; cx += 2) {
                    graphics.fillRect(0, cx, screenWidth, 1);
                }
                for (cy = 0; cy < screenWidth; cy += 2) {
                    graphics.fillRect(cy, 0, 1, screenHeight);
                }
                drawHighlight(graphics, 4473924);
                break;

            case 6:
                drawBackground(graphics);

                int bannerX = 0;
                int startY = 0;

                // 绘制顶部横幅
                if (paperTopImage != null) {
                    bannerX = (screenWidth - paperTopImage.getWidth()) / 2;
                    graphics.drawImage(paperTopImage, bannerX, 0, Graphics.LEFT | Graphics.TOP);
                    startY = paperTopImage.getHeight();

                    if (badgeImage != null) {
                        graphics.drawImage(badgeImage, bannerX + paperTopImage.getWidth() / 2, startY - 12, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                // 向下平铺
                if (paperImage != null) {
                    // Repeats paperImage down to the screen bottom; paperImage needs a nonzero height or
                    // this never ends.
                    while (startY < screenHeight) {
                        graphics.drawImage(paperImage, bannerX, startY, Graphics.LEFT | Graphics.TOP);
                        startY += paperImage.getHeight();
                    }
                }
                break;

            default:
                break;
        }

        // The pulse shows only while bit 0x01 of flags is set and fadeLevel is 0. Setting dirty
        // inside forces the next frame to repaint; without it the pulse would freeze.
        if ((flags & 0x01) != 0 && fadeLevel == 0) {
            // The pulse colour comes from fixedSin of the time: cy 32 gives red 255, green 200 and
            // blue 100, cy 0 gives dark red 128, 0, 0.
            int i7 = (int) System.currentTimeMillis();
            cy = fixedSin(i7) >> 5;
            dirty = true;
            drawFramedBox(graphics, -1, flashTop - 1, screenWidth + 2, flashBottom - flashTop + 1 + 1, (127 * cy >> 5) + 128 << 16 | 200 * cy * cy >> 10 << 8 | 100 * cy * cy * cy >> 15, 16777215);
        }

        cx = dragOffsetX;

        // Only visibleLines lines from scrollPos are drawn. allLines must hold at least scrollPos
        // + visibleLines entries.
        for (cy = 0; cy < visibleLines; ++cy) {
            curveIdx = listFont.measureString(allLines[cy + scrollPos], allLines[cy + scrollPos].length());
            // Each line is centred in the text area; when not in layout 3, odd lines slide the
            // opposite way to even ones.
            int a6 = (canvasRight + clipLeft - curveIdx) / 2;
            if (selectedIndex != 75) {
            }
            System.out.println();

            int lineIdx = cy + scrollPos;
            // 奇数行左右错开
            if ((lineIdx & 1) != 0 && layoutType != 3) {
                lineIdx = a6 - computeFadeWidth();
            } else {
                lineIdx = a6 + computeFadeWidth();
            }

            int textWidth = curveIdx;
            int x = lineIdx;
            int y = cx;

            // During the reveal, lines before lineIndex are drawn whole, the current one up to
            // charIndex, later ones not at all.
            if (animating) {
                if (cy + scrollPos < lineIndex) {
                    listFont.drawString(graphics, allLines[cy + scrollPos], x, y, Graphics.LEFT | Graphics.TOP);
                } else if (cy + scrollPos == lineIndex) {
                    String pr = allLines[cy + scrollPos].substring(0, charIndex);
                    listFont.drawString(graphics, pr, x, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                curImage = frameImages[segmentOf(cy + scrollPos)];

                // An entry's icon is drawn only beside its first line.
                if (curImage != null && (cy + scrollPos == 0 || segmentOf(cy + scrollPos) != segmentOf(cy + scrollPos - 1))) {
                    graphics.drawImage(curImage, x, y, Graphics.LEFT | Graphics.TOP);
                    x += curImage.getWidth();
                }

                listFont.drawString(graphics, allLines[cy + scrollPos], x, y, Graphics.LEFT | Graphics.TOP);
            }

            cx += lineHeight;

            // In text entry, a caret is drawn after entry 1's text while no multi-tap cycle is
            // open; cx has already moved to the next line, so it sits under the text.
            if (segmentOf(cy + scrollPos) == 1 && (flags & 0x0c) != 0 && lastKey == -1) {
                int underlineWidth = listFont.measureString("W", 1);
                graphics.setColor(0);
                graphics.fillRect(x + textWidth, cx, underlineWidth, 3);
                graphics.setColor(16777215);
                graphics.fillRect(x + textWidth + 1, cx + 1, underlineWidth - 2, 1);
            }
        }

        graphics.setColor(0);

        // Arrows show when lines are hidden above or below.
        if (scrollPos > 0) {
            graphics.drawImage(arrowUpImage, (clipLeft + canvasRight) / 2, this.clipTop, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollPos + visibleLines < lineTotal) {
            graphics.drawImage(arrowDownImage, (clipLeft + canvasRight) / 2, areaHeight - arrowUpImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // The soft keys slide down with the desk image.
        drawSoftKeys(graphics, getFadeHeight());
    }


    private void paintBanner(Graphics graphics) {
        // Without a heading the centre piece is drawn; the band is tiled out from the centre to
        // both screen edges.
        int fadeWidth = computeFadeWidth();
        // Banner content moves right by computeFadeWidth() when active, left otherwise.
        int offsetX = fadeWidth * (active ? 1 : -1);
        boolean hasTravel = menuLabels == null;
        if (bannerStart != null && bandImage != null) {
            int drawX = offsetX + screenWidth / 2;
            int startX = drawX;
            int curX = 0;
            int gapWidth;
            if (hasTravel) {
                gapWidth = bannerStart.getWidth();
                drawX -= gapWidth / 2;
                startX = drawX;
                curX = gapWidth;
                graphics.drawImage(bannerStart, drawX, 10, Graphics.LEFT | Graphics.TOP);
            }
            while (startX + curX < screenWidth) {
                graphics.drawImage(bandImage, startX + curX, 10, Graphics.LEFT | Graphics.TOP);
                startX += bandImage.getWidth();
            }
            while (drawX >= 0) {
                drawX -= bandImage.getWidth();
                graphics.drawImage(bandImage, drawX, 10, Graphics.LEFT | Graphics.TOP);
            }

            if (menuLabels != null) {
                int labelY = 10 + (bandImage.getHeight() - menuLabels.length * messageFont.rows) / 2;
                for (int i = 0; i < menuLabels.length; i++) {
                    int labelX = (screenWidth - messageFont.measureString(menuLabels[i], menuLabels[i].length())) / 2;
                    // Heading lines are moved right so they never run under the film roll at the
                    // left.
                    if (filmRollImage != null && labelX < filmRollImage.getWidth() + 1) {
                        labelX = filmRollImage.getWidth() + 1;
                    }
                    messageFont.drawString(graphics, menuLabels[i], labelX + offsetX, labelY, Graphics.LEFT | Graphics.TOP);
                    labelY += messageFont.rows;
                }
            }

            if (filmRollImage != null) {
                graphics.drawImage(filmRollImage, 0, 10 + bandImage.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }


    public final void paintFooter(Graphics graphics) {
        // Redraws the footer only after one of its texts changed.
        if (!changed) {
            return;
        }
        // The camera strip is tiled across the full width.
        int drawX = 0;
        graphics.setColor(0);
        while (drawX < screenWidth) {
            graphics.drawImage(hudCameraImage, drawX, screenHeight - getBottomY(), 20);
            drawX += hudCameraImage.getWidth();
        }

        // Left footer text follows the clock icon, the centre text is centred, and the right text
        // ends at the screen edge with the icon before it.
        if (dataName != null) {
            TiledFont font3 = this.font3;
            int y = screenHeight - getBottomY();
            int x = 0;
            if (clockImage != null) {
                graphics.drawImage(clockImage, 0, y, Graphics.TOP | Graphics.LEFT);
                x = 0 + clockImage.getWidth();
            }
            font3.drawString(graphics, dataName, x, y, 0);
        }

        if (centerText != null) {
            TiledFont font3 = this.font3;
            int y = screenHeight - getBottomY();
            font3.drawString(graphics, centerText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }

        if (fileName != null) {
            TiledFont font3 = this.font3;
            int textWidth = font3.measureString(fileName, fileName.length());
            int x = screenWidth - textWidth;
            int y = screenHeight - getBottomY();
            font3.drawString(graphics, fileName, x, y, Graphics.TOP | Graphics.LEFT);
            if (cursorIcon != null) {
                graphics.drawImage(cursorIcon, x - cursorIcon.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawSoftKeys(graphics, 0);
        changed = false;
    }


    public final void paintTiles(Graphics graphics) {
        // Draws the path sprite inside its clip box, then redraws the path's foreground layers
        // over it, so the sprite passes behind scenery. The caller's clip is restored at the end.
        if (currentFont == null || !isPathValid()) {
            return;
        }

        int ox = graphics.getClipX();
        int oy = graphics.getClipY();
        int ow = graphics.getClipWidth();
        int oh = graphics.getClipHeight();

        graphics.clipRect(
                bonusPoints - cameraX,
                boundsTop + mapTop - cameraY,
                baseLine,
                boundsHeight
        );

        graphics.setColor(0xFFFFFF);
        // The animation frame follows the path time.
        currentFont.drawGlyph(graphics, pathX - cameraX, pathY + mapTop - cameraY, getCurrentRow(), 0);

        TiledFont map = currentMap;
        // Only the sprite's own area is redrawn.
        graphics.clipRect(
                pathX - cameraX,
                pathY + mapTop - cameraY,
                currentFont.pixelWidth,
                currentFont.clipDepth
        );

        int offsetY = this.mapTop;
        int viewX = this.cameraX;
        int viewY = this.cameraY;
        int firstLayer = layerStart;
        int lastLayer = layerEnd;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // 裁剪区左上角对应的地图坐标
        int worldY = viewY + clipY - offsetY;
        int worldX = viewX + clipX;
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        if (lastLayer > map.layers.length) {
            lastLayer = map.layers.length;
        }

        int startCol;
        int startX;
        // Negative world positions start the first tile that many pixels in, at column or row 0.
        if (worldX > 0) {
            startCol = worldX / map.tileWidth;
            startX = -worldX % map.tileWidth;
        } else {
            startX = -worldX;
            startCol = 0;
        }

        int row;
        int startY;
        if (worldY > 0) {
            row = worldY / map.tileHeight;
            startY = -worldY % map.tileHeight;
        } else {
            startY = -worldY;
            row = 0;
        }

        int bottom = clipY + clipH;
        int right = clipX + clipW;

        for (int ty = startY + clipY; ty < bottom; ty += map.tileHeight) {
            int col = startCol;
            for (int tx = startX + clipX; tx < right; tx += map.tileWidth) {
                for (int layer = firstLayer; layer < lastLayer; ++layer) {
                    if (map.layers[layer] != null) {
                        int tileId = map.layers[layer].cellAt(col, row);
                        if (tileId > 0) {
                            // tileSetIndex maps each layer to its sprite sheet.
                            TiledFont sheet = map.tiledFonts[map.tileSetIndex[layer]];
                            sheet.drawGlyph(graphics, tx, ty, tileId - 1, 0);
                        }
                    }
                }
                col++;
            }
            row++;
        }

        graphics.setClip(ox, oy, ow, oh);
    }


    public final void paintMapView(Graphics graphics) {
        // Marks pieces that overlap one of the map's pending repaint rectangles (clipDepth of
        // them); only those are redrawn this frame.
        for (int j2 = 0, length = cellFilled.length; j2 < length; ++j2) {
            int b2 = cellTypes[j2];
            int b3 = cellOwners[j2];

            int tw = currentMap.tileWidth;
            int th = currentMap.tileHeight;

            boolean[] visible = flagArray;
            TiledFont map = currentMap;

            int tileX = b2 * tw;
            int sx = tileX - cameraX;
            int ex = tileX + tw;

            int tileY = b3 * th;
            int sy = tileY - cameraY;
            int ey = tileY + th;

            int right = ex - cameraX;
            int bottom = ey - cameraY;

            boolean inView = false;

            // 格子在屏幕内且与任一区域相交时才绘制
            if (right >= 0 && sx < map.width && bottom >= 0 && sy < map.height) {
                int r = 0;
                while (r < map.clipDepth) {
                    if (map.clipLefts[r] < right && map.clipRights[r] > sx && map.values[r] < bottom && map.clipBottoms[r] > sy) {
                        inView = true;
                        break;
                    }
                    ++r;
                }
            }

            visible[j2] = inView;
        }

        int bottomY = getBottomY();
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();

        // Lower view: the map at mapTop with check marks and the cursor.
        drawTitle(graphics);
        drawBody(graphics);
        drawEntities(graphics, 0, mapTop);
        drawStatus(graphics);
        drawFooter(graphics);

        graphics.setClip(oldX, oldY, oldW, oldH);
        graphics.setColor(0xFFFFFF);

        // A white band separates the lower view from the upper copy.
        int playTop = (screenHeight - 4 - bottomY) / 2;
        graphics.fillRect(0, playTop, screenWidth, screenHeight - bottomY - 2 * playTop);

        setClipRegion(graphics, 0, 0);

        TiledFont[] sheets = spriteSheets;
        int[] sheetMap = pixelOffsets;

        // Upper view: the same map at y 0, overlaid with each repainted piece's own tiles from
        // pieceData.
        currentMap.paintMap(graphics, 0, 0, cameraX, cameraY);

        // pieceData entries line up with flagArray, cellTypes and cellOwners. Only cells marked
        // visible above are drawn.
        for (int i3 = 0, n = pieceData.length; i3 < n; ++i3) {
            if (flagArray[i3]) {
                int x = cellTypes[i3];
                int y = cellOwners[i3];

                byte[] row = pieceData[i3];

                int drawX = x * currentMap.tileWidth - cameraX;
                int drawY = y * currentMap.tileHeight - cameraY;

                int j3 = 0;
                while (j3 < row.length) {
                    int g = row[j3] & 0xFF;
                    if (g != 0) {
                        // Byte j of a piece is a tile for layer j, drawn with that layer's sheet;
                        // 0 means no tile.
                        sheets[sheetMap[j3]].drawGlyph(graphics, drawX, drawY, g - 1, 0);
                    }
                    ++j3;
                }
            }
        }

        drawEntities(graphics, 0, 0);
        drawCursor(graphics, cursorMapX - cameraX, cursorMapY - cameraY);

        // The pending repaint rectangles are cleared only after both views are drawn.
        fillOutsideArea(graphics, 0, 0, 0);
        drawText(graphics, 0, 0 - mapTop);
        graphics.setClip(oldX, oldY, oldW, oldH);
        resetWidth();
        paintFooter(graphics);
    }


    protected final void paintScene(Graphics graphics) {
        // Third mode: map, path sprite, cursor and floating text, then the shrinking banner and a
        // strip with one slot per path frame.
        int ox = graphics.getClipX();
        int oy = graphics.getClipY();
        int ow = graphics.getClipWidth();
        int oh = graphics.getClipHeight();

        drawTitle(graphics);
        drawBody(graphics);
        paintTiles(graphics);
        drawStatus(graphics);
        drawText(graphics, 0, 0);

        if (bossPhase > 0) {
            TiledFont font3 = this.font3;
            int boxWidth = font3.measureChars(bannerChars, 0, bannerChars.length);
            int startX = (screenWidth - boxWidth) / 2;
            // 横幅文字随时间逐渐缩短
            int progress = bannerChars.length * bossPhase / 3000;
            int visibleLen = bannerChars.length - progress;

            font3.drawChars(
                    graphics,
                    bannerChars,
                    0,
                    visibleLen,
                    startX,
                    screenHeight / 2,
                    Graphics.BOTTOM | Graphics.LEFT
            );
        }

        drawFooter(graphics);

        graphics.setClip(ox, oy, ow, oh);
        resetWidth();
        paintFooter(graphics);

        int x = 0;
        // Slots sit side by side along the bottom, above the soft keys.
        int baseY = screenHeight - bottomFont.clipDepth - getBaseline();

        for (int i = 0; i < bitmapFlags.length; i++) {
            int frameId;
            // Slot frame: 1 when flagged, otherwise 2 before frameIndex, 3 at frameIndex and 0
            // after.
            if (bitmapFlags[i] == 1) {
                frameId = 1;
            } else if (i < frameIndex) {
                frameId = 2;
            } else if (i > frameIndex) {
                frameId = 0;
            } else {
                frameId = 3;
            }

            bottomFont.drawGlyph(graphics, x, baseY, frameId, 0);
            x += bottomFont.pixelWidth;
        }
    }


	protected final void drawScene(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Save the caller's clip so it can be put back before paintFooter. Drawing in between
		// starts clipped to the top hudHeight rows.
		graphics.setClip(0, 0, this.screenWidth, this.hudHeight);
		// The header is drawn only after it changed.
		if (this.dialogShown) {
			graphics.setColor(15920859);
			graphics.fillRect(0, 0, this.screenWidth, this.hudHeight - 1);
			graphics.drawImage(this.editorHeadImage, this.screenWidth - this.editorHeadImage.getWidth(), 0, 0);
			drawLines(graphics, this.bodySprite, this.charGrid, 0, 3, 34, 0, 0);
			graphics.setColor(0);
			graphics.fillRect(0, this.hudHeight - 1, this.screenWidth, 1);
			this.dialogShown = false;
		}

		drawTitle(graphics);

		// Play is hidden during the first 100 ms of the flash.
		if (!this.isStarting()) {
			drawBody(graphics);
			paintTiles(graphics);
			if (this.handImage != null) {
				graphics.drawImage(this.handImage, this.handX - this.cameraX, this.handY - this.cameraY + this.mapTop, 0);
			}
			drawStatus(graphics);
			drawFooter(graphics);
			drawText(graphics, 0, 0);
		}

		// The photo shows for 1500 ms: it falls away after 1100 ms, and the first 100 ms whiten
		// the view.
		if (this.isBeforeTimeLimit()) {
			if (!this.isStarting()) {
				int cursorX = this.getCenterX();
				int cursorY = this.computeOffsetY();
				graphics.drawImage(photoImage, cursorX, cursorY, 3);
				// The caption's centre line is a third of the way down the view.
				if (this.fontOverride != null) {
					this.fontOverride.drawGlyph(graphics, cursorX, cursorY, this.heightCount, 3);
				}
				if (this.charMatrix != null) {
					TiledFont font = this.font3;
					int textHeight = this.measureLines(font, this.charMatrix, 0, this.charMatrix.length);
					drawLines(graphics, font, this.charMatrix, 0, this.charMatrix.length, 0 + this.currentMap.width / 2, this.mapTop + (this.currentMap.height - textHeight) / 3, 1);
				}
			} else {
				graphics.setColor(16777215);
				graphics.fillRect(0, this.mapTop, this.currentMap.width, this.currentMap.height);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		this.resetWidth();

		paintFooter(graphics);
	}


	public final void drawCursor(Graphics graphics, int x, int y) {
		// A tile-sized frame: a dot at the cursor, then a black shadow rectangle and a white one a
		// pixel up and left.
		if (!debugEnabled) {
			int tileWidth = this.currentMap.tileWidth;
			graphics.setColor(0);
			graphics.fillRect(x, y, 3, 3);
			graphics.setColor(16777215);
			graphics.fillRect(x - 1, y - 1, 3, 3);
			int halfWidth = tileWidth / 2;
			int thirdWidth = tileWidth / 3;
			int top = y - thirdWidth;
			graphics.setColor(0);
			int left = x - halfWidth;
			// shadow frame, then the white frame one pixel up and left
			graphics.drawRect(left + 1, top + 1, halfWidth << 1, thirdWidth << 1);
			int boxLeft = left;
			graphics.setColor(16777215);
			graphics.drawRect(boxLeft, top, halfWidth << 1, thirdWidth << 1);
		} else {
			// The image anchor comes from cursorType.
			graphics.drawImage(backgroundImage2, x, y, cursorType);
		}

		// Readout of "cursorMapX,cursorMapY" on a magenta strip 10 pixels wider than the text, at the
		// top of the map view. Anchor 20 is TOP | LEFT.
		if (this.showCursorReadout) {
			String text = new StringBuffer().append("").append(this.cursorMapX).append(",").append(this.cursorMapY).toString();
			graphics.setColor(16711935);
			graphics.fillRect(0, this.mapTop, this.font3.measureString(text, text.length()) + 10, this.font3.rows);
			this.font3.drawString(graphics, text, 0, this.mapTop, 20);
		}
	}


	public final void fillOutsideArea(Graphics graphics, int x, int y, int mode) {
		graphics.setColor(0);
		// A negative camera offset means the map starts inside the view, which leaves an uncovered
		// strip -cameraX pixels wide.
		if (this.cameraX < 0) {
			graphics.fillRect(x, y - this.cameraY, -this.cameraX, this.currentMap.rows);
		}

		// The map's right edge lies at -cameraX + columns in view coordinates, and only the part
		// of the view past it is filled. With width 240, columns 200 and cameraX -10, this gives
		// a 10-pixel strip on the left and a 30-pixel strip starting at x + 210.
		int rightGap = this.currentMap.width - (-this.cameraX + this.currentMap.columns);
		if (rightGap > 0) {
			graphics.fillRect(x + this.currentMap.width - rightGap, y - this.cameraY, rightGap, this.currentMap.rows);
		}

		if (this.cameraY < 0) {
			graphics.fillRect(x, y, this.currentMap.width, -this.cameraY);
		}

		int bottomGap = this.currentMap.height - (-this.cameraY + this.currentMap.rows);
		if (bottomGap > 0) {
			graphics.fillRect(x, y + this.currentMap.height - bottomGap, this.currentMap.width, bottomGap);
		}
	}


	// Places the text near the cursor, above or below the span from top to bottom, whichever is closer.
	public final void scrollToText(String text, int top, int bottom) {
		// Any previous floating text is removed and the new one lasts 1000 ms.
		this.reset();

		this.charBuffer = text.toCharArray();
		this.cooldown = 1000;

		this.textX = this.getCursorViewX();
		this.textY = this.getCursorScreenY();

		TiledFont font = this.font3;
		int textWidth = font.measureChars(this.charBuffer, 0, this.charBuffer.length);
		int lineHeight = font.rows;
		int maxX = 0 + this.currentMap.width - textWidth;
		int viewBottom = this.mapTop + this.currentMap.height;
		// The text is kept inside the view before choosing above or below.
		this.textX = Math.min(this.textX, maxX);
		this.textY = Math.min(this.textY, viewBottom - lineHeight);

		int above = Math.min(this.textY, top - lineHeight);
		int below = Math.max(this.textY, bottom);
		// Move off the cursor row only when at least one candidate fits. "above" must start at or
		// below the top of the view, and "below" must leave a full line before viewBottom. With
		// textY 100, top 90, bottom 130 and 12-pixel rows, above is 78 (22 away) and below is 130
		// (30 away), so the text goes to 78. When neither fits, the clamped cursor row stays.
		if (above >= 0 || below < viewBottom - lineHeight) {
			if (above >= 0 && this.textY - above < below - this.textY) {
				this.textY = above;
			} else {
				this.textY = below;
			}
		}

		// The position is stored in map coordinates so the text stays put as the camera moves.
		this.textX += this.cameraX;
		this.textY += this.cameraY;
	}


	public final int mapKeyCode(int keyCode) {
		// Slot 14 falls back to slot 5; every other slot has no fallback.
		switch (keyCode) {
			case 14:
				return 5;
			default:
				return -1;
		}
	}


	public final void setOrigin(int originX, int originY) {
		// The first argument becomes minCursorY and the second cursorRightMargin; second mode
		// passes half a tile and a third of a tile.
		this.minCursorY = originX;
		this.cursorRightMargin = originY;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
		// One link of the constructor chain that GameScreen() starts; the delegated constructors
		// run first, so these values override theirs.
		this(false, false, false, false, false, false, false, false, false, false, false);
		this.nameCount = -1;
		this.activeSlot = -1;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
		// Sets up commands, locks and key arrays before later links run; initScores and the loop
		// rely on them.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
		this.commandIndex = -1;
		this.maxInputLength = 0;
		this.commandList = new Vector();
		this.lock = new Object();
		this.debugText = new char[3][];
		this.initArrays();
		// The first two commands sit at index 0 and 1, which run() treats as the frame-rate and
		// memory overlay toggles.
		this.addLine("#2005");
		this.addLine("#2006");
		// startThread only starts the loop while this is true.
		this.running = true;
	}


	public final void initArrays() {
		// Fresh key arrays clear every key state; run() also calls this on pause and resume so
		// held keys are forgotten.
		this.cardStates = new int[23];
		this.cardStatesPrev = new int[23];
		this.keyLock = new Object();
	}


	public final void resetState() {
		// Starts a new game before the first stage: gameMode -1 makes the next advanceStage pick
		// row 0.
		this.avatarIndex = -1;
		this.gameMode = -1;
		this.levelCount = 0;
		// The first row's type; 0 when the level table is empty.
		this.stageState = levelData.length > 0 ? levelData[0][0] : 0;
		currentMessage = null;
		this.score = 0;
		this.resetInput();
		this.resetTimers();
		this.resetScroll();
		this.matchIndex = -1;
		this.newTargetTotal = 0;
		this.missTotal = 0;
		// dataCache counts this game's frames, while dataMap keeps every frame ever offered.
		this.dataCache = new Hashtable();
	}


	public final void clearCaches() {
		// Clears all awards and collection tables, used at start-up and when the save cannot be
		// read.
		this.gameFinished = false;
		this.streakAward = false;
		this.finished2 = false;
		this.noNewTargetAward = false;
		this.noMissAward = false;
		this.bitmapCache = new Hashtable();
		this.cardMap = new Hashtable();
		this.setTable = new Hashtable();
		this.dataCache = new Hashtable();
		this.allFoundAward = false;
		this.dataMap = new Hashtable();
		this.shownProgress = null;
	}


	public final void clearArrays() {
		// Drops the path data and moves the path sprite off the view.
		this.currentFont = null;
		this.indexArray = null;
		this.animFrames = null;
		this.frameCounts = null;
		this.finderFrames = null;
		this.frameTable = null;
		this.frameYs = null;
		this.nameOffsets = null;
		this.bounds = null;
		this.widths = null;
		this.actorY = null;
		this.anchorX = null;
		this.anchorY = null;
		this.cellValues = null;
		this.priorities = null;
		this.pathX = -this.screenWidth;
		this.pathY = -this.screenHeight;
	}


	public final void selectLayer(int currentLayer, int scroll) {
		// Makes path currentLayer active and sets its time to -scroll, so selectLayer(i, 5000)
		// starts it 5 s before the sprite appears; run() places the cursor when the time crosses
		// -1000.
		this.pendingLevel = currentLayer;
		this.indexArray = this.finderFrames[currentLayer];
		this.animFrames = this.frameTable[currentLayer];
		this.frameCounts = this.frameYs[currentLayer];
		this.bonusPoints = this.nameOffsets[currentLayer];
		this.boundsTop = this.bounds[currentLayer];
		this.baseLine = this.widths[currentLayer];
		this.boundsHeight = this.actorY[currentLayer];
		this.layerStart = this.cellValues[currentLayer];
		this.layerEnd = this.priorities[currentLayer];
		this.depthCount = -scroll;
	}


	public final void releaseResources() {
		// Drops every image, map and font of the current screen so the collector can reclaim them,
		// and empties the loading queue.
		this.splashImage = null;
		this.paperImage = null;
		this.paperTopImage = null;
		this.badgeImage = null;
		this.largeNewspaperImage = null;
		this.filmRollImage = null;
		this.backdropImage = null;
		this.bandImage = null;
		this.bannerStart = null;
		this.backgroundTile = null;
		this.topImage = null;
		this.editorStrip2Image = null;
		this.editorStrip3Image = null;
		this.editorImage = null;
		this.charImageA = null;
		this.charImageB = null;
		this.charImageC = null;
		this.charImageD = null;
		this.bottomImage = null;
		this.hudCameraImage = null;
		this.cursorIcon = null;
		this.clockImage = null;
		this.fileName = null;
		this.centerText = null;
		this.dataName = null;
		photoImage = null;
		this.fontOverride = null;
		this.charMatrix = null;
		// 1500 means no flash is running.
		this.elapsedTicks = 1500;
		this.clearArrays();
		this.bodySprite = null;
		this.reset();
		this.byteMap = null;
		this.targetNames = null;
		this.editorHeadImage = null;
		backgroundImage2 = null;
		this.handImage = null;
		this.handUpImage = null;
		this.handDownImage = null;
		this.cellTypes = null;
		this.cellOwners = null;
		this.pieceData = null;
		this.checkSprite = null;
		backgroundImage2 = null;
		this.clearArrays();
		this.reset();
		this.bottomFont = null;
		backgroundImage2 = null;
		this.bannerChars = null;
		this.spriteSheets = null;
		this.fonts = null;
		this.currentMap = null;
		this.pixelOffsets = null;
		this.buttonLabels = null;
		// -1 makes the next changeScreen queue a full reload.
		this.currentState = -1;
		this.offsets = null;
		this.loadStep = 0;
		System.gc();
	}


	public final void addEntry(String title, String[] entryText, int value, Image image) {
		// Entries past the length of itemIds are dropped silently. entryTitles, levelStrings and
		// frameImages must be at least that long.
		if (this.entryCount < this.itemIds.length) {
			this.entryTitles[this.entryCount] = title;
			this.levelStrings[this.entryCount] = entryText;
			this.itemIds[this.entryCount] = value;
			this.frameImages[this.entryCount] = image;
			this.entryCount++;
		}
	}


	public final void setActive(boolean soundEnabled) {
		// Turning sound off also stops the player.
		this.soundEnabled = soundEnabled;
		if (!soundEnabled) {
			this.stopSound();
		}
	}


	public final void keyReleased(int keyCode) {
		// While paused only the release of key 5 (code 53) does anything: it unpauses and resumes
		// the loop.
		if (!inputLocked) {
			if (!paused) {
				this.updateKeyState(keyCode, 2);
				return;
			}
			if (keyCode == 53) {
				paused = false;
				this.showNotify();
			}
		}
	}


	public final void setPage(int nameCount) {
		// Plays a sound slot now and remembers it as the music to resume after effects; any
		// scheduled resume is cancelled.
		this.activeSlot = -1;
		this.stopSound();
		this.nameCount = nameCount;
		this.playSound(nameCount, 0);
	}


	public final void setPageNoDelay(int page) {
		// Plays an effect now and lets the remembered music resume 1600 ms later, after 32 frames
		// of 50 ms.
		this.activeSlot = 1600;
		this.stopSound();
		this.playSound(page, 0);
	}


	public final void addLine(String line) {
		// maxInputLength grows to the longest command, so typed buffers never need to be longer.
		this.commandList.addElement(line);
		this.maxInputLength = Math.max(line.length(), this.maxInputLength);
	}


	public final void drawBody(Graphics graphics) {
		// Paints the map into the view at mapTop.
		this.currentMap.paintMap(graphics, 0, this.mapTop, this.cameraX, this.cameraY);
	}


	public final void drawFooter(Graphics graphics) {
		// Blacks out the parts of the view the map does not cover.
		this.fillOutsideArea(graphics, 0, this.mapTop, 0);
	}


	public final void drawTitle(Graphics graphics) {
		// Clips drawing to the map view.
		this.setClipRegion(graphics, 0, this.mapTop);
	}


	public final void drawStatus(Graphics graphics) {
		// Draws the cursor at its screen position.
		this.drawCursor(graphics, this.getCursorViewX(), this.getCursorScreenY());
	}


	public final void resetScroll() {
		// Clears third mode for a new stage; hasBoss makes the next load centre the view.
		this.bitmapFlags = null;
		this.frameIndex = -1;
		this.bossPhase = 0;
		this.clearPath();
		this.hasBoss = true;
	}


	public final void resetTimers() {
		// Clears second mode; comboLevel starts at 2, so the first tear scores 20.
		this.cellFilled = null;
		this.piecesFound = 0;
		this.comboLevel = 2;
		this.reset();
		this.mapFlag = true;
	}


	public final void resetInput() {
		// Clears first mode; fogEnabled makes the next load centre the view.
		this.targetsLeft = 0;
		this.newTargetCostIndex = 0;
		this.newTargetPending = false;
		this.bonusTaken = false;
		this.clearPath();
		this.fogEnabled = true;
		this.newTargetCount = 0;
		this.missCount = 0;
		this.streak = 0;
		this.bestStreak = 0;
	}


	public final void markDirty() {
		// pauseRequested sends a play mode to the pause menu on the next frame.
		this.dirty = true;
		this.pauseRequested = true;
	}


	public GameScreen() {
		// Start of the constructor chain: each link delegates by argument count down to the
		// deepest one, which calls super, and the assignments run on the way back, deepest first.
		this(false, false, false, false);
		this.gameState = 1;
		this.previousState = 1;
		this.saveOnExit = true;
		this.pauseRequested = false;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11) {
		// Hides the cursor coordinate readout.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false);
		this.showCursorReadout = false;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		this(false, false, false);
		// No screen is loaded and the queue starts from step 0.
		this.currentState = -1;
		this.loadStep = 0;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
		this(false, false, false, false, false, false);
		// No online text or score is waiting; -1 makes a submission use finalScore.
		this.pendingText = null;
		this.pendingScore = -1;
		this.pendingCount = 0;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false);
		// A new screen starts with zero points.
		this.score = 0;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		// exiting starts true, so the first loading screen darkens its background.
		this.scrollStepX = 1;
		this.scrollStepY = 2;
		this.exiting = true;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
		// 255 marks that no language is chosen; the string tables load later in that language.
		this.alpha = 255;
		this.labelTexts = null;
		this.buttonLabels = null;
	}


	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
		// Link of the chain with no assignments of its own.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false);
	}


	public GameScreen(boolean flag1, boolean flag2) {
		this(false);
		// 10 marks the first showing of the sound prompt, which then slides in.
		this.countdown = 10;
	}


	private void drawHighlight(Graphics graphics, int style) {
		// Framed box over the text area, shifted with the slide and bordered in grey.
		drawFramedBox(graphics, this.clipLeft + this.computeFadeWidth(), this.clipTop, this.canvasRight - this.clipLeft, this.areaHeight - this.clipTop, style, 8947848);
	}


	public final void addTextLine(String text, int value) {
		// Adds an entry with no parameters or icon.
		this.showTextBox(text, (String[]) null, value);
	}


	public final void sizeChanged(int width, int height) {}


	public final void keyRepeated(int keyCode) {}


    public static void setLoadingImage(Image image, int type){
        // Sets the cursor image and its Graphics anchor together, since getSpriteBounds and
        // repaintCursor read both.
        GameScreen.backgroundImage2 = image;
        GameScreen.cursorType = type;
    }


    public static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int fill, int border) {
        // The shadow lies 2 pixels right and below; the fill and a one pixel border are drawn over
        // it.
        graphics.setColor(0);
        graphics.fillRect(x + w, y + 2, 2, h);
        graphics.fillRect(x + 2, y + h, w, 2);
        graphics.setColor(fill);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(border);
        graphics.drawRect(x, y, w - 1, h - 1);
    }


    protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30){
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }


    public final void setPendingText(String text){
        // The footer is repainted only when the text really changes.
        if(!GameScreen.equalStrings(this.dataName, text)){
            this.dataName = text;
            this.changed = true;
        }
    }


    public static void writeBytes(DataOutput out, byte[] data){
        // Writes a length followed by the bytes; null is written as length 0, which readBytes
        // turns back into null.
        try{
            if(data != null){
                out.writeInt(data.length);
                out.write(data);
                return;
            }
            out.writeInt(0);
        }
        catch(Throwable error){
            throw GameScreen.rethrow(error);
        }
    }


    private static byte[] getOrCreateBuffer(Hashtable table, Object key, int size){
        // An existing buffer is returned whatever its size; a new one is stored under the key.
        if(table.containsKey(key)){
            return(byte[])(byte[])table.get(key);
        }
        byte[] buffer = new byte[size];
        table.put(key, buffer);
        return buffer;
    }


    public final void setAutoMode(boolean auto, boolean buffered){
        // Sliding dialogs start fully out (8) and slide in; others start in place.
        this.autoMode = auto;
        this.bufferReady = buffered;
        if(!auto){
            this.fadeLevel = 0;
            return;
        }
        this.fadeLevel = 8;
    }


    static int indexOfMismatch(byte[] a, byte[] b){
        // Index of the first differing byte, or -1 when a matches b over a's length; b must be at
        // least that long.
        for(int index = 0; index < a.length; ++index){
            if(a[index] != b[index]){
                return index;
            }
        }
        return -1;
    }


    private int segmentOf(int value){
        int sum = 0;
        for(int index = 0; index < this.entryCount; ++index){
            sum += this.labelBuffer[index];
            if(value < sum){
                return index;
            }
        }
        return -1;
    }


    private void drawBackground(Graphics graphics){
        // Tiles the background image over the whole screen.
        if(this.backgroundTile != null){
            for(int x = 0; x < this.screenWidth; x += this.backgroundTile.getWidth()){
                for(int y = 0; y < this.screenHeight; y += this.backgroundTile.getHeight()){
                    graphics.drawImage(this.backgroundTile, x, y, 20);
                }
            }
        }
    }


    public final void drawSoftKeys(Graphics graphics, int offset){
        // The left key is drawn left-aligned and the right key right-aligned (anchors 20 and 24),
        // one row above the bottom plus offset.
        TiledFont font = this.font3;
        int y = this.screenHeight - this.getBaseline() + offset;
        if(this.leftSoftKey != null){
            font.drawString(graphics, this.leftSoftKey, 2, y, 20);
        }
        if(this.rightSoftKey != null){
            font.drawString(graphics, this.rightSoftKey, this.screenWidth - 2, y, 24);
        }
    }


    private void queueSamples(short[] samples){
        // Keeps the steps not yet run and appends the new ones, so a screen change during loading
        // loses nothing: queue {1, 33, 37, 39} at step 2 plus {2, 11} gives {37, 39, 2, 11}.
        if(this.offsets != null){
            int remaining = this.offsets.length - this.loadStep;
            short[] previous = this.offsets;
            this.offsets = new short[samples.length + remaining];
            System.arraycopy(previous, this.loadStep, this.offsets, 0, remaining);
            System.arraycopy(samples, 0, this.offsets, remaining, samples.length);
        }
        else{
            this.offsets = samples;
        }
        // The progress bar restarts for the combined queue.
        setAnchor(0, this.offsets.length);
        this.loadStep = 0;
    }


    private void moveCursor(int step){
        // With flag 1 the cursor jumps to the next entry, wrapping round; a dialog with a single
        // entry leaves it where it is.
        if((this.flags & 1) != 0){
            int cursor =  this.cursorLine;
            int start =  this.cursorLine;
            while(true){
                cursor = (cursor + step + this.lineTotal) % this.lineTotal;
                if(this.segmentOf(cursor) != this.segmentOf(start)){
                    break;
                }
                if(start == cursor){
                    return;
                }
            }
            this.setCursor(cursor);
            return;
        }
        this.setCursor(this.cursorLine + step);
    }


    public final void scrollBy(int delta){
        // Advances the path clock and moves the sprite to its curve position, or off the view
        // outside the path's times; the old sprite area is queued for repaint.
        depthCount += delta;
        int newX, newY;
        if(this.isPathValid()){
            newX = GameScreen.evalCurve(this.indexArray, animFrames, depthCount);
            newY = GameScreen.evalCurve(this.indexArray, this.frameCounts, depthCount);
        }
        else{
            newX = -screenWidth;
            newY = -screenHeight;
        }
        if(pathX != newX || pathY != newY){
            setViewportBounds(pathX, pathY, pathX + currentFont.pixelWidth, pathY + currentFont.clipDepth);
            pathX = newX;
            pathY = newY;
        }
    }


    public final void initScores() {
        // Default table of 10000, 8000, 6000, 4000 and 2000 points.
        for(int index = 0; index < 5; ++index){
            this.scores[index] = (5 - index) * 2000;
            this.highScoreNames[index] = defaultNames[index % defaultNames.length];
        }
    }


    public final void shuffleOrder(){
        // Fisher-Yates shuffle of the remaining targets, seeded with the frame clock; the shift
        // keeps the random value non-negative.
        Random random = new Random(clock);
        for(int index = 0; index < this.targetsLeft - 1; ++index){
            int offset = (random.nextInt() >>> 1) % (this.targetsLeft - index);
            byte temp = this.audioBytes[index];
            this.audioBytes[index] = this.audioBytes[index + offset];
            this.audioBytes[index + offset] = temp;
        }
    }


    public final void initShuffleOrder(){
        // Target ids from stageOffset up to the smaller of the table size and apLimit: 30 rows,
        // apLimit 20 and stageOffset 5 give ids 5 to 19.
        this.audioBytes = new byte[Math.min(this.byteMap.clipDepth, this.apLimit) - this.stageOffset];
        for(int index = 0; index < this.audioBytes.length; ++index){
            this.audioBytes[index] = (byte)(index + this.stageOffset);
        }
        this.targetsLeft = this.audioBytes.length;
    }


    final int computeOffsetY(){
        int t;
        // The photo falls after 1100 ms: at 1500 ms t is 400, so it has dropped a full view
        // height, out of sight.
        if(1100 >= this.elapsedTicks){
            t = 0;
        }
        else{
            t = this.elapsedTicks - 1100;
        }
        return this.mapTop + currentMap.height / 2 + (this.currentMap.height * t * t / 160000);
    }


    private int currentCellValue(){
        // -1 picks dialogId (cancel), -2 picks defaultValue (timeout), other values pick the
        // chosen line's entry.
        if(this.lastTouchX != -1){
            if(this.lastTouchX != -2){
                return this.itemIds[this.segmentOf(this.lastTouchX)];
            }
            return this.defaultValue;
        }
        return this.dialogId;
    }


    private int computeFadeWidth(){
        // Slide in pixels: fadeLevel 4 on a 240 pixel screen gives 120.
        if(!this.autoMode && !this.bufferReady){
            return 0;
        }
        return this.screenWidth * this.fadeLevel / 8;
    }


    public final boolean isReady(){
        // A choice is final once it is made and any slide-out has finished.
        if(this.bufferReady && this.fadeLevel < 8){
            return false;
        }
        return this.active;
    }


    public final String getLanguageName(){
        // Before a language is chosen the first code is used.
        if(this.alpha == 255){
            return this.languageCodes[0];
        }
        return this.languageCodes[this.alpha];
    }


    public final String getTitle() {
        // An unset name becomes "" so it can be saved and compared.
        if (this.playerName == null) {
            this.playerName = "";
        }
        return this.playerName;
    }


    public final void reset(){
        // Removes the floating text, repainting the view if it was still shown.
        if(this.cooldown > 0){
            this.resetViewport();
        }
        this.cooldown = 0;
        this.charBuffer = null;
    }


    public final void tickCooldown(int amount){
        // Counts down the floating text and repaints when it expires.
        if(this.cooldown > 0){
            this.cooldown -= amount;
            if(this.cooldown <= 0){
                this.charBuffer = null;
                this.resetViewport();
            }
        }
    }


    public static byte[] readBytes(DataInput input){
        // A stored length of 0 gives null, so empty arrays also come back as null.
        try{
            int length = input.readInt();
            if(length != 0){
                byte[] data = new byte[length];
                input.readFully(data);
                return data;
            }
            return null;
        }
        catch(Throwable error){
            throw GameScreen.rethrow(error);
        }
    }


    public static boolean rectsIntersect(int[] a, int[] b){
        // Rectangles are {minX, minY, maxX, maxY}; edges that only touch do not count.
        if(a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]){
            return true;
        }
        return false;
    }


    public static boolean hasNoCheckpoint(){
        // True once the stage timer has run below zero.
        if(GameScreen.timeLeft < 0){
            return true;
        }
        return false;
    }


    private boolean isPathValid(){
        // True while a path is active and its time lies between 0 and its last key time.
        if(this.indexArray != null && depthCount >= 0 && depthCount <= this.indexArray[this.indexArray.length - 1]){
            return true;
        }
        return false;
    }


    public static boolean isDemoMode() {
        // Reads the demo-mode application property; a missing property gives false.
        String appProperty = ((MIDlet)Main.instance).getAppProperty("UNITYDEMOMODE");
        if(appProperty != null && appProperty.equals("")){
            return true;
        }
        return false;
    }


    public final boolean isBeforeTimeLimit(){
        // The flash lasts 1500 ms.
        if(this.elapsedTicks < 1500){
            return true;
        }
        return false;
    }


    public final boolean hasMultipleLanguages(){
        // More than one language means the player may choose one.
        if(this.languageCodes.length > 1){
            return true;
        }
        return false;
    }


    public final boolean isStarting(){
        // The first 100 ms of the flash hide play.
        if(this.elapsedTicks < 100){
            return true;
        }
        return false;
    }


    public final boolean isQueueEmpty(){
        // No loading queued.
        if(offsets == null){
            return true;
        }
        return false;
    }


    public final void showNotify(){
        // Resumes the loop unless the pause screen is waiting for key 5.
        if(!GameScreen.paused){
            resumeLoop();
        }
    }


    public final void loadMenuStrings(){
        // Loaded on first use; setLanguage clears it to force a reload in the new language.
        if(this.buttonLabels == null){
            this.buttonLabels = loadStringsFor("/menu_");
        }
    }


    public final void loadSharedStrings(){
        // Loaded on first use; setLanguage clears it to force a reload in the new language.
        if(this.labelTexts == null){
            this.labelTexts = loadStringsFor("/shared_");
        }
    }


    private void deleteLastChar(){
        // Removes the last typed character, if any.
        if(this.entryTitles[1].length() > 0){
            this.entryTitles[1] = this.entryTitles[1].substring(0, this.entryTitles[1].length() - 1);
        }
    }


    public final void applyPendingSelection(){
        // Restarts the remembered music, if any.
        if(this.nameCount != -1){
            this.setPage(this.nameCount);
        }
    }


    public final void showTextBox(String title, String[] items, int index){
        // Adds an entry whose title may use $n parameters.
        this.addEntry(title, items, index, null);
    }


    public final void wrapText(TiledFont font, int lines, String text){
        // Starts the photo flash with a caption and the sprite frame drawn over it.
        this.elapsedTicks = 0;
        this.fontOverride = font;
        this.heightCount = lines;
        this.charMatrix = this.wrapText(font3, text.toCharArray(), this.screenWidth, null);
    }


    public final void addScore(int amount){
        // Score never goes below zero.
        this.score += amount;
        if(this.score < 0){
            this.score = 0;
        }
    }


    private void selectIndex(int touchX){
        // Only the first choice counts. An entry value with bit 24 set applies at once without
        // sliding out.
        if(!active){
            this.lastTouchX = touchX;
            this.active = true;
            if((currentCellValue() >>> 24 & 1) != 0){
                this.bufferReady = false;
            }
        }
    }


    private void setCursor(int cursor){
        // With flag 2 the cursor stops where the last page begins; otherwise at the last line.
        this.cursorLine = cursor;
        int limit;
        if((flags & 2) != 0){
            limit = this.lineTotal - this.visibleLines;
        }
        else{
            limit = this.lineTotal - 1;
        }
        if(cursorLine < 0){
            cursorLine = 0;
        }
        if(cursorLine > limit){
            cursorLine = limit;
        }
        this.updateLayout();
    }


    public final void setLanguage(int language){
        // Reloads the loaded string tables and the font data for the new language.
        if(this.alpha != language){
            this.alpha = language;
            if(this.labelTexts != null){
                this.labelTexts = null;
                this.loadSharedStrings();
            }
            if(buttonLabels != null){
                buttonLabels = null;
                loadMenuStrings();
            }
            if(hasMultipleLanguages()){
                TiledFont.initMidlet(Main.instance, getLanguageName());
            }
        }
    }


    private void drawEntry(int index, String text){
        // Language list: entry values pack the language index above the state to return to, and
        // the cancel value packs 255, which run() ignores.
        String[] names = this.languageNames;
        this.openDialog(this.buttonLabels[22], this.labelTexts[14], text, packShorts(255, index), 1, 1);
        for(int i = 0; i < names.length; ++i){
            this.addTextLine(names[i], packShorts(i, index));
        }
        this.layoutDialog(-1);
    }


    public final String formatNumber(TiledFont font, int value){
        // Formats a number through the labelTexts[21] template with the value as $0; the minus
        // sign goes in front of the whole result.
        String[] ss = new String[1];
        String sign = "";
        if(value < 0){
            value = -value;
            sign = "-";
        }
        ss[0] = new StringBuffer().append("").append(value).toString();
        return new StringBuffer().append(sign).append(this.wrapText(font, this.labelTexts[21], ss, Integer.MAX_VALUE)[0]).toString();
    }


    public final void setMessageList(Vector messages){
        // Builds a heading and a comma-separated list of names, or a fixed text for an empty list,
        // then asks for the nickname again.
        if(messages.size() != 0){
            String s = new StringBuffer().append(this.buttonLabels[79]).append("\n").toString();
            for(int i = 0; i < messages.size(); ++i){
                if(i > 0){
                    s = new StringBuffer().append(s).append(",").toString();
                }
                s = new StringBuffer().append(s).append((String)messages.elementAt(i)).toString();
            }
            this.listText = s;
        }
        else{
            this.listText = this.buttonLabels[74];
        }
        this.onlineFailureState = this.onlineSuccessState;
        this.offlineState = this.onlineSuccessState;
        this.refresh();
    }


    public final void keyPressed(int keyCode){
        // '#' starts a command buffer; digits are added while it is shorter than the longest
        // command, and '*' and '#' always. A match stores the command index for run(), and any
        // other key drops the buffer.
        if(!GameScreen.inputLocked && !GameScreen.paused){
            if(keyCode == 35){
                this.logBuffer = new StringBuffer();
            }
            if(this.logBuffer != null){
                if(this.logBuffer.length() < this.maxInputLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35){
                    this.logBuffer.append((char)keyCode);
                    int index = this.commandList.indexOf(this.logBuffer.toString());
                    if(index != -1){
                        this.logBuffer = null;
                        this.commandIndex = index;
                    }
                }
                else{
                    this.logBuffer = null;
                }
            }
            System.currentTimeMillis();
            // Every key, command or not, is also recorded as a press.
            updateKeyState(keyCode, 1);
        }
    }


    private void appendChar(char c){
        // Without shift, A to Z become lower case by adding 32.
        if(!this.shiftOn && c >= 'A' && c <= 'Z'){
            c += 32;
        }
        StringBuffer buffer = new StringBuffer();
        String texts[] = entryTitles;
        texts[1] = buffer.append(entryTitles[1]).append(c).toString();
    }


    public static String formatTime(int ms){
        // Minutes and seconds from milliseconds: 125000 gives "2:05", and from 600000 on a tens
        // digit is added, so 754000 gives "12:34".
        StringBuffer buffer = new StringBuffer();
        if(ms >= 600000){
            buffer.append((ms / 600000) % 10);
        }
        buffer.append((ms / 60000) % 10);
        buffer.append(':');
        buffer.append((ms / 10000) % 6);
        buffer.append((ms / 1000) % 10);
        return buffer.toString();
    }


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18){
        this(false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        // Key slot for each multi-tap position.
        this.keyCodes = GameScreen.readIntArray(0, "");
        this.altKeyChars = new String[] {"1", "", "", "", "", "", "", "", "", "0", "_"};
        this.keyChars = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0+", ""};
    }


    private final void loadStageData(){
        // Copies the current row and its scene's table entries for first mode; the scene index
        // must lie inside every per-scene table.
        int[] stage = GameScreen.levelData[this.gameMode];
        int index = stage[1];
        this.infoText = GameScreen.stringTable[index];
        String itemMap = GameScreen.itemMapFiles[index];
        String label = GameScreen.targetNamePaths[index];
        int fieldThree = stage[3];
        int fieldFour = stage[4];
        int fieldFive = stage[5];
        this.firstModeKey = itemMap;
        this.targetNamePath = label;
        this.tickCount = fieldFive;
        this.stageOffset = fieldThree;
        this.apLimit = fieldFour;
        this.missPenalty = GameScreen.missPenalties[index];
        this.newTargetCosts = GameScreen.curves[index];
        String finder = GameScreen.effectImages[index];
        String finderDetail = GameScreen.effectAnimations[index];
        int minValue = GameScreen.codes[index];
        int maxValue = GameScreen.emptyIndices[index];
        this.bonusKey = finder;
        this.finderFile = finderDetail;
        this.minStartTime = minValue;
        this.maxStartTime = maxValue;
    }


    private final void loadStageNames(){
        // Copies the scene's entries for third mode.
        this.imageIndex = GameScreen.levelData[this.gameMode][1];
        String name = GameScreen.stringTable[this.imageIndex];
        String arrow = GameScreen.characterImages[this.imageIndex];
        String caption = GameScreen.characterAnimations[this.imageIndex];
        this.resourceName = name;
        this.arrowImagePath = arrow;
        this.thirdModeKey = caption;
    }


    private final void loadStageLabels(){
        // Copies the scene's entries for second mode.
        int index = GameScreen.levelData[this.gameMode][1];
        String intro = GameScreen.stringTable[index];
        String grid = GameScreen.characterSlots[index];
        this.introText = intro;
        this.secondModeKey = grid;
    }


    public final String[] loadStringsFor(String prefix){
        // Loads the table for prefix in the current language.
        return readStrings(prefix, this.getLanguageName());
    }


    public final void refresh(){
        // Asks the online client for the player's nickname, with this screen receiving the reply.
        this.onlineClient.requestNickname(this);
    }


    public final void resetWidth(){
        // Clears the map's pending repaint rectangles after a paint.
        currentMap.clipDepth = 0;
    }


    public final void hideNotify(){
        // Marks the game paused and lets the loop wait.
        paused = true;
        pauseGame();
    }


    public final void clearAll(){
        // Saves settings and progress.
        saveProfile(-1);
        saveGame(-1);
    }


    public final int getBottomY() {
        // Footer height: the soft key row plus one text row.
        return getBaseline() + font3.rows;
    }


    public final int getBaseline() {
        // Soft key row height: one font row plus a pixel.
        return font3.rows + 1;
    }


    public final int getCursorViewX(){
        // Cursor x in view coordinates.
        return cursorMapX - cameraX;
    }


    private int getInputLength() {
        // Length of the text typed into entry 1.
        return this.entryTitles[1].length();
    }


    public final String getInputText(){
        // Text typed into entry 1.
        return this.entryTitles[1];
    }


    public final int getMaxCount(){
        // Targets a first-mode stage uses: the id count capped at tickCount.
        return Math.min(audioBytes.length, tickCount);
    }


    public final int getCursorScreenY(){
        // Cursor y on screen.
        return cursorMapY + mapTop - cameraY;
    }


    public final void resetSelection(){
        // Cancels and stops all music.
        this.activeSlot = -1;
        this.nameCount = -1;
        this.stopSound();
    }


    public final void clearPath(){
        // No path is active after this.
        this.pendingLevel = -1;
        this.indexArray = null;
        this.animFrames = null;
        this.frameCounts = null;
    }


    public final int getCellType(){
        // Bits 16 to 23 of the chosen value carry the choice, such as 1 for yes.
        return this.currentCellValue() >> 16 & 255;
    }


    public final int getCellValue(){
        // Low 16 bits of the chosen value are the next state.
        return currentCellValue() & 65535;
    }


    private int getCurrentRow(){
        // The sprite frame advances every 100 ms and cycles through currentFont.rows frames.
        return depthCount / 100 % currentFont.rows;
    }


    private int getFadeHeight(){
        // Desk slide distance: fadeLevel eighths of its height.
        if(this.backdropImage != null){
            return this.fadeLevel * this.backdropImage.getHeight() / 8;
        }
        return 0;
    }


    public static int getVariant() {
        // Chooses which of two buttonLabels entries heads the online dialogs, depending on the
        // community property.
        if (!getOperatorCommunity().equals("") && !getOperatorCommunity().equals("")) {
            return 89;
        }
        return 71;
    }


    public static int[] getIndexTable() {
        // Rating labels for two particular community values, otherwise the other table.
        if (getOperatorCommunity().equals("SPR") || getOperatorCommunity().equals("NXT")) {
            return colorIndexes;
        }
        return colorValues;
    }


    protected final void setAnchor(int x, int y) {
        // Progress bar state: steps done and steps queued.
        this.loadProgress = x;
        this.loadTotal = y;
    }


    public final void setFonts(TiledFont messageFont, TiledFont listFont) {
        // Heading font and list font of dialogs.
        this.messageFont = messageFont;
        this.listFont = listFont;
    }


    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        // Deepest link of the chain: the canvas is built and switched to full screen before a
        // later link reads its size.
        super(false);
        this.setFullScreenMode(true);
    }


    /**
     * The loaded time left is applied through initTitle right away.
     */
    public static void readTimer(DataInputStream stream) {
        try {
            timeLeft = stream.readInt();
            initTitle();
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }


    public final void readSaveData(DataInputStream stream) {
        // Reads path time and path index in the order writeSaveData wrote them.
        try {
            this.depthCount = stream.readInt();
            this.pendingLevel = stream.readInt();
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }


    public final void writeSaveData(DataOutputStream stream) {
        // Writes path time and path index for the save.
        try {
            stream.writeInt(this.depthCount);
            stream.writeInt(this.pendingLevel);
            return;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }


    public static int packShorts(int high, int low) {
        // High half and low half: packShorts(1, 28) is 65564, type 1 and state 28.
        return high << 16 | low;
    }


    public static int packBytes(int b0, int b1, int b2) {
        // packBytes(1, 0, 2) sets bit 24 (no slide), type 0 and state 2.
        return b0 << 24 | b1 << 16 | b2;
    }


    final int getCenterX() {
        // Centre of the map view.
        return 0 + this.currentMap.width / 2;
    }


    /**
     * The top of the overlay text: a third of the map view's spare height below the view's top.
     * With a view 240 high at y 20 and a text block of 60, the text runs from 80 to 140.
     */
    public final int getTextTop() {
        final int length = measureLines(this.font3, this.charMatrix, 0, this.charMatrix.length);
        return this.mapTop + (this.currentMap.height - length) / 3;
    }


    public final int getTextBottom() {
        // Bottom of the overlay text, by the same rule as getTextTop.
        final int length = measureLines(this.font3, this.charMatrix, 0, this.charMatrix.length);
        return this.mapTop + (this.currentMap.height - length) / 3 + length;
    }


    /**
     * Indices past the end reuse the last entry. A negative newTargetCostIndex throws.
     */
    public final int getNewTargetCost() {
        return this.newTargetCosts[Math.min(newTargetCostIndex, this.newTargetCosts.length - 1)];
    }


    public static int[] makeRect(int minX, int minY, int maxX, int maxY) {
        // Rectangle as {minX, minY, maxX, maxY}.
        return new int[]{minX, minY, maxX, maxY};
    }


    public static int[] getDefaultCodes() {
        // Each value is a buttonLabels index naming one award, in the order of buildAwardFlags;
        // screen 76 looks a code up here to find its description.
        return new int[]{(int)'s', (int)'u', (int)'w', (int)'y', (int)'{', (int)'}', (int)'\u0089', (int)'\u007f', (int)'\u0081', (int)'\u0083', (int)'\u0087', (int)'\u008b', (int)'\u008d', (int)'\u008f'};
    }


    public static int[] newBounds() {
        // Inverted box that overlaps nothing under rectsIntersect.
        return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    }


    public final void setClipRegion(Graphics g, int x, int y) {
        // Clip to the map view size at (x, y).
        g.setClip(x, y, this.currentMap.width, this.currentMap.height);
    }


    /**
     * Puts the map centre in the middle of the view: with 400 columns and width 240, cameraX is
     * 200 - 120 = 80.
     */
    public final void centerViewport() {
        final int x = this.currentMap.columns / 2;
        final int y = this.currentMap.rows / 2;
        this.setCamera(x - this.currentMap.width / 2, y - this.currentMap.height / 2);
        this.accumX = 0;
        this.accumY = 0;
        this.setCursorPosition(x, y);
    }


    public final void setViewportBounds(int minX, int minY, int maxX, int maxY) {
        // Converts map coordinates to view coordinates and queues the area for repaint.
        this.currentMap.pushClipRect(minX - this.cameraX, minY - this.cameraY, maxX - this.cameraX, maxY - this.cameraY);
    }


    private void setClipRect(int clipLeft, int clipTop, int canvasRight, int areaHeight) {
        // Stores the dialog text area.
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.canvasRight = canvasRight;
        this.areaHeight = areaHeight;
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        // No floating text at start.
        this.cooldown = 0;
    }


    public GameScreen(boolean flag) {
        this(false, false, false, false, false, false, false);
        // Five score rows filled with defaults before any settings are read.
        this.scores = new int[5];
        this.highScoreNames = new String[5];
        this.initScores();
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        // Reads the size after the deepest link switched to full screen, so it is the whole
        // display.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2) {
        this(false, false);
        // Empty account details for the online sign-up screens.
        this.accountName = "";
        this.accountPassword = "";
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        // Link of the chain with no assignments of its own.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    public final void setPrimaryText(String text) {
        // The footer is repainted only when the text really changes.
        if (equalStrings(this.centerText, text)) return;
        this.centerText = text;
        this.changed = true;
    }


    public final void setSecondaryText(String text) {
        // The footer is repainted only when the text really changes.
        if (equalStrings(this.fileName, text)) return;
        this.fileName = text;
        this.changed = true;
    }


    /**
     * A key outside soundData throws rather than returning false.
     */
    public final boolean hasPayload(int key) {
        if (this.soundData[key] == null) {
            return false;
        }
        return true;
    }


    private static boolean equalStrings(String s1, String s2) {
        // Null-safe: two nulls are equal, and null never equals a string.
        if (s1 != s2) {
            if (s1 == null) return false;
            else if (!s1.equals(s2)) return false;
        }
        return true;
    }


    public static int measureLines(TiledFont font, char[][] lines, int start, int end) {
        // Height of the lines from index 0 up to end, with end capped at the array length.
        if (end >= lines.length) {
            end = lines.length;
        }
        int first = 0;
        if (first >= end) {
            first = end;
        }
        return (end - first) * font.rows;
    }


    static Hashtable readTable(DataInputStream in) {
        // Reads a count and that many name and byte-array pairs, as writeTable wrote them.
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
        final int count = i0 < encoded.length() ? encoded.charAt(i0) : 0;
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
        // Starts the loop once; later calls only resume it.
        if (this.gameThread == null && this.running) {
            this.frameDelay = 0;
            (this.gameThread = new Thread(this)).start();
        } else {
            this.resumeLoop();
        }
    }


    public final synchronized void pauseGame() {
        // Any failure to stop the player, such as none existing yet, is ignored.
        try {
            this.player.stop();
        } catch (Exception ex) {
        }
        // 1 makes run() wait after the frame; if it is already waiting (2) nothing changes.
        if (this.running && this.frameDelay != 2) {
            this.frameDelay = 1;
        }
    }


    public static void launchUrl(final String url) {
        // Hands the URL to the platform, then closes the application.
        try {
            Main.instance.platformRequest(url);
            Main.instance.destroyApp(true);
        } catch (Exception ex) {
        }
    }


    public static int getDeployedVersion() {
        // Deployment flags as a number: bit 1 offers the online score prompt after a game, bit 2
        // the score list. A missing or bad value gives 0.
        final String appProperty = Main.instance.getAppProperty("UNITYDEPLOYED");
        if (appProperty != null) {
            try {
                return Integer.parseInt(appProperty);
            } catch (Exception ex) {
            }
        }
        return 0;
    }


    public static Image loadImage(final String s) {
        // A missing or unreadable image gives null.
        try {
            return Image.createImage(s);
        } catch (Exception ex) {
            return null;
        }
    }


    public static final TiledFont getFont(final int i) throws IOException {
        // 0 is the outlined font, 1 the plain one.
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
        // Anchor 0 is used as top-left, 1 centres each line on x (TOP | HCENTER), 2 right-aligns
        // (TOP | RIGHT). Lines are drawn from the first one.
        int anchor = 0;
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


    final void drawText(final Graphics g, final int n, final int n2) {
        // Draws the floating text at its map position moved into the view.
        if (this.charBuffer != null) {
            this.font3.drawChars(g, this.charBuffer, 0, this.charBuffer.length, this.textX - this.cameraX + n, this.textY - this.cameraY + n2, 0);
        }
    }


    public static void consumeTime(int value) {
        // The timer text is rebuilt only when the whole second changes: 10500 to 10450 keeps it,
        // 10020 to 9970 rebuilds it.
        int i = timeLeft / 1000;
        timeLeft -= value;
        if (i != timeLeft / 1000) {
            initTitle();
        }
    }


    public final void resetViewport() {
        // Queues the whole view for repaint.
        if (this.currentMap != null) {
            this.currentMap.pushClipRect(0, 0, this.currentMap.width, this.currentMap.height);
        }
    }


    public final void setCamera(final int cameraX, final int cameraY) {
        // Moving the camera repaints the whole view.
        if (this.cameraX != cameraX || this.cameraY != cameraY) {
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            if (this.currentMap != null) {
                this.currentMap.pushClipRect(0, 0, this.currentMap.width, this.currentMap.height);
            }
        }
    }


    private String[] wrapLabel(final int index) {
        // Wrap width is the text area, less 20 for list layouts and less the entry's icon.
        int a = this.canvasRight - this.clipLeft;
        if (this.layoutType == 2 || this.layoutType == 3) {
            a -= 20;
        }
        if (this.frameImages[index] != null) {
            a -= this.frameImages[index].getWidth();
        }
        return wrapText(this.listFont, this.entryTitles[index], this.levelStrings[index], a);
    }


    public final int countSelected() {
        // Frames photographed in this stage.
        int n = 0;
        for (int i = 0; i < this.bitmapFlags.length; ++i) {
            if (this.bitmapFlags[i] == 1) {
                ++n;
            }
        }
        return n;
    }


    private static int countSet(byte[] array) {
        // Nonzero bytes.
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                ++n;
            }
        }
        return n;
    }


    static int countSetFlags(Hashtable t) {
        // Nonzero bytes over all entries.
        int n = 0;
        for (Enumeration elements = t.elements(); elements.hasMoreElements(); n += countSet((byte[]) elements.nextElement())) {
        }
        return n;
    }


    static int totalLength(Hashtable t) {
        // Total bytes over all entries.
        int n = 0;
        for (Enumeration elements = t.elements(); elements.hasMoreElements(); n += ((byte[]) elements.nextElement()).length) {
        }
        return n;
    }


    static void mergeFlags(Hashtable target, Hashtable source) {
        // Sets a target byte for every nonzero source byte and never clears one, so progress only
        // grows.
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


    static void writeTable(DataOutputStream out, Hashtable hashtable) {
        // Count followed by name and byte-array pairs; every key must be a String.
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


    public static byte[] loadRecord(final String recordStoreName) {
        // Record 1 of the store, or null when it does not exist or cannot be read.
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

    protected GameScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4, boolean bl5, boolean bl6, boolean bl7, boolean bl8, boolean bl9, boolean bl10, boolean bl11, boolean bl12, boolean bl13, boolean bl14, boolean bl15, boolean bl16, boolean bl17, boolean bl18, boolean bl19, boolean bl20, boolean bl21, boolean bl22, boolean bl23, boolean bl24, boolean bl25, boolean bl26, boolean bl27, boolean bl28, boolean bl29, boolean bl30, boolean bl31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        // The loop starts without a pause pending.
        this.frameDelay = 0;
    }


    private void dispatchAction(int n, int n2) {
        // Opens the screen of newState (n2) coming from n and picks the music. backState says
        // where the options screen returns to.
        if (n2 == 3) {
            this.backState = 3;
        }
        switch (n2) {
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
            case 26: 
            case 53: 
            case 57: 
            case 66: 
            case 68: 
            case 70: 
            case 71: 
            case 72: 
            case 73: 
            case 74: 
            case 75: 
            case 76: 
            case 77: {
                // Menu screens are built by showScreen; exiting darkens the loading screen behind
                // them.
                this.exiting = true;
                this.showScreen(n2);
                break;
            }
            case 12: 
            case 67: 
            case 69: {
                // Options opened from the pause menu return there.
                this.backState = 12;
                this.showScreen(n2);
                break;
            }
            // Online consent prompt with two entries.
            case 29: {
                this.openDialog(this.buttonLabels[85], this.labelTexts[14], null, 3, 1, 1);
                this.addTextLine(this.buttonLabels[!GameScreen.getOperatorCommunity().equals("SPR") && !GameScreen.getOperatorCommunity().equals("NXT") ? 90 : 66], 32);
                this.addTextLine(this.buttonLabels[87], GameScreen.packShorts(1, 61));
                this.layoutDialog(0);
                break;
            }
            case 27: {
                int n3 = GameScreen.getVariant();
                int n4 = 3;
                this.openDialog(this.buttonLabels[n3], this.labelTexts[14], this.labelTexts[11], n4, 1, 1);
                // Score list only when deployment bit 2 is set.
                if ((GameScreen.getDeployedVersion() & 2) != 0) {
                    this.addTextLine(this.buttonLabels[72], 41);
                }
                this.addTextLine(this.buttonLabels[75], 37);
                if (!GameScreen.getOperatorCommunity().equals("IPC")) {
                    this.addTextLine(this.buttonLabels[73], 48);
                }
                if (GameScreen.getOperatorCommunity().equals("SPR") && GameScreen.getGameLobbyUrl() != null) {
                    this.addTextLine(this.buttonLabels[76], 47);
                }
                this.layoutDialog(0);
                break;
            }
            case 52: {
                // Waiting screen for an online request; its only entry and cancel go back to
                // onlineBackState.
                this.openDialog(null, null, this.labelTexts[18], this.onlineBackState, 2, 1);
                this.addTextLine(this.buttonLabels[64], this.onlineBackState);
                this.layoutDialog(0);
                break;
            }
            case 65: {
                // Splash timings: 65 waits 10 s, 55 waits 1 s and 56 waits 2 s.
                this.deadline = System.currentTimeMillis() + 10000L;
                break;
            }
            case 55: {
                this.exiting = false;
                this.deadline = System.currentTimeMillis() + 1000L;
                break;
            }
            case 56: {
                this.deadline = System.currentTimeMillis() + 2000L;
                break;
            }
            case 30: {
                this.openDialog(this.buttonLabels[86], this.buttonLabels[12], null, 61, 2, 1);
                this.addTextLine(this.getTitle(), 61);
                this.layoutDialog(0);
                break;
            }
            case 51: {
                int n5 = GameScreen.getVariant();
                this.openDialog(this.buttonLabels[n5], this.labelTexts[10], null, 61, 2, 1);
                this.addTextLine(this.buttonLabels[!GameScreen.getOperatorCommunity().equals("SPR") && !GameScreen.getOperatorCommunity().equals("NXT") ? 93 : 88], 61);
                this.layoutDialog(0);
                break;
            }
            case 36: {
                int n6 = 29;
                this.openDialog(this.buttonLabels[67], this.labelTexts[10], null, 29, 2, 1);
                if (this.resultValue == 0) {
                    int n7 = 91;
                    if (GameScreen.getOperatorCommunity().equals("SPR") || GameScreen.getOperatorCommunity().equals("NXT")) {
                        n7 = 70;
                    }
                    this.addTextLine(this.buttonLabels[n7], 3);
                } else {
                    this.addTextLine(this.listText, n6);
                }
                this.layoutDialog(0);
                break;
            }
            case 40: {
                this.openDialog(this.buttonLabels[81], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[83], 27);
                this.layoutDialog(0);
                break;
            }
            case 37: {
                int[] nArray = GameScreen.getIndexTable();
                int n8 = 27;
                int n9 = 1;
                this.openDialog(this.buttonLabels[81], this.labelTexts[14], this.labelTexts[11], n8, n9, 1);
                for (int i2 = nArray.length - 1; i2 >= 0; --i2) {
                    this.addTextLine(this.buttonLabels[nArray[i2]], GameScreen.packShorts(i2 + 1, 38));
                }
                this.layoutDialog(0);
                break;
            }
            case 39: {
                // resultValue must be a valid index into getIndexTable() here.
                String[] stringArray = new String[]{this.buttonLabels[GameScreen.getIndexTable()[this.resultValue]]};
                this.openDialog(this.buttonLabels[81], this.labelTexts[11], this.labelTexts[16], 27, 2, 1);
                int n10 = 82;
                if (!GameScreen.getOperatorCommunity().equals("SPR")) {
                    n10 = 92;
                }
                this.showTextBox(this.buttonLabels[n10], stringArray, 37);
                this.layoutDialog(0);
                break;
            }
            case 42: {
                String[] stringArray = new String[]{"" + this.resultValue};
                this.openDialog(this.buttonLabels[109], null, this.labelTexts[11], 27, 2, 1);
                this.showTextBox(this.listText, stringArray, 27);
                this.layoutDialog(0);
                break;
            }
            case 43: {
                this.openDialog(this.buttonLabels[109], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[78], 27);
                this.layoutDialog(0);
                break;
            }
            case 35: {
                this.openDialog(this.buttonLabels[67], this.labelTexts[10], null, 61, 2, 1);
                this.addTextLine(this.listText, 61);
                this.layoutDialog(0);
                break;
            }
            case 46: {
                int n11 = GameScreen.getVariant();
                this.openDialog(this.buttonLabels[n11], this.labelTexts[10], null, 3, 2, 1);
                this.addTextLine(this.buttonLabels[112], 3);
                this.layoutDialog(0);
                break;
            }
            case 45: {
                int n12 = GameScreen.getVariant();
                this.openDialog(this.buttonLabels[n12], this.labelTexts[10], null, 3, 2, 1);
                this.addTextLine(this.listText, 3);
                this.layoutDialog(0);
                break;
            }
            case 32: {
                int n13 = 34;
                if (GameScreen.getOperatorCommunity().equals("SPR")) {
                    n13 = 33;
                }
                // Name entry (flags 4) followed by password entry (flags 8 uses the plain key
                // characters).
                this.openDialog(this.buttonLabels[67], this.labelTexts[14], this.labelTexts[13], 29, 4, 1);
                this.addTextLine(this.buttonLabels[68], n13);
                this.addTextLine(this.accountName, n13);
                this.layoutDialog(0);
                break;
            }
            case 33: {
                this.openDialog(this.buttonLabels[67], this.labelTexts[14], this.labelTexts[13], 32, 8, 1);
                this.addTextLine(this.buttonLabels[69], 34);
                this.addTextLine(this.accountPassword, 34);
                this.layoutDialog(0);
                break;
            }
            case 50: {
                this.openDialog(this.buttonLabels[73], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[80], 27);
                this.layoutDialog(0);
                break;
            }
            case 49: {
                this.openDialog(this.buttonLabels[73], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.listText, 27);
                this.layoutDialog(0);
                break;
            }
            case 58: {
                int n14 = GameScreen.getVariant();
                this.openDialog(this.buttonLabels[n14], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[114], 44);
                this.layoutDialog(0);
                break;
            }
            case 13: 
            case 14: 
            case 15: {
                // Play states set their soft key labels and repaint the view.
                int n15 = n2 == 14 ? 23 : 22;
                this.leftSoftKey = this.labelTexts[n15];
                this.rightSoftKey = this.labelTexts[15];
                this.changed = true;
                this.dialogShown = true;
                this.resetViewport();
            }
        }
        // Music changes only on a real state change with sound on: pause screens stop it, play
        // states start slot 1, and leaving a play or quit screen starts slot 0.
        if (n2 != n && this.soundEnabled) {
            switch (n2) {
                case 12: 
                case 67: 
                case 69: {
                    this.resetSelection();
                    return;
                }
                case 13: 
                case 14: 
                case 15: {
                    this.setPage(1);
                    return;
                }
            }
            switch (n) {
                case 69: 
                case 13: 
                case 14: 
                case 15: {
                    this.setPage(0);
                    return;
                }
            }
        }
    }


    public final void showScreen(int n) {
        // Builds the dialog of state n; each entry value is the state chosen by that line.
        switch (n) {
            case 16: {
                this.openDialog(this.buttonLabels[57], this.labelTexts[10], null, 59, 2, 4);
                this.addTextLine(this.buttonLabels[58], 59);
                this.layoutDialog(0);
                break;
            }
            case 6: {
                // Help pages each return here; cancel goes to backState.
                this.openDialog(this.labelTexts[17], this.labelTexts[14], this.labelTexts[11], this.backState, 1, 1);
                this.addTextLine(this.buttonLabels[0], 70);
                this.addTextLine(this.buttonLabels[8], 71);
                this.addTextLine(this.buttonLabels[2], 72);
                this.addTextLine(this.buttonLabels[4], 73);
                this.addTextLine(this.buttonLabels[6], 74);
                this.addTextLine(this.buttonLabels[146], 77);
                this.addTextLine(this.buttonLabels[10], 7);
                this.layoutDialog(0);
                break;
            }
            case 5: {
                this.drawEntry(4, this.labelTexts[11]);
                break;
            }
            case 17: {
                this.openDialog(null, this.labelTexts[10], this.labelTexts[11], 3, 2, 3);
                // Chapter opening titled by the scene's label.
                int n3 = levelData[this.gameMode][1];
                this.addTextLine(this.buttonLabels[n3], 81);
                this.layoutDialog(0);
                break;
            }
            case 57: {
                this.drawEntry(63, null);
                break;
            }
            case 7: {
                this.openDialog(this.buttonLabels[10], null, this.labelTexts[11], 6, 2, 1);
                String[] stringArray = new String[3];
                stringArray[0] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Name");
                stringArray[1] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Version");
                stringArray[2] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Vendor");
                this.showTextBox(this.buttonLabels[11], stringArray, 6);
                this.layoutDialog(0);
                break;
            }
            case 18: {
                this.openDialog(null, this.labelTexts[10], this.labelTexts[11], 3, 2, 2);
                String[] stringArray = null;
                // Stage text: an award name when one is being announced, else retry or scene text.
                String string = this.matchIndex == -1 ? (this.levelCount == 1 ? this.buttonLabels[59] : (this.levelCount == 2 ? this.buttonLabels[60] : this.buttonLabels[levelData[this.gameMode][1]])) : this.buttonLabels[147];
                if (this.matchIndex != -1) {
                    stringArray = new String[]{this.buttonLabels[GameScreen.getDefaultCodes()[this.matchIndex]]};
                }
                this.showTextBox(string, stringArray, 80);
                this.layoutDialog(0);
                break;
            }
            case 12: {
                // Pause menu: cancel resumes the stage, and the sound line toggles and returns
                // here.
                this.openDialog(this.labelTexts[5], this.labelTexts[14], this.labelTexts[11], this.stageState, 1, 5);
                this.addTextLine(this.labelTexts[1], this.stageState);
                // The score box is shown only when stageState is 13. Only a value strictly above
                // score selects 67, and a tie gets 84.
                if (this.stageState == 13) {
                    int n9 = this.getNewTargetCost();
                    String[] stringArray = new String[]{this.formatNumber(this.font3, n9)};
                    String string = this.labelTexts[24];
                    int n8 = n9 > this.score ? 67 : 84;
                    this.showTextBox(string, stringArray, n8);
                }
                int n10 = this.soundEnabled ? 19 : 20;
                this.addTextLine(this.labelTexts[n10], GameScreen.packShorts(1, 12));
                this.addTextLine(this.labelTexts[17], 6);
                this.addTextLine(this.labelTexts[3], 69);
                this.layoutDialog(0);
                break;
            }
            case 3: {
                // bl2 means a mode is active. Only then are the item keyed by stageState and action
                // 26 offered; otherwise action 78 takes their place.
                boolean bl = this.gameMode == -1;
                boolean bl2 = !bl;
                this.openDialog(null, this.labelTexts[14], null, 8, 1, 1);
                if (bl2) {
                    this.addTextLine(this.buttonLabels[12], this.stageState);
                    this.addTextLine(this.buttonLabels[13], 26);
                } else {
                    this.addTextLine(this.buttonLabels[13], 78);
                }
                if (GameScreen.getOperatorCommunity() != null && !this.onlineConsent) {
                    int n11 = GameScreen.getVariant();
                    this.addTextLine(this.buttonLabels[n11], 27);
                }
                this.addTextLine(this.buttonLabels[146], 75);
                this.addTextLine(this.buttonLabels[14], 4);
                if (GameScreen.getCatalogUrl() != null) {
                    this.addTextLine(this.buttonLabels[18], 23);
                }
                if (GameScreen.isDemoMode() || GameScreen.getOperatorCommunity() == null) {
                    this.addTextLine(this.buttonLabels[21], 9);
                }
                this.addTextLine(this.labelTexts[17], 6);
                this.addTextLine(this.labelTexts[12], 8);
                this.layoutDialog(0);
                break;
            }
            case 66: {
                // Third-mode result; 1 shows the all-found text.
                this.openDialog("", this.labelTexts[10], this.labelTexts[11], 3, 2, 6);
                int n12 = this.endIndex;
                if (n12 != 1) {
                    String[] stringArray = new String[]{Integer.toString(n12)};
                    this.showTextBox(this.buttonLabels[62], stringArray, 83);
                } else {
                    this.addTextLine(this.buttonLabels[63], 83);
                }
                this.layoutDialog(0);
                break;
            }
            case 23: {
                this.openDialog(this.buttonLabels[18], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[17], 24);
                this.layoutDialog(0);
                break;
            }
            case 19: {
                this.openDialog("", this.labelTexts[10], this.labelTexts[11], 3, 2, 3);
                // Chapter summary fills $0 to $4 with time and counts.
                String[] stringArray = new String[]{GameScreen.formatTime(this.chapterTimeLeft), Integer.toString(this.chapterPiecesFound), Integer.toString(this.chapterPieceCount), Integer.toString(this.chapterCorrect), Integer.toString(this.chapterAttempts)};
                this.showTextBox(this.buttonLabels[61], stringArray, 82);
                this.layoutDialog(0);
                break;
            }
            case 4: {
                this.openDialog(this.buttonLabels[14], this.labelTexts[14], this.labelTexts[11], 3, 1, 1);
                int n13 = this.soundEnabled ? 19 : 20;
                // Sound toggle returns to options.
                this.addTextLine(this.labelTexts[n13], GameScreen.packShorts(1, 4));
                if (this.hasMultipleLanguages()) {
                    this.addTextLine(this.buttonLabels[22], 5);
                }
                this.layoutDialog(-1);
                break;
            }
            case 76: {
                int n14 = this.getCellType();
                // Finds the description label of the chosen award.
                int n15 = -1;
                for (int i2 = 0; i2 < GameScreen.getDefaultCodes().length; ++i2) {
                    if (GameScreen.getDefaultCodes()[i2] != n14) continue;
                    n15 = new int[]{116, 118, 120, 122, 124, 126, 138, 128, 130, 132, 136, 140, 142, 144}[i2];
                    break;
                }
                this.openDialog(this.buttonLabels[n14], null, this.labelTexts[11], 75, 2, 1);
                this.addTextLine(this.buttonLabels[n15], 75);
                this.layoutDialog(0);
                break;
            }
            case 75: {
                this.openDialog(this.buttonLabels[146], this.labelTexts[14], this.labelTexts[11], 3, 1, 1);
                for (int i3 = 0; i3 < GameScreen.getDefaultCodes().length; ++i3) {
                    int n16 = GameScreen.getDefaultCodes()[i3];
                    // buildAwardFlags() needs at least one entry per default code. A nonzero entry
                    // shows the award check image.
                    Image image = this.buildAwardFlags()[i3] == 0 ? null : this.awardCheckImage;
                    this.addEntry(this.buttonLabels[n16], null, GameScreen.packShorts(n16, 76), image);
                }
                this.layoutDialog(0);
                break;
            }
            case 8: {
                this.openDialog(this.labelTexts[12], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[25], 20);
                this.layoutDialog(0);
                break;
            }
            case 70: {
                this.openDialog(this.buttonLabels[0], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[1], 6);
                this.layoutDialog(0);
                break;
            }
            case 71: {
                this.openDialog(this.buttonLabels[8], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[9], 6);
                this.layoutDialog(0);
                break;
            }
            case 72: {
                this.openDialog(this.buttonLabels[2], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[3], 6);
                this.layoutDialog(0);
                break;
            }
            case 73: {
                this.openDialog(this.buttonLabels[4], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[5], 6);
                this.layoutDialog(0);
                break;
            }
            case 74: {
                this.openDialog(this.buttonLabels[6], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[7], 6);
                this.layoutDialog(0);
                break;
            }
            case 77: {
                this.openDialog(this.buttonLabels[146], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[145], 6);
                this.layoutDialog(0);
                break;
            }
            case 9: {
                this.openDialog(this.buttonLabels[21], null, this.labelTexts[11], 3, 2, 1);
                // There are always five rows, so highScoreNames and scores need at least five entries.
                // Each row is fitted to the screen width less 20.
                for (int i4 = 0; i4 < 5; ++i4) {
                    // Each score row is cut to fit.
                    this.addTextLine(GameScreen.fitText(this, this.font3, i4 + 1 + ". ", this.highScoreNames[i4], " - " + this.scores[i4], this.screenWidth - 20), 3);
                }
                this.layoutDialog(0);
                break;
            }
            case 26: {
                this.openDialog(this.buttonLabels[13], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[20], 79);
                this.layoutDialog(0);
                break;
            }
            case 2: {
                // Sound prompt: cancel means off, the entry means on, and every second without
                // input confirms defaultValue. Until countdown reaches 0 that value reopens this
                // screen without sliding; at 0 it keeps the current setting and goes on.
                this.openDialog(null, this.labelTexts[8], this.labelTexts[9], GameScreen.packShorts(0, 28), 2, 1);
                if (this.countdown == 10) {
                    this.setAutoMode(true, true);
                } else {
                    this.setAutoMode(false, true);
                }
                int n17 = this.soundEnabled ? 16 : 15;
                int n18 = this.countdown == 0 ? GameScreen.packBytes(0, this.soundEnabled ? 1 : 0, 28) : GameScreen.packBytes(1, 0, 2);
                String[] stringArray = new String[]{"" + this.countdown};
                this.showTextBox(this.buttonLabels[n17], stringArray, GameScreen.packShorts(1, 28));
                this.confirmTime = this.clock + 1000L;
                this.defaultValue = n18;
                this.confirmPending = false;
                this.layoutDialog(0);
                --this.countdown;
                break;
            }
            case 68: {
                int n19 = GameScreen.packShorts(1, 3);
                // Name entry: entry 1 is the text buffer, and confirming with type 1 stores the
                // score in run().
                this.openDialog(this.buttonLabels[19], this.labelTexts[10], this.labelTexts[13], 16, 4, 1);
                this.addTextLine("", n19);
                this.addTextLine("", n19);
                this.layoutDialog(n19);
                break;
            }
            case 67: {
                this.openDialog("", this.labelTexts[10], null, this.stageState, 2, 5);
                this.addTextLine(this.labelTexts[31], this.stageState);
                this.layoutDialog(0);
                break;
            }
            case 69: {
                this.openDialog(this.labelTexts[12], this.labelTexts[8], this.labelTexts[9], 12, 2, 5);
                this.addTextLine(this.labelTexts[4], 3);
                this.layoutDialog(0);
                break;
            }
        }
    }


    protected GameScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4, boolean bl5, boolean bl6, boolean bl7, boolean bl8, boolean bl9, boolean bl10, boolean bl11, boolean bl12, boolean bl13, boolean bl14, boolean bl15, boolean bl16, boolean bl17, boolean bl18, boolean bl19, boolean bl20, boolean bl21, boolean bl22, boolean bl23, boolean bl24, boolean bl25, boolean bl26, boolean bl27, boolean bl28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }


    static void initTitle() {
        // Rebuilds the timer text.
        currentMessage = GameScreen.formatTime(timeLeft);
    }


    // Smooth periodic curve over an 11-bit angle, yielding 0..1024.
    public static int fixedSin(int n) {
        // Smoothstep of the distance from 1024, period 2048: 0 gives 1024, 512 gives 512, 1024
        // gives 0.
        int n2 = Math.abs((n &= 0x7FF) - 1024);
        return (n2 = n2 * n2 * (3072 - (n2 << 1))) >> 20;
    }


    public static final DataInputStream openResource(String text) {
        // Paths resolve from the root of the application's resources; a missing resource wraps
        // null, and the first read then fails.
        return new DataInputStream(text.getClass().getResourceAsStream(text));
    }


    // Fixed-point multiply with 12 fractional bits.
    public static int fixedMul(int n, int n2) {
        // 4096 stands for 1.0: fixedMul(2048, 300) is 150. The product is taken in 64 bits so it
        // cannot overflow.
        return (int)((long)n * (long)n2 >> 12);
    }


    public final void run()
    {
        // Keys held while the loop starts are cleared at the first aging.
        markKeysSeen();

        // Variables used to keep the frame rate and the debug counters
        clock = System.currentTimeMillis();
        // Frame rate counter reset every second.
        long fpsTimer = System.currentTimeMillis();
        int frameCount = 0;

        // The game loop
        while (running)
        {
            // Process any pending command
            if (commandIndex != -1)
            {
                // Commands 0 and 1 are the two registered by the constructor.
                if (commandIndex == 0)
                {
                    // Toggle the frame counter display
                    debugText[0] = debugText[0] == null ? "N/A".toCharArray() : null;
                }
                else
                if (commandIndex == 1)
                {
                    // Toggle the memory display
                    char[] text = debugText[2] != null ? null : "N/A".toCharArray();
                    debugText[1] = text;
                    debugText[2] = text;
                }
                else
                {
                    // The other commands are registered in state 1 and compared by text.
                    String command = (String)commandList.elementAt(commandIndex);

                    if (command.equals("#9989"))
                    {
                        // Complete the current level
                        switch (gameState)
                        {
                            case 13:
                                addScore(targetsLeft * 100);
                                targetsLeft = 0;
                                break;
                            case 14:
                                piecesFound = pieceData.length;
                                for (int i = 0; i < cellFilled.length; i++)
                                {
                                    cellFilled[i] = 1;
                                }
                                break;
                            case 15:
                                for (int i = frameIndex; i < bitmapFlags.length; i++)
                                {
                                    bitmapFlags[i] = 1;
                                }
                                addScore((finderFrames.length - frameIndex) * 200);
                                frameIndex = finderFrames.length;
                                break;
                            default:
                                break;
                        }
                    }

                    // Leaves 5 seconds in a timed stage or ends third mode's paths.
                    if (command.equals("#9988"))
                    {
                        switch (gameState)
                        {
                            case 13:
                            case 14:
                                timeLeft = 5000;
                                initTitle();
                                break;
                            case 15:
                                frameIndex = finderFrames.length;
                                break;
                            default:
                                break;
                        }
                    }

                    if (command.equals("#9987"))
                    {
                        timeLeft = 300000;
                        initTitle();
                    }

                    if (command.equals("#3000"))
                    {
                        // Clear name
                        playerName = "";
                    }

                    // Deletes every record store and closes without saving settings back.
                    if (command.equals("#4444"))
                    {
                        // Delete record stores
                        String[] recordStores = RecordStore.listRecordStores();
                        if (recordStores != null)
                        {
                            for (int i = 0; i < recordStores.length; i++)
                            {
                                try
                                {
                                    RecordStore.deleteRecordStore(recordStores[i]);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }

                        saveOnExit = false;
                        Main.instance.destroyApp(false);
                    }

                    // Adds or takes 1000 points and refreshes the footer.
                    int delta = 0;
                    if (command.equals("#7788"))
                    {
                        // Add points
                        delta = 1000;
                    }
                    if (command.equals("#8877"))
                    {
                        // Subtract points
                        delta = -1000;
                    }
                    if (delta != 0)
                    {
                        addScore(delta);
                        dirty = true;
                        setSecondaryText(formatNumber(font3, score));
                    }

                    if (command.equals("#7799"))
                    {
                        cheatMode = !cheatMode;
                    }
                    if (command.equals("#2221"))
                    {
                        // Uses every target id of the table and rebuilds the list.
                        tickCount = audioBytes.length;
                        initShuffleOrder();
                        layoutSelectedItems();
                    }
                    if (command.equals("#2222"))
                    {
                        shuffleOrder();
                        layoutSelectedItems();
                    }
                    // This applies only while a target frame is set and depthCount is at most 1000.
                    // It jumps to time 1001.
                    if (command.equals("#9966") && pendingLevel != -1 && depthCount < 1001)
                    {
                        selectLayer(pendingLevel, 1001);
                    }
                }

                // Clear the command
                commandIndex = -1;
            }

            // Age the key states
            synchronized (keyLock)
            {
                // The previous states are copied before aging, so cardStatesPrev holds exactly
                // what the last frame saw. Only the first 23 entries are handled, so both arrays
                // must be at least that long.
                System.arraycopy(cardStates, 0, cardStatesPrev, 0, 23);
                // Aging: states 7, 3 and 6 (released) become 0; any other held state gets the seen
                // bit.
                for (int i = 0; i < 23; i++)
                {
                    if (cardStates[i] == 7 || cardStates[i] == 3 || cardStates[i] == 6)
                    {
                        cardStates[i] = 0;
                    }
                    else
                    if (cardStates[i] != 0)
                    {
                        cardStates[i] |= 4;
                    }
                }
            }

            synchronized (lock)
            {
                try
                {
                    // With loading done the state machine runs; otherwise loading steps do.
                    if (isQueueEmpty())
                    {
                        // Counts down the delay before the music resumes.
                        if (activeSlot > 0)
                        {
                            activeSlot -= 50;
                            if (activeSlot <= 0)
                            {
                                applyPendingSelection();
                            }
                        }

                        int nextState;

                        // The labelled block lets a pause request in modes 13, 14 and 15 jump
                        // straight to state 12. That skips the pendingState handling below, so a
                        // pending state is not cleared on that frame and is still applied on the
                        // next one. In any other state the pause request calls applyPendingSelection and then
                        // falls through to the normal handling.
                        decide:
                        {
                            if (pauseRequested)
                            {
                                pauseRequested = false;
                                switch (gameState)
                                {
                                    case 13:
                                    case 14:
                                    case 15:
                                        nextState = 12;
                                        break decide;
                                    default:
                                        applyPendingSelection();
                                        break;
                                }
                            }

                            // A state set from outside, such as by an online reply, takes priority
                            // for one frame and is then cleared.
                            nextState = pendingState;
                            if (nextState == 0)
                            {
                                switch (gameState)
                                {
                                    // Start-up: languages, settings, saved game, fonts and sound
                                    // slots, then the splash.
                                    case 1:
                                    {
                                        resetState();
                                        clearCaches();

                                        // Read the languages
                                        String[] languages = readStrings("/langs", "");
                                        if (languages != null)
                                        {
                                            // "/langs" holds name and code pairs: {"English",
                                            // "en", ...} gives one language per pair.
                                            int count = languages.length / 2;
                                            languageNames = new String[count];
                                            languageCodes = new String[count];

                                            for (int i = 0; i < count; i++)
                                            {
                                                languageNames[i] = languages[i << 1];
                                                languageCodes[i] = languages[(i << 1) + 1];
                                            }
                                        }
                                        else
                                        {
                                            languageNames = languageCodes = new String[]
                                            {
                                                ""
                                            };
                                        }

                                        // One language: the font data loads without a language
                                        // code.
                                        if (!hasMultipleLanguages())
                                        {
                                            TiledFont.initMidlet(Main.instance);
                                        }

                                        // Load the settings
                                        byte[] settings = loadRecord("b");
                                        if (settings != null)
                                        {
                                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settings));
                                            try
                                            {
                                                // Only version 20 is read; a read error restores the
                                                // default scores.
                                                if (dis.readInt() == 20)
                                                {
                                                    setActive(dis.readBoolean());
                                                    playerName = dis.readUTF();
                                                    pendingScore = dis.readInt();
                                                    String language = dis.readUTF();
                                                    for (int i = 0; i < languageCodes.length; i++)
                                                    {
                                                        if (languageCodes[i].equals(language))
                                                        {
                                                            setLanguage(i);
                                                            break;
                                                        }
                                                    }
                                                    for (int i = 0; i < scores.length; i++)
                                                    {
                                                        scores[i] = dis.readInt();
                                                        highScoreNames[i] = dis.readUTF();
                                                    }
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                initScores();
                                            }
                                            catch (RuntimeException e)
                                            {
                                                initScores();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    dis.close();
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        }
                                        // Settings are in, so saves are allowed from now on.
                                        dataLoaded = true;

                                        // Load the saved game, if any
                                        byte[] saved = loadRecord("a");
                                        if (saved != null)
                                        {
                                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saved));
                                            try
                                            {
                                                // Only version 135 is read, field by field in
                                                // saveGame's order.
                                                if (dis.readInt() == 135)
                                                {
                                                    gameMode = dis.readInt();
                                                    score = dis.readInt();
                                                    stageState = dis.readInt();
                                                    avatarIndex = dis.readInt();
                                                    imageIndex = dis.readInt();
                                                    endIndex = dis.readInt();
                                                    levelCount = dis.readInt();
                                                    chapterTimeLeft = dis.readInt();
                                                    chapterPiecesFound = dis.readInt();
                                                    chapterPieceCount = dis.readInt();
                                                    chapterCorrect = dis.readInt();
                                                    chapterAttempts = dis.readInt();
                                                    cameraX = dis.readInt();
                                                    cameraY = dis.readInt();
                                                    cursorX = dis.readInt();
                                                    cursorY = dis.readInt();
                                                    // Movement starts from rest after a restore.
                                                    accumX = 0;
                                                    accumY = 0;
                                                    velocityX = 0;
                                                    velocityY = 0;
                                                    // The stage block is read by stage type, with the
                                                    // stage tables reloaded in between.
                                                    switch (stageState)
                                                    {
                                                        case 13:
                                                            savedScore = dis.readInt();
                                                            readTimer(dis);
                                                            loadStageData();
                                                            readSaveData(dis);
                                                            bonusTaken = dis.readBoolean();
                                                            targetsLeft = dis.readInt();
                                                            audioBytes = readBytes(dis);
                                                            fogEnabled = dis.readBoolean();
                                                            newTargetCostIndex = dis.readInt();
                                                            newTargetCount = dis.readInt();
                                                            missCount = dis.readInt();
                                                            streak = dis.readInt();
                                                            bestStreak = dis.readInt();
                                                            break;
                                                        case 14:
                                                            readTimer(dis);
                                                            loadStageLabels();
                                                            cellFilled = readBytes(dis);
                                                            piecesFound = dis.readInt();
                                                            comboLevel = dis.readInt();
                                                            mapFlag = dis.readBoolean();
                                                            break;
                                                        case 15:
                                                            loadStageNames();
                                                            readSaveData(dis);
                                                            frameIndex = dis.readInt();
                                                            bitmapFlags = readBytes(dis);
                                                            bossPhase = dis.readInt();
                                                            hasBoss = dis.readBoolean();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    matchIndex = dis.readInt();
                                                    gameFinished = dis.readBoolean();
                                                    streakAward = dis.readBoolean();
                                                    finished2 = dis.readBoolean();
                                                    newTargetTotal = dis.readInt();
                                                    noNewTargetAward = dis.readBoolean();
                                                    missTotal = dis.readInt();
                                                    noMissAward = dis.readBoolean();
                                                    bitmapCache = readTable(dis);
                                                    cardMap = readTable(dis);
                                                    setTable = readTable(dis);
                                                    dataCache = readTable(dis);
                                                    allFoundAward = dis.readBoolean();
                                                    dataMap = readTable(dis);
                                                    shownProgress = readBytes(dis);
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                // A damaged save starts a fresh game and clears all
                                                // awards.
                                                resetState();
                                                clearCaches();
                                            }
                                            catch (RuntimeException e)
                                            {
                                                resetState();
                                                clearCaches();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    dis.close();
                                                }
                                                catch (Exception e2)
                                                {
                                                }
                                            }
                                        }
                                        dataLoaded = true;

                                        // 255 means no language has been chosen yet
                                        boolean noLanguage = alpha == 255;
                                        // Asks for a language only when several exist and none was
                                        // saved.
                                        if (hasMultipleLanguages())
                                        {
                                            askLanguage = noLanguage;
                                        }

                                        loadSharedStrings();

                                        // Plain font for lists and bodies, outlined for everything
                                        // else.
                                        smallFont = getFont(1);
                                        font3 = getFont(0);
                                        setFonts(font3, smallFont);
                                        cursorSprite = font3;

                                        int slotCount = stepCount;
                                        // Sound slots are created once, empty until step 33.
                                        soundData = new byte[slotCount][];
                                        soundTypes = new String[slotCount];

                                        currentSound = -1;
                                        soundLock = new Object();

                                        // Debug commands get indices from 2 on.
                                        addLine("#9989");
                                        addLine("#9988");
                                        addLine("#9987");
                                        addLine("#3000");
                                        // State 60 passes through to state 55, which waits until
                                        // deadline before going on to state 62.
                                        nextState = 60;
                                        addLine("#4444");
                                        addLine("#7788");
                                        addLine("#8877");
                                        addLine("#7799");
                                        addLine("#9966");
                                        addLine("#2221");
                                        addLine("#2222");

                                        // Queues the start-up loading: strings, sounds, list
                                        // images and speech bubbles.
                                        changeScreen(1);
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 12:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 23:
                                    case 26:
                                    case 53:
                                    case 57:
                                    case 66:
                                    case 67:
                                    case 68:
                                    case 69:
                                    case 70:
                                    case 71:
                                    case 72:
                                    case 73:
                                    case 74:
                                    case 75:
                                    case 76:
                                    case 77:
                                        // Menus: a confirmed choice gives the next state from its
                                        // entry value.
                                        handleInput();
                                        if (isReady())
                                        {
                                            nextState = getCellValue();
                                            break;
                                        }
                                        nextState = 0;
                                        break;
                                    case 13:
                                    {
                                        // The flash runs in 50 ms steps.
                                        if (isBeforeTimeLimit())
                                        {
                                            // From 1100 ms up to 1500 ms into the flash, the photo
                                            // area is repainted every frame. The area has a margin
                                            // of one pixel on each side and is moved by
                                            // mapTop into view coordinates.
                                            if (1100 <= elapsedTicks && elapsedTicks < 1500)
                                            {
                                                int halfWidth = photoImage.getWidth() / 2 + 1;
                                                int halfHeight = photoImage.getHeight() / 2 + 1;
                                                int centerX = getCenterX();
                                                int centerY = computeOffsetY();
                                                currentMap.pushClipRect(centerX - halfWidth, centerY - halfHeight - this.mapTop, centerX + halfWidth, centerY + halfHeight - this.mapTop);
                                            }

                                            int oldFlashTime = elapsedTicks;
                                            elapsedTicks += 50;
                                            // The photo is also repainted on the frames where
                                            // elapsedTicks crosses 100 and 1500. With steps of 50
                                            // from 1450, the crossing of 1500 happens exactly
                                            // once.
                                            if (oldFlashTime < 100 && 100 <= elapsedTicks || oldFlashTime < 1500 && 1500 <= elapsedTicks)
                                            {
                                                resetViewport();
                                            }
                                        }
                                        // After the first 100 ms the cancel key opens the pause
                                        // menu.
                                        if (!isStarting() && wasKeyPressed(22))
                                        {
                                            nextState = 12;
                                            break;
                                        }
                                        if (!isBeforeTimeLimit())
                                        {
                                            // Play runs only after the flash.
                                            updateMovement(50);
                                            tickCooldown(50);

                                            // Move the pointing hand towards the target
                                            if (handImage != null)
                                            {
                                                // The hand covers a share time/oldTime of its
                                                // remaining distance each frame: at 2000 ms it keeps
                                                // 1950/2001 of the gap; once the time reaches 1 it
                                                // halves the gap per frame. A sine bob is added to
                                                // y.
                                                int oldTime = handTime + 1;
                                                handTime = Math.max(1, handTime - 50);
                                                int time = handTime;
                                                int oldX = handX;
                                                int oldY = handY;
                                                int offsetY = fixedSin((int)System.currentTimeMillis()) * handWave >> 10;
                                                handX = targetX + (handX - targetX) * time / oldTime;
                                                handY = targetY + offsetY + (handY - targetY - offsetY) * time / oldTime;
                                                if (oldX != handX || oldY != handY)
                                                {
                                                    setViewportBounds(oldX, oldY, oldX + handImage.getWidth(), oldY + handImage.getHeight());
                                                }
                                            }

                                            scrollBy(50);
                                            consumeTime(50);

                                            // The stage ends with all targets found or time up; 85
                                            // advances the stage.
                                            if (targetsLeft == 0 || hasNoCheckpoint())
                                            {
                                                nextState = 85;
                                                break;
                                            }

                                            // Footer shows the timer.
                                            setPendingText(currentMessage);

                                            if (newTargetPending)
                                            {
                                                // Each new target costs getNewTargetCost() points. It
                                                // also counts toward newTargetCount and newTargetCostIndex
                                                // before the target is chosen.
                                                addScore(-getNewTargetCost());
                                                setSecondaryText(formatNumber(font3, score));
                                                newTargetCount++;
                                                newTargetCostIndex++;
                                                if (handImage != null)
                                                {
                                                    setViewportBounds(handX, handY, handX + handImage.getWidth(), handY + handImage.getHeight());
                                                }

                                                // Pick a target and find it on the map
                                                Random random = new Random(clock);
                                                // A random remaining target; its first tile is
                                                // searched in the target layers.
                                                byte target = audioBytes[(random.nextInt() >>> 1) % targetsLeft];
                                                int targetTile = byteMap.cellAt(0, target);
                                                int[] states = pixelOffsets;
                                                layerSearch:
                                                for (int layer = 0; layer < states.length; layer++)
                                                {
                                                    if (states[layer] == 0)
                                                    {
                                                        TiledFont layerMap = fonts[layer];
                                                        int columns = layerMap.columns;
                                                        int rows = layerMap.rows;
                                                        for (int y = 0; y != rows; y++)
                                                        {
                                                            for (int x = 0; x != columns; x++)
                                                            {
                                                                if (layerMap.cellAt(x, y) == targetTile)
                                                                {
                                                                    int[] rect = currentMap.getCellRect(x, y, layer);
                                                                    targetX = (rect[0] + rect[2]) / 2;
                                                                    targetY = (rect[1] + rect[3]) / 2;
                                                                    break layerSearch;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // A target in the lower half gets a hand pointing
                                                // down from above it, otherwise one pointing up.
                                                if (targetY >= currentMap.height / 2)
                                                {
                                                    handImage = handDownImage;
                                                    targetY -= handImage.getHeight();
                                                    handWave = -currentMap.tileHeight;
                                                }
                                                else
                                                {
                                                    handImage = handUpImage;
                                                    handWave = currentMap.tileHeight;
                                                }
                                                targetX -= handImage.getWidth() / 2;
                                                handX = cursorX - handImage.getWidth() / 2;
                                                handY = cursorY - handImage.getHeight() / 2;
                                                handTime = 2000;
                                                newTargetPending = false;
                                            }

                                            // Take a photo
                                            if (wasKeyPressed(21) || wasKeyPressed(14))
                                            {
                                                handImage = null;
                                                // An ordinary photo unless the bonus sprite is in
                                                // frame and not yet taken.
                                                if (bonusTaken || !collidesAt(0))
                                                {
                                                    TiledFont map = currentMap;
                                                    int[] view = getSpriteBounds();
                                                    // Tiles under the photo frame; its right and bottom
                                                    // edges are exclusive.
                                                    int left = view[0] / map.tileWidth;
                                                    int right = (view[2] - 1) / map.tileWidth;
                                                    int top = view[1] / map.tileHeight;
                                                    int bottom = (view[3] - 1) / map.tileHeight;
                                                    int[] visible = pixelOffsets;
                                                    boolean hit = false;

                                                    shotSearch:
                                                    for (int layer = 0; layer < visible.length; layer++)
                                                    {
                                                        if (visible[layer] == 0)
                                                        {
                                                            TiledFont layerMap = fonts[layer];
                                                            for (int y = top; y <= bottom; y++)
                                                            {
                                                                for (int x = left; x <= right; x++)
                                                                {
                                                                    int tile = layerMap.cellAt(x, y);
                                                                    int found = -1;
                                                                    // A tile belongs to a target when it appears in any
                                                                    // column of that target's row.
                                                                    if (tile != 0)
                                                                    {
                                                                        int columns = byteMap.columns;
                                                                        targetLookup:
                                                                        for (int t = 0; t < targetsLeft; t++)
                                                                        {
                                                                            byte id = audioBytes[t];
                                                                            for (int column = 0; column < columns; column++)
                                                                            {
                                                                                if (byteMap.cellAt(column, id) == tile)
                                                                                {
                                                                                    found = t;
                                                                                    break targetLookup;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    // A hit needs the tile's own rectangle to overlap
                                                                    // the frame.
                                                                    if (found != -1 && rectsIntersect(view, currentMap.getCellRect(x, y, layer)))
                                                                    {
                                                                        // The found target moves behind the remaining ones,
                                                                        // then its tiles leave the map and the list is
                                                                        // rebuilt.
                                                                        targetsLeft--;
                                                                        wrapText(spriteSheets[0], byteMap.cellAt(0, audioBytes[found]) - 1, targetNames[audioBytes[found]]);
                                                                        // Move the photographed target behind the remaining ones
                                                                        if (found != targetsLeft)
                                                                        {
                                                                            byte id = audioBytes[found];
                                                                            System.arraycopy(audioBytes, found + 1, audioBytes, found, targetsLeft - found);
                                                                            audioBytes[targetsLeft] = id;
                                                                        }
                                                                        markReachable(audioBytes, targetsLeft, targetsLeft + 1);
                                                                        layoutSelectedItems();
                                                                        hit = true;
                                                                        break shotSearch;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (!hit)
                                                    {
                                                        // A miss ends the streak and costs missPenalty.
                                                        missCount++;
                                                        bestStreak = Math.max(streak, bestStreak);
                                                        streak = 0;
                                                        wrapText(null, 0, labelTexts[26]);
                                                        addScore(-missPenalty);
                                                        setSecondaryText(formatNumber(font3, score));
                                                        scrollToText(formatNumber(font3, -missPenalty), getTextTop(), getTextBottom());
                                                        setPageNoDelay(3);
                                                    }
                                                    else
                                                    {
                                                        // A hit scores 100 and adds to the streak.
                                                        streak++;
                                                        addScore(100);
                                                        scrollToText(formatNumber(font3, 100), getTextTop(), getTextBottom());
                                                        setSecondaryText(formatNumber(font3, score));
                                                        setPageNoDelay(2);
                                                    }
                                                }
                                                else
                                                {
                                                    // The bonus scores 500 once per stage.
                                                    wrapText(currentFont, 0, labelTexts[32]);
                                                    bonusTaken = true;
                                                    addScore(500);
                                                    scrollToText(formatNumber(font3, 500), getTextTop(), getTextBottom());
                                                    setSecondaryText(formatNumber(font3, score));
                                                    setPageNoDelay(2);
                                                }
                                            }
                                        }
                                        nextState = 0;
                                        break;
                                    }
                                    case 14:
                                    {
                                        // Second mode runs without a flash.
                                        updateMovement(50);
                                        tickCooldown(50);
                                        consumeTime(50);
                                        if (hasNoCheckpoint())
                                        {
                                            nextState = 86;
                                            break;
                                        }
                                        setPendingText(currentMessage);
                                        // All pieces torn out ends the stage.
                                        if (piecesFound == pieceData.length)
                                        {
                                            nextState = 86;
                                            break;
                                        }

                                        // Tear out the piece under the cursor
                                        if (wasKeyPressed(21) || wasKeyPressed(14))
                                        {
                                            int length = cellFilled.length;
                                            boolean torn = false;
                                            for (int i = 0; i < length; i++)
                                            {
                                                // The first untorn piece whose tile contains the
                                                // cursor is torn out.
                                                if (cellFilled[i] == 0)
                                                {
                                                    byte column = cellTypes[i];
                                                    byte row = cellOwners[i];
                                                    int tileWidth = currentMap.tileWidth;
                                                    int tileHeight = currentMap.tileHeight;
                                                    int top = row * tileHeight;
                                                    int left = column * tileWidth;
                                                    if (cursorX >= left && cursorY >= top && cursorX < left + tileWidth
                                                            && cursorY < top + tileHeight)
                                                    {
                                                        cellFilled[i] = 1;
                                                        piecesFound++;
                                                        setPrimaryText(new StringBuffer().append("").append(piecesFound).append("/")
                                                                .append(length).toString());
                                                        setViewportBounds(left, top, left + tileWidth, top + tileHeight);
                                                        torn = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!torn)
                                            {
                                                // A miss resets the combo; the message shows only
                                                // when the combo had risen.
                                                if (comboLevel != 2)
                                                {
                                                    comboLevel = 2;
                                                    scrollToText(labelTexts[28], 0, 0);
                                                }
                                                setPageNoDelay(3);
                                            }
                                            else
                                            {
                                                // Each hit in a row adds 10 more: 20, 30, 40...
                                                int points = comboLevel * 10;
                                                addScore(points);
                                                scrollToText(formatNumber(font3, points), 0, 0);
                                                comboLevel++;
                                                setPageNoDelay(2);
                                            }
                                            setSecondaryText(formatNumber(font3, score));
                                        }
                                        // Cancel opens the pause menu.
                                        if (!wasKeyPressed(22))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;
                                    }
                                    case 15:
                                    {
                                        int oldPlayTime = depthCount;
                                        // Ends once every path is done and the last pause is over.
                                        if (bossPhase <= 0 && frameIndex >= finderFrames.length)
                                        {
                                            nextState = 87;
                                            break;
                                        }
                                        updateMovement(50);
                                        scrollBy(50);
                                        tickCooldown(50);
                                        // This runs only on the frame where depthCount crosses -1000
                                        // from below. It places the cursor and starts moving it
                                        // toward the current target frame's position.
                                        if (frameIndex < finderFrames.length && oldPlayTime < -1000 && -1000 <= depthCount)
                                        {
                                            repaintCursor(this, cursorX, cursorY);
                                            setCursorPosition(anchorX[pendingLevel], anchorY[pendingLevel]);
                                        }
                                        if (bossPhase <= 0)
                                        {
                                            // A frame is over when there are no frame times or
                                            // depthCount has passed the last one. Each new frame is
                                            // started at time 5000.
                                            boolean frameOver = indexArray == null || depthCount > indexArray[indexArray.length - 1];
                                            if (frameOver)
                                            {
                                                frameIndex++;
                                                if (frameIndex >= finderFrames.length)
                                                {
                                                    nextState = 0;
                                                    break;
                                                }
                                                selectLayer(frameIndex, 5000);
                                            }
                                            if (wasKeyPressed(21) || wasKeyPressed(14))
                                            {
                                                int middle = screenHeight / 2;
                                                // A shot counts when the frame is not yet taken and
                                                // overlaps the sprite 10 pixels inside its edges.
                                                if (frameIndex >= 0 && bitmapFlags[frameIndex] != 1 && collidesAt(-10))
                                                {
                                                    scrollToText(formatNumber(font3, 200), middle - font3.height, middle);
                                                    addScore(200);
                                                    setSecondaryText(formatNumber(font3, score));
                                                    bitmapFlags[frameIndex] = 1;
                                                    setPageNoDelay(2);
                                                }
                                                else
                                                {
                                                    scrollToText(labelTexts[26], middle - font3.height, middle);
                                                    setPageNoDelay(3);
                                                }
                                                // Any shot starts a 3 second pause.
                                                bossPhase = 3000;
                                            }
                                        }
                                        else
                                        {
                                            bossPhase -= 50;
                                            if (bossPhase <= 0)
                                            {
                                                resetViewport();
                                            }
                                        }
                                        if (!wasKeyPressed(22))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;
                                    }
                                    // Exit.
                                    case 20:
                                        stopSound();
                                        nextState = 0;
                                        Main.instance.destroyApp(false);
                                        break;
                                    // Opens the catalog and returns to the main menu.
                                    case 24:
                                        launchUrl(getCatalogUrl());
                                        nextState = 3;
                                        break;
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
                                    case 58:
                                        // Online result screens work like menus.
                                        handleInput();
                                        if (!isReady())
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = getCellValue();
                                        break;
                                    case 34:
                                    {
                                        // Online requests name the states for success, failure and
                                        // going back, then show the waiting screen 52.
                                        String name = accountName;
                                        String password = accountPassword;
                                        onlineSuccessState = 35;
                                        onlineFailureState = 36;
                                        onlineBackState = 36;
                                        onlineClient.requestRegisterUser(name, password, this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 38:
                                    {
                                        int selection = getCellType();
                                        onlineSuccessState = 39;
                                        onlineFailureState = 40;
                                        onlineBackState = 37;
                                        onlineClient.requestRateGame(selection, null, this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 41:
                                        onlineSuccessState = 42;
                                        onlineFailureState = 43;
                                        onlineBackState = 27;
                                        onlineClient.requestScores(null, 0, this);
                                        nextState = 52;
                                        break;
                                    case 44:
                                    {
                                        // A stored pending score wins over the final score.
                                        int scoreToSend = pendingScore <= -1 ? finalScore : pendingScore;
                                        onlineSuccessState = 45;
                                        onlineFailureState = 46;
                                        onlineBackState = 46;
                                        onlineClient.requestAddScore(scoreToSend, "", this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 47:
                                        launchUrl(getGameLobbyUrl());
                                        nextState = 27;
                                        break;
                                    case 48:
                                        onlineSuccessState = 49;
                                        onlineFailureState = 50;
                                        onlineBackState = 27;
                                        onlineClient.requestRecommend(this);
                                        nextState = 52;
                                        break;
                                    case 55:
                                        // The first splash waits for its deadline.
                                        if (System.currentTimeMillis() < deadline)
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 62;
                                        break;
                                    case 56:
                                        // Later splashes also end on key 5.
                                        if (System.currentTimeMillis() < deadline && !wasKeyPressed(5))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 64;
                                        break;
                                    case 59:
                                        // After a game: online players may be offered score
                                        // submission, others go to name entry.
                                        if (getOperatorCommunity() != null)
                                        {
                                            if (!onlineConsent && (getDeployedVersion() & 1) != 0)
                                            {
                                                if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT"))
                                                {
                                                    nextState = 58;
                                                    break;
                                                }
                                                nextState = 44;
                                                break;
                                            }
                                            nextState = 3;
                                            break;
                                        }
                                        nextState = 68;
                                        break;
                                    case 65:
                                        if (System.currentTimeMillis() < deadline && !wasKeyPressed(5))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        if (isDemoMode())
                                        {
                                            nextState = 79;
                                            break;
                                        }
                                        nextState = 3;
                                        break;
                                    default:
                                        // Unknown states exit.
                                        nextState = 20;
                                        break;
                                }
                            }
                            else
                            {
                                // The outside state was taken this frame.
                                pendingState = 0;
                            }
                        }

                        // Follows pass-through states until one maps to itself.
                        if (nextState != 0)
                        {
                            // Follow the pass-through states until a stable one is reached
                            int state;
                            // Each pass-through state maps to another state, and the loop stops at
                            // the first state that maps to itself through the default case. For
                            // example, 60 becomes 55, and 55 is not listed here, so it stays 55.
                            // Every chain through this switch must end at a state not listed here,
                            // or the loop never ends. A state that does real work along the way,
                            // such as 79 (resetState and resetInput), runs that work once per visit
                            // in the chain.
                            do
                            {
                                state = nextState;
                                switch (state)
                                {
                                    // After the sound prompt: online consent, asking for a
                                    // nickname when none is set.
                                    case 28:
                                        if (!isDemoMode())
                                        {
                                            if (getDeployedVersion() > 0 && getOperatorCommunity() != null)
                                            {
                                                if (onlineClient == null)
                                                {
                                                    onlineClient = new TiledFont(false);
                                                }
                                                onlineConsent = true;
                                                if (getTitle().equals(""))
                                                {
                                                    onlineSuccessState = 30;
                                                    onlineFailureState = 29;
                                                    offlineState = 51;
                                                    onlineBackState = 56;
                                                    refresh();
                                                    nextState = 52;
                                                    break;
                                                }
                                                nextState = 30;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            onlineConsent = true;
                                        }
                                        nextState = 56;
                                        break;
                                    // Splash order 60, 55, 62, then language choice or 63, then
                                    // the sound prompt.
                                    case 60:
                                        nextState = 55;
                                        break;
                                    case 61:
                                        nextState = 56;
                                        break;
                                    case 62:
                                        if (hasMultipleLanguages())
                                        {
                                            boolean ask = !hasMultipleLanguages() ? false : askLanguage;
                                            if (ask)
                                            {
                                                nextState = 57;
                                                break;
                                            }
                                        }
                                        nextState = 63;
                                        break;
                                    case 63:
                                        nextState = 2;
                                        break;
                                    case 64:
                                        nextState = 65;
                                        break;
                                    // Starts a new game or resumes the current stage.
                                    case 78:
                                        if (gameMode == -1)
                                        {
                                            nextState = advanceStage();
                                            break;
                                        }
                                        nextState = stageState;
                                        break;
                                    // Demo start: reset, then start a game.
                                    case 79:
                                        resetState();
                                        resetInput();
                                        nextState = 78;
                                        break;
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 85:
                                    case 86:
                                    case 87:
                                        // End of a stage screen: commit and move on.
                                        nextState = advanceStage();
                                        break;
                                    case 84:
                                        // Buying a new target returns to the stage, which pays for
                                        // it.
                                        newTargetPending = true;
                                        nextState = stageState;
                                        break;
                                    case 88:
                                        nextState = 4;
                                        break;
                                    default:
                                        nextState = state;
                                        break;
                                }
                            }
                            while (state != nextState);

                            // The new dialog sets its own soft keys.
                            int oldState = gameState;
                            if (oldState != nextState)
                            {
                                leftSoftKey = null;
                                rightSoftKey = null;
                            }

                            // Apply the choice made in the state being left
                            switch (oldState)
                            {
                                // Sound prompt: type 1 turns sound on and starts the theme.
                                case 2:
                                    if (nextState != oldState)
                                    {
                                        if (getCellType() == 1)
                                        {
                                            setActive(true);
                                            setPage(0);
                                            break;
                                        }
                                        setActive(false);
                                    }
                                    break;
                                // Options: type 1 toggles sound.
                                case 4:
                                    if (getCellType() == 1)
                                    {
                                        if (!soundEnabled)
                                        {
                                            setActive(true);
                                            setPage(0);
                                            break;
                                        }
                                        setActive(false);
                                        stopSound();
                                    }
                                    break;
                                case 5:
                                case 57:
                                {
                                    // Language screens: 255 means keep the current language.
                                    int selection = getCellType();
                                    if (selection != 255)
                                    {
                                        setLanguage(selection);
                                    }
                                    break;
                                }
                                case 12:
                                    // Pause menu: type 1 toggles sound and resumes the pause
                                    // music.
                                    if (getCellType() == 1)
                                    {
                                        setActive(!soundEnabled);
                                        if (soundEnabled)
                                        {
                                            setPage(2);
                                        }
                                    }
                                    break;
                                case 13:
                                    // Re-entering first mode drops its resources so changeScreen
                                    // below reloads everything.
                                    if (oldState == nextState)
                                    {
                                        releaseResources();
                                    }
                                    break;
                                case 29:
                                case 30:
                                    // Consent screens: type 1 means agreed.
                                    onlineConsent = getCellType() == 1;
                                    break;
                                case 32:
                                    // Name and password screens store the typed text.
                                    accountName = getInputText();
                                    break;
                                case 33:
                                    accountPassword = getInputText();
                                    break;
                                case 52:
                                    // Leaving the waiting screen by choice abandons the request
                                    // with a new client.
                                    if (isReady())
                                    {
                                        onlineClient.stop();
                                        onlineClient = new TiledFont(false);
                                    }
                                    break;
                                case 68:
                                    // A confirmed name enters the table when the score beats the
                                    // last row, then bubble-sorts the five rows downwards.
                                    if (getCellType() == 1)
                                    {
                                        // Enter the score into the high score table
                                        String name = getInputText();
                                        int newScore = finalScore;
                                        if (newScore > scores[4])
                                        {
                                            highScoreNames[4] = name;
                                            scores[4] = newScore;
                                            boolean sorted;
                                            do
                                            {
                                                sorted = true;
                                                for (int i = 0; i < 4; i++)
                                                {
                                                    if (scores[i] < scores[i + 1])
                                                    {
                                                        int swapScore = scores[i];
                                                        scores[i] = scores[i + 1];
                                                        sorted = false;
                                                        scores[i + 1] = swapScore;
                                                        String swapName = highScoreNames[i];
                                                        highScoreNames[i] = highScoreNames[i + 1];
                                                        highScoreNames[i + 1] = swapName;
                                                    }
                                                }
                                            }
                                            while (!sorted);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Choose the commands of the new state
                            switch (nextState)
                            {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 23:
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
                                case 68:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                    // Menus share one resource set.
                                    changeScreen(2);
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 69:
                                    // Play and pause screens load the resources of the stage type.
                                    switch (stageState)
                                    {
                                        case 13:
                                            changeScreen(6);
                                            break;
                                        case 14:
                                            changeScreen(7);
                                            break;
                                        case 15:
                                            changeScreen(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 16:
                                    // Game over, chapter screens and stage texts each have their
                                    // own set.
                                    changeScreen(5);
                                    break;
                                case 17:
                                case 19:
                                    changeScreen(4);
                                    break;
                                case 18:
                                    changeScreen(3);
                                    break;
                                case 55:
                                    changeScreen(9);
                                    break;
                                case 56:
                                    changeScreen(10);
                                    break;
                                case 65:
                                    changeScreen(11);
                                    break;
                                case 66:
                                    changeScreen(12);
                                    break;
                                default:
                                    break;
                            }

                            // The dialog is built now when nothing must load, otherwise after
                            // loading finishes.
                            previousState = gameState;
                            gameState = nextState;
                            if (isQueueEmpty())
                            {
                                dispatchAction(previousState, gameState);
                            }
                        }
                    }
                    else
                    {
                        // Run the loading steps for at most 100 ms per frame
                        long yieldTime = System.currentTimeMillis();
                        // Runs steps for up to 100 ms per frame so the progress bar keeps moving.
                        if (loadStep != offsets.length)
                        {
                            do
                            {
                                if (loadStep >= offsets.length)
                                {
                                    break;
                                }
                                // Step numbers match the lists passed to changeScreen.
                                switch (offsets[loadStep])
                                {
                                    case 1:
                                        loadSharedStrings();
                                        break;
                                    case 2:
                                        loadMenuStrings();
                                        break;
                                    case 3:
                                        paperImage = loadImage("/mainmenupaper.png");
                                        break;
                                    case 4:
                                        largeNewspaperImage = loadImage("/largenewspaper.png");
                                        break;
                                    case 5:
                                        filmRollImage = loadImage("/filmroll.png");
                                        break;
                                    case 6:
                                        paperTopImage = loadImage("/mainmenupapertop.png");
                                        break;
                                    case 7:
                                        // The badge depends on imageIndex, so loadStageNames must
                                        // run first.
                                        badgeImage = loadImage(characterImages[imageIndex]);
                                        break;
                                    case 8:
                                        backdropImage = loadImage("/mainmenudesk.png");
                                        break;
                                    case 9:
                                        bandImage = loadImage("/mainmenulogoside.png");
                                        break;
                                    case 10:
                                        bannerStart = loadImage("/mainmenulogomiddle.png");
                                        break;
                                    case 11:
                                        backgroundTile = loadImage("/star.png");
                                        break;
                                    case 12:
                                        topImage = loadImage("/editorstrip.png");
                                        editorStrip2Image = loadImage("/editorstrip2.png");
                                        editorStrip3Image = loadImage("/editorstrip3.png");
                                        break;
                                    case 13:
                                        editorImage = loadImage("/editor.png");
                                        break;
                                    case 14:
                                        charImageA = loadImage("/char1.png");
                                        break;
                                    case 15:
                                        charImageB = loadImage("/char2.png");
                                        break;
                                    case 16:
                                        charImageC = loadImage("/char3.png");
                                        break;
                                    case 17:
                                        charImageD = loadImage("/char4.png");
                                        break;
                                    case 18:
                                        hudCameraImage = loadImage("/hudcamera.png");
                                        cursorIcon = loadImage("/dollar.png");
                                        clockImage = loadImage("/clock.png");
                                        break;
                                    case 19:
                                        photoImage = loadImage("/photo.png");
                                        // Starting elapsedTicks at 1500 puts it at the end of the
                                        // repaint window used by the flash in state 13.
                                        elapsedTicks = 1500;
                                        break;
                                    case 20:
                                        // Saves settings and progress when a play screen is left.
                                        saveProfile(-1);
                                        saveGame(-1);
                                        break;
                                    case 21:
                                    {
                                        // First-mode targets: the table, then the names in the
                                        // current language.
                                        DataInputStream dis = openResource(firstModeKey);
                                        try
                                        {
                                            byteMap = new TiledFont(dis);
                                        }
                                        finally
                                        {
                                            dis.close();
                                        }
                                        targetNames = loadStringsFor(targetNamePath);
                                        // A new stage shuffles its targets and keeps getMaxCount
                                        // of them; a resumed one removes already photographed
                                        // targets from the map.
                                        if (targetsLeft == 0)
                                        {
                                            initShuffleOrder();
                                            shuffleOrder();
                                            targetsLeft = getMaxCount();
                                        }
                                        else
                                        {
                                            markReachable(audioBytes, targetsLeft, getMaxCount());
                                        }
                                        layoutSelectedItems();
                                        break;
                                    }
                                    case 22:
                                    {
                                        // First-mode map below the header, above the footer;
                                        // centred only on the first load of the stage.
                                        int bottom = getBottomY();
                                        loadLevel(infoText, false);
                                        createMap(0, hudHeight, screenWidth, screenHeight - bottom - hudHeight);
                                        setOrigin(0, 0);
                                        if (fogEnabled)
                                        {
                                            centerViewport();
                                            fogEnabled = false;
                                        }
                                        setSecondaryText(formatNumber(font3, score));
                                        break;
                                    }
                                    case 23:
                                        // Centred finder frame and, when the scene has a bonus,
                                        // its sprite and paths with a random start delay.
                                        setLoadingImage(loadImage("/finder.png"), 3);
                                        if (bonusKey != null)
                                        {
                                            currentFont = TiledFont.loadFontImages(bonusKey);
                                            loadMap(finderFile);
                                            if (pendingLevel == -1)
                                            {
                                                selectLayer(0, (new Random(clock).nextInt() >>> 1) % (maxStartTime - minStartTime) + minStartTime);
                                            }
                                        }
                                        handUpImage = loadImage("/handup.png");
                                        handDownImage = loadImage("/handdown.png");
                                        break;
                                    case 24:
                                        // Body font and the header height built from it.
                                        bodySprite = smallFont;
                                        hudHeight = bodySprite.height * 3 + 1;
                                        break;
                                    case 25:
                                        editorHeadImage = loadImage("/editorhead.png");
                                        break;
                                    case 26:
                                        checkSprite = new TiledFont(loadImage("/check.png"));
                                        break;
                                    case 27:
                                    {
                                        // Second-mode map in the lower half with a marker cursor.
                                        loadLevel(introText, false);
                                        int bottom = getBottomY();
                                        int height = (screenHeight - 4 - bottom) / 2;
                                        createMap(0, screenHeight - bottom - height, screenWidth, height);
                                        setOrigin(currentMap.tileHeight / 2, currentMap.tileWidth / 3);
                                        if (mapFlag)
                                        {
                                            centerViewport();
                                            mapFlag = false;
                                        }
                                        setSecondaryText(formatNumber(font3, score));
                                        setLoadingImage(loadImage("/marker.png"), 36);
                                        break;
                                    }
                                    case 28:
                                    {
                                        DataInputStream inputStream = openResource(secondModeKey);
                                        try
                                        {
                                            // Piece file: a skipped int, piece size, piece count,
                                            // then column, row and one tile byte per layer for
                                            // each piece.
                                            inputStream.readInt();
                                            int pieceSize = inputStream.readInt();
                                            int pieceCount = inputStream.readInt();
                                            cellTypes = new byte[pieceCount];
                                            cellOwners = new byte[pieceCount];
                                            pieceData = new byte[pieceCount][];
                                            // Restored progress is kept.
                                            if (cellFilled == null)
                                            {
                                                cellFilled = new byte[pieceCount];
                                            }
                                            flagArray = new boolean[pieceCount];
                                            for (int i = 0; i < pieceCount; i++)
                                            {
                                                cellTypes[i] = inputStream.readByte();
                                                cellOwners[i] = inputStream.readByte();
                                                pieceData[i] = new byte[pieceSize];
                                                inputStream.readFully(pieceData[i]);
                                            }
                                            setPrimaryText(new StringBuffer().append("").append(piecesFound).append("/").append(pieceCount)
                                                    .toString());
                                        }
                                        finally
                                        {
                                            inputStream.close();
                                        }
                                        break;
                                    }
                                    case 29:
                                    {
                                        int bottom = getBottomY();
                                        // Third-mode map without target layers, filling the view
                                        // above the footer.
                                        loadLevel(resourceName, true);
                                        createMap(0, 0, screenWidth, screenHeight - bottom);
                                        setOrigin(0, 0);
                                        if (hasBoss)
                                        {
                                            centerViewport();
                                            hasBoss = false;
                                        }
                                        setSecondaryText(formatNumber(font3, score));
                                        setLoadingImage(loadImage("/finder.png"), 3);
                                        bannerChars = labelTexts[30].toCharArray();
                                        break;
                                    }
                                    case 30:
                                        bottomFont = TiledFont.loadFontImages("/reflexphoto");
                                        break;
                                    case 31:
                                        currentFont = new TiledFont(loadImage(arrowImagePath));
                                        break;
                                    case 32:
                                        loadMap(thirdModeKey);
                                        // Frame flags are created once per stage, so a restored
                                        // stage keeps them.
                                        if (bitmapFlags == null)
                                        {
                                            bitmapFlags = new byte[finderFrames.length];
                                        }
                                        break;
                                    case 33:
                                        // Sound slots 0 to 3 are loaded once and kept.
                                        if (!hasPayload(0))
                                        {
                                            loadResource("/theme.mid", "audio/midi", 0);
                                        }
                                        if (!hasPayload(1))
                                        {
                                            loadResource("/slow.mid", "audio/midi", 1);
                                        }
                                        if (!hasPayload(2))
                                        {
                                            loadResource("/pos.mid", "audio/midi", 2);
                                        }
                                        if (!hasPayload(3))
                                        {
                                            loadResource("/neg.mid", "audio/midi", 3);
                                        }
                                        break;
                                    case 34:
                                        // Splash image and its background colour.
                                        splashImage = loadImage("/iplay.png");
                                        splashColor = 0xffffff;
                                        break;
                                    case 35:
                                        splashImage = loadImage("/licensor.png");
                                        splashColor = 0xffffff;
                                        break;
                                    case 36:
                                        splashImage = loadImage("/splash.png");
                                        splashColor = 0x000000;
                                        break;
                                    case 37:
                                        awardCheckImage = loadImage("/awardcheck.png");
                                        arrowUpImage = loadImage("/arrowup.png");
                                        arrowDownImage = loadImage("/arrowdown.png");
                                        break;
                                    case 38:
                                    {
                                        String imagePath;
                                        // The avatar follows the chapter; other values give no
                                        // image.
                                        switch (avatarIndex)
                                        {
                                            case 0:
                                                imagePath = "/avatar1.png";
                                                break;
                                            case 1:
                                                imagePath = "/avatar2.png";
                                                break;
                                            case 2:
                                                imagePath = "/avatar3.png";
                                                break;
                                            case 3:
                                                imagePath = "/avatar4.png";
                                                break;
                                            default:
                                                imagePath = null;
                                                break;
                                        }
                                        bottomImage = loadImage(imagePath);
                                        break;
                                    }
                                    case 39:
                                        bubbleTipImage = loadImage("/speechtip.png");
                                        // Speech bubble corners of list dialogs.
                                        if (bubbleTopLeftPath != null)
                                        {
                                            bubbleTopLeftImage = loadImage(bubbleTopLeftPath);
                                        }
                                        if (bubbleTopRightPath != null)
                                        {
                                            bubbleTopRightImage = loadImage(bubbleTopRightPath);
                                        }
                                        if (bubbleBottomLeftPath != null)
                                        {
                                            bubbleBottomLeftImage = loadImage(bubbleBottomLeftPath);
                                        }
                                        if (bubbleBottomRightPath != null)
                                        {
                                            bubbleBottomRightImage = loadImage(bubbleBottomRightPath);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Steps done update the progress bar.
                                loadStep++;
                                setAnchor(loadStep, offsets.length);
                            }
                            while (System.currentTimeMillis() - yieldTime < 100);
                        }
                        else
                        {
                            // Free the list once everything is loaded
                            offsets = null;
                        }

                        // Once loading is done the waiting dialog is built.
                        if (isQueueEmpty())
                        {
                            dispatchAction(previousState, gameState);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure in a frame closes the application.
                    Main.instance.destroyApp(true);
                }
            }

            // Repaint the display
            repaint();
            // serviceRepaints makes the paint finish before the frame goes on.
            serviceRepaints();

            // Frames run since start.
            frameTicks++;

            // Coordinate with the painting thread when the game is paused
            boolean firstWait;
            synchronized (this)
            {
                frameCount++;
                // A pause (1) clears the keys, asks for the pause menu and waits until resumeLoop
                // wakes the loop.
                if (frameDelay == 1)
                {
                    initArrays();
                    markDirty();
                    frameDelay = 2;
                    try
                    {
                        wait();
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                if (frameDelay == 3)
                {
                    // Paused and resumed before the wait (3): same reset without waiting.
                    initArrays();
                    markDirty();
                    frameDelay = 0;
                }
                firstWait = true;
            }

            // Sleep until the next 50 ms frame
            while (true)
            {
                long currentTime = System.currentTimeMillis();
                // Sleeps until 50 ms after the last frame start: a 30 ms frame sleeps 20 ms. The
                // first pass sleeps at least 1 ms.
                int delay = (int)(50 - (currentTime - clock));
                if (firstWait)
                {
                    firstWait = false;
                    delay = Math.max(1, delay);
                }
                // The new frame starts now.
                if (delay <= 0)
                {
                    clock = currentTime;

                    // Update the frame rate and memory display
                    char[][] fpsText = debugText;
                    // Once a second the frame count is shown and reset.
                    if (currentTime - fpsTimer > 1000)
                    {
                        if (fpsText[0] != null)
                        {
                            fpsText[0] = Integer.toString(frameCount).toCharArray();
                        }
                        frameCount = 0;
                        fpsTimer = currentTime;
                    }
                    // Memory figures are updated every frame while shown.
                    if (fpsText[2] != null)
                    {
                        fpsText[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        fpsText[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try
                {
                    Thread.sleep(delay);
                }
                catch (Exception e)
                {
                }
            }
        }

        // After the loop ends the application is destroyed.
        if (Main.instance != null)
        {
            Main.instance.notifyDestroyed();
        }
    }
	/**
	 * Throws any Throwable without declaring it, so callers can write "throw rethrow(t)" and need
	 * no return after it; the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
