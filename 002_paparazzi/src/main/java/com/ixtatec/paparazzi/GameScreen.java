/*
 * Holds the state of a full-screen Nokia canvas that is also a Runnable, so one object can both be
 * drawn and serve as the body of a thread. Only field declarations appear: static tables shared by
 * every instance, private instance state, and public and package-private fields that other classes
 * read or write directly. No instance field has an initializer, so each starts as 0, false or null
 * until code assigns it.
 */
package com.ixtatec.paparazzi;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Extending FullCanvas gives a drawing surface over the whole display, and implementing Runnable
 * lets the same instance be handed to a Thread.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Both flags are volatile, so a value written by one thread is seen by reads in another
	 * thread, but a compound update such as an increment of threadState is still not atomic.
	 */
	volatile boolean running;
	volatile int threadState;
	/**
	 * Being static final fixes only these array references. Their elements can still be written,
	 * and any such write is seen by every instance.
	 */
	private static final int[][] edgeTable;
	private static final int[] codes;
	private static final int[][] layoutTable;
	private static final String[] buttonLabels;
	private static final String[] imageNames;
	private static final String[] animationPaths;
	private static final int[] cellTable;
	private static final String[] keyNames;
	private static final String[] errorTexts;
	private static final String[] labels;
	private static final String[] hints;
	private static final String[] defaultNames;
	private static final String[] errorStrings;
	private static final int[] levelHeights;
	private Object lockObject;
	/**
	 * These are static but not final, so levelWidths and sDivisors may be replaced while the
	 * program runs, and a replacement affects every GameScreen instance at once.
	 */
	private static int[] levelWidths;
	private static int[] sDivisors;
	/**
	 * defaultMode starts at 3 and is a shared, mutable static, so a change made through one
	 * instance carries over to all other and later instances.
	 */
	private static int defaultMode = 3;
	/**
	 * Vector's methods are synchronized, so a single call on commands is atomic, but a check
	 * followed by an action needs its own lock.
	 */
	private Vector commands;
	private StringBuffer buffer;
	private int charIndex;
	private int[] columnMap;
	private String[][] textPages;
	private Image[] images;
	private String[] flatItems;
	private short[] frameData;
	private boolean[] itemFlags;
	private char[][] lines;
	private char[] charBuffer;
	private int focusIndex;
	private boolean exitRequested;
	private String[] activeStrings;
	private char[][] wrappedLines;
	private int[] widths;
	private boolean needsRedraw;
	private int lastKeyIndex;
	private long deadline;
	private int[] order;
	private String[] blankStrings;
	private int itemHeight;
	private long deadline2;
	private int[][] grid;
	private boolean fullMode;
	private int[][] cellMatrix;
	private boolean isMasked;
	private int lineHeight;
	private int[] anchorY;
	private boolean retry;
	private int firstVisible;
	private String[] menuLabels;
	private int maxItemLength;
	private String[] itemTexts;
	private int clipX;
	private int clipY;
	private Sprite fontRenderer;
	private int clipW;
	private Sprite titleFont;
	private int[] rowCounts;
	private int clipH;
	private int[] indexTable;
	private int cursorX;
	private int cursorY;
	private String[] pageTexts;
	private int currentRow;
	private int minRow;
	private int[] curveX;
	private int[] bonusTable;
	private String[] hintTexts;
	private int[] blinkTable;
	private boolean hasBuffer;
	private boolean layoutDirty;
	private int[] extraTable;
	private int[] btnX;
	private int[] btnY;
	private int btnW;
	private boolean scrollEnabled;
	private boolean wrapEnabled;
	private int btnH;
	private int textY;
	private int bodyY;
	private int bottomMargin;
	private int bottomBarHeight;
	private int itemCount2;
	private int itemCount3;
	private int maxPageSize;
	private int gridWidth;
	private int layoutMode;
	private int layoutMode2;
	private int tabIndex;
	private int defaultItemHeight;
	private int alphaLevel;
	private int frameColor;
	private int phase;
	private int phase2;
	private int currentState;
	private int checkpoint;
	private int hintDeadline;
	private int lives;
	private int kills;
	private int misses;
	private int bonusCount;
	private int bonusValue;
	private int trickCount;
	private int comboCount3;
	private int currentHint;
	private int currentInfoLine;
	private int characterLevel;
	private int characterDef;
	private int attack2Max;
	private int maxHitAttempts;
	private int pendingBg;
	private int lastDiff;
	private int offsetY2;
	private int cursorX2;
	private int currentRow2;
	private int itemCount4;
	private int currentSessionId;
	private int lowerBound;
	private int maxDelay;
	private int upperBound;
	/**
	 * These are public, so any class can read or replace these arrays and values. Keeping them
	 * consistent depends on each caller.
	 */
	public Sound[] sounds;
	public Sprite[] sprites;
	/**
	 * clock is a non-volatile long. The Java memory model allows another thread to see a write to
	 * such a 64-bit field in two halves, and the same holds for deadline, deadline2 and startTime.
	 */
	public long clock;
	public byte[] cellStates;
	public Sprite[] cursorSprites;
	public int scrollX;
	public int scrollY;
	public int resX;
	public int resY;
	public int offsetX;
	public int offsetY;
	public int startX;
	public Sprite mainSprite;
	public int[] indexes;
	public boolean isInverted;
	public Sprite backSprite;
	public Sprite focusButton;
	public boolean infoVisible;
	public String currentName;
	public String headerText;
	public String message;
	public boolean enableSound;
	public String[] menuItems;
	public String title;
	public boolean dataLoaded;
	public int startY;
	public int currentIndex;
	public int pageOffset;
	public int statusHeight;
	public int bottomY;
	public int squareSize;
	public int counter;
	public int pagesTotal;
	public int pagesLast;
	public int helpPage;
	/**
	 * Package-private, so other classes in com.ixtatec.paparazzi can read and write these directly.
	 */
	int backgroundColor;
	int backgroundColor2;
	GameData gameData;
	char[][] textRows;
	Object syncLock;
	int[][] bitmapRows;
	char[] captionChars;
	/**
	 * Holding a Thread reference does not run it. start() must be called, and only once per Thread
	 * object.
	 */
	Thread workerThread;
	boolean finished;
	Image splashImage;
	/**
	 * Hashtable methods are synchronized and throw NullPointerException on a null key or value,
	 * and this holds for every Hashtable field in the class.
	 */
	Hashtable cacheA;
	Sprite badSprite;
	byte[] bytesA;
	String resourcePath;
	long startTime;
	byte[][] byteTables;
	String[] buttonLabels2;
	Hashtable bitmapCache;
	Image clockIcon;
	Sprite defaultSprite;
	String backgroundPath;
	int loadCounter;
	int currentSound;
	int minDelay;
	int nextScreen;
	int maxOrder;
	int orderBase;
	int arrayLength;
	int delayMs;
	int lastTick;
	int status;
	int attempts;
	int remainderY;
	int selectedLine;
	int addScore;
	int screenId;
	int status2;
	int stepIndex;
	byte[] bytesC;
	Hashtable cacheC;
	Image badgeImage;
	String loadName;
	String statusText;
	Hashtable cacheD;
	Sprite headerSprite;
	byte[] bytesD;
	Image headerIcon;
	int[] anchorX;
	Hashtable cacheE;
	String finderPath;
	Sprite footerSprite;
	byte[] bytesE;
	Image backImage;
	String statusLeft;
	Sprite mapSprite;
	byte[] byteBuffer;
	Image headerImage;
	byte[] buttonStates;
	String markerPath;
	Image bandImage;
	String loadingMask;
	Image headerStartImage;
	String saveName;
	boolean loading;
	Image char2Image;
	String resFile;
	boolean changed;
	Image char3Image;
	String errorDialogMsg;
	Sprite auxSprite;
	boolean lastTouch;
	Image char4Image;
	String fileName;
	int screenMode;
	Sprite secondSprite;
	boolean busy;
	Image dollarIcon;
	String currentPath;
	int[] pointY;
	boolean keyDown;
	Image cardImage;
	int[] itemIds;
	boolean threadProcessing;
	Image defaultTitleImage;
	String saveKey;
	int[] weights;
	Image panelImage;
	String pathToText;
	int[] dx;
	String[] langNames;
	boolean soundOn;
	Image iconImage;
	int maxTick;
	boolean helpSeen;
	Image arrowImage;
	int attackDistance;
	Image frameImage;
	int[] weights2;
	int distance;
	String[] languageCodes;
	boolean success;
	Image logoImage;
	int goodCount;
	Image titleImage;
	int catchX;
	Image buttonImage;
	String[] menuTexts;
	int catchY;
	Image cursorImage;
	int catchSpeed;
	boolean canMove;
	Image arrowUpImage;
	int catchXMin;
	boolean dead;
	Image arrowDownImage;
	boolean playerWin;
	Image popupImage;
	boolean justLoaded;
	int catchXMax;
	boolean isInit;
	int catchYMin;
	int catchYMax;
	/**
	 * Like the other counters and coordinates here, these start at 0 until assigned, so code that
	 * reads them before setup sees zero positions, speeds and limits.
	 */
	int maxCount;
	int velocityY;
	int currentY;
	int emptyCount;
	int endY;
	int tempY;
}
