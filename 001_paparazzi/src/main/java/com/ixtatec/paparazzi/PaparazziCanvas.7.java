/*
 * This canvas runs a game as a sequence of stages drawn from the static stages table, and
 * advanceStage picks the next one. It dispatches on stage type 13, 14 or 15 to fold per-stage
 * counters into episode and overall totals and into keyed byte tables of marks, and returns 18 to
 * repeat a stage and 16 once the table is exhausted. saveGameState writes the stage position, the
 * counters and those tables into record "a", and saveSettings writes the music flag, player, score
 * and high scores into record "b". Other methods read path curves, map layers and raw media from
 * resources, play tracks, and draw the map and items offset by the camera position.
 */
package com.ixtatec.paparazzi;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
	/**
	 * Volatile, so a write from one thread is seen by another thread without extra locking.
	 */
	volatile boolean running;

	private static final int[] valueTable;

	// Each row: stage type, unused here, countdown in ms applied when the stage starts.
	private static final int[][] stages;

	private static final int[][] layoutTable;

	private static final int[] flagTable;

	private static final String[] nameTable;

	private static final boolean featureFlag;

	public static final String appName;

	public static final String appVersion;

	public static final String SKIN_PATH_2;

	public static final String baseUrl;

	public static final String meteorPath;

	public static final String SKIN_PATH_3;

	private Object syncObject;

	public int screenWidth;

	private static Image cachedImage;

	private static Image overlayImage;

	static String currentText;

	/**
	 * Static: reset from column 2 of the stage row whenever a type 13 or 14 stage starts, and
	 * added to episodeBonus when a type 13 stage ends with foundCount at 0.
	 */
	static int countdownMs;

	private int[][] pathCurveX;

	private Vector lines;

	private boolean[] itemVisible;

	private char[][] summaryLines;

	private int marginX;

	private int marginY;

	private int[] pathTop;

	private int stageIndex;

	private String[] menuItems;

	private int[][] pathCurveY;

	private int[] highScores;

	private int episodePoints;

	private String[] labels;

	private BitmapFont primaryLayer;

	private int mismatchIndex;

	private String[] messages;

	private BitmapFont secondaryLayer;

	private int missCount;

	private int failureKind;

	private String[] highScoreNames;

	private int stageType;

	private int[] pathWidth;

	private int[] pathHeight;

	private int episodeBonus;

	private int[] pathFlags;

	private int[] pathKind;

	private int[] sequence;

	private int stageCheckpoint;

	private int[] pathLeft;

	private int scrollY;

	private String[] titleParts;

	private int episodeIndex;

	private int scrollX;

	/**
	 * Both save methods write fields only while this is true; otherwise they store an empty
	 * record.
	 */
	private boolean hasProgress;

	private boolean soundOn;

	private int attemptCount;

	private int episodeItems;

	private int episodeHits;

	private int episodeShots;

	private int animTick;

	private int maxLineLength;

	private int musicTrack;

	public BitmapFont[] layers;

	public Player musicPlayer;

	public byte[][] mediaData;

	public BitmapFont[] spriteSheets;

	public int playerScore;

	public BitmapFont tileMap;

	public String[] mimeTypes;

	public String statusMessage;

	public String[] mediaPaths;

	public int[] layerTypes;

	public boolean musicEnabled;

	public boolean persistEnabled;

	public int cameraY;

	public int viewY;

	public int resultCheckpoint;

	public int viewTop;

	public int cameraX;

	public int viewX;

	BitmapFont keyMap;

	Hashtable collectedMarks;

	boolean captured;

	byte[] photoData;

	byte[] foundItems;

	Hashtable outcomeTable;

	Image panelImage;

	int hintLevel;

	int stageMisses;

	int stageHints;

	int streak;

	int bestStreak;

	int foundCount;

	int selectedOption;

	int avatarIndex;

	int stagePoints;

	int stageBonus;

	int totalMisses;

	int totalHints;

	int[] pathAnchorY;

	Hashtable sceneTable;

	String[] itemNames;

	String photoKey;

	byte[] itemColumns;

	Image iconImage;

	Hashtable capturedPhotos;

	byte[] itemRows;

	int[][] pathTimes;

	BitmapFont bodyFont;

	Hashtable seenPhotos;

	byte[] sceneItems;

	byte[] progressSnapshot;

	boolean hintUsed;

	BitmapFont animSet;

	boolean bonusFound;

	String sceneName;

	BitmapFont itemSprites;

	int[] hintCosts;

	boolean summaryReady;

	String bonusKey;

	boolean sceneCleared;

	BitmapFont cursorSprite;

	boolean lastStageReached;

	int[] pathAnchorX;

	boolean comboAchieved;

	int timeCentis;

	boolean endingReached;

	String sceneKey;

	boolean noMisses;

	boolean noHints;

	int shotCount;

	boolean allCaptured;

	String[] texts;

	int targetIndex;

	int activePath;

	int actionCode;

	int checkpoint;

	public PaparazziCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7,
			boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15,
			boolean z16, boolean z17, boolean z18) {
		// Delegates to the sixteen-flag constructor with every flag false, whatever values are
		// passed here.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
	}

	public final void playMusic(int track) {
		// Unlike playSound, this remembers the track in musicTrack and sets actionCode to -1; the
		// open player is closed first so one track plays at a time.
		this.actionCode = -1;
		this.closePlayer();
		this.musicTrack = track;
		this.playTrack(track, 0);
	}

	public final void playSound(int track) {
		// Leaves musicTrack as it was, so the remembered music track is kept while this sound
		// plays.
		this.actionCode = 1600;
		this.closePlayer();
		this.playTrack(track, 0);
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void sizeChanged(int w, int h) {
	}

	public static int packTriple(int high, int middle, int low) {
		// Middle and low are not masked, so a low value wider than 16 bits spills into the middle
		// byte; packTriple(1, 2, 3) gives 0x01020003.
		return high << 24 | middle << 16 | low;
	}

	public static int packItemPair(int high, int low) {
		// For example packItemPair(2, 5) gives 0x00020005, which is 131077.
		return high << 16 | low;
	}

	// Smooth wave over a period of 2048 steps, ranging from 0 to 1024.
	public static int easeWave(int phase) {
		// Masking with 0x7ff wraps any phase, negatives included, into 0..2047. Phase 0 gives abs
		// 1024 and 1024*1024*1024 >> 20 = 1024; phase 512 gives 512*512*2048 >> 20 = 512; phase
		// 1024 gives 0.
		int abs = Math.abs((phase & 0x7ff) - 1024);
		return abs * abs * (3072 - (abs << 1)) >> 20;
	}

	public static void loadCountdown(DataInputStream stream) {
		try {
			countdownMs = stream.readInt();
			// The time text is refreshed as soon as it is read.
			updateTimeText();
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	public final void loadClock(DataInputStream stream) {
		try {
			// Reads in the same order that saveClock writes: elapsed hundredths first, then the
			// active path index.
			this.timeCentis = stream.readInt();
			this.activePath = stream.readInt();
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	public final void saveClock(DataOutputStream stream) {
		try {
			stream.writeInt(this.timeCentis);
			stream.writeInt(this.activePath);
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	public final void drawView(Graphics graphics) {
		// Subtracting the camera from the view origin scrolls the whole scene opposite to camera
		// movement.
		this.drawScene(graphics, this.viewOffsetX(), this.viewOffsetY());
	}

	public final void drawMap(Graphics graphics) {
		this.tileMap.draw(graphics, 0, this.viewTop, this.cameraX, this.cameraY);
	}

	public final void addLine(String line) {
		this.lines.addElement(line);
		// maxLineLength tracks the longest added line, counted in characters rather than pixels.
		this.maxLineLength = Math.max(line.length(), this.maxLineLength);
	}

	public static int[] emptyBounds() {
		// The extremes are inverted so that the first min or max taken against any real point
		// replaces them; the order is left, top, right, bottom, as in makeBounds.
		return new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
	}

	public static int[] makeBounds(int left, int top, int right, int bottom) {
		return new int[] { left, top, right, bottom };
	}

	public final int currentHintCost() {
		// Levels past the end reuse the last cost; with three costs, hintLevel 5 reads index 2.
		return this.hintCosts[Math.min(this.hintLevel, this.hintCosts.length - 1)];
	}

	public final int packedLevel() {
		// Bits 16 to 23 of the packed progress; for 0x00030042 this gives level 3, and packedValue
		// gives 0x42, which is 66.
		return this.packedProgress() >> 16 & 0xff;
	}

	public final int packedValue() {
		return this.packedProgress() & 0xffff;
	}

	private int currentTileIndex() {
		// Hundredths divided by 100 give whole seconds, so the frame advances once a second; 250
		// hundredths with 4 frames selects frame 2.
		return this.timeCentis / 100 % this.animSet.frameCount;
	}

	public final String getTitle() {
		return this.titleParts[1];
	}

	private int titleLength() {
		return this.titleParts[1].length();
	}

	public final int viewOffsetX() {
		return this.viewX - this.cameraX;
	}

	public final int viewOffsetY() {
		// viewTop is added because drawMap places the map that many pixels down the screen.
		return this.viewY + this.viewTop - this.cameraY;
	}

	public final void resetAll() {
		this.actionCode = -1;
		// Setting musicTrack to -1 leaves no track remembered after the player is closed.
		this.musicTrack = -1;
		this.closePlayer();
	}

	public final void resetMapFrame() {
		this.tileMap.frame = 0;
	}

	public final void attachCursor() {
		this.cursorSprite.attach(this);
	}

	public final void saveAll() {
		this.saveSettings(-1);
		this.saveGameState(-1);
	}

	private final void drawItems(Graphics graphics, int x, int y) {
		// A sceneItems entry of 0 marks an empty slot; other values are 1-based sprite frames, so
		// frame value minus one is drawn.
		int length = this.sceneItems.length;
		for (int i = 0; i < length; i++) {
			if (this.sceneItems[i] != 0 && this.itemVisible[i]) {
				byte column = this.itemColumns[i];
				byte row = this.itemRows[i];
				// Grid cell times tile size gives a map pixel, then the camera is subtracted;
				// column 3 with 16-pixel tiles, x 0 and cameraX 10 draws at 38.
				int drawX = column * this.tileMap.width + x - this.cameraX;
				int drawY = row * this.tileMap.height + y - this.cameraY;
				this.itemSprites.drawFrame(graphics, drawX, drawY, this.sceneItems[i] - 1, 0);
			}
		}
	}

	// Clears every cell of the erasable layers whose tile is mapped by one of the given keys.
	final void clearMatchingCells(byte[] keys, int from, int to) {
		// Indexed by cell value, so every tile value found in the keyed keyMap rows is flagged
		// once.
		boolean[] matched = new boolean[256];
		int columns = this.keyMap.width;
		for (; from < to; from++) {
			byte key = keys[from];
			for (int i = 0; i < columns; i++) {
				// Each key names a keyMap row, and every column of that row contributes a tile
				// value to match.
				matched[this.keyMap.cellAt(i, key)] = true;
			}
		}
		// Value 0 is excluded so cells that are already empty are never cleared and redrawn again.
		matched[0] = false;
		int[] layerTypes = this.layerTypes;
		for (int i = 0; i < layerTypes.length; i++) {
			// Only layers of type 0 are edited; other layer types keep their cells.
			if (layerTypes[i] == 0) {
				BitmapFont layer = this.layers[i];
				int width = layer.width;
				int height = layer.height;
				for (int y = 0; y != height; y++) {
					for (int x = 0; x != width; x++) {
						if (matched[layer.cellAt(x, y)]) {
							if (x >= 0 && y >= 0 && x < layer.width && y < layer.height) {
								layer.cells[x + y * layer.width] = 0;
							}
							int tileWidth = this.tileMap.width;
							int tileHeight = this.tileMap.height;
							// Each cleared cell is refreshed in tileMap and its pixel rectangle
							// invalidated; cell (2, 1) with 16 by 16 tiles invalidates 32, 16 to
							// 48, 32.
							this.tileMap.refreshCell(x, y);
							this.invalidateRect(x * tileWidth, y * tileHeight, (x + 1) * tileWidth,
									(y + 1) * tileHeight);
						}
					}
				}
			}
		}
	}

	public final void loadPaths(String path) {
		try {
			DataInputStream stream = openResource(path);
			try {
				// The leading int of the path resource is read and discarded.
				stream.readInt();
				int count = stream.readUnsignedShort();
				this.pathTimes = new int[count][];
				this.pathCurveX = new int[count][];
				this.pathCurveY = new int[count][];
				this.pathLeft = new int[count];
				this.pathTop = new int[count];
				this.pathWidth = new int[count];
				this.pathHeight = new int[count];
				this.pathAnchorX = new int[count];
				this.pathAnchorY = new int[count];
				this.pathFlags = new int[count];
				this.pathKind = new int[count];
				for (int i = 0; i < count; i++) {
					this.pathLeft[i] = stream.readShort();
					this.pathTop[i] = stream.readShort();
					// The stream holds the right and bottom edges, stored here as sizes; left 10
					// and right 50 give width 40.
					this.pathWidth[i] = stream.readShort() - this.pathLeft[i];
					this.pathHeight[i] = stream.readShort() - this.pathTop[i];
					this.pathAnchorX[i] = stream.readShort();
					this.pathAnchorY[i] = stream.readShort();
					this.pathFlags[i] = stream.readUnsignedByte();
					this.pathKind[i] = stream.readUnsignedByte();
					int keyCount = stream.readUnsignedShort();
					// Three curve points per key, minus the missing ends.
					int pointCount = keyCount * 3 - 2;
					this.pathTimes[i] = new int[keyCount];
					this.pathCurveX[i] = new int[pointCount];
					this.pathCurveY[i] = new int[pointCount];
					for (int j = 0; j < this.pathTimes[i].length; j++) {
						this.pathTimes[i][j] = stream.readInt();
					}
					for (int j = 0; j < this.pathCurveX[i].length; j++) {
						this.pathCurveX[i][j] = stream.readShort();
					}
					for (int j = 0; j < this.pathCurveY[i].length; j++) {
						this.pathCurveY[i][j] = stream.readShort();
					}
				}
				// A path restored through loadClock is started again with the saved elapsed
				// hundredths negated.
				if (this.activePath != -1) {
					this.startPath(this.activePath, -this.timeCentis);
				}
			} finally {
				stream.close();
			}
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	public final void loadLayers(String path, boolean dropErasable) {
		try {
			DataInputStream stream = openResource(path);
			try {
				stream.readInt();
				int sheetCount = stream.readInt();
				this.spriteSheets = new BitmapFont[sheetCount];
				for (int i = 0; i < sheetCount; i++) {
					String name = stream.readUTF();
					// Each sheet name is loaded as an absolute resource path by prefixing "/".
					this.spriteSheets[i] = BitmapFont.load(new StringBuffer().append("/").append(name).toString());
				}
				int layerCount = stream.readInt();
				this.layerTypes = new int[layerCount];
				for (int i = 0; i < layerCount; i++) {
					this.layerTypes[i] = stream.readInt();
				}
				this.layers = new BitmapFont[layerCount];
				for (int i = 0; i < layerCount; i++) {
					this.layers[i] = new BitmapFont(stream);
					// The layer is still read from the stream before being dropped, so the layers
					// after it start at the right byte.
					if (dropErasable && this.layerTypes[i] == 0) {
						this.layers[i] = null;
					}
				}
			} finally {
				stream.close();
			}
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	public final void buildFoundSummary() {
		// Width left for the text after an 8-pixel margin, the icon and another 20 pixels.
		int maxWidth = this.screenWidth - 8 - this.iconImage.getWidth() - 20;
		String ellipsis = this.texts[27];
		StringBuffer buffer = new StringBuffer();
		// Each pass appends one more name and rewraps the whole list, ending in the ellipsis text
		// unless it is the last name. Only wraps of three lines or fewer are kept, so once the
		// list overflows, summaryLines keeps the last shorter version that ends in the ellipsis.
		for (int i = 0; i < this.foundCount; i++) {
			if (i != 0) {
				buffer.append(", ");
			}
			buffer.append(this.itemNames[this.foundItems[i]]);
			String suffix;
			if (i == this.foundCount - 1) {
				suffix = "";
			} else {
				suffix = ellipsis;
			}
			char[][] wrapped = this.wrapText(this.bodyFont,
					new StringBuffer().append(buffer.toString()).append(suffix).toString().toCharArray(), maxWidth,
					null);
			if (wrapped.length <= 3) {
				this.summaryLines = wrapped;
			}
		}
		this.summaryReady = true;
	}

	final void commitStage() {
		// The combo counts if either the current or the best streak reached 3.
		if (Math.max(this.streak, this.bestStreak) >= 3) {
			this.comboAchieved = true;
		}
		this.totalMisses += this.stageMisses;
		this.totalHints += this.stageHints;
		// The mark buffer is looked up under sceneName with keyMap.height as its length, and each
		// item index in the marked range is set to 1 in it.
		byte[] marks = getOrCreateBuffer(this.collectedMarks, this.sceneName, this.keyMap.height);
		byte[] foundItems = this.foundItems;
		int i = this.foundCount;
		int marked = this.countMarked();
		for (; i < marked; i++) {
			marks[foundItems[i]] = 1;
		}
		// The bonus outcome is merged as a single byte, 1 if found and 0 if not, under bonusKey.
		if (this.bonusKey != null) {
			Hashtable bonus = new Hashtable();
			if (!this.bonusFound) {
				bonus.put(this.bonusKey, new byte[] { 0 });
			} else {
				bonus.put(this.bonusKey, new byte[] { 1 });
			}
			mergeMarks(this.outcomeTable, bonus);
		}
	}

	/**
	 * Returns the type of the stage now active; 18 means a stage is repeated or progress changed,
	 * and 16 means no stages remain.
	 */
	public final int advanceStage() {
		switch (this.stageType) {
		case 13:
			if (this.foundCount == 0) {
				this.commitStage();
				// The remaining countdown becomes bonus for the episode.
				this.episodeBonus += countdownMs;
				break;
			}
			// While targets are left (foundCount counts those still to find), the stage's countdown and
			// checkpoint are restored and the search is reset before repeating it.
			this.commitStage();
			countdownMs = stages[this.stageIndex][2];
			updateTimeText();
			this.checkpoint = this.stageCheckpoint;
			this.resetSearch();
			this.failureKind = 1;
			// Stepping back one stage and returning type 18 means the next call, which takes the
			// default branch, increments stageIndex back onto this same stage.
			this.stageIndex--;
			this.stageType = 18;
			return 18;
		case 14: {
			byte[] sceneItems = this.sceneItems;
			if (sceneItems != null) {
				Hashtable marks = new Hashtable();
				marks.put(this.sceneKey, sceneItems);
				mergeMarks(this.sceneTable, marks);
				this.episodeItems += sceneItems.length;
			}
			this.episodePoints += this.stagePoints;
			break;
		}
		case 15: {
			if (this.countCaptured() != 0) {
				int hits = this.countCaptured();
				int length = this.photoData.length;
				// For 5 photos with 3 hits this gives missCount 3.
				this.missCount = length - hits + 1;
				this.episodeHits += hits;
				this.episodeShots += length;
				byte[] photoData = this.photoData;
				if (photoData != null) {
					Hashtable marks = new Hashtable();
					marks.put(this.photoKey, photoData);
					mergeMarks(this.capturedPhotos, marks);
					mergeMarks(this.seenPhotos, marks);
				}
				break;
			}
			// With nothing captured, the photo data only counts as seen, then the photo is reset
			// and the stage is repeated as failure kind 2.
			byte[] photoData = this.photoData;
			if (photoData != null) {
				Hashtable marks = new Hashtable();
				marks.put(this.photoKey, photoData);
				mergeMarks(this.seenPhotos, marks);
			}
			this.resetPhoto();
			this.failureKind = 2;
			this.stageIndex--;
			this.stageType = 18;
			return 18;
		}
		default:
			break;
		}
		// The perfect-run flags are only evaluated when the final stage ends.
		if (this.stageIndex == stages.length - 1) {
			this.lastStageReached = true;
			if (this.totalMisses == 0) {
				this.noMisses = true;
			}
			if (this.totalHints == 0) {
				this.noHints = true;
			}
			// allCaptured needs the set bytes across capturedPhotos to equal the total length of
			// all arrays in seenPhotos.
			if (countSetBytes(this.capturedPhotos) == totalLength(this.seenPhotos)) {
				this.allCaptured = true;
			}
		}
		byte[] progress = this.buildProgress();
		if (this.progressSnapshot == null) {
			// On first use the snapshot is zero-filled with the same length as the progress bytes.
			this.progressSnapshot = new byte[progress.length];
		}
		this.mismatchIndex = firstMismatch(this.progressSnapshot, progress);
		// -1 means no byte differs from the snapshot, so the game moves to the next stage.
		if (this.mismatchIndex == -1) {
			// In demo mode, starting from -1 jumps straight to stage 3 instead of stage 0.
			if (this.stageIndex == -1 && isDemoMode()) {
				this.stageIndex = 3;
			} else {
				this.stageIndex++;
			}
			this.failureKind = 0;
			currentText = null;
			if (this.stageIndex != stages.length) {
				this.stageType = stages[this.stageIndex][0];
				switch (this.stageType) {
				case 13:
					countdownMs = stages[this.stageIndex][2];
					updateTimeText();
					this.prepareSearch();
					this.resetSearch();
					// Saving the checkpoint lets a repeat of this stage restore it.
					this.stageCheckpoint = this.checkpoint;
					break;
				case 14:
					countdownMs = stages[this.stageIndex][2];
					updateTimeText();
					this.prepareScene();
					this.resetScene();
					break;
				case 15:
					this.preparePhoto();
					this.resetPhoto();
					break;
				case 17:
					// Type 17 opens a new episode and zeroes the per-episode totals.
					this.episodeIndex++;
					this.episodeBonus = 0;
					this.episodePoints = 0;
					this.episodeItems = 0;
					this.episodeHits = 0;
					this.episodeShots = 0;
					break;
				case 19:
					this.endingReached = true;
					break;
				default:
					break;
				}
				return this.stageType;
			}
			// Reaching stages.length means every stage has been played.
			this.resultCheckpoint = this.checkpoint;
			this.finishGame();
			return 16;
		}
		// Only the first differing byte is copied into the snapshot per call, so if buildProgress
		// keeps returning the same bytes, two differing bytes give two returns of 18 before a
		// later call advances the stage.
		byte[] latest = this.buildProgress();
		if (this.progressSnapshot == null) {
			this.progressSnapshot = new byte[latest.length];
		}
		int changed = firstMismatch(this.progressSnapshot, latest);
		this.progressSnapshot[changed] = latest[changed];
		this.stageType = 18;
		return 18;
	}

	public final boolean saveGameState(int slot) {
		// Without persistence nothing is written and false is returned.
		if (this.persistEnabled) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			boolean saved = false;
			try {
				try {
					if (this.hasProgress) {
						// 135 leads the record, and the field order below is the record layout, so
						// any reader must consume the fields in exactly this order.
						stream.writeInt(135);
						stream.writeInt(this.stageIndex);
						stream.writeInt(this.checkpoint);
						stream.writeInt(this.stageType);
						stream.writeInt(this.episodeIndex);
						stream.writeInt(this.attemptCount);
						stream.writeInt(this.missCount);
						stream.writeInt(this.failureKind);
						stream.writeInt(this.episodeBonus);
						stream.writeInt(this.episodePoints);
						stream.writeInt(this.episodeItems);
						stream.writeInt(this.episodeHits);
						stream.writeInt(this.episodeShots);
						stream.writeInt(this.cameraX);
						stream.writeInt(this.cameraY);
						stream.writeInt(this.viewX);
						stream.writeInt(this.viewY);
						// Only the active stage type's extra fields follow, so the layout depends
						// on the saved stageType.
						switch (this.stageType) {
						case 13:
							stream.writeInt(this.stageCheckpoint);
							stream.writeInt(countdownMs);
							this.saveClock(stream);
							stream.writeBoolean(this.bonusFound);
							stream.writeInt(this.foundCount);
							writeBytes(stream, this.foundItems);
							stream.writeBoolean(this.hintUsed);
							stream.writeInt(this.hintLevel);
							stream.writeInt(this.stageMisses);
							stream.writeInt(this.stageHints);
							stream.writeInt(this.streak);
							stream.writeInt(this.bestStreak);
							break;
						case 14:
							stream.writeInt(countdownMs);
							writeBytes(stream, this.sceneItems);
							stream.writeInt(this.stagePoints);
							stream.writeInt(this.stageBonus);
							stream.writeBoolean(this.sceneCleared);
							break;
						case 15:
							this.saveClock(stream);
							stream.writeInt(this.targetIndex);
							writeBytes(stream, this.photoData);
							stream.writeInt(this.shotCount);
							stream.writeBoolean(this.captured);
							break;
						default:
							break;
						}
						stream.writeInt(this.mismatchIndex);
						stream.writeBoolean(this.lastStageReached);
						stream.writeBoolean(this.comboAchieved);
						stream.writeBoolean(this.endingReached);
						stream.writeInt(this.totalMisses);
						stream.writeBoolean(this.noMisses);
						stream.writeInt(this.totalHints);
						stream.writeBoolean(this.noHints);
						writeTable(stream, this.collectedMarks);
						writeTable(stream, this.outcomeTable);
						writeTable(stream, this.sceneTable);
						writeTable(stream, this.capturedPhotos);
						stream.writeBoolean(this.allCaptured);
						writeTable(stream, this.seenPhotos);
						writeBytes(stream, this.progressSnapshot);
					}
					stream.flush();
					// Any exception while writing is swallowed, leaving saved false.
					saved = saveRecord(buffer.toByteArray(), "a");
				} finally {
					stream.close();
				}
			} catch (Exception e) {
			}
			return saved;
		}
		return false;
	}

	public final boolean saveSettings(int slot) {
		if (this.persistEnabled) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			boolean saved = false;
			try {
				try {
					if (this.hasProgress) {
						// 20 leads the settings record.
						stream.writeInt(20);
						stream.writeBoolean(this.musicEnabled);
						stream.writeUTF(this.getPlayerName());
						stream.writeInt(this.playerScore);
						// 255 means no avatar is chosen, and an empty string is stored in its
						// place.
						if (this.avatarIndex != 255) {
							stream.writeUTF(this.getAvatarName());
						} else {
							stream.writeUTF("");
						}
						// Scores and names are written in pairs, so highScoreNames needs at least
						// as many entries as highScores.
						for (int i = 0; i < this.highScores.length; i++) {
							stream.writeInt(this.highScores[i]);
							stream.writeUTF(this.highScoreNames[i]);
						}
					}
					stream.flush();
					saved = saveRecord(buffer.toByteArray(), "b");
				} finally {
					stream.close();
				}
			} catch (Exception e) {
			}
			return saved;
		}
		return false;
	}

	public final boolean loadMedia(String path, String type, int index) {
		try {
			// Path and type are recorded even if reading the resource fails.
			this.mediaPaths[index] = path;
			this.mimeTypes[index] = type;
			byte[][] mediaData = this.mediaData;
			byte[] data = null;
			try {
				InputStream stream = openResource(path);
				try {
					Vector chunks = new Vector();
					int filled = 0;
					// The resource is read into 1 KB chunks, and each full chunk is moved to the
					// vector before a fresh one is started.
					byte[] chunk = new byte[1024];
					int read = 0;
					do {
						filled += read;
						if (filled == 1024) {
							filled = 0;
							chunks.addElement(chunk);
							chunk = new byte[1024];
						}
						read = stream.read(chunk, filled, 1024 - filled);
					} while (read > 0);
					int size = chunks.size();
					// A 2500-byte resource gives two full chunks and 452 bytes left over, so
					// 2*1024 + 452 bytes are allocated.
					byte[] bytes = new byte[(size << 10) + filled];
					for (int i = 0; i < size; i++) {
						System.arraycopy((byte[]) chunks.elementAt(i), 0, bytes, i << 10, 1024);
					}
					if (filled > 0) {
						System.arraycopy(chunk, 0, bytes, size << 10, filled);
					}
					data = bytes;
				} finally {
					stream.close();
				}
			} catch (Exception e) {
			}
			// A failed read stores null but still returns true; false comes only from a failure
			// outside the read, such as an index past the arrays.
			mediaData[index] = data;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
