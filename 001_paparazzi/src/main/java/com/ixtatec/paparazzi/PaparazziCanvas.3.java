/*
 * Builds the game's dialog screens from string tables and reacts when the screen-state number
 * changes. applyState takes the previous and next state numbers. Most dialog states go to
 * runMenuAction, but the community states are built inline. Each builder calls showDialog, then
 * adds rows with showMessage, showText or addEntry, each carrying a follow-up state number, and
 * then calls selectItem. After building, applyState switches music or calls resetAll, but only
 * when the state really changes and active is set. The remaining methods reset groups of fields,
 * store fonts and geometry, and copy level texts from the static tables using the row that
 * currentIndex picks.
 */
package com.ixtatec.paparazzi;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    private static final int[] baseValues;
    private static final String[] resourceNames;
    /**
     * Rows are picked by currentIndex; column 1 is read as an index into levelNames,
     * levelCaptions, levelHints, levelDescriptions and menuImages.
     */
    private static final int[][] levelTable;
    private static final String[] levelNames;
    private static final int[][] layoutTable;
    private static final int[] offsetTable;
    private static final String[] imagePaths;
    private static final String[] soundPaths;
    private static final String[] levelDescriptions;
    private static final String[] levelCaptions;
    private static final String[] levelHints;
    private static final int[] rangeTable;
    private static final boolean featureEnabled;
    public static final String baseUrl;
    public static final String SKIN_PATH_2;
    public static final String defaultPath;
    public int screenHeight;
    public int screenWidth;
    private static int[] fadeSteps;
    public static boolean paused;
    private int[][] cellGrid;
    private Vector contacts;
    private int[] frameBounds;
    /**
     * Shown as text by state 2 and then decremented there, so each entry into that state displays
     * the value one above the one left behind; a value of 10 changes the scroll flags, and 0
     * changes which row height is used.
     */
    private int countdown;
    /**
     * Absolute time in milliseconds; state 2 sets it to one second after lastSaveTime.
     */
    private long nextTickTime;
    private int[] indices;
    /**
     * -1 means no level row is selected; state 3 then drops the entries that resume play. Every
     * other reader indexes levelTable with it, so they need a valid row.
     */
    private int currentIndex;
    private int[][] pathMap;
    /**
     * State 9 reads ranks 0 to 4 from this and from highScoreNames, so both need at least five
     * entries.
     */
    private int[] highScores;
    private int ticksRemaining;
    private BitmapFont bodyFont;
    /**
     * -1 means nothing was unlocked; any other value indexes getDefaultIds(), and state 18 then
     * uses a different text.
     */
    private int unlockedAward;
    private String[] textLines;
    private BitmapFont bottomPanel;
    private int remainingCount;
    /**
     * State 18 reads it only when unlockedAward is -1: 1 and 2 pick fixed texts, and anything else
     * falls back to the current level's label.
     */
    private int subState;
    private String[] highScoreNames;
    /**
     * Used as the back target and first-row target of states 3 and 12; the value 13 makes state 12
     * also show the frame count against bestScore.
     */
    private int returnScreen;
    private int anchorY;
    private int[] colWidths;
    private int[] tileOffsetY;
    private int elapsedTime;
    private int[] tileFlags;
    private int[] tileLayer;
    private int[] pathX;
    private int pendingIndex;
    private int[] ends;
    /**
     * clearAll sets this and anchorY to minus the screen size, which places the anchor one full
     * screen up and to the left of the origin.
     */
    private int anchorX;
    private int stepCount;
    private boolean keepGoing;
    private boolean dirty;
    private int[] tileIds;
    private boolean needsRepaint;
    private boolean timerStarted;
    private int labelIndex;
    private int currentState;
    private int maxLevel;
    private int shotCount;
    private int hitCount;
    private int bonusCount;
    private int borderWidth;
    private int minY;
    /**
     * Receives the row height that state 2 computes from countdown and active.
     */
    private int fallback;
    private int hintTimer;
    public long startTime;
    public Player bubbleSound;
    public BitmapFont textFont;
    /**
     * State 36 treats 0 as its own case, state 42 shows it as a number, and state 39 uses it to
     * index getPalette().
     */
    public int sectionIndex;
    public BitmapFont map;
    public long lastSaveTime;
    public boolean debugMode;
    /**
     * Shown as body text by several community states (30 excluded); state 42 also passes it
     * arguments, which makes it a template there.
     */
    public String serverMessage;
    public String footerText;
    public boolean communityDisabled;
    public String errorText;
    /**
     * Strings used as dialog titles and body texts, addressed by fixed indices and by the values
     * of levelTable and getDefaultIds().
     */
    public String[] menuImages;
    public boolean active;
    public int cameraY;
    /**
     * drawPanel subtracts cameraX and cameraY from world coordinates before passing the region to
     * map.
     */
    public int cameraX;
    /**
     * State 52 uses it as both the back target and the row target, so that state returns to
     * whatever screen was stored here.
     */
    int previousScreen;
    char[][] captionLines;
    boolean finished;
    byte[] cellStates;
    String labelText;
    String titleText;
    /**
     * Absolute time in milliseconds; states 55, 56 and 65 set it 1, 2 and 10 seconds ahead of the
     * current clock.
     */
    long inputDelayUntil;
    int blinkCounter;
    int clipX;
    Image markerImage;
    int cursorY;
    int dragY;
    int dragStartX;
    int cursorPos;
    int animStep;
    int animCount;
    int[] spriteIds;
    String hintText;
    int[][] frameData;
    byte[] cellKinds;
    int[] frameSizes;
    String frameLabel;
    BitmapFont headSprite;
    boolean headVisible;
    String headLabel;
    BitmapFont infoSprite;
    boolean infoVisible;
    boolean detailVisible;
    boolean keyVisible;
    boolean lockVisible;
    int[] rewardIds;
    String nameText;
    String descText;
    int retryLimit;
    boolean changed;
    /**
     * Strings indexed by fixed numbers, used for dialog buttons and for some row texts.
     */
    String[] buttonLabels;
    int currentCell;
    int lastIndex;
    int elapsed;
    int speakerFrame;
    /**
     * applyState sets it to true for every state it hands to runMenuAction from the first group,
     * and to false on entering state 55.
     */
    boolean actionPending;
    int boundsX;
    int hoverTile;
    int boundsY;
    /**
     * Back target of state 6. applyState sets it to 3 on entering state 3 and to 12 for states 12,
     * 67 and 69, before building, so state 6 returns to the screen that opened it.
     */
    int pendingScreen;
    /**
     * State 12 compares the current frame count with this value: a count at or below it leads to
     * state 84, and anything higher leads to 67.
     */
    int bestScore;

    /**
     * Returns the application property, or whatever getAppProperty yields for an absent key;
     * callers treat null as "not configured".
     */
    public static String getCatalogUrl() {
        return ((MIDlet) Main.instance).getAppProperty("UNITYGAMECATALOGURL");
    }

    /**
     * Several community screens call equals on this result directly, so they rely on being reached
     * only when the property is present; state 3 offers state 27 only in that case.
     */
    public static String getOperatorCommunity() {
        return ((MIDlet) Main.instance).getAppProperty("OPERATORCOMMUNITY");
    }

    /**
     * Joins the two properties with no separator between them; if either is absent the result is
     * null, and state 27 then hides its lobby entry.
     */
    public static String getLobbyUri() {
        String lobbyUri = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Lobby-URI");
        String gameMain = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Main");
        if (lobbyUri != null && gameMain != null) {
            return new StringBuffer().append(lobbyUri).append(gameMain).toString();
        }
        return null;
    }

    /**
     * Builds the dialog for one state number; the numbers passed as row targets match other cases
     * of this switch (for example, state 6 leads to 70 through 74, and each of those leads back to
     * 6). Unknown ids do nothing.
     */
    public final void runMenuAction(int id) {
        switch (id) {
            case 2: {
                String[] args = new String[1];
                showDialog(null, buttonLabels[8], buttonLabels[9], packPair(0, 28), 2, 1);
                // Only a countdown of exactly 10 sets the first scroll flag; every other value
                // clears it.
                if (countdown != 10) {
                    setScrollFlags(false, true);
                } else {
                    setScrollFlags(true, true);
                }
                int textIndex = active ? 16 : 15;
                int score;
                if (countdown == 0) {
                    score = getRowHeight2(0, active ? 1 : 0, 28);
                } else {
                    score = getRowHeight2(1, 0, 2);
                }
                // The text is built before the decrement further down, so the value shown is the
                // one this entry started with, for example 3, after which countdown becomes 2.
                args[0] = new StringBuffer().append("").append(countdown).toString();
                showText(menuImages[textIndex], args, packPair(1, 28));
                nextTickTime = lastSaveTime + 1000;
                fallback = score;
                timerStarted = false;
                selectItem(0);
                countdown--;
                return;
            }

            case 3: {
                showDialog(null, buttonLabels[14], null, 8, 1, 1);
                // With a level in progress, the first two rows lead to returnScreen and 26.
                // Without one, the single row uses the same text as the second row but leads to
                // 78.
                boolean canContinue = currentIndex != -1;
                if (canContinue) {
                    showMessage(menuImages[12], returnScreen);
                    showMessage(menuImages[13], 26);
                } else {
                    showMessage(menuImages[13], 78);
                }
                if (getOperatorCommunity() != null && !communityDisabled) {
                    showMessage(menuImages[getCommunityTitleIndex()], 27);
                }
                showMessage(menuImages[146], 75);
                showMessage(menuImages[14], 4);
                if (getCatalogUrl() != null) {
                    showMessage(menuImages[18], 23);
                }
                // The scores row appears when local scores exist, or when no operator community is
                // configured.
                if (hasLocalScores() || getOperatorCommunity() == null) {
                    showMessage(menuImages[21], 9);
                }
                showMessage(buttonLabels[17], 6);
                showMessage(buttonLabels[12], 8);
                selectItem(0);
                return;
            }

            case 4:
                showDialog(menuImages[14], buttonLabels[14], buttonLabels[11], 3, 1, 1);
                showMessage(buttonLabels[active ? 19 : 20], packPair(1, 4));
                if (hasMultipleLabels()) {
                    showMessage(menuImages[22], 5);
                }
                selectItem(-1);
                return;

            case 5:
                drawLabels(4, buttonLabels[11]);
                return;

            case 6:
                showDialog(buttonLabels[17], buttonLabels[14], buttonLabels[11], pendingScreen, 1, 1);
                showMessage(menuImages[0], 70);
                showMessage(menuImages[8], 71);
                showMessage(menuImages[2], 72);
                showMessage(menuImages[4], 73);
                showMessage(menuImages[6], 74);
                showMessage(menuImages[146], 77);
                showMessage(menuImages[10], 7);
                selectItem(0);
                return;

            case 7: {
                String[] args = new String[3];
                showDialog(menuImages[10], null, buttonLabels[11], 6, 2, 1);
                args[0] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Name");
                args[1] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Version");
                args[2] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Vendor");
                showText(menuImages[11], args, 6);
                selectItem(0);
                return;
            }

            case 8:
                showDialog(buttonLabels[12], buttonLabels[8], buttonLabels[9], 3, 2, 1);
                showMessage(menuImages[25], 20);
                selectItem(0);
                return;

            case 9:
                showDialog(menuImages[21], null, buttonLabels[11], 3, 2, 1);
                // Each row reads "rank. name - score"; for example, rank index 0 with name N and
                // score 500 gives "1. ", N, " - 500", fitted by formatEntry into screenWidth minus
                // 20.
                for (int rank = 0; rank < 5; rank++) {
                    showMessage(formatEntry(this, textFont,
                            new StringBuffer().append("").append(rank + 1).append(". ").toString(),
                            highScoreNames[rank],
                            new StringBuffer().append(" - ").append(highScores[rank]).toString(),
                            screenWidth - 20), 3);
                }
                selectItem(0);
                return;

            case 12: {
                showDialog(buttonLabels[5], buttonLabels[14], buttonLabels[11], returnScreen, 1, 5);
                showMessage(buttonLabels[1], returnScreen);
                if (returnScreen == 13) {
                    // Example: a frame count of 40 against a bestScore of 35 makes the row lead to
                    // 67; a count of 30 makes it lead to 84.
                    int frame = currentFrame();
                    String[] args = new String[1];
                    args[0] = formatNumber(textFont, frame);
                    String s = buttonLabels[24];
                    showText(s, args, frame <= bestScore ? 84 : 67);
                }
                showMessage(buttonLabels[active ? 19 : 20], packPair(1, 12));
                showMessage(buttonLabels[17], 6);
                showMessage(buttonLabels[3], 69);
                selectItem(0);
                return;
            }

            case 16:
                showDialog(menuImages[57], buttonLabels[10], null, 59, 2, 4);
                showMessage(menuImages[58], 59);
                selectItem(0);
                return;

            case 17: {
                showDialog(null, buttonLabels[10], buttonLabels[11], 3, 2, 3);
                // Uses the current level's label index directly as a menuImages index, so it needs
                // currentIndex to be a valid row.
                int textIndex = levelTable[currentIndex][1];
                showMessage(menuImages[textIndex], 81);
                selectItem(0);
                return;
            }

            case 18: {
                showDialog(null, buttonLabels[10], buttonLabels[11], 3, 2, 2);
                String text;
                if (unlockedAward == -1) {
                    switch (subState) {
                        case 1:
                            text = menuImages[59];
                            break;
                        case 2:
                            text = menuImages[60];
                            break;
                        default: {
                            int textIndex = levelTable[currentIndex][1];
                            text = menuImages[textIndex];
                            break;
                        }
                    }
                } else {
                    text = menuImages[147];
                }
                String[] args;
                // The award's name is passed as the single argument to the template at
                // menuImages[147]; with no award, the text is shown without arguments.
                if (unlockedAward != -1) {
                    args = new String[1];
                    int awardText = getDefaultIds()[unlockedAward];
                    args[0] = menuImages[awardText];
                } else {
                    args = null;
                }
                showText(text, args, 80);
                selectItem(0);
                return;
            }

            case 19: {
                // The order of these five values, elapsed time, ticks left, shots, hits and
                // bonuses, is the order the template at menuImages[61] receives them in.
                String[] results = { formatTime(elapsedTime), Integer.toString(ticksRemaining),
                        Integer.toString(shotCount), Integer.toString(hitCount), Integer.toString(bonusCount) };
                showDialog("", buttonLabels[10], buttonLabels[11], 3, 2, 3);
                showText(menuImages[61], results, 82);
                selectItem(0);
                return;
            }

            case 23:
                showDialog(menuImages[18], buttonLabels[8], buttonLabels[9], 3, 2, 1);
                showMessage(menuImages[17], 24);
                selectItem(0);
                return;

            case 26:
                showDialog(menuImages[13], buttonLabels[8], buttonLabels[9], 3, 2, 1);
                showMessage(menuImages[20], 79);
                selectItem(0);
                return;

            case 57:
                drawLabels(63, null);
                return;

            case 66: {
                showDialog("", buttonLabels[10], buttonLabels[11], 3, 2, 6);
                int count = this.remainingCount;
                // A count of exactly 1 uses a separate text with no arguments; any other count,
                // including 0, fills the template at index 62.
                if (count != 1) {
                    String[] args = { Integer.toString(count) };
                    showText(menuImages[62], args, 83);
                } else {
                    showMessage(menuImages[63], 83);
                }
                selectItem(0);
                return;
            }

            case 67:
                showDialog("", buttonLabels[10], null, returnScreen, 2, 5);
                showMessage(buttonLabels[31], returnScreen);
                selectItem(0);
                break;

            case 68: {
                // Both empty rows share the same packed target, which is also what gets passed to
                // selectItem here.
                int target = packPair(1, 3);
                showDialog(menuImages[19], buttonLabels[10], buttonLabels[13], 16, 4, 1);
                showMessage("", target);
                showMessage("", target);
                selectItem(target);
                return;
            }

            case 69:
                showDialog(buttonLabels[12], buttonLabels[8], buttonLabels[9], 12, 2, 5);
                showMessage(buttonLabels[4], 3);
                selectItem(0);
                return;

            case 70:
                showDialog(menuImages[0], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[1], 6);
                selectItem(0);
                return;

            case 71:
                showDialog(menuImages[8], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[9], 6);
                selectItem(0);
                return;

            case 72:
                showDialog(menuImages[2], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[3], 6);
                selectItem(0);
                return;

            case 73:
                showDialog(menuImages[4], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[5], 6);
                selectItem(0);
                return;

            case 74:
                showDialog(menuImages[6], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[7], 6);
                selectItem(0);
                return;

            case 75:
                showDialog(menuImages[146], buttonLabels[14], buttonLabels[11], 3, 1, 1);
                // One row per id in getDefaultIds(); each row's target packs the text index
                // together with state 76, which lets state 76 find which entry was chosen.
                for (int i = 0; i < getDefaultIds().length; i++) {
                    int textIndex = getDefaultIds()[i];
                    // achieved entries get the marker image
                    Image image;
                    if (probeLevelAssets()[i] == 0) {
                        image = null;
                    } else {
                        image = markerImage;
                    }
                    addEntry(menuImages[textIndex], null, packPair(textIndex, 76), image);
                }
                selectItem(0);
                return;

            case 76: {
                // The selected id is searched for in getDefaultIds(); its position picks from the
                // inline table of 14 description indices. For example, a match at position 2 gives
                // 120. The dialog's back target is 75, the list this state was opened from.
                int selected = stateHigh();
                int i = 0;
                int descIndex;
                while (true) {
                    if (i >= getDefaultIds().length) {
                        descIndex = -1;
                        break;
                    }
                    if (getDefaultIds()[i] == selected) {
                        descIndex = (new int[] { 116, 118, 120, 122, 124, 126, 138, 128, 130, 132, 136, 140, 142,
                                144 })[i];
                        break;
                    }
                    i++;
                }
                showDialog(menuImages[selected], null, buttonLabels[11], 75, 2, 1);
                showMessage(menuImages[descIndex], 75);
                selectItem(0);
                return;
            }

            case 77:
                showDialog(menuImages[146], null, buttonLabels[11], 6, 2, 1);
                showMessage(menuImages[145], 6);
                selectItem(0);
                return;

            default:
                break;
        }
    }

    /**
     * The dialog group sets actionPending and delegates to runMenuAction. States 12, 67 and 69
     * first make 12 the back target of state 6. States 13 to 15 set footer and error texts and
     * redraw the map. The community states are built here. States 55, 56 and 65 only set an input
     * delay. The music and reset step at the end runs only when the state changes and active is
     * set.
     */
    private void applyState(int previous, int next) {
        // Set before the switch, so state 3's dialog and any later state 6 already see 3 as the
        // return point.
        if (next == 3) {
            pendingScreen = 3;
        }
        switch (next) {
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
            case 77:
                actionPending = true;
                runMenuAction(next);
                break;

            case 12:
            case 67:
            case 69:
                pendingScreen = 12;
                runMenuAction(next);
                break;

            case 13:
            case 14:
            case 15:
                // State 14 takes footer label 23; states 13 and 15 take 22.
                footerText = buttonLabels[next == 14 ? 23 : 22];
                errorText = buttonLabels[15];
                changed = true;
                detailVisible = true;
                repaintMap();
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
                switch (next) {
                    case 27:
                        showDialog(menuImages[getCommunityTitleIndex()], buttonLabels[14], buttonLabels[11], 3, 1, 1);
                        // Bit value 2 of the deployed flag decides whether the row leading to
                        // state 41 appears.
                        if ((getDeployedFlag() & 2) != 0) {
                            showMessage(menuImages[72], 41);
                        }
                        showMessage(menuImages[75], 37);
                        // Everything except "IPC" gets the row leading to 48. Only "SPR", and only
                        // with a lobby URI, gets the row leading to 47.
                        if (!getOperatorCommunity().equals("IPC")) {
                            showMessage(menuImages[73], 48);
                        }
                        if (getOperatorCommunity().equals("SPR") && getLobbyUri() != null) {
                            showMessage(menuImages[76], 47);
                        }
                        selectItem(0);
                        break;

                    case 29: {
                        showDialog(menuImages[85], buttonLabels[14], null, 3, 1, 1);
                        int textIndex;
                        // "SPR" and "NXT" share text 66; every other community uses 90. States 36
                        // and 51 make the same split with their own indices.
                        if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
                            textIndex = 90;
                        } else {
                            textIndex = 66;
                        }
                        showMessage(menuImages[textIndex], 32);
                        showMessage(menuImages[87], packPair(1, 61));
                        selectItem(0);
                        break;
                    }

                    case 30:
                        showDialog(menuImages[86], menuImages[12], null, 61, 2, 1);
                        showMessage(getMessage(), 61);
                        selectItem(0);
                        break;

                    case 32: {
                        // "SPR" goes through state 33, which shows a second field before reaching
                        // 34; other communities go straight to 34.
                        int target = 34;
                        if (getOperatorCommunity().equals("SPR")) {
                            target = 33;
                        }
                        showDialog(menuImages[67], buttonLabels[14], buttonLabels[13], 29, 4, 1);
                        showMessage(menuImages[68], target);
                        showMessage(frameLabel, target);
                        selectItem(0);
                        break;
                    }

                    case 33:
                        showDialog(menuImages[67], buttonLabels[14], buttonLabels[13], 32, 8, 1);
                        showMessage(menuImages[69], 34);
                        showMessage(headLabel, 34);
                        selectItem(0);
                        break;

                    case 35:
                        showDialog(menuImages[67], buttonLabels[10], null, 61, 2, 1);
                        showMessage(serverMessage, 61);
                        selectItem(0);
                        break;

                    case 36:
                        showDialog(menuImages[67], buttonLabels[10], null, 29, 2, 1);
                        // A sectionIndex of 0 shows a fixed text and returns to 3; otherwise the
                        // server message is shown and leads back to 29.
                        if (sectionIndex == 0) {
                            int textIndex;
                            if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
                                textIndex = 91;
                            } else {
                                textIndex = 70;
                            }
                            showMessage(menuImages[textIndex], 3);
                        } else {
                            showMessage(serverMessage, 29);
                        }
                        selectItem(0);
                        break;

                    case 37: {
                        int[] palette = getPalette();
                        showDialog(menuImages[81], buttonLabels[14], buttonLabels[11], 27, 1, 1);
                        // Walks the palette from the last entry to the first, so rows appear in
                        // reverse order, and each target packs the 1-based position with state 38.
                        // For example, with three entries the first row packs position 3.
                        for (int k = palette.length - 1; k >= 0; k--) {
                            int textIndex = palette[k];
                            showMessage(menuImages[textIndex], packPair(k + 1, 38));
                        }
                        selectItem(0);
                        break;
                    }

                    case 39: {
                        String[] args = new String[1];
                        int textIndex = getPalette()[sectionIndex];
                        args[0] = menuImages[textIndex];
                        showDialog(menuImages[81], buttonLabels[11], buttonLabels[16], 27, 2, 1);
                        // "SPR" uses text 82 and every other community uses 92, both filled with
                        // the name of the chosen palette entry.
                        showText(menuImages[getOperatorCommunity().equals("SPR") ? 82 : 92], args, 37);
                        selectItem(0);
                        break;
                    }

                    case 40:
                        showDialog(menuImages[81], buttonLabels[10], null, 27, 2, 1);
                        showMessage(menuImages[83], 27);
                        selectItem(0);
                        break;

                    case 42: {
                        String[] args = { new StringBuffer().append("").append(sectionIndex).toString() };
                        showDialog(menuImages[109], null, buttonLabels[11], 27, 2, 1);
                        showText(serverMessage, args, 27);
                        selectItem(0);
                        break;
                    }

                    case 43:
                        showDialog(menuImages[109], buttonLabels[10], null, 27, 2, 1);
                        showMessage(menuImages[78], 27);
                        selectItem(0);
                        break;

                    case 45:
                        showDialog(menuImages[getCommunityTitleIndex()], buttonLabels[10], null, 3, 2, 1);
                        showMessage(serverMessage, 3);
                        selectItem(0);
                        break;

                    case 46:
                        showDialog(menuImages[getCommunityTitleIndex()], buttonLabels[10], null, 3, 2, 1);
                        showMessage(menuImages[112], 3);
                        selectItem(0);
                        break;

                    case 49:
                        showDialog(menuImages[73], buttonLabels[10], null, 27, 2, 1);
                        showMessage(serverMessage, 27);
                        selectItem(0);
                        break;

                    case 50:
                        showDialog(menuImages[73], buttonLabels[10], null, 27, 2, 1);
                        showMessage(menuImages[80], 27);
                        selectItem(0);
                        break;

                    case 51: {
                        showDialog(menuImages[getCommunityTitleIndex()], buttonLabels[10], null, 61, 2, 1);
                        int textIndex;
                        if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
                            textIndex = 93;
                        } else {
                            textIndex = 88;
                        }
                        showMessage(menuImages[textIndex], 61);
                        selectItem(0);
                        break;
                    }

                    case 52:
                        showDialog(null, null, buttonLabels[18], previousScreen, 2, 1);
                        showMessage(menuImages[64], previousScreen);
                        selectItem(0);
                        break;

                    case 58:
                        showDialog(menuImages[getCommunityTitleIndex()], buttonLabels[8], buttonLabels[9], 3, 2, 1);
                        showMessage(menuImages[114], 44);
                        selectItem(0);
                        break;

                    default:
                        break;
                }
                break;

            case 55:
                actionPending = false;
                // Resets actionPending and holds off input for one second from now.
                inputDelayUntil = System.currentTimeMillis() + 1000;
                break;

            case 56:
                inputDelayUntil = System.currentTimeMillis() + 2000;
                break;

            case 65:
                inputDelayUntil = System.currentTimeMillis() + 10000;
                break;

            default:
                break;
        }

        // Entering 12, 67 or 69 calls resetAll and returns, so no music change happens then, not
        // even when the previous state was 69.
        if (next != previous && active) {
            switch (next) {
                case 12:
                case 67:
                case 69:
                    resetAll();
                    return;

                case 13:
                case 14:
                case 15:
                    playMusic(1);
                    break;

                default:
                    // Leaving 13–15 or 69 for any other screen restores playMusic(0), undoing
                    // the playMusic(1) applied on entry.
                    switch (previous) {
                        case 13:
                        case 14:
                        case 15:
                        case 69:
                            playMusic(0);
                            return;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Stores the two fonts in bodyFont and bottomPanel.
     */
    public final void setFonts(BitmapFont bodyFont, BitmapFont bottomPanel) {
        this.bodyFont = bodyFont;
        this.bottomPanel = bottomPanel;
    }

    /**
     * Stores the minimum y and the border width for later layout.
     */
    public final void setViewport(int minY, int borderWidth) {
        this.minY = minY;
        this.borderWidth = borderWidth;
    }

    protected final void setBounds(int boundsX, int boundsY) {
        this.boundsX = boundsX;
        this.boundsY = boundsY;
    }

    /**
     * Raises both the repaint flag and the dirty flag together.
     */
    public final void markDirty() {
        needsRepaint = true;
        dirty = true;
    }

    /**
     * Delegates to the one-boolean constructor first, so these assignments override whatever that
     * chain set.
     */
    public PaparazziCanvas() {
        this(false);
        currentState = 1;
        maxLevel = 1;
        keepGoing = true;
        dirty = false;
    }

    /**
     * Calls resetSelection, which sets lastIndex to -1 and drops the frame and path arrays, and
     * turns headVisible on while the key and info flags go off.
     */
    public final void resetIndices() {
        cursorPos = 0;
        blinkCounter = 0;
        keyVisible = false;
        infoVisible = false;
        resetSelection();
        headVisible = true;
        clipX = 0;
        cursorY = 0;
        dragY = 0;
        dragStartX = 0;
    }

    /**
     * Clears cellKinds and the labels, restarts the animation at step 0 with a count of 2, and
     * turns lockVisible on.
     */
    public final void resetCursor() {
        cellKinds = null;
        animStep = 0;
        animCount = 2;
        clearLabels();
        lockVisible = true;
    }

    /**
     * Drops cell states and sets currentCell to -1, then resets the selection and marks the
     * sequence as finished.
     */
    public final void clearBuffers() {
        cellStates = null;
        currentCell = -1;
        retryLimit = 0;
        resetSelection();
        finished = true;
    }

    public final void resetSelection() {
        lastIndex = -1;
        frameSizes = null;
        pathX = null;
        frameBounds = null;
    }

    /**
     * Drops the same three arrays as resetSelection but leaves lastIndex as it is, also releases
     * infoSprite and the grid, path and tile arrays, and moves the anchor off screen.
     */
    public final void clearAll() {
        infoSprite = null;
        frameSizes = null;
        pathX = null;
        frameBounds = null;
        frameData = null;
        cellGrid = null;
        pathMap = null;
        ends = null;
        indices = null;
        colWidths = null;
        tileOffsetY = null;
        rewardIds = null;
        spriteIds = null;
        tileFlags = null;
        tileLayer = null;
        anchorX = -screenWidth;
        anchorY = -screenHeight;
    }

    /**
     * Resets elapsed to 0 and wraps s with textFont to the full screen width; s must not be null
     * because toCharArray is called on it.
     */
    public final void setCaption(BitmapFont headSprite, int speakerFrame, String s) {
        elapsed = 0;
        this.headSprite = headSprite;
        this.speakerFrame = speakerFrame;
        captionLines = wrapText(textFont, s.toCharArray(), screenWidth, null);
    }

    /**
     * Reads column 1 of the current level row, keeps it in labelIndex, and takes the name, caption
     * and hint at that index; currentIndex must be a valid row.
     */
    private final void loadLabels() {
        labelIndex = levelTable[currentIndex][1];
        String name = levelNames[labelIndex];
        String caption = levelCaptions[labelIndex];
        String hint = levelHints[labelIndex];
        labelText = name;
        titleText = caption;
        hintText = hint;
    }

    /**
     * Uses the same level-row lookup as loadLabels but fills only the name and description,
     * without storing the index.
     */
    private final void loadNames() {
        int levelId = levelTable[currentIndex][1];
        String name = levelNames[levelId];
        String description = levelDescriptions[levelId];
        nameText = name;
        descText = description;
    }

    /**
     * Converts world coordinates to screen coordinates. For example, with the camera at (100, 50),
     * a corner at (120, 70) becomes (20, 20).
     */
    public final void drawPanel(int x1, int y1, int x2, int y2) {
        map.setRegion(x1 - cameraX, y1 - cameraY, x2 - cameraX, y2 - cameraY);
    }

    /**
     * The parameters are never read; it delegates with 29 false values.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25) {
        // Delegates first, then sets debugMode to false and startTime to -1.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        debugMode = false;
        startTime = -1;
    }

    /**
     * The parameters are ignored. Through the 25-argument form, debugMode and startTime get set
     * before hintTimer and hoverTile.
     */
    public PaparazziCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        // Delegates first, then sets hintTimer and hoverTile to -1.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        hintTimer = -1;
        hoverTile = -1;
    }
}
