/*
 * Declares the state of a MIDP GameCanvas subclass that can also act as a Mobile Media
 * PlayerListener and as the Runnable body of a thread. The class body consists of field
 * declarations. There are private and public static final tables and texts, static images and
 * buffers shared by every instance, and per-instance fields: ints, flags, strings, images, arrays,
 * Hashtables and Actor references. Access levels are mixed, so any class can change the public
 * fields and any class in the package can change the package-private ones. Invariants on those
 * fields therefore depend on every caller that writes them.
 */
package com.ixtatec.paparazzi;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas that runs the main loop and listens to media player events.
public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    /**
     * Both flags are volatile, so a write made on one thread is seen by a later read on another
     * without a lock. This matters because the class is a Runnable and keeps a Thread reference
     * alongside the canvas's own event thread. Volatile gives visibility only, not atomicity, so a
     * read-modify-write such as keyStates |= bit can still lose an update when two threads race.
     */
    volatile boolean running;
    volatile int keyStates;
    /**
     * These private static final arrays have a fixed reference, but their elements can still be
     * written. Every instance therefore sees any change made to an element.
     */
    private static final int[] PALETTE;
    private static final String[] IMAGE_NAMES;
    private static final int[][] FRAME_TABLE;
    private static final String[] SOUND_NAMES;
    private static final int[][] LAYOUT_TABLE;
    private static final int[] FONT_WIDTHS;
    private static final String[] MENU_TEXTS;
    private static final String[] HELP_TEXTS;
    private static final String[] ABOUT_TEXTS;
    private static final String[] OPTION_TEXTS;
    private static final String[] LEVEL_TEXTS;
    private static final String[] RESULT_TEXTS;
    private static final String[] PROMPT_TEXTS;
    private static final int[] SCORE_TABLE;
    private static final boolean USE_SOUND;
    /**
     * Being public static final, these constants are read through the class name from anywhere and
     * can never be reassigned. If they are initialised with constant expressions, javac copies
     * their values into the classes that read them.
     */
    public static final String RESOURCE_DIR;
    public static final String IMAGE_SUFFIX;
    public static final String SOUND_SUFFIX;
    public static final String STORE_NAME;
    public static final String SETTINGS_KEY;
    public static final String SCORE_KEY;
    public static final String LEVEL_KEY;
    public static final String NAME_KEY;
    public static final String VERSION_TEXT;
    public static final String VENDOR_TEXT;
    public static final boolean IS_DEMO;
    public static final String TITLE_TEXT;
    public static final String LOADING_TEXT;
    public static final String ERROR_TEXT;
    public static final String CONTINUE_TEXT;
    public static final String EXIT_TEXT;
    public static final int MAX_LEVEL;
    /**
     * Until it is assigned, this reference is null, like every other object field here.
     * Synchronizing on it in that state throws NullPointerException.
     */
    private Object lock;
    /**
     * Screen dimensions are public and mutable, so any layout derived from them is only as current
     * as the last write by any caller.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * These buffers and images are static. They belong to the class rather than to one canvas, so
     * a second instance would share and overwrite them.
     */
    private static int[] rgbBuffer;
    private static int[] pixelBuffer;
    private static Image logoImage;
    private static Image splashImage;
    private static Image arrowImage;
    private static Image frameImage;
    private static Image cursorImage;
    private static Image iconImage;
    private static int loadProgress;
    private static int loadTotal;
    /**
     * Sound settings are public static. A change made through any instance, or by another class,
     * applies to the whole program at once.
     */
    public static boolean soundEnabled;
    public static int volume;
    /**
     * These static fields are package-private. Any class in com.ixtatec.paparazzi can read or
     * replace them, and all instances share them.
     */
    static String message;
    static Image backgroundImage;
    static int gameMode;
    private int[][] tileMap;
    /**
     * Vector and StringBuffer synchronize their methods, so single calls from different threads do
     * not corrupt them. A sequence of calls, such as a size check followed by elementAt, is still
     * not atomic.
     */
    private Vector popups;
    private StringBuffer textBuffer;
    private int textLength;
    private String[][] pages;
    private Image[] images;
    private short[] frameData;
    private boolean[] unlocked;
    private Thread thread;
    private char[][] lines;
    private int lineCount;
    private int[] lineWidths;
    private char[] chars;
    private boolean paused;
    private int state;
    private long startTime;
    private char[][] wrappedText;
    private int[] scores;
    private int score;
    private String[] names;
    private int[][] positions;
    private long lastFrameTime;
    private boolean gameOver;
    private String[] menuItems;
    private int[] menuIds;
    private int menuIndex;
    private String[] optionItems;
    /**
     * Actor references start out null. Code that dereferences hero or target before they are
     * assigned throws NullPointerException.
     */
    private Actor hero;
    private int lives;
    private String[] levelNames;
    private Actor target;
    private int level;
    private boolean levelComplete;
    private int timeLeft;
    private String[] hints;
    private int cameraX;
    private int cameraY;
    private int[] layerOffsets;
    private int photoCount;
    private int[] photoScores;
    private int combo;
    private int[] bonusValues;
    private int bonus;
    private int flashTimer;
    private int[] spawnTimes;
    private int[] spawnTypes;
    private int spawnIndex;
    private int[] lanes;
    private int scrollY;
    private String[] messages;
    private int messageTimer;
    private int frameCounter;
    private boolean dialogVisible;
    private String[] dialogLines;
    private int[] dialogWidths;
    private int dialogLine;
    private boolean keyLocked;
    private boolean repaintNeeded;
    private int[] zoomLevels;
    private int[] focusValues;
    private boolean zooming;
    private boolean focused;
    private int zoom;
    private boolean shutterPressed;
    private int focus;
    private int viewfinderX;
    private int viewfinderY;
    private int viewfinderWidth;
    private int viewfinderHeight;
    private int crowdX;
    private int crowdY;
    private int selectedItem;
    private int firstVisibleItem;
    private int visibleItems;
    private int itemHeight;
    private int titleY;
    private int contentY;
    private int footerY;
    private int barWidth;
    private int barValue;
    private int barMax;
    private int fadeLevel;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int targetX;
    private int targetY;
    private int targetSpeed;
    private int targetDirection;
    private int targetState;
    private int soundIndex;
    private int musicIndex;
    private int lastKey;
    private int keyRepeat;
    private int softKeyLeft;
    private int softKeyRight;
    private int loadStep;
    private int animFrame;
    private int animTimer;
    private int blinkTimer;
    private int countdown;
    private int highScore;
    private int bestLevel;
    /**
     * Public instance fields such as centerX, actors and player can be changed by any class
     * holding the canvas. Nothing in the class itself guards their ranges.
     */
    public int centerX;
    public Actor[] actors;
    public long pauseTime;
    /**
     * A Player drives media playback. Because this canvas implements PlayerListener, it can be
     * registered with a player to receive its playerUpdate events.
     */
    public Player player;
    /**
     * Each row of this byte[][] is a separate array, so rows may differ in length or be null.
     */
    public byte[][] soundData;
    public Actor crosshair;
    public Actor[] bystanders;
    public int centerY;
    public int hudHeight;
    public int gameWidth;
    public int gameHeight;
    public int fontHeight;
    public Actor paparazzo;
    public Actor bodyguard;
    public long lastShotTime;
    public boolean vibrationEnabled;
    public String[] creditLines;
    public String leftSoftLabel;
    public String rightSoftLabel;
    public String titleText;
    public boolean isNewRecord;
    public String playerName;
    public String[] rankNames;
    public int[] rankScores;
    public String[] tipTexts;
    public boolean musicEnabled;
    public boolean firstRun;
    public int money;
    public int moneyGoal;
    public int photoQuality;
    public int reputation;
    public int timeBonus;
    public int totalScore;
    public int stage;
    public int stageCount;
    public int shotsTaken;
    public int shotsLeft;
    public int tutorialStep;
    public int languageIndex;
    /**
     * From here on, the instance fields are package-private. Numeric fields default to 0 and
     * booleans to false until something sets them.
     */
    int baseY;
    Actor selectedActor;
    char[][] fontChars;
    char[] fontMap;
    /**
     * Hashtable synchronizes its methods and rejects null keys and values with
     * NullPointerException. Any cache here can therefore hold only non-null entries.
     */
    Hashtable imageCache;
    boolean loaded;
    Image bufferImage;
    Object soundLock;
    byte[] saveData;
    String loadingText;
    byte[] mapData;
    Hashtable soundCache;
    Image fontImage;
    String resultText;
    byte[][] levelData;
    long levelStartTime;
    int offsetX;
    Image hudImage;
    int offsetY;
    Image cameraImage;
    int clipX;
    Image flashImage;
    int clipY;
    int clipWidth;
    int clipHeight;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int scrollX;
    int maxScroll;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int arrowFrame;
    int cursorX;
    int cursorY;
    int[] menuOffsets;
    Hashtable textCache;
    Image starImage;
    String[] loadingTips;
    String rmsName;
    byte[] settingsData;
    Image lockImage;
    Hashtable levelCache;
    String errorText;
    byte[] scoreData;
    int[][] spawnPoints;
    Actor rival;
    Hashtable propertyTable;
    String versionText;
    byte[] progressData;
    Image bubbleImage;
    byte[] tileData;
    String pauseText;
    Image pauseImage;
    /**
     * pathX and pathY are separate int arrays. Nothing in their declarations ties their lengths
     * together, so indexing both with one counter is only safe when they have been allocated to
     * the same size.
     */
    int[] pathX;
    String gameOverText;
    Image gameOverImage;
    Image winImage;
    Actor car;
    boolean carActive;
    String winText;
    String levelText;
    Actor door;
    boolean doorOpen;
    Image doorImage;
    String scoreText;
    Actor balcony;
    int[] pathY;
    boolean balconyActive;
    Image balconyImage;
    Image crowdImage;
    String timeText;
    Actor flash;
    boolean flashActive;
    String livesText;
    Actor police;
    boolean policeActive;
    Image policeImage;
    Actor fan;
    String moneyText;
    boolean fanActive;
    Image fanImage;
    int[] photoValues;
    boolean photoTaken;
    String photoText;
    Image photoImage;
    Image filmImage;
    int filmCount;
    boolean filmEmpty;
    String filmText;
    boolean bonusActive;
    Image bonusImage;
    String[] bonusTexts;
    boolean comboActive;
    int comboTimer;
    Image comboImage;
    boolean warningActive;
    Image warningImage;
    Image skyImage;
    Image streetImage;
    boolean nightMode;
    Image lampImage;
    String[] storyTexts;
    int[] storyDelays;
    int storyIndex;
    Image portraitImage;
    int[] portraitIds;
    int portraitIndex;
    Image buildingImage;
    String[] buildingNames;
    int buildingIndex;
    Image treeImage;
    boolean treeVisible;
    int treeX;
    Image bushImage;
    int bushX;
    Image signImage;
    int signX;
    int signY;
    boolean signVisible;
    int groundY;
    int horizonY;
    int skyOffset;
    int streetOffset;
    int walkFrame;
    int walkTimer;
    int celebrityCount;
    /**
     * celebrityCount and caughtCount both start at 0. Plain int fields wrap to negative after
     * 2147483647 increments.
     */
    int caughtCount;
}
