package com.ixtatec.paparazzi;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that steps through stageTable, runs list and text-entry dialogs with multi-tap keys, and
 * paints the current state or a loading bar.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static final String[] stringTable;
    private static final int[][] stageTable;
    private static final int[][] extraTable;
    private static final int[] extraValues;
    private static final String[] textTable;
    private static final int[] valueTable;
    private static final String[] nameTable;
    private static final String[] labelTable;
    public static final String resourceText;
    public static final String configText;
    public static final String titleText;
    public static final String footerText;
    public static final String infoText;
    private Object lock;
    public int screenWidth;
    public int screenHeight;
    private static Image cachedImage;
    private static int cycleSize;
    public static boolean paused;
    public static boolean inputLocked;
    static String pendingText;
    static int stageValue;
    private StringBuffer logBuffer;
    private String[][] levelStrings;
    private Image[] frameImages;
    private boolean canFadeIn;
    private char[][] charGrid2;
    private long confirmTime;
    private int roundCount;
    private boolean fadingIn;
    private String[] altKeyChars;
    private long multiTapDeadline;
    private TiledFont textFont;
    private int[][] frameYs;
    private int stageResult;
    private TiledFont font;
    private int stageIndex;
    private int stageType;
    private int extraCount;
    private int savedScore;
    private int stageValueTotal;
    private int progressChangeIndex;
    private int bonusTotal;
    private int[] slotValues;
    private String[] captions2;
    private int pendingCount;
    private String[] keyChars;
    private int[] keyCodes;
    private String[] allLines;
    private String[] messages;
    private boolean shiftOn;
    private String[] activeKeyChars;
    private int[] labelBuffer;
    private int[] itemIds;
    private int scrollOffset;
    private boolean dirty;
    private boolean animating;
    private boolean confirmPending;
    private boolean canFadeOut;
    private int gameState;
    private int collectedTotal;
    private int correctTotal;
    private int attemptTotal;
    private int nameCount;
    private int baseLine;
    private int fadeLevel;
    private int charIndex;
    private int flags;
    private int dialogType;
    private int lineHeight2;
    private int lineTotal;
    private int areaHeight;
    private int lineIndex;
    private int firstLine;
    private int cursor;
    private int visibleLines;
    private int dialogId;
    private int cycleIndex;
    private int lastKey;
    private int flashTop;
    private int flashBottom;
    private int clipTop;
    private int charCursor;
    public byte[][] byteTables;
    public long clock;
    public TiledFont menuFont;
    public boolean ready;
    public TiledFont font3;
    public TiledFont cursorSprite;
    public String dialogTitle;
    public String caption3;
    public int finalScore;
    TiledFont firstModeSet;
    Hashtable firstModeFlags;
    byte[] thirdModeData;
    byte[] collectedIndices;
    Hashtable bonusFlags;
    Image arrowUpImage;
    int firstGain;
    int secondGain;
    int mainStreak;
    int sideStreak;
    int collectedStart;
    int alpha;
    int bonusValue;
    int firstGainTotal;
    int secondGainTotal;
    Hashtable secondModeFlags;
    String thirdModeKey;
    TiledFont altFont;
    Hashtable thirdModeFlags;
    String[] labelTexts;
    boolean changed;
    Hashtable thirdModeAllFlags;
    byte[] secondModeData;
    byte[] shownProgress;
    String firstModeKey;
    boolean bonusEarned;
    boolean dialogShown;
    String bonusKey;
    boolean lastStageReached;
    Image headerImage;
    boolean streakAchieved;
    String secondModeKey;
    boolean gameEnded;
    boolean noFirstGain;
    Image topImage;
    boolean noSecondGain;
    boolean allCollected;
    Image sideImage;
    boolean exiting;
    Image splashImage;
    Image titleImage;
    int anchorX;
    int ammoLimit;
    int spacing;
    int barValue;
    int score;
    int backgroundColor;

    private void flattenPages() {
        lineTotal = 0;
        // Starts with 5 slots and grows 5 at a time, copying the lines filled so far.
        allLines = new String[Math.min(10, 5)];
        for (int i = 0; i < nameCount; i++) {
            String[] strArr = wrapLabel(i);
            // Stores each item's wrapped line count alongside the flattened list.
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
        // Either streak reaching 3 sets the flag. It is never cleared here.
        if (Math.max(mainStreak, sideStreak) >= 3) {
            streakAchieved = true;
        }
        firstGainTotal += firstGain;
        secondGainTotal += secondGain;
        byte[] progress = getFlagBuffer(firstModeFlags, firstModeKey, firstModeSet.size);
        byte[] collectedIndices = this.collectedIndices;
        int index = collectedStart;
        int end = collectedCount();
        for (; index < end; index++) {
            // Marks every index collected since collectedStart as seen.
            progress[collectedIndices[index]] = 1;
        }
        if (bonusKey != null) {
            Hashtable hashtable = new Hashtable();
            if (!bonusEarned) {
                // The bonus outcome is stored as one byte under bonusKey: 1 if earned, 0
                // otherwise.
                hashtable.put(bonusKey, new byte[]{0});
            } else {
                hashtable.put(bonusKey, new byte[]{1});
            }
            mergeFlags(bonusFlags, hashtable);
        }
    }

    // Commits the stage just played and moves on; returns the type of the stage now active.
    public final int advanceStage() {
        switch (stageType) {
            case 13:
                // A first-mode stage whose collectedStart is 0 counts as done and adds its value
                // to the total. One with a later start is committed but then replayed.
                if (collectedStart == 0) {
                    commitFirstMode();
                    stageValueTotal += stageValue;
                    break;
                }
                commitFirstMode();
                stageValue = stageTable[stageIndex][2];
                applyStageValue();
                score = savedScore;
                resetFirstMode();
                stageResult = 1;
                // Stepping the index back means the next call, which increments it, reloads this
                // same stage. Score is first restored to the value saved when the stage was
                // loaded.
                stageIndex--;
                stageType = 18;
                return 18;
            case 14:
                {
                    byte[] secondModeData = this.secondModeData;
                    if (secondModeData != null) {
                        Hashtable hashtable = new Hashtable();
                        hashtable.put(secondModeKey, secondModeData);
                        mergeFlags(secondModeFlags, hashtable);
                    }
                    bonusTotal += bonusValue;
                    collectedTotal += this.secondModeData.length;
                    break;
                }
            case 15:
                {
                    if (correctCount() != 0) {
                        int correct = correctCount();
                        int length = this.thirdModeData.length;
                        // This is the number of misses plus one. With 5 entries and 3 correct it
                        // gives 3.
                        extraCount = length - correct + 1;
                        int attempts = length;
                        correctTotal += correct;
                        attemptTotal += attempts;
                        byte[] thirdModeData = this.thirdModeData;
                        if (thirdModeData != null) {
                            Hashtable hashtable = new Hashtable();
                            hashtable.put(thirdModeKey, thirdModeData);
                            mergeFlags(thirdModeFlags, hashtable);
                            mergeFlags(thirdModeAllFlags, hashtable);
                        }
                        break;
                    }
                    // With nothing correct, the data still goes into the all-flags table but not
                    // into the stage's own flags, and the stage is replayed.
                    byte[] thirdModeData = this.thirdModeData;
                    if (thirdModeData != null) {
                        Hashtable hashtable = new Hashtable();
                        hashtable.put(thirdModeKey, thirdModeData);
                        mergeFlags(thirdModeAllFlags, hashtable);
                    }
                    resetThirdMode();
                    stageResult = 2;
                    stageIndex--;
                    stageType = 18;
                    return 18;
                }
            default:
                break;
        }
        // On the last table row, the end-of-run flags are set before progress is checked.
        if (stageIndex == stageTable.length - 1) {
            lastStageReached = true;
            if (firstGainTotal == 0) {
                noFirstGain = true;
            }
            if (secondGainTotal == 0) {
                noSecondGain = true;
            }
            // The run counts as all collected only when the set flags in the per-stage table equal
            // the total flag length across every attempt, including failed ones.
            if (countSetFlags(thirdModeFlags) == totalLength(thirdModeAllFlags)) {
                allCollected = true;
            }
        }
        byte[] progress = currentProgress();
        if (shownProgress == null) {
            shownProgress = new byte[progress.length];
        }
        progressChangeIndex = indexOfMismatch(shownProgress, progress);
        // Nothing new to show: go on to the next stage
        if (progressChangeIndex == -1) {
            // From the starting index -1, skipping the intro jumps straight to row 3 instead of
            // row 0.
            if (stageIndex == -1 && shouldSkipIntro()) {
                stageIndex = 3;
            } else {
                stageIndex++;
            }
            stageResult = 0;
            pendingText = null;
            // Running past the last table row ends the run. The score is frozen into finalScore,
            // and 16 is returned instead of a stage type.
            if (stageIndex != stageTable.length) {
                stageType = stageTable[stageIndex][0];
                switch (stageType) {
                    case 13:
                        stageValue = stageTable[stageIndex][2];
                        applyStageValue();
                        loadFirstMode();
                        resetFirstMode();
                        savedScore = score;
                        break;
                    case 14:
                        stageValue = stageTable[stageIndex][2];
                        applyStageValue();
                        loadSecondMode();
                        resetSecondMode();
                        break;
                    case 15:
                        loadThirdMode();
                        resetThirdMode();
                        break;
                    case 17:
                        roundCount++;
                        stageValueTotal = 0;
                        bonusTotal = 0;
                        collectedTotal = 0;
                        correctTotal = 0;
                        attemptTotal = 0;
                        break;
                    case 19:
                        gameEnded = true;
                        break;
                    default:
                        break;
                }
                return stageType;
            }
            finalScore = score;
            finishStages();
            return 16;
        }
        byte[] current = currentProgress();
        if (shownProgress == null) {
            shownProgress = new byte[current.length];
        }
        // Only the first differing byte is copied into shownProgress, so each call reveals one
        // progress change. advanceStage keeps returning 18 until shownProgress matches
        // currentProgress, and only then moves to the next stage.
        int changedIndex = indexOfMismatch(shownProgress, current);
        shownProgress[changedIndex] = current[changedIndex];
        stageType = 18;
        return 18;
    }

    public final void openDialog(String message, String dialogTitle, String caption3, int dialogId, int flags, int dialogType) {
        if (message != null) {
            // Wraps to 90% of the screen width, for example 216 of 240 pixels.
            messages = wrapText(textFont, message, null, screenWidth * 9 / 10);
        } else {
            messages = null;
        }
        this.dialogTitle = dialogTitle;
        this.caption3 = caption3;
        nameCount = 0;
        // Each open rebuilds room for 16 items.
        captions2 = new String[16];
        levelStrings = new String[16][];
        itemIds = new int[16];
        labelBuffer = new int[16];
        frameImages = new Image[16];
        this.flags = flags;
        cursor = 0;
        // -1 means no timed confirmation is set.
        confirmTime = -1;
        confirmPending = false;
        multiTapDeadline = 0L;
        lastKey = -1;
        charCursor = 0;
        if ((this.flags & 4) != 0) {
            activeKeyChars = altKeyChars;
        } else {
            activeKeyChars = keyChars;
        }
        this.dialogId = dialogId;
        this.dialogType = dialogType;
        switch (this.dialogType) {
            case 2:
                // Type 2 also advances cycleIndex, then shares type 3's fonts.
                if (cycleSize > 1) {
                    cycleIndex = (cycleIndex + 1) % cycleSize;
                }
                // falls through
            case 3:
                setFonts(font3, altFont);
                break;
            default:
                setFonts(font3, font3);
                break;
        }
        animating = dialogType == 2;
        lineIndex = 0;
        charIndex = 0;
        if (dialogType != 1 && dialogType != 3) {
            setDialogFlags(false, false);
        } else {
            setDialogFlags(true, true);
        }
        lineHeight2 = font.rows;
    }

    public final void handleInput() {
        // Key 21 always confirms, while keys 14 and 5 confirm only when one of the two low flag
        // bits is set. Nothing happens without a title. While text is still being revealed, the
        // first press only finishes the reveal.
        if ((isKeyPressed(21) || (isKeyPressed(14) || isKeyPressed(5)) && (flags & 3) != 0) && dialogTitle != null) {
            if (!animating) {
                selectIndex(cursor);
            } else {
                animating = false;
                dirty = true;
            }
        }
        // Outside text entry, key 22 cancels with -1. In text entry, it is handled below as
        // delete.
        if ((flags & 0xc) == 0 && isKeyPressed(22) && caption3 != null) {
            selectIndex(-1);
        }
        if (isKeyPressed(16) || isKeyPressed(8)) {
            moveCursor(1);
        }
        if (isKeyPressed(15) || isKeyPressed(2)) {
            moveCursor(-1);
        }
        // Text entry with multi-tap keys
        if ((flags & 0xc) != 0) {
            boolean handled = false;
            if (isKeyPressed(10)) {
                shiftOn = !shiftOn;
            }
            if (isKeyPressed(22)) {
                // Deleting on empty input cancels the dialog instead.
                if (getInputLength() <= 0) {
                    selectIndex(-1);
                } else {
                    deleteLastChar();
                }
                handled = true;
            }
            for (int key = 0; key < keyCodes.length; key++) {
                if (isKeyPressed(keyCodes[key])) {
                    if (activeKeyChars[key].length() > 0) {
                        // Pressing the same key again inside the time window replaces the
                        // character just typed with the next one on that key, wrapping around.
                        if (key == lastKey) {
                            charCursor = (charCursor + 1) % activeKeyChars[key].length();
                            deleteLastChar();
                            appendChar(activeKeyChars[key].charAt(charCursor));
                        } else {
                            charCursor = 0;
                            // A new key at the 12-character limit overwrites the last character,
                            // so input never grows past 12.
                            if (getInputLength() >= 12) {
                                deleteLastChar();
                            }
                            appendChar(activeKeyChars[key].charAt(0));
                        }
                        // Keys carrying a single character don't arm cycling, so pressing one
                        // twice types it twice.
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
                // Each handled key restarts the 1000-tick window. Once clock passes it, the next
                // press of the same key starts a new character.
                multiTapDeadline = clock + 1000;
            }
            if (clock > multiTapDeadline) {
                lastKey = -1;
                charCursor = 0;
                dirty = true;
            }
        }
        // This is checked before the confirmTime expiry below. A timed confirmation therefore
        // fires selectIndex(-2) on the call after the time passes, not the same one.
        if (confirmPending) {
            selectIndex(-2);
            confirmPending = false;
        }
        if (confirmTime > -1 && confirmTime < clock) {
            confirmPending = true;
            confirmTime = -1;
        }
        if (fadingIn) {
            if (canFadeIn && fadeLevel < 8) {
                fadeLevel++;
                dirty = true;
            }
        } else if (canFadeOut && fadeLevel > 0) {
            fadeLevel--;
            dirty = true;
        }
        // Reveal the text a few characters per tick
        if (animating) {
            // Reveals two characters per tick. lineIndex must stay below lineTotal while
            // animating, since allLines[lineIndex] is read here.
            charIndex += 2;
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
        // Space for lines, minus an arrow above and below. With areaHeight 300, clipTop 40 and 10
        // px arrows this is 240, which fits 15 lines of 16 px.
        int i = (areaHeight - clipTop) - (2 * arrowUpImage.getHeight());
        visibleLines = Math.min(i / lineHeight2, lineTotal);
        int i2 = i + (2 * arrowUpImage.getHeight());

        if ((flags & 2) == 0) {
            // The cursor line is centred unless flag bit 2 is set, which puts it at the top.
            start = cursor - visibleLines / 2;
        } else {
            start = cursor;
        }
        firstLine = Math.max(start, 0);
        // The low clamp runs first and the high clamp second, so near the end the view stops on
        // the last full page. The result stays non-negative because visibleLines never exceeds
        // lineTotal.
        firstLine = Math.min(firstLine, lineTotal - visibleLines);

        // Centres the lines in the space including the arrows. Continuing the example gives 40 +
        // (260 - 240) / 2 = 50.
        baseLine = (clipTop + ((i2 - (visibleLines * lineHeight2)) / 2));

        int i3 = segmentOf(cursor);

        flashTop = -1;
        int i4 = baseLine;
        // Leaves flashTop and flashBottom as the pixel span of the visible lines in the cursor's
        // segment. flashTop is -1 when none are visible.
        for (int line = firstLine; line < firstLine + visibleLines; line++) {
            if (i3 == segmentOf(line) && flashTop == -1) {
                flashTop = i4;
            }
            i4 += lineHeight2;
            if (i3 == segmentOf(line)) {
                flashBottom = i4;
            }
        }

        // Only the exact values 4 and 8 relabel the soft keys from the length of captions2[1],
        // which must be non-null here.
        if (flags == 4 || flags == 8) {
            this.dialogTitle = captions2[1].length() >= 1 ? this.labelTexts[14] : null;
            this.caption3 = captions2[1].length() > 0 ? this.labelTexts[13] : this.labelTexts[11];
        }

        dirty = true;
    }

    public final void layoutDialog(int selectedId) {
        int right = screenWidth - 10;
        int bottom = screenHeight - 10 - softKeyHeight();
        setClipRect(10, 10, right, bottom);
        int left = 10;
        int top = 10;
        switch (dialogType) {
            case 1:
            case 4:
            case 6:
                if (headerImage != null) {
                    top = 10 + headerImage.getHeight() + 10;
                }
                break;
            case 2:
            case 5:
                {
                    int lines = 0;
                    for (int item = 0; item < nameCount; item++) {
                        lines += wrapLabel(item).length;
                    }
                    int listHeight = lineHeight2 * lines + 2 * arrowUpImage.getHeight();
                    if (topImage != null) {
                        top = 10 + topImage.getHeight();
                    }
                    // Centres the list, then extends it by half a line above and below.
                    int listTop = top + (bottom - top - listHeight) / 2;
                    top = listTop - lineHeight2 / 2;
                    int listBottom = listTop + listHeight + lineHeight2 / 2;
                    // A list taller than the free space is pinned to the bottom edge.
                    if (listBottom > bottom) {
                        top = bottom - listHeight;
                        listBottom = bottom;
                    }
                    bottom = listBottom;
                    if (topImage != null) {
                        // With a top image, the list may not start above two thirds of that
                        // image's height plus 11. A 60 px image gives 51.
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
                if (sideImage != null) {
                    left = 10 + sideImage.getWidth();
                }
                if (titleImage != null) {
                    top = 10 + (titleImage.getHeight() + 10);
                }
                break;
            default:
                break;
        }
        int line = 0;
        setClipRect(left, top, right, bottom);
        fadingIn = false;
        flattenPages();
        for (; line < lineTotal; line++) {
            // The cursor goes to the first line of the item with the requested id. If none
            // matches, it keeps its previous value.
            if (selectedId == itemIds[segmentOf(line)]) {
                cursor = line;
                break;
            }
        }
        shiftOn = true;
        updateLayout();
    }

    public final void paint(Graphics g) {
        int x;
        int z;

        // Landscape replaces the game with a rotate message in five languages. hideNotify and
        // showNotify run once on entering it.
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

            // The first line starts at height / (font height * 5) plus two font heights. At 320 px
            // with a 16 px font this is 4 + 32 = 36.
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
                // Every line uses the x offset of the third string, so the lines form one
                // left-aligned column rather than each being centred.
                int lx = (getWidth() >> 1) - (g.getFont().stringWidth(text[2]) >> 1);
                g.drawString(text[ly], lx, y, Graphics.LEFT | Graphics.TOP);
                // The step uses the default font's height, not the current font's.
                y += 5 + Font.getDefaultFont().getHeight();
            }
            return;
        }
        if (paused) {
            int ly = 0;
            // Face 0, style 0, size 8 select the system face, plain style and small size. The old
            // font is restored before returning.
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
                // Here the second string sets the shared x offset.
                int lx = (getWidth() >> 1) - (g.getFont().stringWidth(text[1]) >> 1);
                g.drawString(text[ly], lx, y, Graphics.LEFT | Graphics.TOP);
                y += 5 + Font.getDefaultFont().getHeight();
            }
            g.setFont(old);
            return;
        }

        // The whole frame is drawn while holding lock.
        synchronized (lock) {
            try {
                if (this.isQueueEmpty()) {
                    switch (gameState) {
                        case 55:
                        case 56:
                        case 65:
                            g.setColor(backgroundColor);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (this.splashImage != null) {
                                g.drawImage(this.splashImage, (screenWidth - this.splashImage.getWidth()) / 2, (screenHeight - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                            // State 55 shows only the splash. States 56 and 65 add labelTexts[25],
                            // stacked to end 2 px above the bottom edge.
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
                        case 15:
                            paintTransition(g);
                            break;
                        case 12:
                        case 67:
                        case 69:
                            // The stage scene is redrawn only when dirty. Control then falls
                            // through so paintScreen draws the dialog over it.
                            if (dirty) {
                                resetViewport();
                                changed = true;
                                dialogShown = true;
                                switch (stageType) {
                                    case 13:
                                        drawScene(g);
                                        break;
                                    case 14:
                                        paintFrame(g);
                                        break;
                                    case 15:
                                        paintTransition(g);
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
                            paintScreen(g);
                            break;
                        case 14:
                            paintFrame(g);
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
                    if (this.exiting) {
                        g.setColor(4473924);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    g.setColor(12632256);
                    g.drawRect(0, z - 2, this.screenWidth - 1, 13);
                    g.setColor(10526880);
                    // Fill width is anchorX over ammoLimit times screenWidth - 6, plus 2. At 240
                    // px with 50 of 100 this is 117 + 2 = 119. An ammoLimit of 0 throws, which the
                    // catch turns into exit.
                    g.fillRect(2, z, ((this.anchorX * ((this.screenWidth - 6))) / this.ammoLimit) + 2, 10);
                    // The label shows only while exiting, once font3 exists, and when there is a
                    // single language or alpha isn't 255.
                    if ((!hasMultipleLanguages() || this.alpha != 255) && this.font3 != null && this.exiting) {
                        this.font3.drawString(g, this.labelTexts[0], screenWidth / 2, z - 4, 1 | 32);
                    }
                }
            } catch (Exception ex) {
                // Any exception while drawing ends the app through destroyApp(true).
                Main.instance.destroyApp(true);
            }
            // Draws up to three overlay rows over everything, each on a magenta backing as wide as
            // its text. A null row still takes up its row height.
            if (this.charGrid2[0] != null || this.charGrid2[2] != null && this.cursorSprite != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int i3 = 0;
                int i4 = i3 + 1;
                z = this.cursorSprite.rows + 1;
                int i5 = 0;
                while (i3 < 3) {
                    char[] cArr = this.charGrid2[i3];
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
}
