package com.ixtatec.paparazzi;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Volatile, so a change written by one thread is visible to another without locking.
	 */
	volatile boolean running;
	private static final String[] stringTable;
	private static final int[][] levelData;
	private static final int[][] curves;
	private static final String[] dialogTexts;
	private static final String[] labelNames;
	private static final String[] effectImages;
	private static final boolean debugEnabled;
	public static final String constructionPrefix;
	public static final String appTag;
	public static final String buildVersion;
	public static final String fontImagePath;
	public static final String appName;
	private Object lock;
	public int screenWidth;
	public int screenHeight;
	private static int[] colorIndexes;
	private static Image backgroundImage2;
	private static int cursorType;
	/**
	 * Static, so the pause and input-lock state is shared by every GameScreen instance.
	 */
	public static boolean paused;
	public static boolean inputLocked;
	static Image cursorImage;
	static String currentMessage;
	private Vector commandList;
	private int currentState;
	private String[][] entryLines;
	private Image[] entryImages;
	private short[] zones;
	private char[][] charGrid;
	private int gridSrcX;
	private char[] charBuffer;
	private int spacing;
	private char[][] charGrid2;
	private int retryStage;
	private int[] layerHeights;
	private int[][] layerOffsets;
	private int[][] layerColors;
	private int levelCount;
	private int stepCount;
	private int[] offsets;
	private String[] messages;
	private int gameMode;
	private int currentLevelId;
	private int[] layerXs;
	private int[] layerYs;
	private int matchIndex;
	private int[] layerModes;
	private int[] layerFlags;
	private String[] entryTitles;
	private int nameCount;
	private int[] layerWidths;
	private int cooldown;
	private int[] colors;
	private int[] values;
	private int layerHeight;
	private String[] lines;
	private int layerY;
	private int[] entryValues;
	private boolean pausedFlag;
	private boolean paused2;
	private int layerX;
	private boolean dirty;
	private int layerMode;
	private int gameState;
	private int lives;
	private int originX;
	private int layerWidth;
	private int originY;
	private int layerFlag;
	private int baseY2;
	private int cameraX;
	private int cameraY;
	private int baseX3;
	private int entryCount;
	private int canvasRight;
	private int areaHeight;
	private int clipLeft;
	private int maxInputLength;
	private int commandIndex;
	private int clipTop;
	public TiledFont[] spriteSheets;
	public TiledFont[] fonts;
	public int pendingIndex;
	public int pendingCount;
	public TiledFont currentMap;
	public boolean finished;
	public boolean hasSaveName;
	public TiledFont font3;
	public String[] buttonLabels;
	public String pendingText;
	public int cursorTileX;
	public int[] pixelOffsets;
	public int baseX2;
	public int cameraX2;
	public int centerX;
	public int cameraY2;
	TiledFont overlayFont;
	int[][] layerTiles;
	char[][] charMatrix;
	char[] bannerChars;
	Hashtable bitmapCache;
	boolean hasBoss;
	Image clueIconImage;
	byte[] bitmapFlags;
	Hashtable cardMap;
	Image suspectImage;
	Object keyLock;
	TiledFont bodySprite;
	byte[][] spriteData;
	Image titleImage;
	int visibleCount;
	int countC;
	int countD;
	int countE;
	int countF;
	int cardsLeft;
	int countH;
	int countI;
	int countK;
	int countL;
	int alphaLevel;
	int countP;
	int countQ;
	int countR;
	int colTotal;
	String[] cardNames;
	Hashtable bitmapCache2;
	Image classSelectImage;
	byte[] bannerData;
	Image editorHeadImage;
	Hashtable dataCache;
	String dataName;
	byte[] labelData;
	Image buttonObject2;
	String[] extraLines;
	int[] tiles;
	Hashtable dataMap;
	String centerText;
	byte[] cellFilled;
	byte[] extraData;
	String fileName;
	Image boxSmallImage;
	int[] frameCounts;
	TiledFont iconFont;
	Image frameRightImage;
	int menuTop;
	TiledFont currentFont;
	Image levelLabelImage;
	boolean fogEnabled;
	TiledFont bottomFont;
	Image badgeImage;
	boolean advanceEnabled;
	TiledFont fontOverride;
	Image backdropImage;
	boolean dialogShown;
	Image bandImage;
	boolean touchInputEnabled;
	Image filmRollImage;
	int[] frameIds;
	boolean mapFlag;
	Image bannerImage;
	boolean hasSaveData;
	Image damageIconImage;
	int bossPhase;
	boolean complete;
	Image backgroundTile;
	boolean finished2;
	Image defaultFrame;
	boolean dialogOpen;
	int currentLayer;
	Image frameA;
	boolean bonusUnlocked;
	Image editorImage;
	boolean gridLoaded;
	Image frameB;
	int[] cardStates;
	Image charImageA;
	int[] cardStatesPrev;
	Image charImageB;
	boolean scrollEnabled;
	Image bottomImage;
	Image backgroundImage;
	Image clockImage;
	Image splashImage;
	Image disguiseIconImage;
	int elapsedTicks;
	int heightCount;
	int layerScroll;
	int scrollStepX;
	int scrollStepY;
	int activeSlot;
	int frameTick;
	int bestScore;

	protected final void drawScene(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Save the caller's clip so it can be put back before paintFooter. Drawing in between
		// starts clipped to the top countH rows.
		graphics.setClip(0, 0, this.screenWidth, this.countH);
		// The header band is painted once per request. The flag is cleared after drawing, so later
		// frames skip it until it is set again.
		if (this.dialogShown) {
			graphics.setColor(15920859);
			graphics.fillRect(0, 0, this.screenWidth, this.countH - 1);
			graphics.drawImage(this.editorHeadImage, this.screenWidth - this.editorHeadImage.getWidth(), 0, 0);
			drawLines(graphics, this.bodySprite, this.charGrid, 0, 3, 34, 0, 0);
			graphics.setColor(0);
			graphics.fillRect(0, this.countH - 1, this.screenWidth, 1);
			this.dialogShown = false;
		}

		drawTitle(graphics);

		if (!this.isStarting()) {
			drawBody(graphics);
			paintTiles(graphics);
			if (this.buttonObject2 != null) {
				graphics.drawImage(this.buttonObject2, this.countK - this.cameraX2, this.countL - this.cameraY2 + this.centerX, 0);
			}
			drawStatus(graphics);
			drawFooter(graphics);
			drawText(graphics, 0, 0);
		}

		if (this.isBeforeTimeLimit()) {
			if (!this.isStarting()) {
				int cursorX = this.getCenterX();
				int cursorY = this.computeOffsetY();
				// Anchor 3 (HCENTER | VCENTER) centres the cursor image on its point, and the
				// glyph overlay uses the same point and anchor.
				graphics.drawImage(cursorImage, cursorX, cursorY, 3);
				if (this.fontOverride != null) {
					this.fontOverride.drawGlyph(graphics, cursorX, cursorY, this.heightCount, 3);
				}
				if (this.charMatrix != null) {
					TiledFont font = this.font3;
					int textHeight = this.measureLines(font, this.charMatrix, 0, this.charMatrix.length);
					drawLines(graphics, font, this.charMatrix, 0, this.charMatrix.length, 0 + this.currentMap.width / 2, 0 + (this.currentMap.width - textHeight) / 3, 1);
				}
			} else {
				// During the start phase the map view is blanked in white instead of showing the
				// cursor and overlay text.
				graphics.setColor(16777215);
				graphics.fillRect(0, this.centerX, this.currentMap.width, this.currentMap.height);
			}
		}

		// Restored before resetWidth and paintFooter, so those draw with the caller's clip rather
		// than the header band.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		this.resetWidth();

		paintFooter(graphics);
	}

	public final void drawCursor(Graphics graphics, int x, int y) {
		if (!debugEnabled) {
			int tileWidth = this.currentMap.tileWidth;
			// The 3x3 dot uses the same shadow trick as the frame: black at (x, y), white one
			// pixel up and left.
			graphics.setColor(0);
			graphics.fillRect(x, y, 3, 3);
			graphics.setColor(16777215);
			graphics.fillRect(x - 1, y - 1, 3, 3);
			// The frame is tileWidth wide and two thirds of it high, rounded down. A 16-pixel tile
			// gives half 8 and third 5, so a 16 by 10 frame from (x - 8, y - 5); drawRect covers
			// one pixel more than its width and height.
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
			graphics.drawImage(backgroundImage2, x, y, cursorType);
		}

		// Readout of "cursorTileX,baseX2" on a magenta strip 10 pixels wider than the text, at the
		// top of the map view. Anchor 20 is TOP | LEFT.
		if (this.finished) {
			String text = new StringBuffer().append("").append(this.cursorTileX).append(",").append(this.baseX2).toString();
			graphics.setColor(16711935);
			graphics.fillRect(0, this.centerX, this.font3.measureString(text, text.length()) + 10, this.font3.rows);
			this.font3.drawString(graphics, text, 0, this.centerX, 20);
		}
	}

	public final void fillOutsideArea(Graphics graphics, int x, int y, int mode) {
		graphics.setColor(0);
		// A negative camera offset means the map starts inside the view, which leaves an uncovered
		// strip -cameraX2 pixels wide.
		if (this.cameraX2 < 0) {
			graphics.fillRect(x, y - this.cameraY2, -this.cameraX2, this.currentMap.rows);
		}

		// The map's right edge lies at -cameraX2 + columns in view coordinates, and only the part
		// of the view past it is filled. With width 240, columns 200 and cameraX2 -10, this gives
		// a 10-pixel strip on the left and a 30-pixel strip starting at x + 210.
		int rightGap = this.currentMap.width - (-this.cameraX2 + this.currentMap.columns);
		if (rightGap > 0) {
			graphics.fillRect(x + this.currentMap.width - rightGap, y - this.cameraY2, rightGap, this.currentMap.rows);
		}

		// The side strips span only the map's own rows, so these full-width strips above and below
		// also cover the corners.
		if (this.cameraY2 < 0) {
			graphics.fillRect(x, y, this.currentMap.width, -this.cameraY2);
		}

		int bottomGap = this.currentMap.height - (-this.cameraY2 + this.currentMap.rows);
		if (bottomGap > 0) {
			graphics.fillRect(x, y + this.currentMap.height - bottomGap, this.currentMap.width, bottomGap);
		}
	}

	// Places the text near the cursor, above or below the span from top to bottom, whichever is closer.
	public final void scrollToText(String text, int top, int bottom) {
		this.reset();

		this.charBuffer = text.toCharArray();
		this.cooldown = 1000;

		this.baseX3 = this.getElapsed();
		this.baseY2 = this.getAdjustedX();

		TiledFont font = this.font3;
		int textWidth = font.measureChars(this.charBuffer, 0, this.charBuffer.length);
		int lineHeight = font.rows;
		// Clamp so the text ends inside the map view. A 50-pixel string in a 240-pixel view starts
		// at x 190 at most, and a string wider than the view gives a negative limit.
		int maxX = 0 + this.currentMap.width - textWidth;
		int viewBottom = this.centerX + this.currentMap.height;
		this.baseX3 = Math.min(this.baseX3, maxX);
		this.baseY2 = Math.min(this.baseY2, viewBottom - lineHeight);

		// above puts the text's last row just over top, and below puts its first row at bottom.
		// Neither moves the text toward the span: if the cursor row is already clear of it, that
		// row is kept.
		int above = Math.min(this.baseY2, top - lineHeight);
		int below = Math.max(this.baseY2, bottom);
		// Move off the cursor row only when at least one candidate fits. "above" must start at or
		// below the top of the view, and "below" must leave a full line before viewBottom. With
		// baseY2 100, top 90, bottom 130 and 12-pixel rows, above is 78 (22 away) and below is 130
		// (30 away), so the text goes to 78. When neither fits, the clamped cursor row stays.
		if (above >= 0 || below < viewBottom - lineHeight) {
			if (above >= 0 && this.baseY2 - above < below - this.baseY2) {
				this.baseY2 = above;
			} else {
				this.baseY2 = below;
			}
		}

		// The clamps above work in view coordinates; the camera offset is added only after them.
		this.baseX3 += this.cameraX2;
		this.baseY2 += this.cameraY2;
	}

	/**
	 * Only key code 14 has a mapping; every other code gives -1.
	 */
	public final int mapKeyCode(int keyCode) {
		switch (keyCode) {
			case 14:
				return 5;
			default:
				return -1;
		}
	}

	public final void setOrigin(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
	}

	/**
	 * Constructors chain by argument count. The values passed along are always false, so only the
	 * count picks the next constructor. Each body runs after the one it calls, so its assignments
	 * override those made further down the chain.
	 */
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
		this(false, false, false, false, false, false, false, false, false, false, false);
		this.nameCount = -1;
		this.activeSlot = -1;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
		this.commandIndex = -1;
		this.maxInputLength = 0;
		// commandList must exist before the addLine calls below, which append to it.
		this.commandList = new Vector();
		this.lock = new Object();
		this.charGrid2 = new char[3][];
		this.initArrays();
		this.addLine("#2005");
		this.addLine("#2006");
		// running is set last, after the command list, lock and arrays exist. A thread that reads
		// the volatile flag as true also sees those earlier writes.
		this.running = true;
	}

	public final void initArrays() {
		// Both card-state arrays hold 23 slots and are meant to match in size.
		this.cardStates = new int[23];
		this.cardStatesPrev = new int[23];
		this.keyLock = new Object();
	}

	public final void resetState() {
		this.retryStage = -1;
		this.gameMode = -1;
		this.levelCount = 0;
		// Needs levelData to have a first row with at least one entry.
		this.currentLevelId = levelData[0][0];
		// currentMessage is static, so this clears it for every instance.
		currentMessage = null;
		this.bestScore = 0;
		this.resetInput();
		this.resetTimers();
		this.resetScroll();
		this.matchIndex = -1;
		this.countR = 0;
		this.colTotal = 0;
		this.dataCache = new Hashtable();
	}

	public final void clearCaches() {
		this.hasSaveData = false;
		this.complete = false;
		this.finished2 = false;
		this.dialogOpen = false;
		this.bonusUnlocked = false;
		this.bitmapCache = new Hashtable();
		this.cardMap = new Hashtable();
		this.bitmapCache2 = new Hashtable();
		this.dataCache = new Hashtable();
		this.gridLoaded = false;
		this.dataMap = new Hashtable();
		this.extraData = null;
	}

	public final void clearArrays() {
		this.currentFont = null;
		this.tiles = null;
		this.offsets = null;
		this.colors = null;
		this.layerTiles = null;
		this.layerOffsets = null;
		this.layerColors = null;
		this.layerWidths = null;
		this.layerHeights = null;
		this.layerXs = null;
		this.layerYs = null;
		this.frameCounts = null;
		this.frameIds = null;
		this.layerFlags = null;
		this.layerModes = null;
		this.cameraY = -this.screenWidth;
		this.cameraX = -this.screenHeight;
	}

	/**
	 * Copies one layer's data into the current-layer fields. The index must be valid for every
	 * per-layer array, and clearArrays nulls those arrays, so call this only once they are loaded.
	 * The scroll is stored negated.
	 */
	public final void selectLayer(int currentLayer, int scroll) {
		this.currentLayer = currentLayer;
		this.tiles = this.layerTiles[currentLayer];
		this.offsets = this.layerOffsets[currentLayer];
		this.colors = this.layerColors[currentLayer];
		this.layerWidth = this.layerWidths[currentLayer];
		this.layerHeight = this.layerHeights[currentLayer];
		this.layerX = this.layerXs[currentLayer];
		this.layerY = this.layerYs[currentLayer];
		this.layerFlag = this.layerFlags[currentLayer];
		this.layerMode = this.layerModes[currentLayer];
		this.layerScroll = -scroll;
	}

	public final void releaseResources() {
		this.splashImage = null;
		this.levelLabelImage = null;
		this.badgeImage = null;
		this.filmRollImage = null;
		this.backdropImage = null;
		this.bandImage = null;
		this.bannerImage = null;
		this.damageIconImage = null;
		this.backgroundTile = null;
		this.defaultFrame = null;
		this.frameA = null;
		this.editorImage = null;
		this.frameB = null;
		this.charImageA = null;
		this.charImageB = null;
		this.bottomImage = null;
		this.backgroundImage = null;
		this.clockImage = null;
		this.disguiseIconImage = null;
		this.clueIconImage = null;
		this.suspectImage = null;
		this.classSelectImage = null;
		this.fileName = null;
		this.centerText = null;
		this.dataName = null;
		cursorImage = null;
		this.fontOverride = null;
		this.charMatrix = null;
		this.elapsedTicks = 1500;
		this.clearArrays();
		this.bodySprite = null;
		this.reset();
		this.overlayFont = null;
		this.cardNames = null;
		this.editorHeadImage = null;
		backgroundImage2 = null;
		this.buttonObject2 = null;
		this.frameRightImage = null;
		this.boxSmallImage = null;
		this.bannerData = null;
		this.labelData = null;
		this.spriteData = null;
		this.iconFont = null;
		backgroundImage2 = null;
		this.clearArrays();
		this.reset();
		this.bottomFont = null;
		backgroundImage2 = null;
		this.bannerChars = null;
		this.fonts = null;
		this.spriteSheets = null;
		this.currentMap = null;
		this.pixelOffsets = null;
		this.buttonLabels = null;
		this.currentState = -1;
		this.zones = null;
		this.gridSrcX = 0;
		// References are dropped first so the collector can reclaim them; System.gc is only a
		// request.
		System.gc();
	}

	public final void addEntry(String title, String[] entryText, int value, Image image) {
		// Entries past the length of entryValues are dropped silently. entryTitles, entryLines and
		// entryImages must be at least that long.
		if (this.entryCount < this.entryValues.length) {
			this.entryTitles[this.entryCount] = title;
			this.entryLines[this.entryCount] = entryText;
			this.entryValues[this.entryCount] = value;
			this.entryImages[this.entryCount] = image;
			this.entryCount++;
		}
	}

	/**
	 * Clearing the flag stops playback; setting it starts nothing.
	 */
	public final void setActive(boolean hasSaveName) {
		this.hasSaveName = hasSaveName;
		if (!hasSaveName) {
			this.stopPlayback();
		}
	}

	/**
	 * Every release is dropped while inputLocked is set. While paused, only key 53 (KEY_NUM5) is
	 * acted on: it unpauses and calls showNotify, and other releases are ignored.
	 */
	public final void keyReleased(int keyCode) {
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

	/**
	 * Both page setters stop playback before playing. Only this one records the page in nameCount
	 * and sets activeSlot to -1.
	 */
	public final void setPage(int nameCount) {
		this.activeSlot = -1;
		this.stopPlayback();
		this.nameCount = nameCount;
		this.playSound(nameCount, 0);
	}

	public final void setPageNoDelay(int page) {
		this.activeSlot = 1600;
		this.stopPlayback();
		this.playSound(page, 0);
	}

	public final void addLine(String line) {
		this.commandList.addElement(line);
		// Tracks the longest line added so far; "#2005" alone gives 5.
		this.maxInputLength = Math.max(line.length(), this.maxInputLength);
	}

	public final void drawBody(Graphics graphics) {
		this.currentMap.paintMap(graphics, 0, this.centerX, this.cameraX2, this.cameraY2);
	}

	public final void drawFooter(Graphics graphics) {
		this.fillOutsideArea(graphics, 0, this.centerX, 0);
	}

	public final void drawTitle(Graphics graphics) {
		this.setClipRegion(graphics, 0, this.centerX);
	}

	public final void drawStatus(Graphics graphics) {
		this.drawCursor(graphics, this.getElapsed(), this.getAdjustedX());
	}

	public final void resetScroll() {
		this.bitmapFlags = null;
		this.menuTop = -1;
		this.bossPhase = 0;
		this.clearPath();
		this.hasBoss = true;
	}

	public final void resetTimers() {
		this.cellFilled = null;
		this.countP = 0;
		this.countQ = 2;
		this.reset();
		this.mapFlag = true;
	}

	public final void resetInput() {
		this.cardsLeft = 0;
		this.visibleCount = 0;
		this.touchInputEnabled = false;
		this.advanceEnabled = false;
		this.clearPath();
		this.fogEnabled = true;
		this.countC = 0;
		this.countD = 0;
		this.countE = 0;
		this.countF = 0;
	}

	public final void markDirty() {
		this.dirty = true;
		this.paused2 = true;
	}

	/**
	 * These assignments run after the whole chain, so they override anything the chained
	 * constructors set for the same fields.
	 */
	public GameScreen() {
		this(false, false, false, false);
		this.gameState = 1;
		this.lives = 1;
		this.pausedFlag = true;
		this.paused2 = false;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false);
		this.finished = false;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
		this(false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		this(false, false, false);
		this.currentState = -1;
		this.gridSrcX = 0;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
		this(false, false, false, false, false, false);
		this.pendingText = null;
		this.pendingIndex = -1;
		this.pendingCount = 0;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
	                  boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false);
		this.bestScore = 0;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		this.scrollStepX = 1;
		this.scrollStepY = 2;
		this.scrollEnabled = true;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
		this.alphaLevel = 255;
		this.extraLines = null;
		this.buttonLabels = null;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
	                  boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
	                  boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2) {
		this(false);
		this.spacing = 10;
	}

	/**
	 * The box starts computeFadeWidth() to the right of clipLeft but keeps the full canvasRight -
	 * clipLeft width.
	 */
	private void drawHighlight(Graphics graphics, int style) {
		drawFramedBox(graphics, this.clipLeft + this.computeFadeWidth(), this.clipTop, this.canvasRight - this.clipLeft, this.areaHeight - this.clipTop, style, 8947848);
	}

	/**
	 * Shows a box for a single string with no extra lines.
	 */
	public final void addTextLine(String text, int value) {
		this.showTextBox(text, (String[]) null, value);
	}

	/**
	 * Size changes are ignored, so screenWidth and screenHeight are not updated here.
	 */
	public final void sizeChanged(int width, int height) {}

	/**
	 * Key repeats are ignored.
	 */
	public final void keyRepeated(int keyCode) {}
}
