/*
 * Runs the game on its own thread at a 50 ms frame, as the body of a full-screen canvas that holds
 * all game and menu state in fields. Each frame first applies any pending command picked by
 * commandIndex, then copies and ages the key flags under keyLock. Then, holding lockObject, it
 * either runs the current screen's logic or works through the pendingShorts load queue for up to
 * 100 ms. Screen logic yields a screen id that passes through a chain of pass-through ids, then
 * through exit handling for the old screen and setState for the new one. After painting, the loop
 * honours pauseState and sleeps out the rest of the frame; when running turns false it saves both
 * snapshots and notifies destruction.
 */
package com.ixtatec.paparazzi;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The same object is the canvas that gets painted and the Runnable whose run method drives every
 * frame, so the logic and the paint calls share these fields directly.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	/**
	 * Loop condition of run; once false, the current frame finishes and run saves both snapshots
	 * before notifying destruction.
	 */
	volatile boolean running;
	/**
	 * Volatile so that a value written from another thread is seen by the loop; 1 asks for a
	 * blocking pause and becomes 2 while the thread waits, 3 asks for a pause without blocking and
	 * is reset to 0.
	 */
	volatile int pauseState;
	private static final int[][] cellTable;
	private static final int[] intTable;
	private static final int[][] edgeTable;
	private static final String[] labels;
	private static final String[] defaultNames;
	private static final String[] buttonLabels;
	private static final int[] indexTable;
	private static final String[] characterSpritePaths;
	private static final String[] imageNames;
	private static final String[] keyNames;
	private static final int[] codes;
	/**
	 * Monitor that run holds for the whole logic or load step of each frame.
	 */
	private Object lockObject;
	private static int[] levelWidths;
	private static int[] levelHeights;
	/**
	 * Entries read as command strings when commandIndex is 2 or more; indexes 0 and 1 are handled
	 * as display toggles instead.
	 */
	private Vector commands;
	/**
	 * Score table read in the settings record; the ordering code keeps it highest first, so index
	 * 4 is the lowest score a new entry must beat.
	 */
	private int[] highScores;
	private String[][] itemArgs;
	private String[] emptyStrings;
	/**
	 * Queue of load step codes handled by the load branch of run; bufferOffset is the next step,
	 * and the array is set to null one frame after it is used up.
	 */
	private short[] pendingShorts;
	private boolean[] flagArray;
	private int bufferOffset;
	private String[] detailLines;
	/**
	 * Debug figures: row 0 holds the frame rate, row 1 free memory and row 2 total memory, and a
	 * null row is not refreshed.
	 */
	private char[][] charRows;
	private int[] cellKinds;
	private int[] counters;
	private int revealLine;
	private int[][] cellGrid;
	private boolean needsRedraw;
	private int[][] flagGrid;
	private int lineHeight;
	private int[] widths;
	private boolean fullMode;
	private String[] highScoreNames;
	private int selectedLine;
	private String[] activeStrings;
	private int currentIndex;
	private int gameMode;
	private int checkpoint;
	private int count;
	private int offsetY;
	private int levelIndex;
	private int[] bonusTable;
	private boolean exitRequested;
	private boolean paused;
	private int[] blinkTable;
	private int[] weights;
	private int[] extraTable;
	private int topMargin;
	/**
	 * Screen id the loop is on; previousScreen keeps the one before the last switch for
	 * dispatchAction.
	 */
	private int currentScreen;
	private int previousScreen;
	private int auxValue;
	private int bonusCount;
	private int misses;
	private int lastDiff;
	private int attempts;
	private int fadeScene;
	/**
	 * Pending command, or -1 for none; 0 toggles the frame rate row and 1 the memory rows.
	 */
	private int commandIndex;
	private int kills;
	private int frameCount;
	private int bestMoves;
	private int gridWidth;
	private int deathCount;
	public Sound[] sounds;
	public GameUtils[] layers;
	/**
	 * Time of the last frame start, used to pace the 50 ms frame and as the seed for the Random
	 * objects in run.
	 */
	public long clock;
	public byte[] soundFlags;
	public GameUtils[] iconSprites;
	public int playerCount;
	public int pendingScene;
	public int fadeOutScene;
	public int cancelScene;
	/**
	 * When nonzero, run takes it as the next screen id for one frame instead of running screen
	 * logic, and resets it to 0.
	 */
	public int pageOffset;
	public int bestLevel;
	public GameUtils canvasPanel;
	public int[] indexes;
	public boolean debugToggle;
	public GameUtils focusButton;
	public GameUtils baseSprite;
	public boolean recordsLoaded;
	public String playerName;
	public String title;
	public boolean connecting;
	public String statusText;
	public boolean soundEnabled;
	public int remainderX;
	public int velocityX;
	public int velocityY;
	public int cursorY;
	public int cursorX;
	public int playingSound;
	public int panelOffsetY;
	public int remainderY;
	public int scrollX;
	public int scrollY;
	int loadCounter;
	int backgroundColor;
	RequestWorker requestWorker;
	char[][] glyphRows;
	/**
	 * Monitor for keyFlags, held while run copies and ages them.
	 */
	Object keyLock;
	int[][] targets;
	char[] captionChars;
	Image backImage;
	Hashtable cacheEntries;
	GameUtils codec;
	byte[] buttonStates;
	String currentName;
	long deadline;
	/**
	 * One byte array per spot read in load step 28; its length is the spot total that foundCount
	 * is compared with.
	 */
	byte[][] frameBytes;
	String[] languageCodes;
	Hashtable resourceMap;
	Image dollarIcon;
	GameUtils counterFont;
	String currentLabel;
	int streak;
	int bestStreak;
	/**
	 * Length of the prefix of dataBytes holding the targets not yet found; 0 when a level starts
	 * asks load step 21 for a fresh shuffled order.
	 */
	int targetsLeft;
	int mapTop;
	int arrowTargetX;
	int arrowTargetY;
	int arrowX;
	int arrowY;
	int arrowBounce;
	int arrowTime;
	int selectedLanguage;
	int foundCount;
	int hintLevel;
	int lastX;
	int panelOffsetY2;
	int returnScene;
	/**
	 * Target ids; the first targetsLeft entries are unfound and each found id is moved just past
	 * that prefix.
	 */
	byte[] dataBytes;
	Hashtable listener;
	Image clockIcon;
	String currentExtra;
	Hashtable cacheB;
	GameUtils currentSprite;
	/**
	 * Column of each spot in cells; bytesE holds the row and bytesF holds 1 once the spot is
	 * found.
	 */
	byte[] bytesD;
	Image arrowImage;
	Hashtable stateTable;
	GameUtils hudFont;
	byte[] bytesE;
	Image bottomImage;
	byte[] bytesF;
	Image headerImage;
	byte[] savedBytes;
	String firstName;
	Image newspaperImage;
	String loadName;
	Image filmrollImage;
	String backgroundPath;
	Image badgeImage;
	String saveKey;
	boolean showArrowHint;
	Image bandImage;
	String finderPath;
	GameUtils defaultSprite;
	boolean flagK;
	Image headerIcon;
	String markerPath;
	/**
	 * In mode 15, a countdown in ms reduced by 50 per frame; at zero or below a shot is allowed,
	 * and each shot sets it back to 3000, which is 60 frames.
	 */
	int ammo;
	GameUtils checkSprite;
	boolean finished;
	Image headerStart;
	String resourcePath;
	int[] columnMap;
	boolean flagM;
	Image starImage;
	int[] pointY;
	boolean flagN;
	Image defaultTitleImage;
	String currentTitle;
	/**
	 * Per-key state for 23 keys, written by key handling under keyLock and aged once per frame.
	 */
	int[] keyFlags;
	Image editorStrip2Image;
	String currentSubtitle;
	/**
	 * Copy of keyFlags taken at the start of each frame, before aging, so the frame works on one
	 * stable snapshot.
	 */
	int[] frameKeyFlags;
	String[] targetNames;
	boolean dataP;
	Image altTitleImage;
	int currentLevel;
	boolean dataCanvasMode;
	Image editorImage;
	/**
	 * Lower bound of the random delay chosen in load step 23; maxDelay is the exclusive upper
	 * bound.
	 */
	int minDelay;
	Image char1Image;
	int[] curveX;
	int maxDelay;
	String[] texts;
	boolean helpSeen;
	Image char2Image;
	Image char3Image;
	Image char4Image;
	String[] langNames;
	int revealCount;
	Image splashImage;
	int missPenalty;
	boolean specialShotTaken;
	Image arrowUpImage;
	int hintCount;
	Image arrowDownImage;
	boolean flagQ;
	Image awardCheckImage;
	boolean connected;
	boolean enterFullscreen;
	int counter;
	/**
	 * Countdown in ms, lowered by 50 each frame; music resumes on the frame it reaches zero or
	 * below.
	 */
	int delayMs;
	int phase2;
	int missCount;
	int totalHints;
	/**
	 * Current row in mode 15; rows below it are done, and reaching targets.length ends the rows.
	 */
	int cursorRow;

	/**
	 * Must run on its own thread, since it loops until running is false and may block in wait();
	 * the screen state machine below is driven only from here.
	 */
	public final void run() {
		initBuffers();
		// Seeds the frame pacing; t and frame measure the one-second frame rate window.
		clock = System.currentTimeMillis();
		long t = System.currentTimeMillis();
		int frame = 0;

		while (running) {
			// Handles at most one command per frame, and commandIndex is set back to -1 afterwards
			// so the command runs once.
			if (commandIndex != -1) {
				if (commandIndex == 0) {
					// toggles the frame rate display
					charRows[0] = charRows[0] == null ? "N/A".toCharArray() : null;
				} else if (commandIndex != 1) {
					// hidden commands
					String command = (String) commands.elementAt(commandIndex);

					// On screen 13 it scores 100 for each remaining target and clears them, so 3
					// left adds 300; on 14 it marks every spot found; on 15 it marks the rows from
					// cursorRow on and scores 200 each.
					if (command.equals("#9989")) {
						switch (currentScreen) {
							case 13:
								adjustCounter(targetsLeft * 100);
								targetsLeft = 0;
								break;

							case 14:
								// Makes foundCount equal the spot total, which case 14 treats as
								// all found, leading to screen 86 on the next frame.
								foundCount = frameBytes.length;

								for (int i = 0; i < bytesF.length; ++i)
									bytesF[i] = 1;
								break;

							case 15:
								for (int row = cursorRow; row < buttonStates.length; ++row)
									buttonStates[row] = 1;

								// With 5 targets and cursorRow 2 this adds 600 and moves cursorRow
								// past the last row.
								adjustCounter((targets.length - cursorRow) * 200);
								cursorRow = targets.length;
								break;

							default:
								break;
						}
					}

					// Cuts the time limit on screens 13 and 14 to 5000 ms and restarts the timer;
					// on 15 it skips the remaining rows.
					if (command.equals("#9988")) {
						switch (currentScreen) {
							case 13:
							case 14:
								GameUtils.timeLimit = 5000;
								GameUtils.resetTimer();
								break;

							case 15:
								cursorRow = targets.length;
								break;

							default:
								break;
						}
					}

					if (command.equals("#9987")) {
						// Sets a 300000 ms time limit and restarts the timer, on any screen.
						GameUtils.timeLimit = 300000;
						GameUtils.resetTimer();
					}

					if (command.equals("#3000")) {
						playerName = "";
					}

					// Deletes every record store listed, ignoring a failure on any single store,
					// then exits the application.
					if (command.equals("#4444")) {
						String[] stores = RecordStore.listRecordStores();

						if (stores != null) {
							for (int i = 0; i < stores.length; ++i) {
								try {
									RecordStore.deleteRecordStore(stores[i]);
								} catch (Exception e) {
								}
							}
						}

						exitRequested = false;
						Main.instance.destroyApp(false);
					}

					// The two bonus commands add or take 1000 points; the counter is then
					// re-formatted and shown through focusById, as elsewhere in this method.
					int bonus = 0;

					if (command.equals("#7788")) {
						bonus = 1000;
					}

					if (command.equals("#8877")) {
						bonus = -1000;
					}

					if (bonus != 0) {
						adjustCounter(bonus);
						needsRedraw = true;
						focusById(formatNumber(focusButton, counter));
					}

					if (command.equals("#7799")) {
						debugToggle = !debugToggle;
					}

					// Counts every target id as revealed and rebuilds the target order and its
					// text.
					if (command.equals("#2221")) {
						revealCount = dataBytes.length;
						initOrder();
						buildOrderText();
					}

					if (command.equals("#2222")) {
						shuffleOrder();
						buildOrderText();
					}

					// Only acts while a level is selected and phase2 is at most 1000, and then
					// selects that level with 1001.
					if (command.equals("#9966") && currentLevel != -1 && phase2 < 1001) {
						selectIndex(currentLevel, 1001);
					}
				} else {
					// toggles the memory display
					char[] stat = charRows[2] == null ? "N/A".toCharArray() : null;
					charRows[1] = stat;
					charRows[2] = stat;
				}
				commandIndex = -1;
			}

			synchronized (keyLock) {
				// frameKeyFlags gets this frame's key snapshot before the flags age. Flags 3 and 7 are
				// cleared, and any other nonzero flag gains bit 4 (1 becomes 5, 2 becomes 6).
				// Holding keyLock keeps key events from changing flags mid-copy.
				System.arraycopy(keyFlags, 0, frameKeyFlags, 0, 23);
				for (int i = 0; i < 23; ++i)
					if (keyFlags[i] == 7 || keyFlags[i] == 3)
						keyFlags[i] = 0;
					else if (keyFlags[i] != 0)
						keyFlags[i] |= 4;
			}

			// Held for the whole logic or load step; any exception inside ends the application at
			// the catch below.
			synchronized (lockObject) {
				try {
					// Screen logic runs only when isEmpty() is true; otherwise this frame goes to
					// the load queue in the else branch.
					if (isEmpty()) {
						// For example 120 becomes 70, then 20, then -30, and resumeMusic is called
						// on that third frame only.
						if (delayMs > 0) {
							delayMs -= 50;
							if (delayMs <= 0) {
								resumeMusic();
							}
						}

						int id;
						// The labelled block lets the resume path leave with id 12 and skip both
						// pageOffset and the screen logic.
						chooseNext:
						{
							// After a pause, game screens 13 to 15 go to screen 12; any other
							// screen resumes music and continues as usual.
							if (paused) {
								initBuffers();
								paused = false;
								switch (currentScreen) {
									case 13:
									case 14:
									case 15:
										id = 12;
										break chooseNext;

									default:
										resumeMusic();
										break;
								}
							}

							// A nonzero pageOffset replaces this frame's screen logic; it is
							// cleared in the else branch below.
							id = pageOffset;

							if (id == 0) {
								switch (currentScreen) {
									// Startup screen: reads languages and both records, loads
									// fonts, sizes the sound arrays, registers commands and then
									// goes to id 60.
									case 1: {
										reset();
										removeAllUnits();
										// The result alternates code and name, so four strings
										// give two languages; an odd last string is dropped by the
										// halving.
										String[] pairs = keys("/langs", "");

										if (pairs != null) {
											int languageCount = pairs.length / 2;
											languageCodes = new String[languageCount];
											langNames = new String[languageCount];

											for (int i = 0; i < languageCount; ++i) {
												languageCodes[i] = pairs[i << 1];
												langNames[i] = pairs[(i << 1) + 1];
											}
										} else
											languageCodes = langNames = new String[]{""};

										if (!hasMultipleUnits())
											GameUtils.init(Main.instance);

										// Settings record "b": a version int of 20, then sound,
										// player name, player count, language name and the score
										// table as score and name pairs.
										byte[] data = readRecord("b");

										if (data != null) {
											ByteArrayInputStream bais = new ByteArrayInputStream(data);
											DataInputStream dis = new DataInputStream(bais);

											// a damaged settings record is ignored
											try {
												try {
													// Any other version leaves the record unread and the
													// current settings as they are.
													if (dis.readInt() == 20) {
														setSoundEnabled(dis.readBoolean());
														playerName = dis.readUTF();
														playerCount = dis.readInt();

														String name = dis.readUTF();

														// The saved language is matched by name; if none
														// matches, the language is not changed.
														for (int i = 0; i < langNames.length; ++i)
															if (langNames[i].equals(name)) {
																setUnit(i);
																break;
															}

														for (int i = 0; i < highScores.length; ++i) {
															highScores[i] = dis.readInt();
															highScoreNames[i] = dis.readUTF();
														}
													}
												} catch (IOException e) {
													// A read failure first resets the settings so no
													// half-read values stay, then rethrows; the finally
													// closes the stream and the outer catch ends the
													// failure.
													resetSettings();
													throw e;
												} catch (RuntimeException e) {
													resetSettings();
													throw e;
												} finally {
													dis.close();
												}
											} catch (Exception e) {
											}
										}

										recordsLoaded = true;
										// Game record "a" uses version 135; its fields must be
										// read in the exact order in which they were written.
										data = readRecord("a");

										if (data != null) {
											ByteArrayInputStream bais = new ByteArrayInputStream(data);
											DataInputStream dis = new DataInputStream(bais);

											// a damaged game record is ignored
											try {
												try {
													if (dis.readInt() == 135) {
														levelIndex = dis.readInt();
														counter = dis.readInt();
														gameMode = dis.readInt();
														gridWidth = dis.readInt();
														currentIndex = dis.readInt();
														deathCount = dis.readInt();
														count = dis.readInt();
														bestMoves = dis.readInt();
														kills = dis.readInt();
														attempts = dis.readInt();
														bonusCount = dis.readInt();
														misses = dis.readInt();
														scrollX = dis.readInt();
														scrollY = dis.readInt();
														cursorX = dis.readInt();
														cursorY = dis.readInt();
														// Scroll remainders and velocities are not stored,
														// so they always start at zero after a load.
														remainderX = 0;
														remainderY = 0;
														velocityY = 0;
														velocityX = 0;

														// Each game mode stores its own block between the
														// common head and the common tail.
														switch (gameMode) {
															case 13:
																checkpoint = dis.readInt();
																GameUtils.readTime(dis);
																loadLevelInfo();
																loadState(dis);
																specialShotTaken = dis.readBoolean();
																targetsLeft = dis.readInt();
																dataBytes = GameUtils.readByteArray(dis);
																dataP = dis.readBoolean();
																hintCount = dis.readInt();
																totalHints = dis.readInt();
																missCount = dis.readInt();
																streak = dis.readInt();
																bestStreak = dis.readInt();
																break;

															case 14:
																GameUtils.readTime(dis);
																loadCurrentNames();
																bytesF = GameUtils.readByteArray(dis);
																foundCount = dis.readInt();
																hintLevel = dis.readInt();
																flagK = dis.readBoolean();
																break;

															case 15:
																loadCurrentStrings();
																loadState(dis);
																cursorRow = dis.readInt();
																buttonStates = GameUtils.readByteArray(dis);
																ammo = dis.readInt();
																flagQ = dis.readBoolean();
																break;

															default:
																break;
														}

														lastDiff = dis.readInt();
														finished = dis.readBoolean();
														flagM = dis.readBoolean();
														flagN = dis.readBoolean();
														lastX = dis.readInt();
														enterFullscreen = dis.readBoolean();
														panelOffsetY2 = dis.readInt();
														dataCanvasMode = dis.readBoolean();
														cacheEntries = readTable(dis);
														resourceMap = readTable(dis);
														listener = readTable(dis);
														cacheB = readTable(dis);
														connected = dis.readBoolean();
														stateTable = readTable(dis);
														savedBytes = GameUtils.readByteArray(dis);
													}
												} catch (IOException e) {
													// A damaged game record resets the game and removes
													// all units before the failure is rethrown and then
													// dropped by the outer catch.
													reset();
													removeAllUnits();
													throw e;
												} catch (RuntimeException e) {
													reset();
													removeAllUnits();
													throw e;
												} finally {
													dis.close();
												}
											} catch (Exception e) {
											}
										}

										recordsLoaded = true;
										// selectedLanguage 255 marks that no language was chosen;
										// with several languages, helpSeen takes that value and
										// later sends id 62 on to screen 57.
										boolean noLanguage = selectedLanguage == 255;

										if (hasMultipleUnits()) {
											helpSeen = noLanguage;
										}

										loadSharedStrings();
										// Font 1 becomes defaultSprite and font 0 becomes
										// focusButton, which baseSprite then shares.
										defaultSprite = GameUtils.loadFontByIndex(1);
										focusButton = GameUtils.loadFontByIndex(0);
										setScreens(focusButton, defaultSprite);
										baseSprite = focusButton;
										// One Sound slot and one flag per sound; playingSound -1
										// means nothing is playing.
										int soundCount = GameUtils.soundCount;
										sounds = new Sound[soundCount];
										soundFlags = new byte[soundCount];
										playingSound = -1;
										// Registers the eleven command strings matched in the
										// command block above.
										addItem("#9989");
										addItem("#9988");
										addItem("#9987");
										addItem("#3000");
										addItem("#4444");
										addItem("#7788");
										addItem("#8877");
										addItem("#7799");
										addItem("#9966");
										addItem("#2221");
										addItem("#2222");
										setState(1);
										// Id 60 is resolved by the chain below to screen 55.
										id = 60;
										break;
									}

									// Menu-type screens: after tick, a ready screen takes
									// getCursorColumn() as the next id, otherwise it stays with 0.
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
										tick();
										id = isReady() ? getCursorColumn() : 0;
										break;

									// Photo-hunt screen: first the photo animation while
									// isBelowLimit holds, then timing, aiming, hints and shots.
									case 13:
										if (isBelowLimit()) {
											// Between 1100 and 1500 a photo-sized rectangle around
											// the view centre, shifted up by panelOffsetY, is
											// added as a clip area each frame.
											if (1100 <= loadCounter && loadCounter < 1500) {
												int halfWidth = GameUtils.photoImage.getWidth() / 2 + 1;
												int halfHeight = GameUtils.photoImage.getHeight() / 2 + 1;
												int centerX = getViewCenterX();
												int centerY = getViewCenterY();
												canvasPanel.addClipRect(centerX - halfWidth, centerY - halfHeight - panelOffsetY,
														centerX + halfWidth, centerY + halfHeight - panelOffsetY);
											}

											// refreshScreen runs on the frame loadCounter crosses
											// 100 or 1500; for example 1450 becomes 1500, which
											// crosses 1500.
											int previous = loadCounter;
											loadCounter += 50;

											if (previous < 100 && 100 <= loadCounter
													|| previous < 1500 && 1500 <= loadCounter) {
												refreshScreen();
											}
										}

										// Key chain 22 goes to the pause screen 12, but only once
										// isUnderLimit is false.
										if (!isUnderLimit() && checkFlagChain(22)) {
											id = 12;
											break;
										}

										if (!isBelowLimit()) {
											updatePhysics(50);
											updateTipTimer();

											if (arrowImage != null) {
												// Adding 1 to the old time keeps the divisor
												// positive and the ratio below one; for example 2000
												// gives 2001, 1950 and a gap of 100 becomes 97.
												int oldTime = arrowTime + 1;
												arrowTime = Math.max(1, arrowTime - 50);
												int newTime = arrowTime;
												int oldX = arrowX;
												int oldY = arrowY;
												// phase is a triangle from 0 to 1024 and back every
												// 2048 ms; phase squared times (3072 - 2 phase)
												// shifted by 20 maps 0, 512 and 1024 to 0, 512 and
												// 1024, then scales to between 0 and arrowBounce.
												int phase = Math.abs(((int) System.currentTimeMillis() & 0x7ff) - 1024);
												// eased bounce of the hint arrow
												int bounce = (phase * phase * (3072 - (phase << 1)) >> 20) * arrowBounce >> 10;

												// Both axes close the same fraction of the gap each
												// frame, and the y target includes the bounce, so
												// the arrow settles into bouncing at the target.
												arrowX = arrowTargetX + (arrowX - arrowTargetX) * newTime / oldTime;
												arrowY = arrowTargetY + bounce + (arrowY - arrowTargetY - bounce) * newTime / oldTime;

												// The old rectangle goes to setRegion only when the
												// arrow has moved.
												if (oldX != arrowX || oldY != arrowY) {
													setRegion(oldX, oldY, oldX + arrowImage.getWidth(), oldY + arrowImage.getHeight());
												}
											}

											// Cursor and game time advance by 50 ms, matching the
											// frame length.
											updateCursor(50);
											GameUtils.advanceTime(50);

											// Finding the last target or running out of time leads
											// to id 85, which the chain sends to getEndScreen().
											if (targetsLeft == 0 || GameUtils.isTimeUp()) {
												id = 85;
												break;
											}

											setSubtitle(GameUtils.timeText);

											// A hint costs getCurrentStep() points and points the
											// arrow at a random unfound target.
											if (showArrowHint) {
												adjustCounter(-getCurrentStep());
												focusById(formatNumber(focusButton, counter));
												++totalHints;
												++hintCount;

												if (arrowImage != null) {
													setRegion(arrowX, arrowY, arrowX + arrowImage.getWidth(), arrowY + arrowImage.getHeight());
												}

												Random rnd = new Random(clock);
												// Only dataBytes[0..targetsLeft) are still to be found.
												// targetsLeft is above zero here because the check above
												// already ended the scene on zero. The >>>1 makes
												// the random value non-negative before the modulo.
												byte target = dataBytes[(rnd.nextInt() >>> 1) % targetsLeft];
												// A target id is turned into its tile value through
												// column 0 of codec.
												int tile = codec.getTileValue(0, target);
												int[] layerIndexes = indexes;

												// points the arrow at one of the remaining targets
												search:
												for (int layer = 0; layer < layerIndexes.length; ++layer) {
													if (layerIndexes[layer] == 0) {
														GameUtils cell = layers[layer];
														int cols = cell.mapWidth;
														int rows = cell.cellWidth;

														for (int row = 0; row != rows; ++row)
															for (int col = 0; col != cols; ++col)
																if (cell.getTileValue(col, row) == tile) {
																	int[] bounds = canvasPanel.getTileBounds(col, row, layer);
																	arrowTargetX = (bounds[0] + bounds[2]) / 2;
																	arrowTargetY = (bounds[1] + bounds[3]) / 2;
																	break search;
																}
													}
												}

												// A target in the lower half gets the down arrow,
												// raised by its height and bouncing upward;
												// otherwise it gets the up arrow bouncing down.
												if (arrowTargetY >= canvasPanel.mapHeight / 2) {
													arrowImage = arrowDownImage;
													arrowTargetY -= arrowImage.getHeight();
													arrowBounce = -canvasPanel.cellHeight;
												} else {
													arrowImage = arrowUpImage;
													arrowBounce = canvasPanel.cellHeight;
												}

												// The arrow starts centred on the cursor and eases
												// toward the target over 2000 ms.
												arrowTargetX -= arrowImage.getWidth() / 2;
												arrowX = cursorX - arrowImage.getWidth() / 2;
												arrowY = cursorY - arrowImage.getHeight() / 2;
												arrowTime = 2000;
												showArrowHint = false;
											}

											// Key chain 21 or 14 takes a shot, which also hides
											// the arrow.
											if (checkFlagChain(21) || checkFlagChain(14)) {
												arrowImage = null;

												// The first shot that intersects clip 0 while
												// specialShotTaken is false takes the else branch,
												// worth 500 points once; all other shots are checked
												// against the targets.
												if (specialShotTaken || !intersectsClip(0)) {
													GameUtils canvas = canvasPanel;
													// Bounds are [left, top, right, bottom] with right
													// and bottom exclusive, so 20 to 44 with cell width
													// 8 covers columns 2 to 5.
													int[] shot = computeBounds();
													int firstCol = shot[0] / canvas.cellWidth;
													int lastCol = (shot[2] - 1) / canvas.cellWidth;
													int firstRow = shot[1] / canvas.cellHeight;
													int lastRow = (shot[3] - 1) / canvas.cellHeight;
													int[] layerIndexes = indexes;
													boolean hit = false;

													search:
													for (int layer = 0; layer < layerIndexes.length; ++layer) {
														if (layerIndexes[layer] == 0) {
															GameUtils cell = layers[layer];

															for (int row = firstRow; row <= lastRow; ++row) {
																for (int col = firstCol; col <= lastCol; ++col) {
																	int tile = cell.getTileValue(col, row);
																	int found = -1;

																	// finds the remaining target drawn with this tile
																	if (tile != 0) {
																		// A tile counts as a target if it appears in any
																		// codec column of that target's row; only the
																		// unfound prefix is searched.
																		int codecWidth = codec.mapWidth;

																		find:
																		for (int k = 0; k < targetsLeft; ++k) {
																			byte target = dataBytes[k];

																			for (int m = 0; m < codecWidth; ++m) {
																				if (codec.getTileValue(m, target) == tile) {
																					found = k;
																					break find;
																				}
																			}
																		}
																	}

																	// A hit also needs the shot rectangle to overlap the
																	// tile's bounds, not just share a cell with it.
																	if (found != -1 && GameUtils.boundsOverlap(shot,
																			canvasPanel.getTileBounds(col, row, layer))) {
																		// This removes the found target from the live
																		// prefix. The bytes after it shift left and the
																		// found byte goes to index targetsLeft, so
																		// dataBytes[0..targetsLeft) stays the unfound set. For
																		// example [a,b,c,d] with targetsLeft 4 and found 1 becomes
																		// [a,c,d,b] with targetsLeft 3.
																		--targetsLeft;
																		showMessage(iconSprites[0], codec.getTileValue(0, dataBytes[found]) - 1,
																				targetNames[dataBytes[found]]);

																		if (found != targetsLeft) {
																			byte target = dataBytes[found];
																			System.arraycopy(dataBytes, found + 1, dataBytes, found,
																					targetsLeft - found);
																			dataBytes[targetsLeft] = target;
																		}

																		// Marks only the slot the found target has just
																		// moved into.
																		markTiles(dataBytes, targetsLeft, targetsLeft + 1);
																		buildOrderText();
																		hit = true;
																		break search;
																	}
																}
															}
														}
													}

													// A miss stores the streak in bestStreak before
													// zeroing it and takes missPenalty points.
													if (!hit) {
														++missCount;
														bestStreak = Math.max(streak, bestStreak);
														streak = 0;
														showMessage(null, 0, texts[26]);
														adjustCounter(-missPenalty);
														focusById(formatNumber(focusButton, counter));
														showPopup(formatNumber(focusButton, -missPenalty), getPopupX(), getPopupY());
														selectItem(3);
													} else {
														// A hit extends the streak and is worth 100 points.
														++streak;
														adjustCounter(100);
														showPopup(formatNumber(focusButton, 100), getPopupX(), getPopupY());
														focusById(formatNumber(focusButton, counter));
														selectItem(2);
													}
												} else {
													showMessage(currentSprite, 0, texts[32]);
													specialShotTaken = true;
													adjustCounter(500);
													showPopup(formatNumber(focusButton, 500), getPopupX(), getPopupY());
													focusById(formatNumber(focusButton, counter));
													selectItem(2);
												}
											}
										}

										// Id 0 keeps the same screen next frame.
										id = 0;
										break;

									// Spot-finding screen: each shot is checked against the
									// unfound spots, and the screen ends when all are found or
									// time is up.
									case 14:
										updatePhysics(50);
										updateTipTimer();
										GameUtils.advanceTime(50);

										if (!GameUtils.isTimeUp()) {
											setSubtitle(GameUtils.timeText);

											if (foundCount != frameBytes.length) {
												if (checkFlagChain(21) || checkFlagChain(14)) {
													int length = bytesF.length;
													boolean found = false;

													// Spot i covers the cell at column bytesD[i] and row
													// bytesE[i]; with bytesD 3 and cell width 16 it
													// covers x 48 to 63, and only the first unfound spot
													// under the cursor counts.
													for (int i = 0; i < length; ++i) {
														if (bytesF[i] == 0) {
															int cellWidth = canvasPanel.cellWidth;
															int cellHeight = canvasPanel.cellHeight;
															int left = bytesD[i] * cellWidth;
															int top = bytesE[i] * cellHeight;

															if (cursorX >= left && cursorY >= top
																	&& cursorX < left + cellWidth && cursorY < top + cellHeight) {
																found = true;
																bytesF[i] = 1;
																++foundCount;

																setFooterText("" + foundCount + "/" + length);

																setRegion(left, top, left + cellWidth, top + cellHeight);
																break;
															}
														}
													}

													// A miss puts hintLevel back to 2, with texts[28]
													// shown only when it was not already 2; hits pay
													// hintLevel times 10 and raise it, so hits in a row
													// pay 20, 30, 40.
													if (!found) {
														if (hintLevel != 2) {
															hintLevel = 2;
															showPopup(texts[28], 0, 0);
														}

														selectItem(3);
													} else {
														int reward = hintLevel * 10;
														adjustCounter(reward);
														showPopup(formatNumber(focusButton, reward), 0, 0);
														++hintLevel;
														selectItem(2);
													}

													focusById(formatNumber(focusButton, counter));
												}

												// Key chain 22 goes to the pause screen 12.
												id = checkFlagChain(22) ? 12 : 0;
												break;
											}

											// Reached once every spot is found; the time-up case
											// below leads to the same id 86.
											id = 86;
											break;
										}

										id = 86;
										break;

									case 15: {
										// phase2 is saved before this frame's updates so the
										// crossing test below can see it pass -1000.
										int lastPhase = phase2;

										// The screen ends with id 87 once the reload is over and
										// every row is done.
										if (ammo <= 0 && cursorRow >= targets.length) {
											id = 87;
											break;
										}

										updatePhysics(50);
										updateCursor(50);
										updateTipTimer();

										// The frame phase2 crosses from below -1000 to -1000 or
										// more, the hint area is cleared and the view is centred
										// on the current level's point.
										if (cursorRow < targets.length && lastPhase < -1000 && -1000 <= phase2) {
											GameUtils.clearHintArea(this, cursorX, cursorY);
											centerViewOn(columnMap[currentLevel], pointY[currentLevel]);
										}

										if (ammo <= 0) {
											// A row is left when it has no curve or phase2 has
											// passed the last curve value; then the next row is
											// selected with 5000.
											boolean advance = curveX == null || phase2 > curveX[curveX.length - 1];

											if (advance) {
												++cursorRow;

												if (cursorRow >= targets.length) {
													id = 0;
													break;
												}

												selectIndex(cursorRow, 5000);
											}

											if (checkFlagChain(21) || checkFlagChain(14)) {
												GameUtils font = focusButton;

												// A shot scores 200 only on a valid row not yet
												// marked that intersects clip 0; the row is then
												// marked so it cannot score again.
												if (cursorRow >= 0 && buttonStates[cursorRow] != 1 && intersectsClip(0)) {
													showPopup(formatNumber(focusButton, 200), 64 - font.cellWidth, 64);
													adjustCounter(200);
													focusById(formatNumber(focusButton, counter));
													buttonStates[cursorRow] = 1;
													selectItem(2);
												} else {
													showPopup(texts[26], 64 - font.cellWidth, 64);
													selectItem(3);
												}

												ammo = 3000;
											}
										} else {
											// refreshScreen runs on the frame the reload reaches
											// zero or below.
											ammo -= 50;

											if (ammo <= 0) {
												refreshScreen();
											}
										}

										id = checkFlagChain(22) ? 12 : 0;
										break;
									}

									// Saves progress and exits; the default case also leads here,
									// so any screen id without a case saves and exits.
									case 20:
										id = 0;
										saveProgress();
										Main.instance.destroyApp(false);
										break;

									case 24:
										Main.openUrl(getCatalogUrl());
										id = 3;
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
										tick();
										id = isReady() ? getCursorColumn() : 0;
										break;

									// Each network screen sets the scenes for success, failure and
									// return, then hands the request with this object to
									// requestWorker and waits on screen 52.
									case 34: {
										String user = firstName;
										String secret = loadName;
										pendingScene = 35;
										fadeOutScene = 36;
										returnScene = 36;
										requestWorker.requestLogin(user, secret, this);
										id = 52;
										break;
									}

									case 38: {
										int row = getCursorRow();
										pendingScene = 39;
										fadeOutScene = 40;
										returnScene = 37;
										requestWorker.requestSelectPage(row, this);
										id = 52;
										break;
									}

									case 41:
										pendingScene = 42;
										fadeOutScene = 43;
										returnScene = 27;
										requestWorker.requestLoadList(null, this);
										id = 52;
										break;

									case 44: {
										int friendId;

										// playerCount is used when it is above -1, otherwise
										// bestLevel.
										if (playerCount > -1) {
											friendId = playerCount;
										} else {
											friendId = bestLevel;
										}

										id = 52;
										pendingScene = 45;
										fadeOutScene = 46;
										returnScene = 46;
										requestWorker.requestAction(friendId, "", this);
										break;
									}

									case 47:
										id = 27;
										Main.openUrl(getLobbyUrl());
										break;

									case 48:
										pendingScene = 49;
										fadeOutScene = 50;
										id = 52;
										returnScene = 27;
										requestWorker.requestRecommend(this);
										break;

									case 55:
										// Screen 55 holds until deadline, then goes on to 62.
										if (System.currentTimeMillis() >= deadline) {
											id = 62;
											break;
										}

										id = 0;
										break;

									case 56:
										// Holds until deadline or key chain 5, whichever comes
										// first, then goes to 64.
										if (System.currentTimeMillis() < deadline && !checkFlagChain(5)) {
											id = 0;
											break;
										}

										id = 64;
										break;

									case 59:
										// Without an operator community the next screen is 68;
										// with one, bit 0 of the deploy flag and the community
										// string choose 58, 44 or 3.
										if (getOperatorCommunity() != null) {
											if (!connecting && (readDeployFlag() & 1) != 0) {
												if (!getOperatorCommunity().equals("SPR")
														&& !getOperatorCommunity().equals("NXT")) {
													id = 58;
													break;
												}

												id = 44;
												break;
											}

											id = 3;
											break;
										}

										id = 68;
										break;

									case 65:
										// Holds like screen 56, then starts a new game through 79
										// in demo mode or goes to 3.
										if (System.currentTimeMillis() < deadline && !checkFlagChain(5)) {
											id = 0;
											break;
										}

										if (!isDemoMode()) {
											id = 3;
											break;
										}

										id = 79;
										break;

									default:
										id = 20;
										break;
								}
							} else {
								pageOffset = 0;
							}
						}

						// Maps pass-through ids one step at a time until an id maps to itself, so
						// 62 becomes 63, then 2, and 60 becomes 55.
						if (id != 0) {
							// follows the chain of pass-through screens
							int next;

							while (true) {
								switch (id) {
									// Outside demo mode, with a deploy flag above zero and a
									// community, the worker is created if needed; an empty user
									// name leads to login through 52, otherwise to 30, and every
									// other case goes to 56.
									case 28:
										if (!isDemoMode()) {
											if (readDeployFlag() > 0 && getOperatorCommunity() != null) {
												if (requestWorker == null) {
													requestWorker = new RequestWorker();
												}

												connecting = true;

												if (getUserName().equals("")) {
													pendingScene = 30;
													next = 52;
													fadeOutScene = 29;
													cancelScene = 51;
													returnScene = 56;
													prepareLogin();
													break;
												}

												next = 30;
												break;
											}
										} else {
											connecting = true;
										}

										next = 56;
										break;

									case 60:
										next = 55;
										break;

									case 61:
										next = 56;
										break;

									case 62:
										// With several languages, helpSeen sends the player to the
										// language screen 57 before the chain goes on to 63 and 2.
										if (hasMultipleUnits()) {
											boolean askLanguage = hasMultipleUnits() ? helpSeen : false;

											if (askLanguage) {
												next = 57;
												break;
											}
										}

										next = 63;
										break;

									case 63:
										next = 2;
										break;

									case 64:
										next = 65;
										break;

									case 78:
										// A levelIndex of -1 goes to the end screen; otherwise
										// play resumes on the gameMode screen.
										if (levelIndex == -1) {
											next = getEndScreen();
											break;
										}

										next = gameMode;
										break;

									case 79:
										// Resets, starts a new game, then enters through 78.
										reset();
										initNewGame();
										next = 78;
										break;

									case 80:
									case 81:
									case 82:
									case 83:
									case 85:
									case 86:
									case 87:
										next = getEndScreen();
										break;

									case 84:
										// Only sets the flag; case 13 draws the hint on its next
										// frame.
										showArrowHint = true;
										next = gameMode;
										break;

									case 88:
										next = 4;
										break;

									default:
										next = id;
										break;
								}

								if (id == next) {
									break;
								}

								id = next;
							}

							// Exit handling is keyed on the screen being left, with next already
							// known.
							int current = currentScreen;

							// Title and status text are cleared only on a real screen change.
							if (current != next) {
								title = null;
								statusText = null;
							}

							switch (current) {
								case 2:
									// Leaving screen 2, row 1 turns sound on and picks item 0; any
									// other row turns it off.
									if (next != current) {
										if (getCursorRow() == 1) {
											setSoundEnabled(true);
											setCurrentItem(0);
											break;
										}

										setSoundEnabled(false);
									}
									break;

								case 4:
									// Row 1 toggles sound; turning it off also saves progress.
									if (getCursorRow() == 1) {
										if (soundEnabled) {
											setSoundEnabled(false);
											saveProgress();
											break;
										}

										setSoundEnabled(true);
										setCurrentItem(0);
									}
									break;

								case 5:
								case 57: {
									int row = getCursorRow();

									// Row 255 means no row is chosen, so the language stays.
									if (row != 255) {
										setUnit(row);
									}
									break;
								}

								case 12:
									// Row 1 toggles sound, picking item 2 when it turns on.
									if (getCursorRow() == 1) {
										setSoundEnabled(!soundEnabled);

										if (soundEnabled) {
											setCurrentItem(2);
										}
									}
									break;

								case 13:
									// releaseResources runs only when the resolved id is 13
									// itself.
									if (current == next) {
										releaseResources();
									}
									break;

								case 29:
								case 30:
									// Row 1 means yes for connecting.
									connecting = getCursorRow() == 1;
									break;

								case 32:
									firstName = getInputText();
									break;

								case 33:
									loadName = getInputText();
									break;

								case 52:
									// A ready waiting screen stops the worker and replaces it with
									// a new one.
									if (isReady()) {
										requestWorker.stop();
										requestWorker = new RequestWorker();
									}
									break;

								case 68:
									if (getCursorRow() == 1) {
										String name = getInputText();
										int score = bestLevel;

										// A score above the lowest entry replaces it and bubbles
										// up; [500,400,300,200,100] with 350 becomes
										// [500,400,350,300,200], and an equal score stays below an
										// older one.
										if (score > highScores[4]) {
											highScoreNames[4] = name;
											highScores[4] = score;

											// moves the new entry up the table, highest score first
											boolean sorted;

											do {
												sorted = true;

												for (int i = 0; i < 4; ++i) {
													if (highScores[i] < highScores[i + 1]) {
														int swapScore = highScores[i];
														highScores[i] = highScores[i + 1];
														highScores[i + 1] = swapScore;
														String swapName = highScoreNames[i];
														highScoreNames[i] = highScoreNames[i + 1];
														highScoreNames[i + 1] = swapName;
														sorted = false;
													}
												}
											} while (!sorted);
										}
									}
									break;

								default:
									break;
							}

							// Sets the drawing state for the screen being entered; game and pause
							// screens choose state 6, 7 or 8 by gameMode.
							switch (next) {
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
									setState(2);
									break;

								case 12:
								case 13:
								case 14:
								case 15:
								case 69:
									switch (gameMode) {
										case 13:
											setState(6);
											break;

										case 14:
											setState(7);
											break;

										case 15:
											setState(8);
											break;

										default:
											break;
									}
									break;

								case 16:
									setState(5);
									break;

								case 17:
								case 19:
									setState(4);
									break;

								case 18:
									setState(3);
									break;

								case 55:
									setState(9);
									break;

								case 56:
									setState(10);
									break;

								case 65:
									setState(11);
									break;

								case 66:
									setState(12);
									break;

								default:
									break;
							}

							// dispatchAction runs now only if no load is queued; otherwise the
							// load branch calls it once the queue is done.
							previousScreen = currentScreen;
							currentScreen = next;

							if (isEmpty()) {
								dispatchAction(previousScreen, currentScreen);
							}
						}
					} else {
						// works through the load queue for at most 100 ms per frame
						long start = System.currentTimeMillis();

						// The do-while handles at least one step per frame even if that step alone
						// takes longer than 100 ms.
						if (bufferOffset != pendingShorts.length) {
							do {
								if (bufferOffset >= pendingShorts.length) {
									break;
								}

								switch (pendingShorts[bufferOffset]) {
									case 1:
										loadSharedStrings();
										break;

									case 2:
										loadMenuStrings();
										break;

									case 3:
										bottomImage = GameUtils.loadImage("/mainmenupaper.png");
										break;

									case 4:
										newspaperImage = GameUtils.loadImage("/largenewspaper.png");
										break;

									case 5:
										filmrollImage = GameUtils.loadImage("/filmroll.png");
										break;

									case 6:
										headerImage = GameUtils.loadImage("/mainmenupapertop.png");
										break;

									case 7:
										// The badge image depends on currentIndex, so this step
										// must run after that index is set.
										badgeImage = GameUtils.loadImage(characterSpritePaths[currentIndex]);
										break;

									case 8:
										bandImage = GameUtils.loadImage("/mainmenudesk.png");
										break;

									case 9:
										headerIcon = GameUtils.loadImage("/mainmenulogoside.png");
										break;

									case 10:
										headerStart = GameUtils.loadImage("/mainmenulogomiddle.png");
										break;

									case 11:
										starImage = GameUtils.loadImage("/star.png");
										break;

									case 12:
										defaultTitleImage = GameUtils.loadImage("/editorstrip.png");
										editorStrip2Image = GameUtils.loadImage("/editorstrip2.png");
										altTitleImage = GameUtils.loadImage("/editorstrip3.png");
										break;

									case 13:
										editorImage = GameUtils.loadImage("/editor.png");
										break;

									case 14:
										char1Image = GameUtils.loadImage("/char1.png");
										break;

									case 15:
										char2Image = GameUtils.loadImage("/char2.png");
										break;

									case 16:
										char3Image = GameUtils.loadImage("/char3.png");
										break;

									case 17:
										char4Image = GameUtils.loadImage("/char4.png");
										break;

									case 18:
										backImage = GameUtils.loadImage("/hudcamera.png");
										dollarIcon = GameUtils.loadImage("/dollar.png");
										clockIcon = GameUtils.loadImage("/clock.png");
										break;

									case 19:
										GameUtils.photoImage = GameUtils.loadImage("/photo.png");
										// Sets loadCounter to 1500, the top of the range case 13
										// animates through.
										loadCounter = 1500;
										break;

									case 20:
										saveSnapshotB(-1);
										saveSnapshotA(-1);
										break;

									case 21: {
										// The codec is built from the saveKey resource, and the
										// stream is closed even if building fails.
										DataInputStream dis = GameUtils.openResource(saveKey);

										try {
											codec = new GameUtils(dis);
										} finally {
											dis.close();
										}

										targetNames = splitText(resourcePath);

										// targetsLeft 0 means a fresh target order. Otherwise the
										// restored order is kept and the found targets are marked.
										if (targetsLeft == 0) {
											initOrder();
											shuffleOrder();
											targetsLeft = getTargetCount();
										} else {
											// Marks the found slots from targetsLeft up to
											// getTargetCount().
											markTiles(dataBytes, targetsLeft, getTargetCount());
										}

										buildOrderText();
										break;
									}

									case 22: {
										int visibleHeight = 128 - getScrollLimit();
										loadBundle(backgroundPath, false);
										// The map starts mapTop below the top and fills down to
										// the visible height.
										loadMap(0, mapTop, 128, visibleHeight - mapTop);
										setOffset(0, 0);

										if (dataP) {
											centerView();
											dataP = false;
										}

										focusById(formatNumber(focusButton, counter));
										break;
									}

									case 23:
										GameUtils.setHint(GameUtils.loadImage("/finder.png"), 3);

										if (finderPath != null) {
											currentSprite = GameUtils.loadFontPages(finderPath);
											loadLevelData(markerPath);

											if (currentLevel == -1) {
												// Picks a delay from minDelay up to maxDelay - 1, so
												// 2000 and 5000 give 2000 to 4999; maxDelay must be
												// above minDelay, or the modulo throws and the catch
												// ends the application.
												selectIndex(0, (new Random(clock).nextInt() >>> 1) % (maxDelay - minDelay)
														+ minDelay);
											}
										}
										break;

									case 24:
										hudFont = defaultSprite;
										// For a cell width of 6, mapTop is 13.
										mapTop = (hudFont.cellWidth << 1) + 1;
										break;

									case 26:
										checkSprite = new GameUtils(GameUtils.loadImage("/check.png"));
										break;

									case 27: {
										loadBundle(currentTitle, false);
										int scrollLimit = getScrollLimit();
										// The map takes half of the height left and sits at the
										// bottom; a scroll limit of 20 gives height 52 and top 56.
										int height = (124 - scrollLimit) / 2;
										loadMap(0, 128 - scrollLimit - height, 128, height);
										setOffset(canvasPanel.cellHeight / 2, canvasPanel.cellWidth / 3);

										if (flagK) {
											centerView();
											flagK = false;
										}

										focusById(formatNumber(focusButton, counter));
										GameUtils.setHint(GameUtils.loadImage("/marker.png"), 36);
										break;
									}

									case 28: {
										DataInputStream dis = GameUtils.openResource(currentSubtitle);

										try {
											// Layout: a leading int that is skipped, the frame
											// size, the spot count, then per spot a column byte, a
											// row byte and frameSize bytes.
											dis.readInt();
											int frameSize = dis.readInt();
											int spotCount = dis.readInt();
											bytesD = new byte[spotCount];
											bytesE = new byte[spotCount];
											frameBytes = new byte[spotCount][];

											// A found array restored from the save record is kept,
											// so found spots stay found.
											if (bytesF == null) {
												bytesF = new byte[spotCount];
											}

											flagArray = new boolean[spotCount];

											for (int i = 0; i < spotCount; ++i) {
												bytesD[i] = dis.readByte();
												bytesE[i] = dis.readByte();
												frameBytes[i] = new byte[frameSize];
												dis.readFully(frameBytes[i]);
											}

											setFooterText("" + foundCount + "/" + spotCount);
										} finally {
											dis.close();
										}
										break;
									}

									case 29: {
										int visibleHeight = 128 - getScrollLimit();
										loadBundle(currentName, true);
										loadMap(0, 0, 128, visibleHeight);
										setOffset(0, 0);

										if (flagQ) {
											centerView();
											flagQ = false;
										}

										focusById(formatNumber(focusButton, counter));
										GameUtils.setHint(GameUtils.loadImage("/finder.png"), 3);
										captionChars = texts[30].toCharArray();
										break;
									}

									case 30:
										counterFont = GameUtils.loadFontPages("/reflexphoto");
										break;

									case 31:
										currentSprite = new GameUtils(GameUtils.loadImage(currentLabel));
										break;

									case 32:
										loadLevelData(currentExtra);

										if (buttonStates == null)
											buttonStates = new byte[targets.length];
										break;

									case 33:
										// Each sound is loaded only if missing; clearCell runs
										// only for sounds 0 and 1.
										if (!hasSound(0)) {
											loadSound("/theme.ott", "audio/midi", 0);
											clearCell(0);
										}

										if (!hasSound(1)) {
											loadSound("/slow.ott", "audio/midi", 1);
											clearCell(1);
										}

										if (!hasSound(2)) {
											loadSound("/pos.ott", "audio/midi", 2);
										}

										if (!hasSound(3)) {
											loadSound("/neg.ott", "audio/midi", 3);
										}
										break;

									case 34:
										splashImage = GameUtils.loadImage("/iplay.png");
										// The splash steps set white behind the first two images
										// and black behind the last.
										backgroundColor = 0xFFFFFF;
										break;

									case 35:
										splashImage = GameUtils.loadImage("/licensor.png");
										backgroundColor = 0xFFFFFF;
										break;

									case 36:
										splashImage = GameUtils.loadImage("/splash.png");
										backgroundColor = 0;
										break;

									case 37:
										awardCheckImage = GameUtils.loadImage("/awardcheck.png");
										arrowUpImage = GameUtils.loadImage("/arrowup.png");
										arrowDownImage = GameUtils.loadImage("/arrowdown.png");
										break;

									case 39:
										GameUtils.loadCommon();
										break;

									default:
										break;
								}

								// setViewport gets the progress as steps done out of the total.
								++bufferOffset;
								setViewport(bufferOffset, pendingShorts.length);
							} while (System.currentTimeMillis() - start < 100);
						} else
							pendingShorts = null;

						// Once the queue is done, the deferred dispatchAction runs for the last
						// switch.
						if (isEmpty()) {
							dispatchAction(previousScreen, currentScreen);
							initBuffers();
						}
					}
				} catch (Exception e) {
					// Any exception from screen logic or loading ends the application.
					Main.instance.destroyApp(true);
				}
			}

			++frame;
			// serviceRepaints waits for the paint, so the frame is drawn before any pause.
			repaint();
			serviceRepaints();
			++frameCount;

			// pauseState 1 pauses and blocks this thread until notified. pauseState 3 pauses without
			// blocking and clears the request.
			synchronized (this) {
				if (pauseState == 1) {
					stopMusic();
					pause();
					pauseState = 2;

					try {
						// wait() releases this monitor; a notify on this object resumes the loop
						// with pauseState still 2.
						wait();
					} catch (Exception e) {
					}
				} else if (pauseState == 3) {
					stopMusic();
					pause();
					pauseState = 0;
				}
			}

			// keeps a 50 ms frame and refreshes the debug figures
			while (true) {
				long now = System.currentTimeMillis();
				// Sleeps for what is left of 50 ms since the last frame start, so a 30 ms frame
				// sleeps 20; clock becomes now, so a late frame does not shorten the next one.
				int wait = (int) (50 - (now - clock));

				if (wait <= 0) {
					clock = now;
					char[][] stats = charRows;

					// Once a second, the frame count is shown if row 0 is on and the count starts
					// again.
					if (now - t > 1000) {
						if (stats[0] != null) {
							stats[0] = Integer.toString(frame).toCharArray();
						}

						t = now;
						frame = 0;
					}

					// Memory figures refresh every frame while they are shown.
					if (stats[2] != null) {
						stats[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
						stats[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
					}
					break;
				}

				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
			}
		}

		// Saves both snapshots on the way out, then notifies destruction only if Main.instance is
		// set.
		saveSnapshotA(-1);
		saveSnapshotB(-1);

		if (Main.instance != null) {
			Main.instance.notifyDestroyed();
		}
	}

}
