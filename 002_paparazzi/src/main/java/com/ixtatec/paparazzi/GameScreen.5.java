/*
 * A Nokia full-screen canvas for the game that keeps per-level scene settings, round, photo and
 * replay state, achievement checks, key-driven cursor motion and dialog setup. loadSceneData
 * copies the current level row and its scene's table entries into instance fields. setState and
 * destroy manage loaded resources, with currentState -1 meaning nothing is loaded. delta turns
 * held keys into cursor steps through velocities and sub-step remainders. showDialog resets the
 * 16-slot item arrays and picks strings, screens and flags from its type and flag bits.
 */
package com.ixtatec.paparazzi;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable  {
 /**
  * Volatile so a value written on one thread is seen by other threads, such as one running this
  * Runnable.
  */
 volatile int threadState;
 /**
  * One row per level; the shown code reads index 1 as the scene number, 3 as goal, 4 as limit and
  * 5 as bonus, so each row needs at least six entries.
  */
 private static final int[][] levelTable;
 /**
  * This and the other scene tables below are indexed by the scene number taken from a levelTable
  * row.
  */
 private static final int[] sceneOffsetsX;
 private static final int[][] sceneLayouts;
 private static final String[] sceneTitles;
 private static final String[] sceneDescriptions;
 private static final int[] sceneOffsetsY;
 private static final String[] sceneForegrounds;
 private static final String[] sceneIds;
 private static final String[] sceneBackgrounds;
 private static final int[] sceneParams;
 /**
  * Number of layout modes that type-2 dialogs cycle through; at 1 or less layoutMode is not
  * advanced.
  */
 private static int layoutMode2 = 3;
 private Vector commands;
 private int currentState;
 private int[] highScores;
 private String[][] itemArgs;
 private Image[] images;
 private String[] emptyStrings;
 private short[] loadedResources;
 private int resourceCount;
 private boolean hasBuffer2;
 private String[] detailLines;
 private boolean variantMode;
 private long lastActionTime;
 private String[] messageLines;
 private int scrollOffset;
 private long elapsedTime;
 private boolean forceRedraw;
 private boolean paused;
 private int headerCellWidth;
 private int[] widths;
 private boolean fullMode;
 private int frameCounter;
 private String[] highScoreNames;
 private int selectedItem;
 private String[] activeStrings;
 private GameUtils titleFont;
 private GameUtils textFont;
 private int[] itemCodes;
 private int tickCount;
 private int levelIndex;
 private String[] blankStrings;
 private boolean needsRedraw;
 /**
  * Per-item sizes that findSegment adds up in order to map an index to an item.
  */
 private int[] weights;
 private boolean confirmed;
 private int dialogType;
 private int dialogFlags;
 private int scrollTarget;
 private int itemCount;
 private int cursorBlink;
 private int itemTop;
 private int dialogId;
 private int layoutMode;
 private int pendingEvent;
 private int highlightedItem;
 /**
  * Set by setFlags: 8 when hasBuffer2 is on, otherwise 0.
  */
 private int alphaLevel;
 public Sound[] sounds;
 public GameUtils[] sprites;
 public GameUtils[] cursorSprites;
 public GameUtils canvasPanel;
 public int[] spriteFrames;
 public boolean infoVisible;
 public GameUtils focusButton;
 public String title;
 public String[] menuItems;
 public String statusText;
 /**
  * Sub-step accumulator; delta moves animB by one for every k = 2000000 / cellWidth units and
  * keeps the rest here.
  */
 public int remainderX;
 /**
  * Changed by 2500 per delta call while a vertical key is held and clamped to the range
  * -7000..7000.
  */
 public int velocityY;
 public int velocityX;
 public int aimY;
 public int animB;
 public int remainderY;
 int loadCounter;
 char[][] glyphRows;
 char[] captionChars;
 Image sceneImage;
 Hashtable cacheA;
 GameUtils photoSprite;
 byte[] photoData;
 byte[][] tileData;
 Hashtable cacheB;
 Image celebrityImage;
 GameUtils celebritySprite;
 int shotCount;
 int hitCount;
 int roundTime;
 int missCount;
 int levelNumber;
 int replayPos;
 int replaySpeed;
 Hashtable cacheC;
 Image crowdImage;
 String messageText;
 byte[] mapData;
 Image mapImage;
 int[] sceneLayout;
 Hashtable cacheE;
 String captionText;
 GameUtils crowdSprite;
 byte[] maskData;
 Image titleImage;
 String hintText;
 GameUtils flashSprite;
 byte[] replayData;
 Image logoImage;
 Image cursorImage;
 Image arrowImage;
 String sceneId;
 Image frameImage;
 String sceneTitle;
 boolean roundOver;
 Image cameraImage;
 String sceneBackground;
 GameUtils defaultSprite;
 boolean replayReset;
 Image flashImage;
 String sceneForeground;
 int photoLength;
 GameUtils mapSprite;
 boolean storyComplete;
 Image starImage;
 String sceneDescription;
 boolean bonusUnlocked;
 Image moneyImage;
 boolean perfectShot;
 Image clockImage;
 Image filmImage;
 String[] dialogLines;
 boolean roundStarted;
 Image panelImage;
 boolean fastFinish;
 Image buttonImage;
 int sceneOffsetX;
 Image iconImage;
 int sceneOffsetY;
 Image borderImage;
 int levelGoal;
 Image shadowImage;
 int levelLimit;
 Image overlayImage;
 int levelBonus;
 Image backgroundImage;
 int sceneParam;
 boolean roundWon;
 int roundScore;
 boolean photoReset;
 boolean allScenesVisited;
 boolean noMisses;
 int bonusMultiplier;
 int penaltyScore;
 int bonusScore;
 int photoSlot;

 // The boolean parameters only tell the chained constructors apart.
 public GameScreen(boolean show, boolean boxes, boolean shadow,
   boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline, boolean vignette,
   boolean serif, boolean italic, boolean bold, boolean thin,
   boolean spacing, boolean textColor, boolean shadowColor,
   boolean triangles, boolean textColor2, boolean titleColor,
   boolean crc, boolean accent, boolean lineColor,
   boolean invert, boolean hint, boolean regular,
   boolean shadow2, boolean textColor3, boolean warning,
   boolean warning2, boolean warning3, boolean accent2,
   boolean arrowColor) {
  // Delegates down the chain of constructors; only the constructors that assign fields change
  // state.
  this(false, false, false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false);
 }

 /**
  * Seven-flag form that simply delegates to the fifteen-flag constructor.
  */
 public GameScreen(boolean show, boolean boxes, boolean shadow, boolean fill, boolean border, boolean text, boolean rule) {
  this(false, false, false, false, false, false, false, false, false, false,
    false, false, false, false, false);
 }

 public GameScreen(boolean show, boolean boxes, boolean shadow,
   boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline, boolean vignette,
   boolean serif, boolean italic, boolean bold, boolean thin,
   boolean spacing, boolean textColor, boolean shadowColor,
   boolean triangles, boolean textColor2, boolean titleColor,
   boolean crc, boolean accent, boolean lineColor,
   boolean invert, boolean hint, boolean regular,
   boolean shadow2, boolean textColor3, boolean warning,
   boolean warning2, boolean warning3, boolean accent2) {
  this(false, false, false, false, false, false, false, false, false, false);
  infoVisible = false;
 }

 public GameScreen(boolean show, boolean boxes, boolean shadow,
   boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline, boolean vignette,
   boolean serif, boolean italic, boolean bold, boolean thin,
   boolean spacing, boolean textColor, boolean shadowColor,
   boolean triangles, boolean textColor2, boolean titleColor,
   boolean crc, boolean accent, boolean lineColor,
   boolean invert, boolean hint, boolean regular,
   boolean shadow2, boolean textColor3, boolean warning) {
  this(false, false, false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false, false);
  pendingEvent = 0;
 }

 public GameScreen(boolean show, boolean boxes, boolean shadow,
   boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline, boolean vignette,
   boolean serif, boolean italic, boolean bold, boolean thin,
   boolean spacing, boolean textColor, boolean shadowColor,
   boolean triangles, boolean textColor2, boolean titleColor,
   boolean crc, boolean accent, boolean lineColor,
   boolean invert, boolean hint) {
  this(false, false, false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false, false, false, false,
    false, false, false);
 }

 /**
  * Creates a five-entry high score table and a matching names array before initDefaults runs.
  */
 public GameScreen(boolean show, boolean boxes, boolean shadow) {
  this(false, false, false, false);
  highScores = new int[5];
  highScoreNames = new String[5];
  initDefaults();
 }

 public GameScreen(boolean show, boolean boxes, boolean shadow,
   boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline, boolean vignette,
   boolean serif, boolean italic, boolean bold, boolean thin,
   boolean spacing) {
  this(false, false, false, false, false, false, false, false, false, false,
    false);
 }

 /**
  * currentState starts at -1, which matches no state number, so the first setState call always
  * loads resources.
  */
 public GameScreen(boolean show, boolean boxes) {
  this(false);
  currentState = -1;
  resourceCount = 0;
 }

 /**
  * alphaLevel follows hasBuffer2 alone; fullMode is only stored.
  */
 public final void setFlags(boolean hasBuffer2, boolean fullMode) {
  this.hasBuffer2 = hasBuffer2;
  this.fullMode = fullMode;
  if (hasBuffer2) {
   alphaLevel = 8;
   return;
  }
  alphaLevel = 0;
 }

 /**
  * Returns the array already stored under key, ignoring size in that case; otherwise stores and
  * returns a new zero-filled array of size bytes.
  */
 private static byte[] getOrCreateBytes(Hashtable table, Object key,
   int size) {
  if (table.containsKey(key)) {
   return (byte[]) table.get(key);
  }
  byte[] bytes = new byte[size];
  table.put(key, bytes);
  return bytes;
 }

 // Returns the item whose cumulative weight range contains the index, or -1.
 private int findSegment(int index) {
  int pos = 0;
  // Walks the running total of weights; e.g. weights {3,2,4} and index 4 give pos 3 (no match)
  // then pos 5, returning 1, while index 9 exceeds the total 9 and returns -1, as does any index
  // when itemCount is 0.
  for (int i = 0; i < itemCount; i++) {
   pos += weights[i];
   if (index < pos) {
    return i;
   }
  }

  return -1;
 }

 public GameScreen(boolean show, boolean boxes, boolean shadow, boolean fill, boolean border, boolean text, boolean rule,
   boolean line, boolean outline) {
  this(false, false, false, false, false, false, false, false);
  widths = readIntArray(0,
    "");
  emptyStrings = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
  blankStrings = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
 }

 /**
  * levelIndex must be a valid row of levelTable, and that row's scene number a valid index into
  * every scene table.
  */
 private final void loadSceneData() {
  int[] level = levelTable[levelIndex];
  int scene = level[1];
  sceneId = sceneIds[scene];
  String title = sceneTitles[scene];
  String description = sceneDescriptions[scene];
  int goal = level[3];
  int limit = level[4];
  int bonus = level[5];
  sceneTitle = title;
  sceneDescription = description;
  levelBonus = bonus;
  levelGoal = goal;
  levelLimit = limit;
  sceneParam = sceneParams[scene];
  sceneLayout = sceneLayouts[scene];
  String background = sceneBackgrounds[scene];
  String foreground = sceneForegrounds[scene];
  int offsetX = sceneOffsetsX[scene];
  int offsetY = sceneOffsetsY[scene];
  sceneBackground = background;
  sceneForeground = foreground;
  sceneOffsetX = offsetX;
  sceneOffsetY = offsetY;
 }

 public final void destroy() {
  backgroundImage = null;
  titleImage = null;
  logoImage = null;
  frameImage = null;
  cursorImage = null;
  arrowImage = null;
  cameraImage = null;
  flashImage = null;
  starImage = null;
  moneyImage = null;
  clockImage = null;
  filmImage = null;
  panelImage = null;
  buttonImage = null;
  iconImage = null;
  borderImage = null;
  shadowImage = null;
  overlayImage = null;
  sceneImage = null;
  celebrityImage = null;
  crowdImage = null;
  hintText = null;
  captionText = null;
  messageText = null;
  GameUtils.bgImage = null;
  flashSprite = null;
  glyphRows = null;
  // Set to 1500 each time the screen is torn down.
  loadCounter = 1500;
  releaseBuffers();
  crowdSprite = null;
  releaseTables();
  photoSprite = null;
  dialogLines = null;
  GameUtils.clearCache();
  mapImage = null;
  mapData = null;
  maskData = null;
  tileData = null;
  mapSprite = null;
  GameUtils.clearCache();
  releaseBuffers();
  releaseTables();
  celebritySprite = null;
  GameUtils.clearCache();
  captionChars = null;
  cursorSprites = null;
  sprites = null;
  canvasPanel = null;
  spriteFrames = null;
  menuItems = null;
  // Reset together with resourceCount and loadedResources so the next setState treats nothing as
  // loaded.
  currentState = -1;
  loadedResources = null;
  resourceCount = 0;
  // Asks the VM to collect now that the images, sprites and tables above are no longer referenced.
  System.gc();
 }

 public final void requestRepaint() {
  // Sets both redraw flags, so either check will trigger a repaint.
  forceRedraw = true;
  needsRedraw = true;
 }

 /**
  * Clears score, counters and end flags, then marks the round as started.
  */
 public final void resetRound() {
  roundTime = 0;
  roundScore = 0;
  roundOver = false;
  roundWon = false;
  resetTimers();
  roundStarted = true;
  bonusScore = 0;
  penaltyScore = 0;
  shotCount = 0;
  hitCount = 0;
 }

 public final void resetReplay() {
  replayData = null;
  replayPos = 0;
  // Replay restarts from position 0 at speed 2.
  replaySpeed = 2;
  releaseTables();
  replayReset = true;
 }

 public final void resetPhoto() {
  photoData = null;
  // -1 marks that no photo slot is in use.
  photoSlot = -1;
  photoLength = 0;
  resetTimers();
  photoReset = true;
 }

 public final void resetCanvasFrame() {
  // canvasPanel must already be set, or this throws a NullPointerException.
  canvasPanel.frameIndex = 0;
 }

 // One flag per achievement, 1 when it has been earned.
 public final byte[] getAchievements() {
  // Fourteen flags in a fixed order; flags 0, 3 and 4 use thresholds of 1, 5 and 20 on
  // sumTotalSize.
  byte[] achievements = new byte[14];
  achievements[0] = (byte) (sumTotalSize(cacheA) >= 1 ? 1 : 0);
  achievements[1] = (byte) (bonusUnlocked ? 1 : 0);
  achievements[2] = (byte) (perfectShot ? 1 : 0);
  achievements[3] = (byte) (sumTotalSize(cacheC) >= 5 ? 1 : 0);
  achievements[4] = (byte) (sumTotalSize(cacheC) >= 20 ? 1 : 0);
  boolean fullEntry = false;
  Enumeration entries = cacheC.elements();
  while (entries.hasMoreElements()) {
   byte[] entry = (byte[]) entries.nextElement();
   // An entry counts as full when countNonZero returns its whole length; one such entry is enough.
   if (countNonZero(entry) == entry.length) {
    fullEntry = true;
    break;
   }
  }
  achievements[5] = (byte) (fullEntry ? 1 : 0);
  // Flags 6, 10, 11 and 13 need storyComplete plus sumTotalSize equal to totalSize for caches C,
  // E, B and A respectively.
  achievements[6] = (byte) (storyComplete
    && sumTotalSize(cacheC) == totalSize(cacheC) ? 1 : 0);
  achievements[7] = (byte) (storyComplete ? 1 : 0);
  achievements[8] = (byte) (allScenesVisited ? 1 : 0);
  achievements[9] = (byte) (noMisses ? 1 : 0);
  achievements[10] = (byte) (storyComplete
    && sumTotalSize(cacheE) == totalSize(cacheE) ? 1 : 0);
  achievements[11] = (byte) (storyComplete
    && sumTotalSize(cacheB) == totalSize(cacheB) ? 1 : 0);
  achievements[12] = (byte) (fastFinish ? 1 : 0);
  achievements[13] = (byte) (storyComplete
    && sumTotalSize(cacheA) == totalSize(cacheA) ? 1 : 0);
  return achievements;
 }

 // Accelerates the cursor while keys are held. The speed scales with the cell width, and the
 // part of a pixel left over is kept in remainderX and remainderY.
 public final void delta(int i) {
  // Old positions are kept so the hint area is cleared only when the cursor actually moves a step.
  int oldAnimB = this.animB;
  int oldAimY = this.aimY;
  boolean rightHeld = false;
  // Codes 18, 3, 6 and 9 count as right held; right is checked first, so it wins when left codes
  // are also held.
  if (this.isResolved(18) || this.isResolved(3) || this.isResolved(6) || this.isResolved(9)) {
   rightHeld = true;
  }

  if (!rightHeld) {
   boolean leftHeld = false;
   if (this.isResolved(17) || this.isResolved(1) || this.isResolved(4) || this.isResolved(7)) {
    leftHeld = true;
   }

   label0:
   {
    if (leftHeld) {
     // Turning around drops any opposite velocity to zero first, so the cursor does not drift the
     // old way.
     if (this.velocityX > 0) {
      this.velocityX = 0;
     }

     // The remainder gets velocity*50 both before and after the velocity change, so each call adds
     // the old and the new speed.
     this.remainderX += this.velocityX * 50;
     this.velocityX -= 2500;
     if (this.velocityX <= (-7000)) {
      this.velocityX = -7000;
     }
     break label0;
    }
    // With no horizontal key held the horizontal speed stops at once.
    this.velocityX = 0;
   }
  } else {
   if (this.velocityX < 0) {
    this.velocityX = 0;
   }

   this.remainderX += this.velocityX * 50;
   this.velocityX += 2500;
   if (this.velocityX >= 7000) {
    this.velocityX =  7000;
   }
  }
  this.remainderX += this.velocityX * 50;
  boolean downHeld = false;
  // Codes 16, 7, 8 and 9 count as down held and win over the up codes 15, 1, 2 and 3.
  if (this.isResolved(16) || this.isResolved(7) || this.isResolved(8) || this.isResolved(9)) {
   downHeld = true;
  }

  label1:
  {
   if (!downHeld) {
    boolean upHeld = false;
    if (this.isResolved(15) || this.isResolved(1) || this.isResolved(2) || this.isResolved(3)) {
     upHeld = true;
    }

    if (upHeld) {
     if (this.velocityY > 0) {
      this.velocityY = 0;
     }

     this.remainderY += this.velocityY * 50;
     this.velocityY -= 2500;
     if (this.velocityY <= (-7000)) {
      this.velocityY = (-7000);
     }
     break label1;
    }
    // With no vertical key held the vertical speed stops at once.
    this.velocityY = 0;
   } else {
    if (this.velocityY < 0) {
     this.velocityY = 0;
    }

    this.remainderY += this.velocityY * 50;
    this.velocityY += 2500;
    if (this.velocityY >= 7000) {
     this.velocityY = 7000;
    }
   }
  }
  this.remainderY += this.velocityY * 50;
  // cellWidth must be nonzero; wider cells give a smaller k and so more steps for the same key
  // hold.
  int k = 2000000 / this.canvasPanel.cellWidth;
  this.animB += this.remainderX / k;
  // Java division and remainder round toward zero, so -125000 with k 100000 moves one step back
  // and keeps -25000, mirroring rightward motion.
  this.remainderX %= k;
  this.aimY += this.remainderY / k;
  this.remainderY %= k;
  if (oldAnimB != this.animB || oldAimY != this.aimY) {
   GameUtils.clearHintArea(this, oldAnimB, oldAimY);
  }
  // Re-centers on every call, even when the cursor did not move.
  this.centerViewOn(this.animB, this.aimY);
 }

 public final void setState(int i) {
  // The previous state is saved because the second switch acts on the state being left.
  int j = this.currentState;
  // Re-entering the current state does nothing, so resources are not reloaded.
  if (i == this.currentState) {
   return;
  }
  // Everything is released unless the screen is leaving state 1.
  if (this.currentState != 1) {
   this.destroy();
  }
  switch (i) {
  case 1:
   loadResources(new short[] {});
   break;
  case 2:
   loadResources(new short[] {});
   break;
  case 3:
   loadResources(new short[] {});
   break;
  case 4:
   loadResources(new short[] {});
   break;
  case 5:
   loadResources(new short[] {});
   break;
  case 6:
   loadResources(new short[] {});
   break;
  case 7:
   loadResources(new short[] {});
   break;
  case 8:
   loadResources(new short[] {});
   break;
  case 9:
   loadResources(new short[] {});
   break;
  case 10:
   loadResources(new short[] {});
   break;
  case 11:
   loadResources(new short[] {});
   break;
  case 12:
   loadResources(new short[] {});
   break;
  default:
   break;
  }
  // Leaving states 6, 7 or 8 loads one more resource set after the new state's own set.
  switch (j) {
  case 6:
  case 7:
  case 8:
   loadResources(new short[] {});
   break;
  default:
   break;
  }
  // Stored last, so destroy and loadResources above still see the old state.
  this.currentState = i;
 }

 public final void showDialog(String message, String title, String status,
   int id, int flags, int type) {
  // The message is wrapped with textFont to width 115; a null message leaves no lines.
  if (message != null) {
   messageLines = wrapText(textFont, message, null, 115);
  } else {
   messageLines = null;
  }
  this.title = title;
  this.statusText = status;
  itemCount = 0;
  // Each dialog holds at most 16 items; these parallel arrays are indexed by item number up to
  // itemCount.
  detailLines = new String[16];
  itemArgs = new String[16][];
  itemCodes = new int[16];
  weights = new int[16];
  images = new Image[16];
  this.dialogFlags = flags;
  selectedItem = 0;
  // -1 means no action has been taken in this dialog yet.
  lastActionTime = -1;
  confirmed = false;
  elapsedTime = 0L;
  highlightedItem = -1;
  itemTop = 0;
  // Flag bit 4 picks emptyStrings instead of blankStrings.
  if ((this.dialogFlags & 4) == 0) {
   activeStrings = blankStrings;
  } else {
   activeStrings = emptyStrings;
  }
  this.dialogId = id;
  this.dialogType = type;
  switch (this.dialogType) {
  case 2:
   // Type 2 advances layoutMode cyclically, e.g. with layoutMode2 3 a value of 2 wraps to 0, then
   // shares type 3's screen setup.
   if (layoutMode2 > 1) {
    layoutMode = (layoutMode + 1) % layoutMode2;
   }
   // falls through
  case 3:
   setScreens(focusButton, defaultSprite);
   break;
  default:
   setScreens(focusButton, focusButton);
   break;
  }
  variantMode = type == 2;
  scrollOffset = 0;
  scrollTarget = 0;
  // Types 1 and 3 turn both flags on, giving alphaLevel 8; every other type turns them off.
  if (type != 1 && type != 3) {
   setFlags(false, false);
  } else {
   setFlags(true, true);
  }
  // Header layout uses the title font's cell width at the time the dialog opens.
  headerCellWidth = titleFont.cellWidth;
 }
}
