/*
 * A Nokia full-screen canvas that holds a paged list of word-wrapped items with a selection
 * cursor, multi-tap text entry, a line-by-line reveal and a fade effect. It also loads resource
 * files: string tables, sprite bundles and per-level tables, and writes game progress into records
 * named "a" and "b". stepState moves between level entries of cellTable, choosing what to do by
 * gameMode and returning the next mode. Layout calls (focusById, flattenItems, updateScrollLayout)
 * must run in that order, because scrolling reads flatItems, flatItemCount and the metrics that
 * setPageMetrics sets. tick runs per frame against clock and the key tests of checkFlagChain,
 * raising needsRedraw whenever something visible changes.
 */
package com.ixtatec.paparazzi;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
	volatile int pauseState;
	private static final int[][] cellTable;
	private static final int[] valueTable;
	private static final int[][] edgeTable;
	private static final String[] imageNames;
	private static final String[] hints;
	private static final String[] labels;
	private Vector commands;
	private int[] highScores;
	private boolean[] flagArray;
	private boolean hasBuffer;
	private String[] detailLines;
	private int[] cellKinds;
	private boolean isMasked;
	private long deadline2;
	private int[] counters;
	private String[] entryTexts;
	private int revealLine;
	private long hintDeadline;
	private int[][] cellGrid;
	private boolean needsRedraw;
	private int[][] flagGrid;
	private boolean caseSensitive;
	private int lineHeight;
	private int[] keyCodes;
	private boolean fullMode;
	private String[] labels2;
	private int selectedLine;
	private String[] activeStrings;
	private int currentIndex;
	private int gameMode;
	private int[] rowCounts;
	private int checkpoint;
	private int[] itemCodes;
	private int count;
	private String[] flatItems;
	private int subState;
	private int levelIndex;
	private int[] bonusTable;
	private int[] anchorY;
	private boolean exitRequested;
	private int[] widths;
	private int[] extraTable;
	private int topMargin;
	private boolean active;
	private boolean isInverted;
	private int extraIndex;
	private int bonusCount;
	private int misses;
	private int firstVisible;
	private int layoutMode;
	private int flags;
	private int bottomEdge;
	private int phase;
	private int lastDiff;
	private int itemCount;
	private int cursorY;
	private int attempts;
	private int flatItemCount;
	private int charIndex;
	private int kills;
	private int bestMoves;
	private int gridWidth;
	private int visibleLines;
	private int deathCount;
	private int lastKeyIndex;
	private int alphaLevel;
	private int cursorTop;
	private int baseY;
	public GameUtils[] sprites;
	public long clock;
	public GameUtils[] cursorSprites;
	public int playerCount;
	public int bestLevel;
	public int[] indexes;
	public boolean dataLoaded;
	public String message;
	public String title;
	public String statusText;
	public boolean inGame;
	public int screenY;
	public int displayValue;
	public int aimY;
	public int aimX;
	public int scrollX;
	public int scrollY;
	GameModel model;
	char[][] glyphRows;
	int[][] bitmapRows;
	Hashtable cacheA;
	byte[] buttonStates;
	Hashtable bitmapCache;
	int stageParam;
	int stageParamExtra;
	int failCount;
	int extraValue;
	int extraState;
	int hintKind;
	int foundCount;
	int hintLevel;
	int dataN;
	int dataO;
	byte[] dataBytes;
	Hashtable cacheC;
	String currentExtra;
	Hashtable cacheD;
	Hashtable cacheE;
	byte[] bytesF;
	byte[] byteBuffer;
	boolean flagK;
	Image titleImage;
	int ammo;
	boolean finished;
	int[] columnMap;
	boolean flagM;
	int[] pointY;
	boolean flagN;
	Image headerIcon;
	String currentSubtitle;
	boolean flagP;
	int currentLevel;
	boolean flagQ;
	Image arrowImage2;
	String[] buttonLabels2;
	boolean flagW;
	Image arrowUpImage;
	int cashBonus;
	boolean bonusFlag;
	boolean flagZ;
	boolean flagAC;
	int counter;
	int phase2;
	int bonusTotal;
	int comboCount2;
	int cursorRow;

	public final void focusById(int id) {
		int left = 2;
		// The metrics are applied once with the default left and top before the per-mode switch,
		// and again with the final values after it.
		int bottom = 126 - getBottomBarHeight();
		setPageMetrics(2, 2, bottom);
		int top = 2;
		switch (layoutMode) {
			case 1:
			case 4:
			case 6:
				if (titleImage != null) {
					top = 2 + titleImage.getHeight() + 2;
				}
				break;
			case 2:
			case 5: {
				int totalLines = 0;
				for (int i = 0; i < itemCount; i++) {
					totalLines += wrapItemText(i).length;
				}
				// Content height is the wrapped line count times lineHeight plus room for two
				// arrow images, e.g. 6 lines of 12 with 5-pixel arrows gives 82.
				int contentHeight = lineHeight * totalLines + 2 * arrowUpImage.getHeight();
				if (headerIcon != null) {
					top = 2 + headerIcon.getHeight();
				}
				// centre the list in the space below the header
				int startAt = top + (bottom - top - contentHeight) / 2;
				// Example with no header: top 2, bottom 110, content 82 gives startAt 2 + 13 = 15,
				// top 15 - 6 = 9 and visibleBottom 15 + 82 + 6 = 103, so bottom becomes 103.
				top = startAt - lineHeight / 2;
				int visibleBottom = startAt + contentHeight + lineHeight / 2;
				// When the padded block would pass the bottom, the bottom is pinned and top is
				// pulled up so the full content height still fits.
				if (visibleBottom > bottom) {
					visibleBottom = bottom;
					top = bottom - contentHeight;
				}
				bottom = visibleBottom;
				if (headerIcon != null) {
					// The list may not start above two thirds of the header height plus 11, e.g. a
					// 30-pixel header forces top to at least 31; without a header the floor is 8.
					int afterHeader = (headerIcon.getHeight() << 1) / 3 + 8 + 3;
					if (top < afterHeader) {
						top = afterHeader;
					}
				} else if (top < 8) {
					top = 8;
				}
				break;
			}
			case 3:
				if (arrowImage2 != null) {
					left = 2 + arrowImage2.getWidth();
				}
				break;
			default:
				break;
		}

		setPageMetrics(left, top, bottom);
		isInverted = false;
		flattenItems();

		// selectedLine becomes the first flattened line whose item code equals id. With no match it
		// keeps its old value.
		for (int i = 0; i < flatItemCount; i++) {
			if (id == itemCodes[findSegment(i)]) {
				selectedLine = i;
				break;
			}
		}

		caseSensitive = true;
		updateScrollLayout();
	}

	/**
	 * Rebuilds flatItems with one entry per wrapped line, storing each item's line count in widths
	 * and the total in flatItemCount. The array grows 5 slots at a time.
	 */
	private void flattenItems() {
		flatItemCount = 0;
		flatItems = new String[5];
		for (int i = 0; i < itemCount; i++) {
			String[] wrapped = wrapItemText(i);
			// widths keeps each item's own line count, while flatItems only has the lines in item
			// order.
			widths[i] = wrapped.length;
			for (int j = 0; j < widths[i]; j++) {
				// The array grows by 5 slots when full, so 7 wrapped lines cause one copy from 5
				// to 10 slots.
				if (flatItemCount >= flatItems.length) {
					String[] bigger = new String[flatItems.length + 5];
					for (int a = 0; a < flatItemCount; a++) {
						bigger[a] = flatItems[a];
					}
					flatItems = bigger;
				}
				flatItems[flatItemCount] = wrapped[j];
				flatItemCount++;
			}
		}
	}
	
	public static String[] readStringTable(String prefix, String suffix) {
		DataInputStream in = GameUtils.openResource(
			new StringBuffer().append(prefix).append(suffix).append(".utf8").toString());
		String[] result;
		try {
			// The table is a signed short count followed by that many UTF strings; a negative
			// count or a short file raises an exception that leads to a null result.
			result = new String[in.readShort()];
			for (int i = 0; i < result.length; i++) {
				result[i] = in.readUTF();
			}
		} catch (Throwable t) {
			try {
				in.close();
				// errors still propagate once the stream is closed
				if (t instanceof Error) {
					throw (Error) t;
				}
			} catch (Exception ex) {
			}
			return null;
		}
		// Even after a full read, a failure while closing the stream makes the method return null.
		try {
			in.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public final void loadBundle(String path, boolean skipEmpty) {
		try {
			DataInputStream in = GameUtils.openResource(path);
			try {
				// The leading int is read only to skip it.
				in.readInt();

				int cursorCount = in.readInt();
				cursorSprites = new GameUtils[cursorCount];
				for (int i = 0; i < cursorCount; i++) {
					String img = in.readUTF();
					// Each cursor image name is read from the stream and loaded with a leading "/"
					// added.
					cursorSprites[i] = GameUtils.loadFontPages(new StringBuffer().append("/").append(img).toString());
				}

				int fontCount = in.readInt();
				indexes = new int[fontCount];
				for (int i = 0; i < fontCount; i++) {
					indexes[i] = in.readInt();
				}

				// Sprite records follow one another in the same stream, so each GameUtils
				// constructor has to consume exactly its own record for the next one to start in
				// the right place.
				sprites = new GameUtils[fontCount];
				for (int i = 0; i < sprites.length; i++) {
					sprites[i] = new GameUtils(in);
					// With skipEmpty, an entry whose index is 0 is still read from the stream to
					// keep the position, and only then dropped.
					if (skipEmpty && indexes[i] == 0) {
						sprites[i] = null;
					}
				}
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Any failure, including I/O, reaches the caller as whatever rethrowUnchecked
			// produces.
			throw rethrowUnchecked(t);
		}
	}

	public final void loadLevelData(String path) {
		try {
			DataInputStream in = GameUtils.openResource(path);
			try {
				in.readInt();

				int levelCount = in.readUnsignedShort();
				bitmapRows = new int[levelCount][];
				cellGrid = new int[levelCount][];
				flagGrid = new int[levelCount][];
				cellKinds = new int[levelCount];
				counters = new int[levelCount];
				rowCounts = new int[levelCount];
				anchorY = new int[levelCount];
				columnMap = new int[levelCount];
				pointY = new int[levelCount];
				extraTable = new int[levelCount];
				bonusTable = new int[levelCount];

				for (int i = 0; i < levelCount; i++) {
					cellKinds[i] = in.readShort();
					counters[i] = in.readShort();
					// The third and fourth shorts are stored as offsets from the first two, e.g. a
					// read of 40 after cellKinds 10 stores 30.
					rowCounts[i] = in.readShort() - cellKinds[i];
					anchorY[i] = in.readShort() - counters[i];
					columnMap[i] = in.readShort();
					pointY[i] = in.readShort();
					extraTable[i] = in.readUnsignedByte();
					bonusTable[i] = in.readUnsignedByte();

					int bitmapCount = in.readUnsignedShort();
					// This local shadows the gridWidth field; both grids get three times the
					// bitmap count minus two cells, e.g. 4 bitmaps give 10 cells, while a count of
					// 0 gives -2 and the array allocation throws.
					int gridWidth = bitmapCount * 3 - 2;

					bitmapRows[i] = new int[bitmapCount];
					cellGrid[i] = new int[gridWidth];
					flagGrid[i] = new int[gridWidth];

					for (int j = 0; j < bitmapRows[i].length; j++) {
						bitmapRows[i][j] = in.readInt();
					}
					for (int j = 0; j < cellGrid[i].length; j++) {
						cellGrid[i][j] = in.readShort();
					}
					for (int j = 0; j < flagGrid[i].length; j++) {
						flagGrid[i][j] = in.readShort();
					}
				}

				// A currentLevel of -1 means no level is selected; otherwise the freshly loaded
				// tables are applied to it at once.
				if (currentLevel != -1) {
					selectIndex(currentLevel, -phase2);
				}
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public final boolean saveSnapshotB(int slot) {
		boolean saved = false;
		// Nothing is written unless data has been loaded.
		if (dataLoaded) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			try {
				// When exitRequested is false, the record is still written, but with no bytes.
				if (exitRequested) {
					out.writeInt(20);
					out.writeBoolean(inGame);
					out.writeUTF(getStatusText());
					out.writeInt(playerCount);
					// A hintKind of 255 stores an empty string instead of the current unit.
					if (hintKind != 255) {
						out.writeUTF(getCurrentUnit());
					} else {
						out.writeUTF("");
					}
					// Each score is paired with the label at the same index, so labels2 must be at
					// least as long as highScores.
					for (int i = 0; i < highScores.length; i++) {
						out.writeInt(highScores[i]);
						out.writeUTF(labels2[i]);
					}
				}
				out.flush();
				// The method's result is whatever writeRecord reports; any exception while writing
				// returns false after the stream is closed.
				saved = writeRecord(baos.toByteArray(), "b");
			} catch (Exception e) {
				try {
					out.close();
				} catch (Exception ex) {
				}
				return false;
			}
			try {
				out.close();
			} catch (Exception ex) {
			}
			return saved;
		}
		return false;
	}

	public final boolean saveSnapshotA(int slot) {
		boolean saved = false;
		if (dataLoaded) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			try {
				if (exitRequested) {
					// The write order is the record format, so any reader must consume the same
					// fields in the same order.
					out.writeInt(135);
					out.writeInt(levelIndex);
					out.writeInt(counter);
					out.writeInt(gameMode);
					out.writeInt(gridWidth);
					out.writeInt(currentIndex);
					out.writeInt(deathCount);
					out.writeInt(count);
					out.writeInt(bestMoves);
					out.writeInt(kills);
					out.writeInt(attempts);
					out.writeInt(bonusCount);
					out.writeInt(misses);
					out.writeInt(scrollX);
					out.writeInt(scrollY);
					out.writeInt(aimX);
					out.writeInt(aimY);
					// Only modes 13, 14 and 15 add a block here; any other mode goes straight on
					// to lastDiff.
					switch (gameMode) {
						case 13 -> {
							out.writeInt(checkpoint);
							out.writeInt(GameUtils.timeMillis);
							writeState(out);
							out.writeBoolean(flagW);
							out.writeInt(failCount);
							GameUtils.writeByteArray(out, dataBytes);
							out.writeBoolean(flagP);
							out.writeInt(cashBonus);
							out.writeInt(comboCount2);
							out.writeInt(bonusTotal);
							out.writeInt(stageParam);
							out.writeInt(stageParamExtra);
						}
						case 14 -> {
							out.writeInt(GameUtils.timeMillis);
							GameUtils.writeByteArray(out, bytesF);
							out.writeInt(foundCount);
							out.writeInt(hintLevel);
							out.writeBoolean(flagK);
						}
						case 15 -> {
							writeState(out);
							out.writeInt(cursorRow);
							GameUtils.writeByteArray(out, buttonStates);
							out.writeInt(ammo);
							out.writeBoolean(bonusFlag);
						}
					}
					out.writeInt(lastDiff);
					out.writeBoolean(finished);
					out.writeBoolean(flagM);
					out.writeBoolean(flagN);
					out.writeInt(dataN);
					out.writeBoolean(flagAC);
					out.writeInt(dataO);
					out.writeBoolean(flagQ);
					writeTable(out, cacheA);
					writeTable(out, bitmapCache);
					writeTable(out, cacheC);
					writeTable(out, cacheD);
					out.writeBoolean(flagZ);
					writeTable(out, cacheE);
					GameUtils.writeByteArray(out, byteBuffer);
				}
				out.flush();
				saved = writeRecord(baos.toByteArray(), "a");
			} catch (Exception e) {
				try {
					out.close();
				} catch (Exception ex) {
				}
				return false;
			}
			try {
				out.close();
			} catch (Exception ex) {
			}
			return saved;
		}
		return false;
	}

	public final int stepState() {
		switch (gameMode) {
			case 13 -> {
				// In mode 13 a run with no failures adds the remaining timer to bestMoves and then
				// falls through to level advance below.
				if (failCount == 0) {
					saveProgress();
					bestMoves += GameUtils.timeMillis;
				} else {
					saveProgress();
					// On a failure the timer is reset from the level's third table column, counter
					// goes back to the checkpoint taken when the level began, and levelIndex is
					// lowered so that the next advance replays this level.
					GameUtils.timeMillis = cellTable[levelIndex][2];
					GameUtils.refreshTimeText();
					counter = checkpoint;
					resetState3();
					count = 1;
					levelIndex--;
					gameMode = 18;
					return 18;
				}
			}
			case 14 -> {
				byte[] result = bytesF;
				if (result != null) {
					// The found bytes are merged into cacheC under the current subtitle, and their
					// length is added to attempts.
					Hashtable data = new Hashtable<>();
					data.put(currentSubtitle, result);
					mergeFlags(cacheC, data);
					attempts += result.length;
				}
				kills += foundCount;
			}
			case 15 -> {
				if (countMarked() != 0) {
					int marked = countMarked();
					int total = buttonStates.length;
					// Example: 8 buttons with 3 marked give deathCount 6, bonusCount +3 and misses
					// +8; the buttons are merged into both cacheD and cacheE.
					deathCount = total - marked + 1;
					bonusCount += marked;
					misses += total;
					byte[] result = buttonStates;
					if (result != null) {
						Hashtable data = new Hashtable<>();
						data.put(currentExtra, result);
						mergeFlags(cacheD, data);
						mergeFlags(cacheE, data);
					}
				} else {
					// With nothing marked the buttons go into cacheE only, and the level is set up
					// to replay through mode 18 as in the mode 13 failure path.
					byte[] result = buttonStates;
					if (result != null) {
						Hashtable data = new Hashtable<>();
						data.put(currentExtra, result);
						mergeFlags(cacheE, data);
					}
					resetSave();
					count = 2;
					levelIndex--;
					gameMode = 18;
					return 18;
				}
			}
		}
		// On the last table entry the end flags are set: flagAC and flagQ when their counters are
		// zero, and flagZ when cacheD's summed size equals cacheE's total size.
		if (levelIndex == cellTable.length - 1) {
			finished = true;
			if (dataN == 0) {
				flagAC = true;
			}
			if (dataO == 0) {
				flagQ = true;
			}
			if (sumTotalSize(cacheD) == totalSize(cacheE)) {
				flagZ = true;
			}
		}
		byte[] state = captureState();
		// The first call sets up a zero-filled buffer of the same length, so any non-zero byte in
		// the captured state counts as a difference.
		if (byteBuffer == null) {
			byteBuffer = new byte[state.length];
		}
		lastDiff = firstMismatch(byteBuffer, state);
		// -1 means the saved buffer already matches the current state, so play advances to the
		// next level.
		if (lastDiff == -1) {
			// From level -1 in demo mode play jumps straight to entry 3 instead of entry 0.
			if (levelIndex == -1 && isDemoMode()) {
				levelIndex = 3;
			} else {
				levelIndex++;
			}
			count = 0;
			GameUtils.timeText = null;
			// Moving past the last entry ends the run: bestLevel takes counter, state is reset and
			// 16 is returned.
			if (levelIndex == cellTable.length) {
				bestLevel = counter;
				resetState();
				return 16;
			} else {
				// The new mode comes from column 0 of the level's row; modes 13 and 14 also load
				// their timer from column 2.
				gameMode = cellTable[levelIndex][0];
				switch (gameMode) {
					case 13 -> {
						GameUtils.timeMillis = cellTable[levelIndex][2];
						GameUtils.refreshTimeText();
						loadLevelInfo();
						resetState3();
						// This checkpoint is what a failed mode 13 run restores counter to.
						checkpoint = counter;
					}
					case 17 -> {
						// Mode 17 starts a new round: gridWidth goes up by one and the per-round
						// statistics are cleared.
						gridWidth++;
						bestMoves = 0;
						kills = 0;
						attempts = 0;
						bonusCount = 0;
						misses = 0;
					}
					case 14 -> {
						GameUtils.timeMillis = cellTable[levelIndex][2];
						GameUtils.refreshTimeText();
						loadCurrentNames();
						resetSave2();
					}
					case 15 -> {
						loadCurrentStrings();
						resetSave();
					}
					case 19 -> {
						flagN = true;
					}
				}
				return gameMode;
			}
		} else {
			// While the state differs, each call copies only the first differing byte into
			// byteBuffer and returns 18, so repeated calls close the gap one byte at a time.
			byte[] state2 = captureState();
			if (byteBuffer == null) {
				byteBuffer = new byte[state2.length];
			}
			int index = firstMismatch(byteBuffer, state2);
			byteBuffer[index] = state2[index];
			gameMode = 18;
			return 18;
		}
	}

	public final void tick() {
		int i;
		// Key 21 confirms by itself, while keys 14 and 5 confirm only when flag bit 0 or 1 is set;
		// during a reveal, the first confirm ends the reveal instead of selecting.
		if ((checkFlagChain(21) || (checkFlagChain(14) || checkFlagChain(5)) && (flags & 3) != 0) && title != null) {
			if (!isMasked) {
				setFocusIndex(selectedLine);
			} else {
				isMasked = false;
				needsRedraw = true;
			}
		}
		// Outside text entry (flag bits 2 and 3 clear), key 22 backs out when there is a status
		// label.
		if ((flags & 12) == 0 && checkFlagChain(22) && statusText != null) {
			setFocusIndex(-1);
		}
		if (checkFlagChain(16) || checkFlagChain(8)) {
			moveSelection(1);
		}
		if (checkFlagChain(15) || checkFlagChain(2)) {
			moveSelection(-1);
		}
		// Flag bits 2 and 3 select text entry, where keys edit the text instead of moving the
		// list.
		if ((flags & 12) != 0) {
			boolean dirty = false;
			if (checkFlagChain(10)) {
				caseSensitive = !caseSensitive;
			}
			if (checkFlagChain(22)) {
				if (getTextLength() <= 0) {
					setFocusIndex(-1);
				} else {
					removeLastChar();
				}
				dirty = true;
			}
			for (i = 0; i < keyCodes.length; i++) {
				if (checkFlagChain(keyCodes[i])) {
					if (activeStrings[i].length() > 0) {
						if (i == lastKeyIndex) {
							// Pressing the same key again cycles through its characters and
							// replaces the last one, e.g. a 3-character key pressed four times
							// shows indexes 0, 1, 2, 0.
							charIndex = (charIndex + 1) % activeStrings[i].length();
							removeLastChar();
							appendChar(activeStrings[i].charAt(charIndex));
						} else {
							charIndex = 0;
							// A different key appends a new character, but at 12 characters the
							// last one is first removed, so the length stays at 12.
							if (getTextLength() >= 12) {
								removeLastChar();
							}
							appendChar(activeStrings[i].charAt(charIndex));
						}
						// A key with a single character never arms cycling, so each press appends
						// again.
						if (activeStrings[i].length() <= 1) {
							lastKeyIndex = -1;
						} else {
							lastKeyIndex = i;
						}
					}
					dirty = true;
				}
			}
			if (dirty) {
				flattenItems();
				updateScrollLayout();
				// Any edit re-wraps the text and restarts a one-second window; once clock passes
				// it, the next press of the same key appends instead of cycling.
				hintDeadline = clock + 1000;
			}
			if (clock > hintDeadline) {
				lastKeyIndex = -1;
				charIndex = 0;
				needsRedraw = true;
			}
		}
		if (active) {
			setFocusIndex(-2);
			active = false;
		}
		// When deadline2 expires, active is set, and the next tick calls setFocusIndex(-2), one
		// tick after expiry.
		if (deadline2 > -1 && deadline2 < clock) {
			active = true;
			deadline2 = -1;
		}
		// alphaLevel moves one step per tick, down to 0 when not inverted and a buffer exists, or
		// up to 8 in full mode when inverted.
		if (!isInverted) {
			if (hasBuffer && alphaLevel > 0) {
				alphaLevel--;
				needsRedraw = true;
			}
		} else if (fullMode && alphaLevel < 8) {
			alphaLevel++;
			needsRedraw = true;
		}
		if (isMasked) {
			// Reveals the current line two characters per tick, then moves to the next line. The
			// effect ends after the last of flatItemCount lines.
			phase = phase + 2;
			// flatItems[revealLine] must exist, so the reveal only makes sense while revealLine is
			// below flatItemCount.
			if (phase >= flatItems[revealLine].length()) {
				phase = 0;
				revealLine++;
				if (revealLine >= flatItemCount) {
					isMasked = false;
				}
			}
			needsRedraw = true;
		}
	}

	private void updateScrollLayout() {
		int arrowSpace = 2 * arrowUpImage.getHeight();
		int listHeight = bottomEdge - topMargin - arrowSpace;
		// Example: bottomEdge 103, topMargin 9 and 5-pixel arrows give a list height of 84, so
		// 12-pixel lines show 7.
		visibleLines = listHeight / lineHeight;
		// Capping at flatItemCount keeps flatItemCount - visibleLines non-negative for the clamp below.
		if (visibleLines > flatItemCount) {
			visibleLines = flatItemCount;
		}
		int fullHeight = listHeight + arrowSpace;
		if ((flags & 2) == 0) {
			firstVisible = selectedLine - visibleLines / 2;
		} else {
			firstVisible = selectedLine;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		if (firstVisible > flatItemCount - visibleLines) {
			firstVisible = flatItemCount - visibleLines;
		}
		// Visible lines are centred in the full height including the arrows, e.g. 9 + (94 - 84) /
		// 2 = 14.
		baseY = topMargin + (fullHeight - visibleLines * lineHeight) / 2;
		int targetLine = findSegment(selectedLine);
		cursorTop = -1;
		int trackY = baseY;
		for (int j = firstVisible; j < firstVisible + visibleLines; j++) {
			// cursorTop becomes the top of the selected item's first visible line, and cursorY the
			// bottom of its last one, so a wrapped item is boxed as a whole.
			if (targetLine == findSegment(j) && cursorTop == -1) {
				cursorTop = trackY;
			}
			trackY += lineHeight;
			if (targetLine == findSegment(j)) {
				cursorY = trackY;
			}
		}
		// In flag modes 4 and 8, both labels switch on whether detailLines[1] has any text.
		if (flags == 4 || flags == 8) {
			if (detailLines[1].length() >= 1) {
				title = buttonLabels2[14];
			} else {
				title = null;
			}
			if (detailLines[1].length() > 0) {
				statusText = buttonLabels2[13];
			} else {
				statusText = buttonLabels2[11];
			}
		}
		needsRedraw = true;
	}

	private void moveSelection(int dir) {
		// With flag bit 0 clear the selection moves one wrapped line; with it set, it jumps to the
		// nearest line of a different item, wrapping at both ends.
		if ((flags & 1) == 0) {
			setScroll(selectedLine + dir);
		} else {
			int candidate = selectedLine;
			int next = selectedLine;
			while (true) {
				// Adding flatItemCount keeps the remainder non-negative when dir is -1.
				next = (next + dir + flatItemCount) % flatItemCount;
				if (findSegment(next) != findSegment(candidate)) {
					break;
				}
				// When every line belongs to the same item, the search comes back to the start and
				// the selection does not move.
				if (candidate == next) {
					return;
				}
			}
			setScroll(next);
		}
	}
}
