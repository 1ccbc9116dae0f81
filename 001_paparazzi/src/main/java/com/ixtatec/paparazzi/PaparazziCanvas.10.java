/*
 * Runs the game on its own thread as a loop of 50 ms frames. Each frame it applies any queued
 * command code, copies the key states under keyLock, and then, under updateLock, either advances a
 * numbered state machine or runs a slice of the startup loading steps. The state machine takes a
 * forced pendingState or the current state's per-frame logic, which covers menus, play states 13,
 * 14 and 15, online requests and timed waits. It then follows pass-through states to a final one,
 * handles the state being left, picks a screen for the new state and calls applyState. After
 * updating, the frame repaints, honours pause requests by waiting on the canvas monitor, and
 * sleeps out the rest of the frame.
 */
package com.ixtatec.paparazzi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A GameCanvas that also implements Runnable, so run below is the body of the game thread, and
 * that thread keeps running while running is true.
 */
public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {

	volatile boolean running;

	/**
	 * Pause handshake read at the end of each frame: 1 makes the loop rebuild buffers, set 2 and
	 * wait on this object; 3 rebuilds buffers and returns to 0.
	 */
	volatile int pauseRequest;

	private static final int[] INT_CONSTANTS;

	private static final String[] STRING_CONSTANTS;

	private static final int[][] INT_TABLE;

	private static final String[] STRING_TABLE;

	private static final int[][] LAYOUT_TABLE;

	private static final int[] OFFSETS;

	private static final String[] MENU_LABELS;

	private static final String[] MENU_KEYS;

	private static final String[] CHARACTER_IMAGES;

	private static final String[] LEVEL_NAMES;

	private static final String[] RESOURCE_NAMES;

	private static final boolean DEBUG;

	public static final String SKIN_PATH_3;

	public static final String CONFIG_TEXT_1;

	public static final String CONFIG_TEXT_2;

	public static final String CONFIG_TEXT_3;

	public static final String SKIN_PATH_1;

	public static final String CONFIG_TEXT_4;

	public static final String CONFIG_TEXT_5;

	public static final String SKIN_PATH_2;

	public static final String SKIN_PATH_4;

	public static final int SOUND_COUNT;

	/**
	 * Monitor held for the whole state update or loading slice of each frame.
	 */
	private Object updateLock;

	public int screenHeight;

	public int screenWidth;

	private static int[] palette;

	private static int[] fadeSteps;

	private static Image skinImage4;

	private static Image speechTipImage;

	private static Image skinImage1;

	private static Image skinImage3;

	private static Image skinImage2;

	private static Image overlayImage;

	private static int overlayAnchor;

	public static boolean hidden;

	static String timeText;

	static Image photoImage;

	/**
	 * Remaining play time in milliseconds; updateTimeText turns it into timeText.
	 */
	static int countdownMs;

	private int[][] grid;

	private Vector commands;

	private StringBuffer textBuffer;

	private Image[] images;

	/**
	 * Ordered ids of the loading steps still to run; loadStep indexes into it, and the array is
	 * set to null once every step has run.
	 */
	private short[] loadSteps;

	private boolean[] cellFlags;

	private Thread thread;

	private char[][] textLines;

	private int loadStep;

	private int menuCursor;

	/**
	 * Three debug text slots: slot 0 shows frames per second, slot 1 free memory and slot 2 total
	 * memory; a null slot is switched off.
	 */
	private char[][] debugLines;

	private int[] menuItemIds;

	private int levelIndex;

	private String[] menuItems;

	/**
	 * Ranking scores kept in descending order; inserting a new score uses indices 0 to 4, so at
	 * least five entries are needed.
	 */
	private int[] highScores;

	private int fame;

	private String[] menuTitles;

	private BitmapFont menuFont;

	private int savedMenuIndex;

	private String[] helpLines;

	private BitmapFont smallFont;

	private int stage;

	private int stageStep;

	private String[] highScoreNames;

	private int gameMode;

	private int[] itemCounts;

	private int money;

	private int[] rowOffsets;

	private int[] columnOffsets;

	private int huntProgress;

	private int[] menuValues;

	private int selectedRow;

	private int scrollOffset;

	private int avatarIndex;

	private boolean saveEnabled;

	private boolean pauseRequested;

	private int[] textWidths;

	private boolean scoreChanged;

	private int characterIndex;

	/**
	 * Number of the state the machine is in; previousState keeps the one before the latest change.
	 */
	private int currentState;

	private int previousState;

	private int photoCount;

	private int storyCount;

	private int awardCount;

	private int menuOffset;

	/**
	 * Queued command: -1 means none, 0 and 1 toggle the debug slots, and any higher value indexes
	 * the commands vector.
	 */
	private int pendingCommand;

	private int frameCounter;

	public int failureState;

	public BitmapFont[] layers;

	public long stateStartTime;

	public Player musicPlayer;

	public byte[][] soundData;

	public BitmapFont textFont;

	public BitmapFont[] labelSprites;

	public int returnState;

	public int savedScore;

	/**
	 * successState, failureState and cancelState are filled in just before an online request, and
	 * the wait state 52 then leads to one of them.
	 */
	public int successState;

	public int retryState;

	/**
	 * A non-zero value replaces the current state's own per-frame logic for one frame and is then
	 * reset to 0.
	 */
	public int pendingState;

	public BitmapFont map;

	public BitmapFont debugFont;

	public long frameTime;

	public boolean debugMode;

	public String[] soundTypes;

	public String playerName;

	public String headerText;

	public boolean fullVersion;

	public String messageText;

	public String[] soundPaths;

	public int[] layerFlags;

	public boolean soundEnabled;

	public boolean settingsLoaded;

	public int cameraY;

	public int currentTrack;

	public int cursorDy;

	public int cameraDx;

	public int cameraDy;

	public int cursorY;

	public int finalScore;

	public int viewTop;

	public int cursorDx;

	public int cameraX;

	public int pendingTrack;

	public int cursorX;

	int cancelState;

	BitmapFont labelTable;

	char[][] charLines;

	char[] hintChars;

	Hashtable photoTable;

	boolean restoreEditor;

	Image hudCameraImage;

	/**
	 * Guards keyStates, which is copied and aged once per frame.
	 */
	Object keyLock;

	byte[] clipsTaken;

	String editorMapPath;

	/**
	 * Label indices of the targets; the first targetCount entries are still to be photographed,
	 * and found ones are moved behind them.
	 */
	byte[] targetOrder;

	Hashtable storyTable;

	Image dollarImage;

	String bonusImagePath;

	byte[][] cellMasks;

	long inputDelayUntil;

	/**
	 * Points taken off for a shot that hits no target.
	 */
	int missPenalty;

	Image arrowUpImage;

	int hintCount;

	Image arrowDownImage;

	int levelHintCount;

	Image awardCheckImage;

	int missCount;

	int streak;

	int bestStreak;

	int targetCount;

	int headerHeight;

	int targetX;

	int targetY;

	int handX;

	int handY;

	/**
	 * Signed wobble amplitude of the hint hand; its sign follows whether the hand points down or
	 * up.
	 */
	int handWave;

	/**
	 * Milliseconds left in the hint hand's glide; it is kept at 1 or more so that it can always
	 * divide.
	 */
	int handTimer;

	/**
	 * Index of the chosen language; 255 means none has been chosen.
	 */
	int languageIndex;

	int foundCount;

	int comboLevel;

	int bonusCount;

	int eventCount;

	int[] sceneYs;

	Hashtable contactTable;

	Image clockImage;

	String[] labelStrings;

	String editorScenesPath;

	byte[] cellColumns;

	Image editorHeadImage;

	Hashtable awardTable;

	byte[] cellRows;

	int[][] clips;

	BitmapFont headerFont;

	Hashtable eventTable;

	/**
	 * One byte per search cell, set to 1 once that cell has been found.
	 */
	byte[] cellsFound;

	Image handImage;

	byte[] unlockFlags;

	Image handDownImage;

	int[] timelineMarks;

	String inputName;

	Image handUpImage;

	Image menuPaperImage;

	boolean restoreHunt;

	String inputPassword;

	String huntMapPath;

	BitmapFont bonusSprite;

	boolean bonusFound;

	Image menuPaperTopImage;

	String labelTablePath;

	BitmapFont checkSprite;

	Image newspaperImage;

	Image filmRollImage;

	String bonusSpritePath;

	BitmapFont reflexSprite;

	boolean newTargetPending;

	String huntScenesPath;

	BitmapFont bodyFont;

	boolean restoreSearch;

	Image characterImage;

	BitmapFont onlineClient;

	String labelStringsPath;

	boolean introShown;

	Image deskImage;

	int[] sceneXs;

	boolean huntTutorialShown;

	String searchMapPath;

	Image logoSideImage;

	Image logoMiddleImage;

	/**
	 * Position on the current scene's timeline, compared against -1000, 1001 and the last timeline
	 * mark.
	 */
	int timelinePos;

	boolean searchTutorialShown;

	String cellDataPath;

	boolean editorTutorialShown;

	Image starImage;

	String[] languageCodes;

	boolean bonusUnlocked;

	/**
	 * Milliseconds during which the result of the last editor shot stays on screen; no new shot is
	 * taken while it is above 0.
	 */
	int feedbackTimer;

	Image editorStripImage;

	boolean awardShown;

	Image editorStrip2Image;

	Image editorStrip3Image;

	Image editorImage;

	Image char1Image;

	String[] texts;

	/**
	 * Per-key state codes, 23 entries; bit 4 marks a key carried over from an earlier frame.
	 */
	int[] keyStates;

	int sceneTimeMin;

	Image char2Image;

	/**
	 * Copy of keyStates taken at the start of each frame, so the whole frame reads one consistent
	 * set of key states.
	 */
	int[] frameKeyStates;

	int sceneTimeMax;

	Image char3Image;

	String[] languageNames;

	Image char4Image;

	boolean askLanguage;

	int clipIndex;

	Image splashImage;

	int sceneIndex;

	Image avatarImage;

	/**
	 * Milliseconds since the photo flash began, advanced by 50 each frame while a photo is
	 * showing.
	 */
	int flashTimer;

	int targetLimit;

	int inputTimeout;

	int splashColor;

	int score;

	/**
	 * The frame loop keeps time in frameTime. timer and frame count the frames drawn in each
	 * second for debug slot 0. Once running turns false, the MIDlet is told it is destroyed.
	 */
	public final void run() {
		// Done before frameTime is taken, so the time it takes is not counted against the first
		// frame.
		prepareRun();
		frameTime = System.currentTimeMillis();
		long timer = System.currentTimeMillis();
		int frame = 0;
		while (running) {
			// A queued command runs once, at the start of a frame and before input and state
			// handling.
			if (pendingCommand != -1) {
				if (pendingCommand == 0) {
					// Toggles the frame-rate slot: it is filled with a placeholder when empty and
					// cleared when set.
					debugLines[0] = (debugLines[0] == null ? "N/A".toCharArray() : null);
				} else if (pendingCommand == 1) {
					// Free and total memory share one toggle, so both slots always switch on and
					// off together.
					debugLines[2] = debugLines[1] = (debugLines[2] == null ? "N/A".toCharArray() : null);
				} else {
					// Each code is tested in its own if, and the effect of each code depends on
					// currentState where it reads one.
					String str = (String) commands.elementAt(pendingCommand);
					// Finishes the current play state at once. For 13, each remaining target pays
					// 100, so 4 left gives 400. For 14, every cell is marked found. For 15, the
					// remaining clips are marked taken at 200 each.
					if (str.equals("#9989")) {
						switch (currentState) {
						case 13:
							addPoints(targetCount * 100);
							targetCount = 0;
							break;
						case 14:
							// Making foundCount equal to the number of cells is the condition
							// state 14 uses to end the round.
							foundCount = cellMasks.length;
							for (int i = 0; i < cellsFound.length; ++i) {
								cellsFound[i] = 1;
							}
							break;
						case 15:
							for (int i = clipIndex; i < clipsTaken.length; ++i) {
								clipsTaken[i] = 1;
							}
							// Worked example: 5 clips with clipIndex 2 gives (5 - 2) * 200 = 600
							// points, and clipIndex then points past the last clip.
							addPoints((clips.length - clipIndex) * 200);
							clipIndex = clips.length;
							break;
						}
					}
					// Cuts play short: states 13 and 14 get 5000 ms left on the clock, and state
					// 15 skips to the end of its clips.
					if (str.equals("#9988")) {
						switch (currentState) {
						case 13:
						case 14:
							countdownMs = 5000;
							updateTimeText();
							break;
						case 15:
							clipIndex = clips.length;
							break;
						}
					}
					if (str.equals("#9987")) {
						// 300000 ms is five minutes of play time; the time text is refreshed so
						// the change shows at once.
						countdownMs = 300000;
						updateTimeText();
					}
					if (str.equals("#3000")) {
						playerName = "";
					}
					// Deletes every record store and then ends the app. A store that fails to
					// delete is skipped, so the others are still removed.
					if (str.equals("#4444")) {
						String[] names = RecordStore.listRecordStores();
						if (names != null) {
							for (int i = 0; i < names.length; i++) {
								try {
									RecordStore.deleteRecordStore(names[i]);
								} catch (Exception e) {
								}
							}
						}
						saveEnabled = false;
						Main.instance.destroyApp(false);
					}
					// Adds or removes 1000 points, marks the score as changed and redraws the
					// footer with the new value.
					if (str.equals("#7788")) {
						addPoints(1000);
						scoreChanged = true;
						setFooter(formatNumber(textFont, score));
					}
					if (str.equals("#8877")) {
						addPoints(-1000);
						scoreChanged = true;
						setFooter(formatNumber(textFont, score));
					}
					if (str.equals("#7799")) {
						debugMode = !debugMode;
					}
					// Widens the target limit to the full target list and rebuilds the order and
					// the wrapped text.
					if (str.equals("#2221")) {
						targetLimit = targetOrder.length;
						initOrder();
						wrapText();
					}
					if (str.equals("#2222")) {
						shuffleOrder();
						wrapText();
					}
					// Jumps the current scene's timeline to 1001, but only when a scene is
					// selected and its timeline has not yet reached 1001.
					if (str.equals("#9966")) {
						if (sceneIndex != -1 && timelinePos < 1001) {
							selectScene(sceneIndex, 1001);
						}
					}
				}
				// Cleared after handling, so the same command never runs twice.
				pendingCommand = -1;
			}
			synchronized (keyLock) {
				// keep this frame's key states, then drop released keys and mark the rest as held
				System.arraycopy(keyStates, 0, frameKeyStates, 0, 23);
				for (int i = 0; i < 23; i++) {
					// Codes 7, 3 and 6 are dropped to 0 for the next frame, and any other non-zero
					// code gains bit 4. For example, code 1 becomes 5 and then stays 5.
					if (keyStates[i] == 7 || keyStates[i] == 3 || keyStates[i] == 6)
						keyStates[i] = 0;
					else if (keyStates[i] != 0)
						keyStates[i] |= 4;
				}
			}
			synchronized (updateLock) {
				try {
					// Before loading finishes, this branch is skipped and the else branch runs
					// loading steps instead.
					if (isLoaded()) {
						// Counts down 50 ms per frame; for example 120 goes to 70, then 20, then
						// -30, and resetAll runs on the third frame.
						if (inputTimeout > 0) {
							inputTimeout -= 50;
							if (inputTimeout <= 0) {
								resetAll();
							}
						}
						int nextState;
						// A pause request comes before everything else. In play states 13 to 15 it
						// leads to state 12. In any other state it calls resetAll and falls
						// through to the normal state handling.
						checkState: {
							if (pauseRequested) {
								pauseRequested = false;
								switch (currentState) {
								case 13:
								case 14:
								case 15:
									nextState = 12;
									break checkState;
								default:
									resetAll();
									break;
								}
							}
							// Zero means nothing is forced, so the current state's own logic
							// decides.
							nextState = pendingState;
							if (nextState == 0) {
								switch (currentState) {

								// Startup state: it reads the language list, the settings record
								// and the saved-game record, picks fonts, sizes the sound tables,
								// registers the command codes and moves on to 60.
								case 1: {
									resetState();
									initCaches();
									String[] langs = readStringArray("/langs", "");
									if (langs != null) {
										// Entries alternate between name and code, so 6 entries
										// give 3 languages; with an odd count the last entry is
										// ignored by the integer division.
										int count = langs.length / 2;
										languageNames = new String[count];
										languageCodes = new String[count];
										for (int i = 0; i < count; i++) {
											languageNames[i] = langs[i << 1];
											languageCodes[i] = langs[(i << 1) + 1];
										}
									} else {
										// With no language list there is one language with an
										// empty code, and both arrays share that single array.
										languageNames = languageCodes = new String[] { "" };
									}
									if (!hasMultipleLanguages()) {
										BitmapFont.init(Main.instance);
									}
									// Settings record layout: format number 20, sound flag, player
									// name, saved score, language code, then a score and name pair
									// for each ranking entry. A record with another format number
									// is ignored, and a read error resets the settings.
									byte data[] = loadRecord("b");
									if (data != null) {
										DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
										try {
											if (dis.readInt() == 20) {
												setSoundEnabled(dis.readBoolean());
												playerName = dis.readUTF();
												savedScore = dis.readInt();
												String code = dis.readUTF();
												// A saved code that matches no listed language
												// leaves the language unchanged.
												for (int i = 0; i < languageCodes.length; ++i) {
													if (languageCodes[i].equals(code)) {
														setLanguage(i);
														break;
													}
												}
												for (int i = 0; i < highScores.length; i++) {
													highScores[i] = dis.readInt();
													highScoreNames[i] = dis.readUTF();
												}
											}
										} catch (IOException ex) {
											resetSettings();
										} catch (RuntimeException ex) {
											resetSettings();
										} finally {
											try {
												dis.close();
											} catch (Exception ex) {
											}
										}
									}
									settingsLoaded = true;
									// Saved-game record, format number 135. It holds common
									// fields, then a block that depends on gameMode, then flags,
									// tables and unlock bytes. Each read must match the order in
									// which the values were written.
									data = loadRecord("a");
									if (data != null) {
										DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
										try {
											if (dis.readInt() == 135) {
												levelIndex = dis.readInt();
												score = dis.readInt();
												gameMode = dis.readInt();
												avatarIndex = dis.readInt();
												characterIndex = dis.readInt();
												stage = dis.readInt();
												stageStep = dis.readInt();
												money = dis.readInt();
												fame = dis.readInt();
												photoCount = dis.readInt();
												storyCount = dis.readInt();
												awardCount = dis.readInt();
												cameraX = dis.readInt();
												cameraY = dis.readInt();
												cursorX = dis.readInt();
												cursorY = dis.readInt();
												// Cursor and camera velocities are not stored, so
												// every restore starts at rest.
												cursorDx = 0;
												cursorDy = 0;
												cameraDx = 0;
												cameraDy = 0;
												// State 13 reads layer state before initHunt and
												// scene state after it. State 14 reads layer state
												// before initSearch and its found cells after it.
												// State 15 calls initEditor before reading its scene
												// state and clips.
												switch (gameMode) {
												case 13:
													huntProgress = dis.readInt();
													readLayerState(dis);
													initHunt();
													readSceneState(dis);
													bonusFound = dis.readBoolean();
													targetCount = dis.readInt();
													targetOrder = readBytes(dis);
													restoreHunt = dis.readBoolean();
													hintCount = dis.readInt();
													levelHintCount = dis.readInt();
													missCount = dis.readInt();
													streak = dis.readInt();
													bestStreak = dis.readInt();
													break;
												case 14:
													readLayerState(dis);
													initSearch();
													cellsFound = readBytes(dis);
													foundCount = dis.readInt();
													comboLevel = dis.readInt();
													restoreSearch = dis.readBoolean();
													break;
												case 15:
													initEditor();
													readSceneState(dis);
													clipIndex = dis.readInt();
													clipsTaken = readBytes(dis);
													feedbackTimer = dis.readInt();
													restoreEditor = dis.readBoolean();
													break;
												}
												savedMenuIndex = dis.readInt();
												introShown = dis.readBoolean();
												huntTutorialShown = dis.readBoolean();
												searchTutorialShown = dis.readBoolean();
												bonusCount = dis.readInt();
												editorTutorialShown = dis.readBoolean();
												eventCount = dis.readInt();
												bonusUnlocked = dis.readBoolean();
												photoTable = readTable(dis);
												storyTable = readTable(dis);
												contactTable = readTable(dis);
												awardTable = readTable(dis);
												awardShown = dis.readBoolean();
												eventTable = readTable(dis);
												unlockFlags = readBytes(dis);
											}
										} catch (IOException ex) {
											// If a read fails partway, the partly restored values
											// are thrown away by resetting the state and
											// rebuilding the caches.
											resetState();
											initCaches();
										} catch (RuntimeException ex) {
											resetState();
											initCaches();
										} finally {
											try {
												dis.close();
											} catch (Exception ex) {
											}
										}
									}
									settingsLoaded = true;
									// 255 means no language has been chosen yet
									boolean noLanguage = languageIndex == 255;
									// The language question is only armed when there is more than
									// one language to choose from.
									if (hasMultipleLanguages()) {
										askLanguage = noLanguage;
									}
									loadSharedImages();
									bodyFont = getFontForStyle(1);
									textFont = getFontForStyle(0);

									setFontPair(textFont, bodyFont);

									debugFont = textFont;
									// Sound tables have one slot per sound. A track number of -1
									// means no current or pending track.
									int soundCount = SOUND_COUNT;
									musicPlayer = null;
									soundPaths = new String[soundCount];
									soundTypes = new String[soundCount];
									soundData = new byte[soundCount][];
									currentTrack = -1;
									pendingTrack = -1;

									addLine("#9989");
									addLine("#9988");
									addLine("#9987");
									addLine("#3000");
									addLine("#4444");

									addLine("#7788");
									addLine("#8877");
									addLine("#7799");
									// 60 is a pass-through state: it resolves to 55, which shows
									// screen 9 and waits until inputDelayUntil.
									nextState = 60;
									addLine("#9966");

									addLine("#2221");
									addLine("#2222");

									setScreen(1);
								}
									break;

								// Menu states: the menu is updated every frame and, once
								// confirmed, its result becomes the next state; until then 0 keeps
								// the current state.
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
									updateMenu();
									if (isMenuConfirmed()) {
										nextState = getMenuResult();
										break;
									}
									nextState = 0;
									break;

								// Play state 13: the photo flash, a pause key, cursor and timer
								// movement, the hint hand, the end check, hint requests and shots.
								case 13:
									if (isPhotoShowing()) {
										// While the flash is between 1100 and 1500 ms, the photo's
										// box is invalidated on the map every frame. The screen y
										// is moved into map space by viewTop.
										if (1100 <= flashTimer && flashTimer < 1500) {
											int halfW = photoImage.getWidth() / 2 + 1;
											int halfH = photoImage.getHeight() / 2 + 1;
											int x = getPhotoCenterX();
											int y = getPhotoCenterY();
											map.invalidate(x - halfW, y - halfH - viewTop, x + halfW, y + halfH - viewTop);
										}
										// A full repaint happens only on the frames where the
										// flash crosses 100 ms or 1500 ms. For example, 80
										// becoming 130 crosses 100 and triggers one.
										int previous = flashTimer;
										flashTimer += 50;
										if (previous < 100 && 100 <= flashTimer || previous < 1500 && 1500 <= flashTimer) {
											repaintAll();
										}
									}
									// Key 22 opens the pause state 12, except during the early
									// stage.
									if (!isEarlyStage() && isKeyDown(22)) {
										nextState = 12;
										break;
									}
									if (!isPhotoShowing()) {
										moveCursor(50);
										reduceTimer(50);
										if (handImage != null) {
											// ease the hint hand towards its target while it wobbles
											int previous = handTimer + 1;
											handTimer = Math.max(1, handTimer - 50);
											int remaining = handTimer;
											int oldX = handX;
											int oldY = handY;
											// The wave is a time-based smooth value scaled by
											// handWave and divided by 1024 through the shift.
											int wave = smoothWave((int) System.currentTimeMillis()) * handWave >> 10;
											// Each frame closes the fraction remaining/previous of
											// the gap. With handTimer 2000 and handX 200 aiming at
											// 100, the timer becomes 1950 and handX becomes 100 +
											// 100 * 1950 / 2001 = 197. Once the timer sits at 1,
											// the gap halves each frame.
											handX = targetX + (handX - targetX) * remaining / previous;
											handY = targetY + wave + (handY - targetY - wave) * remaining / previous;
											// Only the hand's old rectangle is repainted, and only
											// if the hand actually moved.
											if (oldX != handX || oldY != handY) {
												repaintArea(oldX, oldY, oldX + handImage.getWidth(), oldY + handImage.getHeight());
											}
										}
										scrollBy(50);
										tickCountdown(50);
										// The round ends when no targets remain or the clock has
										// run out; 85 then resolves through advanceState.
										if (targetCount == 0 || isTimeUp()) {
											nextState = 85;
											break;
										}
										setTimeText(timeText);
										// A hint costs points and counts towards both hint totals.
										// It then picks a random remaining target and sends the
										// hand from the cursor towards that target's tile.
										if (newTargetPending) {
											addPoints(-getHintCost());
											setFooter(formatNumber(textFont, score));
											levelHintCount++;
											hintCount++;
											if (handImage != null) {
												repaintArea(handX, handY, handX + handImage.getWidth(), handY + handImage.getHeight());
											}
											Random random = new Random(frameTime);
											// The shift keeps the random value non-negative before
											// the modulo. targetCount is above 0 here, because a
											// count of 0 ended the round above.
											byte label = targetOrder[(random.nextInt() >>> 1) % targetCount];
											// Column 0 of the label's row in labelTable gives the
											// tile id. The first cell holding it, in a layer whose
											// flag is 0, becomes the hand's target.
											int tileId = labelTable.cellAt(0, label);
											int[] flags = layerFlags;
											findTarget: for (int layer = 0; layer < flags.length; layer++) {
												if (flags[layer] == 0) {
													BitmapFont tiles = layers[layer];
													int columns = tiles.width;
													int rows = tiles.height;
													for (int row = 0; row != rows; row++) {
														for (int col = 0; col != columns; col++) {
															if (tiles.cellAt(col, row) == tileId) {
																int[] rect = map.cellRect(col, row, layer);
																targetX = (rect[0] + rect[2]) / 2;
																targetY = (rect[1] + rect[3]) / 2;
																break findTarget;
															}
														}
													}
												}
											}
											// Targets in the lower half of the map get the
											// downward hand, raised by its own height so it ends
											// above the target, and the wobble sign is flipped.
											if (targetY >= map.totalHeight / 2) {
												handImage = handDownImage;
												targetY -= handImage.getHeight();
												handWave = -map.height;
											} else {
												handImage = handUpImage;
												handWave = map.height;
											}
											// The target and the hand's start are both shifted to
											// centre the hand image; the hand starts on the cursor
											// and glides for 2000 ms.
											targetX -= handImage.getWidth() / 2;
											handX = cursorX - handImage.getWidth() / 2;
											handY = cursorY - handImage.getHeight() / 2;
											handTimer = 2000;
											newTargetPending = false;
										}
										// Keys 21 and 14 take a photo and dismiss any hint hand.
										if (isKeyDown(21) || isKeyDown(14)) {
											handImage = null;

											// While the bonus is not yet found and target 0 is in
											// view, the shot claims the bonus; otherwise it is
											// checked against the remaining targets.
											if (bonusFound || !isTargetInView(0)) {
												BitmapFont view = map;
												int[] cursorRect = getCursorRect();
												// The cursor rectangle becomes a range of cells. The
												// right and bottom edges use -1 because they are
												// exclusive, so a span of 0 to 32 with 16-wide cells
												// covers columns 0 and 1 only.
												int startCol = cursorRect[0] / view.width;
												int endCol = (cursorRect[2] - 1) / view.width;
												int startRow = cursorRect[1] / view.height;
												int endRow = (cursorRect[3] - 1) / view.height;
												int[] flags = layerFlags;
												boolean hit = false;
												search: for (int layer = 0; layer < flags.length; layer++) {
													if (flags[layer] != 0) {
														continue;
													}
													BitmapFont tiles = layers[layer];
													for (int row = startRow; row <= endRow; row++) {
														for (int col = startCol; col <= endCol; col++) {
															int tileId = tiles.cellAt(col, row);
															int found = -1;
															if (tileId != 0) {
																int columns = labelTable.width;
																// A tile matches a target if any column of that
																// target's labelTable row holds the tile id; only
																// the first targetCount entries, the targets still
																// open, are searched.
																match: for (int t = 0; t < targetCount; t++) {
																	byte label = targetOrder[t];
																	for (int c = 0; c < columns; c++) {
																		if (labelTable.cellAt(c, label) == tileId) {
																			found = t;
																			break match;
																		}
																	}
																}
															}
															// A matching tile counts only if its cell rectangle
															// actually overlaps the cursor rectangle.
															if (found != -1 && rectsIntersect(cursorRect, map.cellRect(col, row, layer))) {
																targetCount--;
																showLabel(labelSprites[0], labelTable.cellAt(0, targetOrder[found]) - 1,
																		labelStrings[targetOrder[found]]);
																if (found != targetCount) {
																	// move the photographed target behind the remaining ones
																	byte label = targetOrder[found];
																	// Worked example: order [a,b,c,d], count now 3 and
																	// found 1. The copy gives [a,c,d,d], and the last
																	// slot then takes b, giving [a,c,d,b].
																	System.arraycopy(targetOrder, found + 1, targetOrder, found, targetCount - found);
																	targetOrder[targetCount] = label;
																}
																markTiles(targetOrder, targetCount, targetCount + 1);
																wrapText();
																hit = true;
																break search;
															}
														}
													}
												}
												// A miss ends the streak, keeping the best one so
												// far, shows the miss text and takes missPenalty off
												// the score. A hit extends the streak and pays 100.
												if (!hit) {
													missCount++;
													bestStreak = Math.max(streak, bestStreak);
													streak = 0;
													showLabel(null, 0, texts[26]);
													addPoints(-missPenalty);
													setFooter(formatNumber(textFont, score));
													setScrollText(formatNumber(textFont, -missPenalty), getScoreTextX(), getScoreTextY());
													playSound(3);
												} else {
													streak++;
													addPoints(100);
													setScrollText(formatNumber(textFont, 100), getScoreTextX(), getScoreTextY());
													setFooter(formatNumber(textFont, score));
													playSound(2);
												}
											} else {
												// A bonus shot pays 500 and sets bonusFound, so
												// later shots go to the target search.
												showLabel(bonusSprite, 0, texts[32]);
												bonusFound = true;
												addPoints(500);
												setScrollText(formatNumber(textFont, 500), getScoreTextX(), getScoreTextY());
												setFooter(formatNumber(textFont, score));
												playSound(2);
											}
										}
									}
									nextState = 0;
									break;

								// Play state 13's counterpart for cells: it ends in 86 when time
								// runs out or every cell has been found, and key 22 opens the
								// pause state 12.
								case 14:
									moveCursor(50);
									reduceTimer(50);
									tickCountdown(50);
									if (!isTimeUp()) {
										setTimeText(timeText);
										if (foundCount != cellMasks.length) {
											if (isKeyDown(21) || isKeyDown(14)) {
												int cellCount = cellsFound.length;
												boolean cellFound = false;
												// The shot finds the first unfound cell that
												// contains the cursor point. With 16 by 16 cells,
												// column 3 and row 2 cover x from 48 to 63 and y
												// from 32 to 47.
												for (int i = 0; i < cellCount; ++i) {
													if (cellsFound[i] == 0) {
														byte col = cellColumns[i];
														byte row = cellRows[i];
														int w = map.width;
														int x = col * w;
														int h = map.height;
														int y = row * h;
														if (cursorX >= x && cursorY >= y && cursorX < x + w && cursorY < y + h) {
															cellsFound[i] = 1;
															foundCount++;
															setPendingText("" + foundCount + "/" + cellCount);
															repaintArea(x, y, x + w, y + h);
															cellFound = true;
															break;
														}
													}
												}
												// A miss sets comboLevel to 2 and shows the combo
												// text only when the level changes. A hit pays
												// comboLevel * 10 and then raises it, so hits after
												// a miss pay 20, 30, 40.
												if (!cellFound) {
													if (comboLevel != 2) {
														comboLevel = 2;
														setScrollText(texts[28], 0, 0);
													}
													playSound(3);
												} else {
													int points = comboLevel * 10;
													addPoints(points);
													setScrollText(formatNumber(textFont, points), 0, 0);
													comboLevel++;
													playSound(2);
												}
												setFooter(formatNumber(textFont, score));
											}
											if (!isKeyDown(22)) {
												nextState = 0;
												break;
											}
											nextState = 12;
											break;
										}
										nextState = 86;
										break;
									}
									nextState = 86;
									break;

								// Play state 15 steps through clips: each clip's scene plays along
								// its timeline, and one photo per clip can be scored.
								case 15: {
									int previousPos = timelinePos;
									// The state ends only once the last feedback has expired and
									// every clip is done.
									if (feedbackTimer <= 0 && clipIndex >= clips.length) {
										nextState = 87;
										break;
									}
									moveCursor(50);
									scrollBy(50);
									reduceTimer(50);
									// When the timeline climbs past -1000, the cursor is drawn at
									// its old spot and then set to the current scene's point.
									if (clipIndex < clips.length && previousPos < -1000 && -1000 <= timelinePos) {
										drawCursor(this, cursorX, cursorY);
										setCursor(sceneXs[sceneIndex], sceneYs[sceneIndex]);
									}
									if (feedbackTimer <= 0) {
										// A clip is over when there are no timeline marks or the
										// position has passed the last mark.
										boolean end = !(timelineMarks != null && timelinePos <= timelineMarks[timelineMarks.length - 1]);
										if (end) {
											// After the last clip the state stays put, and the
											// next frame's check above moves on to 87.
											clipIndex++;
											if (clipIndex >= clips.length) {
												nextState = 0;
												break;
											}
											selectScene(clipIndex, 5000);
										}
										if (isKeyDown(21) || isKeyDown(14)) {
											BitmapFont font = textFont;
											int y = screenHeight / 2;
											// A shot pays 200 only if this clip has not been taken
											// yet and the target is in view, using the margin -10.
											if (clipIndex >= 0 && clipsTaken[clipIndex] != 1 && isTargetInView(-10)) {
												setScrollText(formatNumber(textFont, 200), y - font.totalHeight, y);
												addPoints(200);
												setFooter(formatNumber(textFont, score));
												clipsTaken[clipIndex] = 1;
												playSound(2);
											} else {
												setScrollText(texts[26], y - font.totalHeight, y);
												playSound(3);
											}
											// 3000 ms of feedback is 60 frames, during which no
											// shot is taken; when it runs out the screen is fully
											// repainted.
											feedbackTimer = 3000;
										}
									} else {
										feedbackTimer -= 50;
										if (feedbackTimer <= 0) {
											repaintAll();
										}
									}
									if (isKeyDown(22)) {
										nextState = 12;
										break;
									}
									nextState = 0;
									break;
								}

								// Quit state; unknown states also lead here through the default
								// case.
								case 20:
									stopMusic();
									Main.instance.destroyApp(false);
									nextState = 0;
									break;

								case 24:
									nextState = 3;
									openUrl(getCatalogUrl());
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
									updateMenu();
									if (!isMenuConfirmed()) {
										nextState = 0;
										break;
									}
									nextState = getMenuResult();
									break;

								// Online requests store where the wait state 52 should lead on
								// success, failure or cancel, start the call with this canvas
								// passed along, and enter 52.
								case 34: {
									String name = inputName;
									String password = inputPassword;
									successState = 35;
									failureState = 36;
									cancelState = 36;
									nextState = 52;
									onlineClient.login(name, password, this);
								}
									break;

								case 38: {
									int selection = getSelection();
									successState = 39;
									failureState = 40;
									cancelState = 37;
									onlineClient.fetchPage(selection, null, this);
									nextState = 52;
								}
									break;

								case 41:
									successState = 42;
									failureState = 43;
									cancelState = 27;
									onlineClient.loadRanking(null, 0, this);
									nextState = 52;
									break;

								case 44: {
									// A saved score of 0 or more is submitted in place of the
									// final score.
									int submitted = savedScore > -1 ? savedScore : finalScore;
									successState = 45;
									failureState = 46;
									cancelState = 46;
									onlineClient.submitScore(submitted, "", this);
									nextState = 52;
								}
									break;

								case 47:
									openUrl(getLobbyUri());
									nextState = 27;
									break;

								case 48:
									successState = 49;
									failureState = 50;
									cancelState = 27;
									nextState = 52;
									onlineClient.requestInfo(this);
									break;

								// Timed screens hold until inputDelayUntil. States 56 and 65 can
								// be skipped early with key 5, but 55 cannot.
								case 55:
									if (System.currentTimeMillis() < inputDelayUntil) {
										nextState = 0;
										break;
									}
									nextState = 62;
									break;

								case 56:
									if (System.currentTimeMillis() < inputDelayUntil && !isKeyDown(5)) {
										nextState = 0;
										break;
									}
									nextState = 64;
									break;

								// With no operator, the flow goes to 68. A trial build with bit 1
								// of the deploy flag goes to 44 for the two listed operator codes
								// and to 58 for others, and all other cases go to 3.
								case 59:
									if (getOperatorCommunity() != null) {
										if (!fullVersion && (getDeployedFlag() & 1) != 0) {
											if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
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
									if (System.currentTimeMillis() < inputDelayUntil && !isKeyDown(5)) {
										nextState = 0;
										break;
									}
									// Demo mode starts a game through 79; otherwise the flow goes
									// to menu state 3.
									if (isDemoMode()) {
										nextState = 79;
										break;
									}
									nextState = 3;
									break;

								default:
									nextState = 20;
									break;
								}
							} else {
								// The forced state is used once and then cleared.
								pendingState = 0;
							}
						}
						if (nextState != 0) {
							// follow pass-through states until one of them keeps its own number
							int resolved;
							// Each pass maps one state to another until a state maps to itself.
							// For example, 62 without a language question goes to 63, then 2, and
							// stops at 2; 79 resets the state and goes to 78, then to gameMode or
							// advanceState.
							do {
								resolved = nextState;
								switch (resolved) {
								// Outside demo mode, with a deploy flag and an operator, the full
								// version is marked and an online client is created if needed.
								// With no message it connects and waits in 52; with a message it
								// goes to 30. Every other case ends at 56, and demo mode also
								// marks the full version.
								case 28:
									if (!isDemoMode()) {
										if (getDeployedFlag() > 0 && getOperatorCommunity() != null) {
											if (onlineClient == null) {
												onlineClient = new BitmapFont(false);
											}
											fullVersion = true;
											if (getMessage().equals("")) {
												successState = 30;
												failureState = 29;
												retryState = 51;
												nextState = 52;
												cancelState = 56;
												connect();
												break;
											}
											nextState = 30;
											break;
										}
									} else {
										fullVersion = true;
									}
									nextState = 56;
									break;
								case 60:
									nextState = 55;
									break;
								case 61:
									nextState = 56;
									break;
								case 62:
									if (hasMultipleLanguages()) {
										boolean ask = false;
										if (hasMultipleLanguages()) {
											ask = askLanguage;
										}
										if (ask) {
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
								case 78:
									// A saved level resumes its play state; otherwise advanceState
									// picks the next state.
									if (levelIndex != -1) {
										nextState = gameMode;
										break;
									}
									nextState = advanceState();
									break;
								case 79:
									nextState = 78;
									resetState();
									resetIndices();
									break;
								case 80:
								case 81:
								case 82:
								case 83:
								case 85:
								case 86:
								case 87:
									nextState = advanceState();
									break;
								case 84:
									// The next frame of play state 13 will place a hint hand.
									newTargetPending = true;
									nextState = gameMode;
									break;
								case 88:
									nextState = 4;
									break;
								default:
									nextState = resolved;
									break;
								}
							} while (resolved != nextState);

							// Handles the state being left, which still sees its own menu
							// selection and input text; header and message text are dropped
							// whenever the state changes.
							int lastState = currentState;
							if (lastState != nextState) {
								headerText = null;
								messageText = null;
							}
							switch (lastState) {
							// Leaving the sound prompt: selection 1 turns sound on and starts
							// track 0, and any other selection turns it off.
							case 2:
								if (nextState != lastState) {
									if (getSelection() == 1) {
										setSoundEnabled(true);
										playMusic(0);
										break;
									}
									setSoundEnabled(false);
								}
								break;
							// Selection 1 toggles sound, starting track 0 or stopping music; this
							// also runs when the state does not change.
							case 4:
								if (getSelection() == 1) {
									if (soundEnabled) {
										setSoundEnabled(false);
										stopMusic();
										break;
									}
									setSoundEnabled(true);
									playMusic(0);
								}
								break;
							case 5:
							case 57: {
								int selection = getSelection();
								// 255 means no language was picked, so the language is left as it
								// is.
								if (selection != 255) {
									setLanguage(selection);
								}
								break;
							}
							case 12:
								if (getSelection() == 1) {
									setSoundEnabled(!soundEnabled);
									if (soundEnabled) {
										playMusic(2);
									}
								}
								break;
							case 13:
								if (lastState == nextState) {
									releaseResources();
								}
								break;
							case 29:
							case 30:
								fullVersion = getSelection() == 1;
								break;
							case 32:
								inputName = getInputText();
								break;
							case 33:
								inputPassword = getInputText();
								break;
							// A confirmed wait state replaces the online client with a new one
							// after closing the old one.
							case 52:
								if (isMenuConfirmed()) {
									onlineClient.close();
									onlineClient = new BitmapFont(false);
								}
								break;
							// A new score above the fifth entry replaces it and is bubbled
							// upwards. For example, [900,700,500,300,100] with 600 becomes
							// [900,700,500,300,600], then [900,700,600,500,300]. Equal scores keep
							// their order because of the strict comparison.
							case 68:
								if (getSelection() == 1) {
									String name = getInputText();
									int newScore = finalScore;
									if (newScore > highScores[4]) {
										highScoreNames[4] = name;
										highScores[4] = newScore;
										boolean sorted;
										do {
											sorted = true;
											for (int k = 0; k < 4; k++) {
												if (highScores[k] < highScores[k + 1]) {
													int tmpScore = highScores[k];
													highScores[k] = highScores[k + 1];
													highScores[k + 1] = tmpScore;
													String tmpName = highScoreNames[k];
													highScoreNames[k] = highScoreNames[k + 1];
													highScoreNames[k + 1] = tmpName;
													sorted = false;
												}
											}
										} while (!sorted);
									}
								}
								break;
							}
							// Picks the screen for the entered state. All menu-like states share
							// screen 2, and the play and pause states choose theirs by gameMode.
							switch (nextState) {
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
								setScreen(2);
								break;
							case 12:
							case 13:
							case 14:
							case 15:
							case 69:
								switch (gameMode) {
								case 13:
									setScreen(6);
									break;
								case 14:
									setScreen(7);
									break;
								case 15:
									setScreen(8);
									break;
								}
								break;
							case 16:
								setScreen(5);
								break;
							case 17:
							case 19:
								setScreen(4);
								break;
							case 18:
								setScreen(3);
								break;
							case 55:
								setScreen(9);
								break;
							case 56:
								setScreen(10);
								break;
							case 65:
								setScreen(11);
								break;
							case 66:
								setScreen(12);
								break;
							}
							// previousState must be set before currentState changes, so applyState
							// gets both the old and the new state.
							previousState = currentState;
							currentState = nextState;
							if (isLoaded()) {
								applyState(previousState, currentState);
							}
						}
					} else {
						// Loading: steps run in the order given by loadSteps, each identified by
						// its id, and progress is reported after each one.
						long startTime = System.currentTimeMillis();
						if (loadStep != loadSteps.length) {
							// run loading steps for at most about 100 ms per frame
							do {
								if (loadStep >= loadSteps.length) {
									break;
								}
								switch (loadSteps[loadStep]) {
								case 1:
									loadSharedImages();
									break;
								case 2:
									loadMenuImages();
									break;
								case 3:
									menuPaperImage = loadImage("/mainmenupaper.png");
									break;
								case 4:
									newspaperImage = loadImage("/largenewspaper.png");
									break;
								case 5:
									filmRollImage = loadImage("/filmroll.png");
									break;
								case 6:
									menuPaperTopImage = loadImage("/mainmenupapertop.png");
									break;
								case 7:
									characterImage = loadImage(CHARACTER_IMAGES[characterIndex]);
									break;
								case 8:
									deskImage = loadImage("/mainmenudesk.png");
									break;
								case 9:
									logoSideImage = loadImage("/mainmenulogoside.png");
									break;
								case 10:
									logoMiddleImage = loadImage("/mainmenulogomiddle.png");
									break;
								case 11:
									starImage = loadImage("/star.png");
									break;
								case 12:
									editorStripImage = loadImage("/editorstrip.png");
									editorStrip2Image = loadImage("/editorstrip2.png");
									editorStrip3Image = loadImage("/editorstrip3.png");
									break;
								case 13:
									editorImage = loadImage("/editor.png");
									break;
								case 14:
									char1Image = loadImage("/char1.png");
									break;
								case 15:
									char2Image = loadImage("/char2.png");
									break;
								case 16:
									char3Image = loadImage("/char3.png");
									break;
								case 17:
									char4Image = loadImage("/char4.png");
									break;
								case 18:
									hudCameraImage = loadImage("/hudcamera.png");
									dollarImage = loadImage("/dollar.png");
									clockImage = loadImage("/clock.png");
									break;
								case 19:
									photoImage = loadImage("/photo.png");
									// The flash timer starts at 1500, past the window in which
									// play state 13 invalidates the photo box.
									flashTimer = 1500;
									break;
								case 20:
									saveSettings(-1);
									saveGameState(-1);
									break;
								case 21: {
									DataInputStream dis = openResource(labelTablePath);
									try {
										labelTable = new BitmapFont(dis);
									} finally {
										dis.close();
									}
									labelStrings = loadLocalizedStrings(labelStringsPath);
									// A new round builds and shuffles the target order and takes
									// the clamped count; a restored round keeps its order and only
									// re-marks its tiles.
									if (targetCount == 0) {
										initOrder();
										shuffleOrder();
										targetCount = getClampedLength();
									} else {
										markTiles(targetOrder, targetCount, getClampedLength());
									}
									wrapText();
								}
									break;
								case 22: {
									int softKeyH = getSoftKeyHeight();
									loadMap(huntMapPath, false);
									setViewArea(0, headerHeight, screenWidth, screenHeight - softKeyH - headerHeight);
									setViewport(0, 0);
									if (restoreHunt) {
										layoutItems();
										restoreHunt = false;
									}
									setFooter(formatNumber(textFont, score));
								}
									break;
								case 23:
									setOverlayImage(loadImage("/finder.png"), 3);
									if (bonusSpritePath != null) {
										bonusSprite = BitmapFont.load(bonusSpritePath);
										loadScenes(huntScenesPath);
										if (sceneIndex == -1) {
											// The first scene's start time is random between
											// sceneTimeMin and sceneTimeMax minus 1; for example
											// 3000 and 8000 give 3000 to 7999.
											selectScene(0, (new Random(frameTime).nextInt() >>> 1) % (sceneTimeMax - sceneTimeMin) + sceneTimeMin);
										}
									}
									handUpImage = loadImage("/handup.png");
									handDownImage = loadImage("/handdown.png");
									break;
								case 24:
									headerFont = bodyFont;
									// The header is three lines of the body font plus one pixel; a
									// 12-pixel font gives 37.
									headerHeight = headerFont.totalHeight * 3 + 1;
									break;
								case 25:
									editorHeadImage = loadImage("/editorhead.png");
									break;
								case 26:
									checkSprite = new BitmapFont(loadImage("/check.png"));
									break;
								case 27: {
									loadMap(searchMapPath, false);
									int softKeyH = getSoftKeyHeight();
									// The search view takes half of the height left above the soft
									// keys after 4 pixels. With height 320 and soft keys 40 it is
									// 138 high and starts at 142.
									int areaH = (screenHeight - 4 - softKeyH) / 2;
									setViewArea(0, screenHeight - softKeyH - areaH, screenWidth, areaH);
									setViewport(map.height / 2, map.width / 3);
									if (restoreSearch) {
										layoutItems();
										restoreSearch = false;
									}
									setFooter(formatNumber(textFont, score));
									setOverlayImage(loadImage("/marker.png"), 36);
								}
									break;
								case 28: {
									// Cell data layout: one ignored int, mask size, cell count,
									// then for each cell a column byte, a row byte and its mask.
									// Found flags restored from a save are kept.
									DataInputStream dis = openResource(cellDataPath);
									try {
										dis.readInt();
										int maskSize = dis.readInt();
										int cellCount = dis.readInt();
										cellColumns = new byte[cellCount];
										cellRows = new byte[cellCount];
										cellMasks = new byte[cellCount][];
										if (cellsFound == null) {
											cellsFound = new byte[cellCount];
										}
										cellFlags = new boolean[cellCount];
										for (int i = 0; i < cellCount; i++) {
											cellColumns[i] = dis.readByte();
											cellRows[i] = dis.readByte();
											cellMasks[i] = new byte[maskSize];
											dis.readFully(cellMasks[i]);
										}
										setPendingText("" + foundCount + "/" + cellCount);
									} finally {
										dis.close();
									}
								}
									break;
								case 29: {
									int softKeyH = getSoftKeyHeight();
									loadMap(editorMapPath, true);
									setViewArea(0, 0, screenWidth, screenHeight - softKeyH);
									setViewport(0, 0);
									if (restoreEditor) {
										layoutItems();
										restoreEditor = false;
									}
									setFooter(formatNumber(textFont, score));
									setOverlayImage(loadImage("/finder.png"), 3);
									hintChars = texts[30].toCharArray();
								}
									break;
								case 30:
									reflexSprite = BitmapFont.load("/reflexphoto");
									break;
								case 31:
									bonusSprite = new BitmapFont(loadImage(bonusImagePath));
									break;
								case 32:
									loadScenes(editorScenesPath);
									if (clipsTaken == null) {
										clipsTaken = new byte[clips.length];
									}
									break;
								case 33:
									if (!isSoundLoaded(0)) {
										loadSound("/theme.mid", "audio/midi", 0);
									}
									if (!isSoundLoaded(1)) {
										loadSound("/slow.mid", "audio/midi", 1);
									}
									if (!isSoundLoaded(2)) {
										loadSound("/pos.mid", "audio/midi", 2);
									}
									if (!isSoundLoaded(3)) {
										loadSound("/neg.mid", "audio/midi", 3);
									}
									break;
								case 34:
									splashImage = loadImage("/iplay.png");
									splashColor = 0xFFFFFF;
									break;
								case 35:
									splashImage = loadImage("/licensor.png");
									splashColor = 0xFFFFFF;
									break;
								case 36:
									splashImage = loadImage("/splash.png");
									splashColor = 0;
									break;
								case 37:
									awardCheckImage = loadImage("/awardcheck.png");
									arrowUpImage = loadImage("/arrowup.png");
									arrowDownImage = loadImage("/arrowdown.png");
									break;
								case 38: {
									String imagePath;
									// Avatar indices 0 to 3 pick an image; any other index passes
									// a null path to loadImage.
									switch (avatarIndex) {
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
									avatarImage = loadImage(imagePath);
								}
									break;
								case 39:
									speechTipImage = loadImage("/speechtip.png");
									if (SKIN_PATH_1 != null) {
										skinImage1 = loadImage(SKIN_PATH_1);
									}
									if (SKIN_PATH_2 != null) {
										skinImage2 = loadImage(SKIN_PATH_2);
									}
									if (SKIN_PATH_3 != null) {
										skinImage3 = loadImage(SKIN_PATH_3);
									}
									if (SKIN_PATH_4 != null) {
										skinImage4 = loadImage(SKIN_PATH_4);
									}
									break;
								}
								// The step counter moves on even when a step id matches no case,
								// so unknown ids are skipped.
								loadStep++;
								setLoadProgress(loadStep, loadSteps.length);
							} while (System.currentTimeMillis() - startTime < 100);
						} else {
							loadSteps = null;
						}
						// The first frame after loading completes applies the current state and
						// starts its clock.
						if (isLoaded()) {
							applyState(previousState, currentState);
							stateStartTime = System.currentTimeMillis();
						}
					}
				} catch (Exception e) {
					Main.instance.destroyApp(true);
				}
			}
			++frame;
			// The frame is drawn and flushed before the pause check and the timing, so each frame
			// is on screen before the thread waits or sleeps.
			repaint();
			serviceRepaints();

			frameCounter++;
			boolean firstPass;
			synchronized (this) {
				// On request 1 the thread rebuilds its buffers, marks the screen dirty, reports 2
				// and blocks on this canvas until it is notified.
				if (pauseRequest == 1) {
					initBuffers();
					markDirty();
					pauseRequest = 2;
					try {
						wait();
					} catch (Exception e) {
					}
				} else if (pauseRequest == 3) {
					initBuffers();
					markDirty();
					pauseRequest = 0;
				}
				firstPass = true;
			}

			// hold each frame to 50 ms, sleeping at least once
			while (true) {
				long curtime = System.currentTimeMillis();
				// Sleeps until 50 ms after frameTime; for example, frameTime 1000 and now 1030
				// give a 20 ms pause. The first pass sleeps at least 1 ms even when the frame is
				// late.
				int pause = (int) (50 - (curtime - frameTime));
				if (firstPass) {
					firstPass = false;
					pause = Math.max(1, pause);
				}
				if (pause <= 0) {
					frameTime = curtime;
					char lines[][] = debugLines;
					// Once more than a second has passed, the frame count is shown if slot 0 is on
					// and the count restarts.
					if (curtime - timer > 1000) {
						if (lines[0] != null) {
							lines[0] = Integer.toString(frame).toCharArray();
						}
						timer = curtime;
						frame = 0;
					}
					if (lines[2] != null) {
						lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
						lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
					}
					break;
				}
				try {
					Thread.sleep(pause);
				} catch (Exception e) {
				}
			}
		}
		// Reached once running is false; the MIDlet is then told it has been destroyed.
		if (Main.instance != null) {
			((MIDlet) Main.instance).notifyDestroyed();
		}
	}

	/**
	 * Reads a string array for the current language by passing its code to readStringArray.
	 */
	public final String[] loadLocalizedStrings(String path) {
		return readStringArray(path, getLanguageCode());
	}

	/**
	 * The overlay image and its anchor are static, so every canvas shares the last ones set.
	 */
	public static void setOverlayImage(Image image, int anchor) {
		overlayImage = image;
		overlayAnchor = anchor;
	}

	/**
	 * Called when the canvas leaves the screen; it records that and asks the game to pause.
	 */
	public final void hideNotify() {
		hidden = true;
		requestPause();
	}

	/**
	 * Refreshes the shared time text from the remaining milliseconds.
	 */
	static void updateTimeText() {
		timeText = formatTime(countdownMs);
	}

	/**
	 * Multiplies two fixed-point values with 12 fraction bits. The long product avoids overflow
	 * before the shift, so 6144 (1.5) times 8192 (2.0) gives 50331648 >> 12 = 12288 (3.0).
	 */
	public static int fixedMultiply(int a, int b) {
		return (int) (((long) a * b) >> 12);
	}

	/**
	 * Shows text with one value and no extra string arguments.
	 */
	public final void showText(String text, int value) {
		showFormattedText(text, (String[]) null, value);
	}

}
