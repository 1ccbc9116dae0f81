package com.ixtatec.paparazzi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas runs the whole game loop in run(). Each frame does the frame logic under lock or
 * one slice of loading. It then repaints, handles pause requests and sleeps to keep 50 ms steps.
 */
public final class PaparazziCanvas extends GameCanvas implements Runnable
{
    volatile boolean running;
    /**
     * In run(), a value of 1 pauses and waits, 2 is set while waiting, and 3 saves once without
     * waiting before returning to 0.
     */
    volatile int pauseState;
    private static final String[] stringTable;
    private static final int[][] frameTables;
    private static final int[] keyCodes;
    private static final int[][] colorTables;
    private static final String[] menuTexts;
    private static final String[] soundPaths;
    private static final int[] soundTypes;
    private static final String[] paperImagePaths;
    private static final String[] mapPaths;
    private static final String[] spritePaths;
    public static final String bubbleImagePathB;
    public static final String appName;
    public static final String appVendor;
    public static final String bubbleImagePathD;
    public static final String appVersion;
    public static final String helpText;
    public static final String aboutText;
    public static final String bubbleImagePathA;
    public static final String bubbleImagePathC;
    public static final int SLOT_COUNT;
    private Object lock;
    public int screenWidth;
    public int screenHeight;
    private static int[] colorIndexes;
    private static int[] colorValues;
    private static Image bubbleImageA;
    private static Image speechTipImage;
    private static Image bubbleImageB;
    private static Image bubbleImageC;
    private static Image bubbleImageD;
    static Image photoImage;
    static String tickerText;
    static int timeLimit;
    private Vector commandList;
    private int menuIndex;
    private StringBuffer textBuffer;
    private int[] highScores;
    private short[] loadSteps;
    private boolean[] pieceMarks;
    private int loadStep;
    private boolean repaintAll;
    private char[][] debugText;
    private int avatarIndex;
    private boolean paused;
    private String[] wrappedLines;
    private int[][] layoutRects;
    private int roundIndex;
    private int paperIndex;
    private int[] waveTable;
    private String[] highScoreNames;
    private int levelIndex;
    private int gameMode;
    private int stageIndex;
    private int sceneIndex;
    private int bonusPoints;
    private int sessionCount;
    private int penaltyPoints;
    private int[] menuValues;
    private String[] menuItems;
    private String[] menuHeaders;
    private int[] choiceIds;
    private int[] choiceStates;
    private String[] choiceTexts;
    private int[] choiceTargets;
    private boolean saveOnExit;
    private boolean pauseRequested;
    private boolean scoreChanged;
    private int gameState;
    private int previousState;
    private int careerPhotos;
    private int careerMisses;
    private int careerStreak;
    private int frameTicks;
    private int commandIndex;
    public int onlineFailureState;
    public GameObject[] mapLayers;
    public Object syncObject;
    public byte[][] slotData;
    /**
     * This holds the start time of the current frame. It is also the seed for each random target
     * or start-time choice.
     */
    public long clock;
    public GameObject[] iconSprites;
    public int pendingScore;
    public int onlineSuccessState;
    public int onlineCancelState;
    public int pendingState;
    public GameObject currentMap;
    public String[] slotNames;
    public boolean cheatMode;
    public boolean soundEnabled;
    public GameObject mainFont;
    public GameObject activeFont;
    public String[] menuLabels;
    public String playerName;
    public String titleText;
    public String messageText;
    public int cursorX;
    public boolean onlineConsent;
    public int sessionScore;
    public int[] layerStates;
    public boolean settingsLoaded;
    public int sessionTime;
    public int cursorY;
    public int sessionPenalty;
    public int sessionBonus;
    public int finalScore;
    public int selectedSlot;
    public int rankValue;
    public int viewOffsetY;
    public int reputation;
    int onlineBackState;
    GameObject targetSheet;
    int[][] finderFrames;
    char[][] textRows;
    char[] hintChars;
    Hashtable photoRecords;
    boolean finderResetPending;
    Image hudCameraImage;
    byte[] finderFlags;
    String finderBackgroundPath;
    long waitUntil;
    byte[] targetIds;
    Hashtable awardRecords;
    Image dollarImage;
    Object keyLock;
    String finderImagePath;
    GameObject hudFont;
    byte[][] pieceData;
    int missPenalty;
    Image arrowUpImage;
    int shownTargets;
    Image arrowDownImage;
    int roundCount;
    Image awardCheckImage;
    int misses;
    int streak;
    int bestStreak;
    int targetsLeft;
    int hudHeight;
    int targetX;
    int targetY;
    int handX;
    int handY;
    int handWave;
    int handTime;
    int languageIndex;
    int piecesFound;
    int comboLevel;
    int hintIndex;
    int bonusIndex;
    String[] targetNames;
    Hashtable eventRecords;
    Image clockImage;
    String finderDataPath;
    GameObject smallFont;
    byte[] pieceColumns;
    Image editorHeadImage;
    Hashtable storyRecords;
    byte[] pieceRows;
    Image handImage;
    String[] texts;
    int[] frameTimes;
    Hashtable extraRecords;
    byte[] piecesTorn;
    byte[] extraData;
    Image handDownImage;
    int[] frameCursorX;
    GameObject checkSprite;
    String accountName;
    Image handUpImage;
    int frameIndex;
    GameObject targetSprite;
    String accountPassword;
    Image menuPaperImage;
    String gameBackgroundPath;
    boolean gameResetPending;
    GameObject reflexPhoto;
    Image menuPaperTopImage;
    String targetSheetPath;
    boolean bonusTaken;
    Image largeNewspaperImage;
    String targetSpritePath;
    Image filmRollImage;
    String targetFramesPath;
    boolean newTargetPending;
    Image paperImage;
    String targetNamesPath;
    int[] frameCursorY;
    GameObject onlineClient;
    boolean newspaperResetPending;
    Image deskImage;
    boolean tutorialSeen;
    String newspaperBackgroundPath;
    Image logoSideImage;
    int shotCooldown;
    boolean introSeen;
    String newspaperDataPath;
    Image logoMiddleImage;
    boolean hintsSeen;
    Image starImage;
    boolean bonusSeen;
    int targetFrame;
    Image editorStripImage;
    String[] languageCodes;
    boolean endingSeen;
    Image editorStrip2Image;
    boolean creditsSeen;
    String[] languageNames;
    Image editorStrip3Image;
    int[] keyStates;
    Image editorImage;
    int[] previousKeyStates;
    Image char1Image;
    int minStartTime;
    Image char2Image;
    Image char3Image;
    Image char4Image;
    boolean askLanguage;
    Image splashImage;
    int maxStartTime;
    Image avatarImage;
    int flashTime;
    int playTime;
    int timerValue;
    int quitDelay;
    int targetPoolSize;
    int score;
    int splashColor;

    /**
     * This runs until running is cleared. Every frame advances the game by a fixed 50 ms, however
     * long the frame actually took.
     */
    public final void run()
    {
        prepareRun();

        // Variables used to keep the frame rate and the debug counters
        clock = System.currentTimeMillis();
        long fpsTimer = System.currentTimeMillis();
        int frameCount = 0;

        // The game loop
        while (running)
        {
            // Process any pending command
            if (commandIndex != -1)
            {
                // Indices 0 and 1 are fixed toggles and are never looked up in commandList. Any
                // other index selects a registered command string.
                if (commandIndex == 0)
                {
                    // Toggle the frame counter display
                    debugText[0] = debugText[0] == null ? "N/A".toCharArray() : null;
                }
                else
                if (commandIndex == 1)
                {
                    // Toggle the memory display
                    char[] text = debugText[2] != null ? null : "N/A".toCharArray();
                    debugText[1] = text;
                    debugText[2] = text;
                }
                else
                {
                    String command = (String)commandList.elementAt(commandIndex);

                    if (command.equals("#9989"))
                    {
                        // Complete the current level
                        switch (gameState)
                        {
                            case 13:
                                // Each remaining target is paid at the normal 100 points for a
                                // hit. In mode 14, piecesFound reaching the piece count ends the
                                // round on the next frame. In mode 15, each remaining frame pays
                                // 200, as for a hit in that mode, and the round ends once the
                                // cooldown is over.
                                addScore(targetsLeft * 100);
                                targetsLeft = 0;
                                break;
                            case 14:
                                piecesFound = pieceData.length;
                                for (int i = 0; i < piecesTorn.length; i++)
                                {
                                    piecesTorn[i] = 1;
                                }
                                break;
                            case 15:
                                for (int i = frameIndex; i < finderFlags.length; i++)
                                {
                                    finderFlags[i] = 1;
                                }
                                addScore((finderFrames.length - frameIndex) * 200);
                                frameIndex = finderFrames.length;
                                break;
                            default:
                                break;
                        }
                    }

                    if (command.equals("#9988"))
                    {
                        switch (gameState)
                        {
                            case 13:
                            case 14:
                                // In modes 13 and 14 the time limit drops to 5000 ms. In mode 15
                                // all remaining frames are skipped without points.
                                timeLimit = 5000;
                                restartTimer();
                                break;
                            case 15:
                                frameIndex = finderFrames.length;
                                break;
                            default:
                                break;
                        }
                    }

                    if (command.equals("#9987"))
                    {
                        // The time limit is static, so the 300000 ms value stays for later rounds
                        // until it is set again.
                        timeLimit = 300000;
                        restartTimer();
                    }

                    if (command.equals("#3000"))
                    {
                        // Clear name
                        playerName = "";
                    }

                    if (command.equals("#4444"))
                    {
                        // Delete record stores
                        String[] recordStores = RecordStore.listRecordStores();
                        if (recordStores != null)
                        {
                            for (int i = 0; i < recordStores.length; i++)
                            {
                                // A store that fails to delete is skipped, so the rest are still
                                // deleted. saveOnExit is cleared so the deleted data is not
                                // written back on exit.
                                try
                                {
                                    RecordStore.deleteRecordStore(recordStores[i]);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }

                        saveOnExit = false;
                        Main.instance.destroyApp(false);
                    }

                    int delta = 0;
                    if (command.equals("#7788"))
                    {
                        // Add points
                        delta = 1000;
                    }
                    if (command.equals("#8877"))
                    {
                        // Subtract points
                        delta = -1000;
                    }
                    if (delta != 0)
                    {
                        addScore(delta);
                        // The score text is rebuilt at once, since these changes happen outside
                        // the normal scoring paths.
                        scoreChanged = true;
                        setScoreText(numberText(mainFont, score));
                    }

                    if (command.equals("#7799"))
                    {
                        cheatMode = !cheatMode;
                    }
                    if (command.equals("#2221"))
                    {
                        // The pool is widened to every target id before the targets are reset.
                        targetPoolSize = targetIds.length;
                        resetTargets();
                        updateTargetList();
                    }
                    if (command.equals("#2222"))
                    {
                        pickTargets();
                        updateTargetList();
                    }
                    // This applies only while a target frame is set and playTime is at most 1000.
                    // It jumps to time 1001.
                    if (command.equals("#9966") && targetFrame != -1 && playTime < 1001)
                    {
                        setFrame(targetFrame, 1001);
                    }
                }

                // Clear the command
                commandIndex = -1;
            }

            // Age the key states
            synchronized (keyLock)
            {
                // The previous states are copied before aging, so previousKeyStates holds exactly
                // what the last frame saw. Only the first 23 entries are handled, so both arrays
                // must be at least that long.
                System.arraycopy(keyStates, 0, previousKeyStates, 0, 23);
                // Each frame, any nonzero state gains bit 4. States 3, 6 and 7 are cleared
                // instead. For example, a state of 2 becomes 6 after one frame and 0 after the
                // next. A state of 1 becomes 5 and then stays 5 until it is changed outside this
                // loop.
                for (int i = 0; i < 23; i++)
                {
                    if (keyStates[i] == 7 || keyStates[i] == 3 || keyStates[i] == 6)
                    {
                        keyStates[i] = 0;
                    }
                    else
                    if (keyStates[i] != 0)
                    {
                        keyStates[i] |= 4;
                    }
                }
            }

            synchronized (lock)
            {
                try
                {
                    if (isLoadingDone())
                    {
                        // The quit delay counts down by one 50 ms frame at a time and suspends
                        // once it reaches zero or below.
                        if (quitDelay > 0)
                        {
                            quitDelay -= 50;
                            if (quitDelay <= 0)
                            {
                                onSuspend();
                            }
                        }

                        int nextState;

                        // The labelled block lets a pause request in modes 13, 14 and 15 jump
                        // straight to state 12. That skips the pendingState handling below, so a
                        // pending state is not cleared on that frame and is still applied on the
                        // next one. In any other state the pause request calls onSuspend and then
                        // falls through to the normal handling.
                        decide:
                        {
                            if (pauseRequested)
                            {
                                pauseRequested = false;
                                switch (gameState)
                                {
                                    case 13:
                                    case 14:
                                    case 15:
                                        nextState = 12;
                                        break decide;
                                    default:
                                        onSuspend();
                                        break;
                                }
                            }

                            // A nonzero pendingState overrides the per-state update for this frame
                            // and is cleared at once, so it is applied exactly once. Zero means
                            // nothing is pending, and the current state runs its own update.
                            nextState = pendingState;
                            if (nextState == 0)
                            {
                                switch (gameState)
                                {
                                    case 1:
                                    {
                                        resetGame();
                                        resetProgress();

                                        // Read the languages
                                        String[] languages = loadStrings("/langs", "");
                                        if (languages != null)
                                        {
                                            // The language file holds name and code pairs, so an
                                            // odd last entry is ignored. Five entries give two
                                            // languages. Without the file, both arrays refer to
                                            // one single-element array holding an empty string.
                                            int count = languages.length / 2;
                                            languageNames = new String[count];
                                            languageCodes = new String[count];

                                            for (int i = 0; i < count; i++)
                                            {
                                                languageNames[i] = languages[i << 1];
                                                languageCodes[i] = languages[(i << 1) + 1];
                                            }
                                        }
                                        else
                                        {
                                            languageNames = languageCodes = new String[]
                                            {
                                                ""
                                            };
                                        }

                                        if (!hasLanguageChoice())
                                        {
                                            GameObject.initMidlet(Main.instance);
                                        }

                                        // Load the settings
                                        byte[] settings = readRecord("b");
                                        if (settings != null)
                                        {
                                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settings));
                                            try
                                            {
                                                // Only settings written with version 20 are read.
                                                // Any other version is ignored without a reset, so
                                                // the defaults stay. The fields must be read in the
                                                // order they were written. The number of high scores
                                                // read is the length of the table already in memory.
                                                if (dis.readInt() == 20)
                                                {
                                                    setSoundEnabled(dis.readBoolean());
                                                    playerName = dis.readUTF();
                                                    pendingScore = dis.readInt();
                                                    String language = dis.readUTF();
                                                    // If no language code matches the saved one, the
                                                    // current language is kept.
                                                    for (int i = 0; i < languageCodes.length; i++)
                                                    {
                                                        if (languageCodes[i].equals(language))
                                                        {
                                                            setLanguage(i);
                                                            break;
                                                        }
                                                    }
                                                    for (int i = 0; i < highScores.length; i++)
                                                    {
                                                        highScores[i] = dis.readInt();
                                                        highScoreNames[i] = dis.readUTF();
                                                    }
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                resetSettings();
                                            }
                                            catch (RuntimeException e)
                                            {
                                                resetSettings();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    dis.close();
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        }
                                        settingsLoaded = true;

                                        // Load the saved game, if any
                                        byte[] saved = readRecord("a");
                                        if (saved != null)
                                        {
                                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saved));
                                            try
                                            {
                                                // Only a save with version 135 is restored. Session
                                                // totals are zeroed, not read. The fields read after
                                                // the common ones depend on gameMode. Each mode's
                                                // scene is set up between reads, so this order must
                                                // match the writer exactly.
                                                if (dis.readInt() == 135)
                                                {
                                                    levelIndex = dis.readInt();
                                                    score = dis.readInt();
                                                    gameMode = dis.readInt();
                                                    avatarIndex = dis.readInt();
                                                    paperIndex = dis.readInt();
                                                    stageIndex = dis.readInt();
                                                    roundIndex = dis.readInt();
                                                    bonusPoints = dis.readInt();
                                                    penaltyPoints = dis.readInt();
                                                    careerPhotos = dis.readInt();
                                                    careerMisses = dis.readInt();
                                                    careerStreak = dis.readInt();
                                                    rankValue = dis.readInt();
                                                    reputation = dis.readInt();
                                                    cursorX = dis.readInt();
                                                    cursorY = dis.readInt();
                                                    sessionBonus = 0;
                                                    sessionScore = 0;
                                                    sessionPenalty = 0;
                                                    sessionTime = 0;
                                                    switch (gameMode)
                                                    {
                                                        case 13:
                                                            sceneIndex = dis.readInt();
                                                            readSceneState(dis);
                                                            setupGameScene();
                                                            readFrameState(dis);
                                                            bonusTaken = dis.readBoolean();
                                                            targetsLeft = dis.readInt();
                                                            targetIds = readBytes(dis);
                                                            gameResetPending = dis.readBoolean();
                                                            shownTargets = dis.readInt();
                                                            roundCount = dis.readInt();
                                                            misses = dis.readInt();
                                                            streak = dis.readInt();
                                                            bestStreak = dis.readInt();
                                                            break;
                                                        case 14:
                                                            readSceneState(dis);
                                                            setupNewspaperScene();
                                                            piecesTorn = readBytes(dis);
                                                            piecesFound = dis.readInt();
                                                            comboLevel = dis.readInt();
                                                            newspaperResetPending = dis.readBoolean();
                                                            break;
                                                        case 15:
                                                            setupFinderScene();
                                                            readFrameState(dis);
                                                            frameIndex = dis.readInt();
                                                            finderFlags = readBytes(dis);
                                                            shotCooldown = dis.readInt();
                                                            finderResetPending = dis.readBoolean();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    sessionCount = dis.readInt();
                                                    tutorialSeen = dis.readBoolean();
                                                    introSeen = dis.readBoolean();
                                                    hintsSeen = dis.readBoolean();
                                                    hintIndex = dis.readInt();
                                                    bonusSeen = dis.readBoolean();
                                                    bonusIndex = dis.readInt();
                                                    endingSeen = dis.readBoolean();
                                                    photoRecords = readTable(dis);
                                                    awardRecords = readTable(dis);
                                                    eventRecords = readTable(dis);
                                                    storyRecords = readTable(dis);
                                                    creditsSeen = dis.readBoolean();
                                                    extraRecords = readTable(dis);
                                                    extraData = readBytes(dis);
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                resetGame();
                                                resetProgress();
                                            }
                                            catch (RuntimeException e)
                                            {
                                                resetGame();
                                                resetProgress();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    dis.close();
                                                }
                                                catch (Exception e2)
                                                {
                                                }
                                            }
                                        }
                                        settingsLoaded = true;

                                        // 255 means no language has been chosen yet
                                        boolean noLanguage = languageIndex == 255;
                                        if (hasLanguageChoice())
                                        {
                                            askLanguage = noLanguage;
                                        }

                                        initGraphics();

                                        smallFont = loadFont(1);
                                        mainFont = loadFont(0);
                                        setFonts(mainFont, smallFont);
                                        activeFont = mainFont;

                                        // There is one data array and one name per slot. No slot
                                        // is selected at first.
                                        int slotCount = SLOT_COUNT;
                                        slotData = new byte[slotCount][];
                                        slotNames = new String[slotCount];

                                        selectedSlot = -1;
                                        syncObject = new Object();

                                        addCommand("#9989");
                                        addCommand("#9988");
                                        addCommand("#9987");
                                        addCommand("#3000");
                                        // State 60 passes through to state 55, which waits until
                                        // waitUntil before going on to state 62.
                                        nextState = 60;
                                        addCommand("#4444");
                                        addCommand("#7788");
                                        addCommand("#8877");
                                        addCommand("#7799");
                                        addCommand("#9966");
                                        addCommand("#2221");
                                        addCommand("#2222");

                                        setCommandSet(1);
                                        break;
                                    }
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
                                        if (isMenuDone())
                                        {
                                            nextState = getMenuResult();
                                            break;
                                        }
                                        nextState = 0;
                                        break;
                                    case 13:
                                    {
                                        if (isFlashing())
                                        {
                                            // From 1100 ms up to 1500 ms into the flash, the photo
                                            // area is repainted every frame. The area has a margin
                                            // of one pixel on each side and is moved by
                                            // viewOffsetY into view coordinates.
                                            if (1100 <= flashTime && flashTime < 1500)
                                            {
                                                int halfWidth = photoImage.getWidth() / 2 + 1;
                                                int halfHeight = photoImage.getHeight() / 2 + 1;
                                                int centerX = getPhotoCenterX();
                                                int centerY = getPhotoCenterY();
                                                currentMap.repaintArea(centerX - halfWidth, centerY - halfHeight - viewOffsetY, centerX + halfWidth, centerY + halfHeight - viewOffsetY);
                                            }

                                            int oldFlashTime = flashTime;
                                            flashTime += 50;
                                            // The photo is also repainted on the frames where
                                            // flashTime crosses 100 and 1500. With steps of 50
                                            // from 1450, the crossing of 1500 happens exactly
                                            // once.
                                            if (oldFlashTime < 100 && 100 <= flashTime || oldFlashTime < 1500 && 1500 <= flashTime)
                                            {
                                                repaintPhoto();
                                            }
                                        }
                                        if (!isInputLocked() && isKeyPressed(22))
                                        {
                                            nextState = 12;
                                            break;
                                        }
                                        // While the flash runs, the timer, animations, hand,
                                        // target choice and shots are all frozen. Only the pause
                                        // key is still read.
                                        if (!isFlashing())
                                        {
                                            tickTime(50);
                                            tickAnimations(50);

                                            // Move the pointing hand towards the target
                                            if (handImage != null)
                                            {
                                                // The hand covers the fraction time / oldTime of its
                                                // remaining distance each frame. Starting from 2000,
                                                // the first frame keeps 1950 / 2001 of the gap. Once
                                                // handTime reaches its floor of 1, the ratio is 1 /
                                                // 2, so the gap halves every frame.
                                                int oldTime = handTime + 1;
                                                handTime = Math.max(1, handTime - 50);
                                                int time = handTime;
                                                int oldX = handX;
                                                int oldY = handY;
                                                // The vertical wobble is wave of the current time
                                                // times handWave, divided by 1024 through the shift
                                                // by 10. handWave is plus or minus one tile height,
                                                // set when the target is chosen.
                                                int offsetY = wave((int)System.currentTimeMillis()) * handWave >> 10;
                                                handX = targetX + (handX - targetX) * time / oldTime;
                                                handY = targetY + offsetY + (handY - targetY - offsetY) * time / oldTime;
                                                // Only the area the hand left is marked for repaint,
                                                // and only when it actually moved.
                                                if (oldX != handX || oldY != handY)
                                                {
                                                    repaintRect(oldX, oldY, oldX + handImage.getWidth(), oldY + handImage.getHeight());
                                                }
                                            }

                                            tickPopups(50);
                                            tickCursor(50);

                                            // The round ends when every target is photographed or
                                            // the time runs out. State 85 then passes through to
                                            // the next level state.
                                            if (targetsLeft == 0 || isTimeUp())
                                            {
                                                nextState = 85;
                                                break;
                                            }

                                            updateTicker(tickerText);

                                            if (newTargetPending)
                                            {
                                                // Each new target costs targetPenalty points. It
                                                // also counts toward roundCount and shownTargets
                                                // before the target is chosen.
                                                addScore(-targetPenalty());
                                                setScoreText(numberText(mainFont, score));
                                                roundCount++;
                                                shownTargets++;
                                                if (handImage != null)
                                                {
                                                    repaintRect(handX, handY, handX + handImage.getWidth(), handY + handImage.getHeight());
                                                }

                                                // Pick a target and find it on the map
                                                Random random = new Random(clock);
                                                // The generator is seeded with the frame time, so
                                                // the same clock value always gives the same pick.
                                                // Shifting right by one clears the sign bit, so the
                                                // modulo gives an index from 0 to targetsLeft - 1.
                                                // That index always falls among the targets not yet
                                                // photographed. targetsLeft is never 0 here, because
                                                // the check at 769 leaves the state first.
                                                byte target = targetIds[(random.nextInt() >>> 1) % targetsLeft];
                                                int targetTile = targetSheet.getTile(0, target);
                                                int[] states = layerStates;
                                                // The hand points at the first match, scanning
                                                // layers in order and only those whose state is 0,
                                                // row by row. The tile searched for is column 0 of
                                                // the target's row in the sheet. If no match is
                                                // found, targetX and targetY keep their previous
                                                // values.
                                                layerSearch:
                                                for (int layer = 0; layer < states.length; layer++)
                                                {
                                                    if (states[layer] == 0)
                                                    {
                                                        GameObject layerMap = mapLayers[layer];
                                                        int columns = layerMap.columns;
                                                        int rows = layerMap.rows;
                                                        for (int y = 0; y != rows; y++)
                                                        {
                                                            for (int x = 0; x != columns; x++)
                                                            {
                                                                if (layerMap.getTile(x, y) == targetTile)
                                                                {
                                                                    int[] rect = currentMap.getTileRect(x, y, layer);
                                                                    targetX = (rect[0] + rect[2]) / 2;
                                                                    targetY = (rect[1] + rect[3]) / 2;
                                                                    break layerSearch;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // A target in the lower half of the map gets the
                                                // downward hand. That hand is lifted by its own
                                                // height so it ends above the target. The wobble
                                                // sign is flipped to match.
                                                if (targetY >= currentMap.height / 2)
                                                {
                                                    handImage = handDownImage;
                                                    targetY -= handImage.getHeight();
                                                    handWave = -currentMap.tileHeight;
                                                }
                                                else
                                                {
                                                    handImage = handUpImage;
                                                    handWave = currentMap.tileHeight;
                                                }
                                                // targetX is shifted so the hand's centre lines up
                                                // with the target. The hand starts centred on the
                                                // cursor.
                                                targetX -= handImage.getWidth() / 2;
                                                handX = cursorX - handImage.getWidth() / 2;
                                                handY = cursorY - handImage.getHeight() / 2;
                                                handTime = 2000;
                                                newTargetPending = false;
                                            }

                                            // Take a photo
                                            if (isKeyPressed(21) || isKeyPressed(14))
                                            {
                                                handImage = null;
                                                // The 500-point bonus can be taken once per round.
                                                // After bonusTaken is set, every shot goes to the
                                                // target search.
                                                if (bonusTaken || !checkHit(0))
                                                {
                                                    GameObject map = currentMap;
                                                    int[] view = getFrameRect();
                                                    // The frame rectangle's right and bottom edges are
                                                    // exclusive, so 1 is subtracted before dividing. For
                                                    // example, a view from 0 to 96 with 16-pixel tiles
                                                    // covers columns 0 to 5.
                                                    int left = view[0] / map.tileWidth;
                                                    int right = (view[2] - 1) / map.tileWidth;
                                                    int top = view[1] / map.tileHeight;
                                                    int bottom = (view[3] - 1) / map.tileHeight;
                                                    int[] visible = layerStates;
                                                    boolean hit = false;

                                                    shotSearch:
                                                    for (int layer = 0; layer < visible.length; layer++)
                                                    {
                                                        if (visible[layer] == 0)
                                                        {
                                                            GameObject layerMap = mapLayers[layer];
                                                            for (int y = top; y <= bottom; y++)
                                                            {
                                                                for (int x = left; x <= right; x++)
                                                                {
                                                                    int tile = layerMap.getTile(x, y);
                                                                    int found = -1;
                                                                    // Tile 0 never counts as a target. A tile matches a
                                                                    // target if it equals any column of that target's
                                                                    // row in the sheet. Only the first targetsLeft ids
                                                                    // are searched, so targets already photographed
                                                                    // cannot be hit again.
                                                                    if (tile != 0)
                                                                    {
                                                                        int columns = targetSheet.columns;
                                                                        targetLookup:
                                                                        for (int t = 0; t < targetsLeft; t++)
                                                                        {
                                                                            byte id = targetIds[t];
                                                                            for (int column = 0; column < columns; column++)
                                                                            {
                                                                                if (targetSheet.getTile(column, id) == tile)
                                                                                {
                                                                                    found = t;
                                                                                    break targetLookup;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    // Besides lying in the scanned tile range, the tile
                                                                    // must also overlap the frame as returned for its
                                                                    // own layer. Only one target is taken per shot,
                                                                    // because the search ends at the first hit.
                                                                    if (found != -1 && intersects(view, currentMap.getTileRect(x, y, layer)))
                                                                    {
                                                                        targetsLeft--;
                                                                        showMessage(iconSprites[0], targetSheet.getTile(0, targetIds[found]) - 1, targetNames[targetIds[found]]);
                                                                        // Move the photographed target behind the remaining ones
                                                                        if (found != targetsLeft)
                                                                        {
                                                                            byte id = targetIds[found];
                                                                            System.arraycopy(targetIds, found + 1, targetIds, found, targetsLeft - found);
                                                                            targetIds[targetsLeft] = id;
                                                                        }
                                                                        shuffle(targetIds, targetsLeft, targetsLeft + 1);
                                                                        updateTargetList();
                                                                        hit = true;
                                                                        break shotSearch;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (!hit)
                                                    {
                                                        misses++;
                                                        // The best streak is updated only here, before the
                                                        // current streak is reset.
                                                        bestStreak = Math.max(streak, bestStreak);
                                                        streak = 0;
                                                        showMessage(null, 0, texts[26]);
                                                        addScore(-missPenalty);
                                                        setScoreText(numberText(mainFont, score));
                                                        showPopup(numberText(mainFont, -missPenalty), getPopupX(), getPopupY());
                                                        playEffect(3);
                                                    }
                                                    else
                                                    {
                                                        streak++;
                                                        addScore(100);
                                                        showPopup(numberText(mainFont, 100), getPopupX(), getPopupY());
                                                        setScoreText(numberText(mainFont, score));
                                                        playEffect(2);
                                                    }
                                                }
                                                else
                                                {
                                                    showMessage(targetSprite, 0, texts[32]);
                                                    bonusTaken = true;
                                                    addScore(500);
                                                    showPopup(numberText(mainFont, 500), getPopupX(), getPopupY());
                                                    setScoreText(numberText(mainFont, score));
                                                    playEffect(2);
                                                }
                                            }
                                        }
                                        nextState = 0;
                                        break;
                                    }
                                    case 14:
                                    {
                                        tickTime(50);
                                        tickAnimations(50);
                                        tickCursor(50);
                                        if (isTimeUp())
                                        {
                                            nextState = 86;
                                            break;
                                        }
                                        updateTicker(tickerText);
                                        // Once every piece is torn, the round ends on this frame,
                                        // before any further shot is read.
                                        if (piecesFound == pieceData.length)
                                        {
                                            nextState = 86;
                                            break;
                                        }

                                        // Tear out the piece under the cursor
                                        if (isKeyPressed(21) || isKeyPressed(14))
                                        {
                                            int length = piecesTorn.length;
                                            boolean torn = false;
                                            for (int i = 0; i < length; i++)
                                            {
                                                if (piecesTorn[i] == 0)
                                                {
                                                    byte column = pieceColumns[i];
                                                    byte row = pieceRows[i];
                                                    int tileWidth = currentMap.tileWidth;
                                                    int tileHeight = currentMap.tileHeight;
                                                    int top = row * tileHeight;
                                                    int left = column * tileWidth;
                                                    // The cursor is compared with piece tiles in map
                                                    // pixels, column times tile width by row times tile
                                                    // height. Only the first untorn piece under the
                                                    // cursor is torn.
                                                    if (cursorX >= left && cursorY >= top && cursorX < left + tileWidth
                                                            && cursorY < top + tileHeight)
                                                    {
                                                        piecesTorn[i] = 1;
                                                        piecesFound++;
                                                        setCounterText(new StringBuffer().append("").append(piecesFound).append("/")
                                                                .append(length).toString());
                                                        repaintRect(left, top, left + tileWidth, top + tileHeight);
                                                        torn = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!torn)
                                            {
                                                // A miss resets the combo to 2, and the popup
                                                // appears only when the combo actually drops. A hit
                                                // pays comboLevel times 10 and then raises it. After
                                                // a miss, hits pay 20, 30, 40 and so on.
                                                if (comboLevel != 2)
                                                {
                                                    comboLevel = 2;
                                                    showPopup(texts[28], 0, 0);
                                                }
                                                playEffect(3);
                                            }
                                            else
                                            {
                                                int points = comboLevel * 10;
                                                addScore(points);
                                                showPopup(numberText(mainFont, points), 0, 0);
                                                comboLevel++;
                                                playEffect(2);
                                            }
                                            setScoreText(numberText(mainFont, score));
                                        }
                                        if (!isKeyPressed(22))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;
                                    }
                                    case 15:
                                    {
                                        int oldPlayTime = playTime;
                                        // The finder round ends only after the last shot's
                                        // cooldown has run out, so its popup and repaint finish
                                        // first. When the last frame passes, nextState is 0 and
                                        // the move to 87 happens here on the following frame.
                                        if (shotCooldown <= 0 && frameIndex >= finderFrames.length)
                                        {
                                            nextState = 87;
                                            break;
                                        }
                                        tickTime(50);
                                        tickPopups(50);
                                        tickAnimations(50);
                                        // This runs only on the frame where playTime crosses -1000
                                        // from below. It places the cursor and starts moving it
                                        // toward the current target frame's position.
                                        if (frameIndex < finderFrames.length && oldPlayTime < -1000 && -1000 <= playTime)
                                        {
                                            placeCursor(this, cursorX, cursorY);
                                            moveCursor(frameCursorX[targetFrame], frameCursorY[targetFrame]);
                                        }
                                        if (shotCooldown <= 0)
                                        {
                                            // A frame is over when there are no frame times or
                                            // playTime has passed the last one. Each new frame is
                                            // started at time 5000.
                                            boolean frameOver = frameTimes == null || playTime > frameTimes[frameTimes.length - 1];
                                            if (frameOver)
                                            {
                                                frameIndex++;
                                                if (frameIndex >= finderFrames.length)
                                                {
                                                    nextState = 0;
                                                    break;
                                                }
                                                setFrame(frameIndex, 5000);
                                            }
                                            if (isKeyPressed(21) || isKeyPressed(14))
                                            {
                                                int middle = screenHeight / 2;
                                                // A frame scores only once: its flag is set on the
                                                // first hit, and a later shot on the same frame
                                                // counts as a miss. A negative frameIndex always
                                                // misses.
                                                if (frameIndex >= 0 && finderFlags[frameIndex] != 1 && checkHit(-10))
                                                {
                                                    // Both popup coordinates come from half the screen
                                                    // height. The first is that value less one font
                                                    // height.
                                                    showPopup(numberText(mainFont, 200), middle - mainFont.height, middle);
                                                    addScore(200);
                                                    setScoreText(numberText(mainFont, score));
                                                    finderFlags[frameIndex] = 1;
                                                    playEffect(2);
                                                }
                                                else
                                                {
                                                    showPopup(texts[26], middle - mainFont.height, middle);
                                                    playEffect(3);
                                                }
                                                // Hit or miss, every shot starts a 3000 ms cooldown,
                                                // which lasts 60 frames at 50 ms each. No new shot
                                                // or frame advance happens during it.
                                                shotCooldown = 3000;
                                            }
                                        }
                                        else
                                        {
                                            shotCooldown -= 50;
                                            if (shotCooldown <= 0)
                                            {
                                                repaintPhoto();
                                            }
                                        }
                                        if (!isKeyPressed(22))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;
                                    }
                                    case 20:
                                        stopSound();
                                        nextState = 0;
                                        Main.instance.destroyApp(false);
                                        break;
                                    case 24:
                                        playMusic(currentTrack());
                                        nextState = 3;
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
                                        if (!isMenuDone())
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = getMenuResult();
                                        break;
                                    case 34:
                                    {
                                        String name = accountName;
                                        String password = accountPassword;
                                        // The success, failure and back states are set before the
                                        // request starts, since the request is handed this canvas.
                                        // State 52 then waits for the outcome.
                                        onlineSuccessState = 35;
                                        onlineFailureState = 36;
                                        onlineBackState = 36;
                                        onlineClient.login(name, password, this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 38:
                                    {
                                        int selection = getSelection();
                                        onlineSuccessState = 39;
                                        onlineFailureState = 40;
                                        onlineBackState = 37;
                                        onlineClient.sendSelection(selection, null, this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 41:
                                        onlineSuccessState = 42;
                                        onlineFailureState = 43;
                                        onlineBackState = 27;
                                        onlineClient.fetchScores(null, 0, this);
                                        nextState = 52;
                                        break;
                                    case 44:
                                    {
                                        // A pendingScore of -1 or less means none was stored, so
                                        // the score of the game just finished is sent instead.
                                        int scoreToSend = pendingScore <= -1 ? finalScore : pendingScore;
                                        onlineSuccessState = 45;
                                        onlineFailureState = 46;
                                        onlineBackState = 46;
                                        onlineClient.submitScore(scoreToSend, "", this);
                                        nextState = 52;
                                        break;
                                    }
                                    case 47:
                                        playMusic(menuTrack());
                                        nextState = 27;
                                        break;
                                    case 48:
                                        onlineSuccessState = 49;
                                        onlineFailureState = 50;
                                        onlineBackState = 27;
                                        onlineClient.fetchAwards(this);
                                        nextState = 52;
                                        break;
                                    case 55:
                                        if (System.currentTimeMillis() < waitUntil)
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 62;
                                        break;
                                    case 56:
                                        if (System.currentTimeMillis() < waitUntil && !isKeyPressed(5))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 64;
                                        break;
                                    case 59:
                                        // Without a service code the flow goes to state 68. With
                                        // one, a missing consent while bit 1 of the online flags
                                        // is set leads to 58. For the codes SPR and NXT it leads
                                        // to 44 instead. Otherwise the flow returns to state 3.
                                        if (getServiceCode() != null)
                                        {
                                            if (!onlineConsent && (getOnlineFlags() & 1) != 0)
                                            {
                                                if (!getServiceCode().equals("SPR") && !getServiceCode().equals("NXT"))
                                                {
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
                                        if (System.currentTimeMillis() < waitUntil && !isKeyPressed(5))
                                        {
                                            nextState = 0;
                                            break;
                                        }
                                        if (isNewGame())
                                        {
                                            nextState = 79;
                                            break;
                                        }
                                        nextState = 3;
                                        break;
                                    // Any gameState not listed in this switch moves to state 20,
                                    // which stops sound and destroys the application on the next
                                    // frame. Every new state therefore needs a case here.
                                    default:
                                        nextState = 20;
                                        break;
                                }
                            }
                            else
                            {
                                pendingState = 0;
                            }
                        }

                        if (nextState != 0)
                        {
                            // Follow the pass-through states until a stable one is reached
                            int state;
                            // Each pass-through state maps to another state, and the loop stops at
                            // the first state that maps to itself through the default case. For
                            // example, 60 becomes 55, and 55 is not listed here, so it stays 55.
                            // Every chain through this switch must end at a state not listed here,
                            // or the loop never ends. A state that does real work along the way,
                            // such as 79 (resetGame and startLevel), runs that work once per visit
                            // in the chain.
                            do
                            {
                                state = nextState;
                                switch (state)
                                {
                                    case 28:
                                        // For a game that is not new and has online flags and a
                                        // service code, the client is created only if none exists.
                                        // An empty account name first starts name entry and waits
                                        // in state 52. A new game only records consent.
                                        if (!isNewGame())
                                        {
                                            if (getOnlineFlags() > 0 && getServiceCode() != null)
                                            {
                                                if (onlineClient == null)
                                                {
                                                    onlineClient = new GameObject(false);
                                                }
                                                onlineConsent = true;
                                                if (getAccountName().equals(""))
                                                {
                                                    onlineSuccessState = 30;
                                                    onlineFailureState = 29;
                                                    onlineCancelState = 51;
                                                    onlineBackState = 56;
                                                    startNameEntry();
                                                    nextState = 52;
                                                    break;
                                                }
                                                nextState = 30;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            onlineConsent = true;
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
                                        if (hasLanguageChoice())
                                        {
                                            // askLanguage is set only when a language choice
                                            // exists, so state 57 is reached only in that case.
                                            boolean ask = !hasLanguageChoice() ? false : askLanguage;
                                            if (ask)
                                            {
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
                                        if (levelIndex == -1)
                                        {
                                            nextState = nextLevelState();
                                            break;
                                        }
                                        nextState = gameMode;
                                        break;
                                    case 79:
                                        resetGame();
                                        startLevel();
                                        nextState = 78;
                                        break;
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 85:
                                    case 86:
                                    case 87:
                                        nextState = nextLevelState();
                                        break;
                                    case 84:
                                        // State 84 only raises the flag. The target is chosen on
                                        // the next frame that state 13 runs, since only state 13
                                        // reads it.
                                        newTargetPending = true;
                                        nextState = gameMode;
                                        break;
                                    case 88:
                                        nextState = 4;
                                        break;
                                    default:
                                        nextState = state;
                                        break;
                                }
                            }
                            while (state != nextState);

                            // The title and message texts survive only while the state stays the
                            // same. Any real change clears both.
                            int oldState = gameState;
                            if (oldState != nextState)
                            {
                                titleText = null;
                                messageText = null;
                            }

                            // Apply the choice made in the state being left
                            switch (oldState)
                            {
                                case 2:
                                    if (nextState != oldState)
                                    {
                                        // Leaving the first sound menu with selection 1 turns
                                        // sound on and starts track 0. Any other selection turns
                                        // it off.
                                        if (getSelection() == 1)
                                        {
                                            setSoundEnabled(true);
                                            playMusic(0);
                                            break;
                                        }
                                        setSoundEnabled(false);
                                    }
                                    break;
                                case 4:
                                    // Selection 1 toggles sound. Turning it on starts track 0, and
                                    // turning it off also stops any playing sound.
                                    if (getSelection() == 1)
                                    {
                                        if (!soundEnabled)
                                        {
                                            setSoundEnabled(true);
                                            playMusic(0);
                                            break;
                                        }
                                        setSoundEnabled(false);
                                        stopSound();
                                    }
                                    break;
                                case 5:
                                case 57:
                                {
                                    int selection = getSelection();
                                    // A selection of 255 leaves the current language unchanged.
                                    if (selection != 255)
                                    {
                                        setLanguage(selection);
                                    }
                                    break;
                                }
                                case 12:
                                    if (getSelection() == 1)
                                    {
                                        setSoundEnabled(!soundEnabled);
                                        if (soundEnabled)
                                        {
                                            playMusic(2);
                                        }
                                    }
                                    break;
                                case 13:
                                    // Re-entering state 13 from itself, for example through state
                                    // 84, refreshes the game scene instead of starting it over.
                                    if (oldState == nextState)
                                    {
                                        refreshGame();
                                    }
                                    break;
                                case 29:
                                case 30:
                                    onlineConsent = getSelection() == 1;
                                    break;
                                case 32:
                                    accountName = getInputText();
                                    break;
                                case 33:
                                    accountPassword = getInputText();
                                    break;
                                case 52:
                                    if (isMenuDone())
                                    {
                                        // Leaving the wait state with the menu done closes the
                                        // client and replaces it with a new one. Each finished
                                        // request therefore starts the next from a fresh client.
                                        onlineClient.close();
                                        onlineClient = new GameObject(false);
                                    }
                                    break;
                                case 68:
                                    if (getSelection() == 1)
                                    {
                                        // Enter the score into the high score table
                                        String name = getInputText();
                                        int newScore = finalScore;
                                        // Only a score strictly above the fifth entry is entered,
                                        // so a tie with the lowest score is not recorded. The
                                        // table must have at least five entries. The new score
                                        // replaces the fifth entry and then bubbles up in
                                        // descending order. For example, 900, 700, 500, 300, 100
                                        // with a new 600 becomes 900, 700, 600, 500, 300. Because
                                        // the comparison is strict, an equal older score stays
                                        // above the new one.
                                        if (newScore > highScores[4])
                                        {
                                            highScoreNames[4] = name;
                                            highScores[4] = newScore;
                                            boolean sorted;
                                            do
                                            {
                                                sorted = true;
                                                for (int i = 0; i < 4; i++)
                                                {
                                                    if (highScores[i] < highScores[i + 1])
                                                    {
                                                        int swapScore = highScores[i];
                                                        highScores[i] = highScores[i + 1];
                                                        sorted = false;
                                                        highScores[i + 1] = swapScore;
                                                        String swapName = highScoreNames[i];
                                                        highScoreNames[i] = highScoreNames[i + 1];
                                                        highScoreNames[i + 1] = swapName;
                                                    }
                                                }
                                            }
                                            while (!sorted);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Choose the commands of the new state
                            switch (nextState)
                            {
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
                                    setCommandSet(2);
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 69:
                                    switch (gameMode)
                                    {
                                        case 13:
                                            setCommandSet(6);
                                            break;
                                        case 14:
                                            setCommandSet(7);
                                            break;
                                        case 15:
                                            setCommandSet(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 16:
                                    setCommandSet(5);
                                    break;
                                case 17:
                                case 19:
                                    setCommandSet(4);
                                    break;
                                case 18:
                                    setCommandSet(3);
                                    break;
                                case 55:
                                    setCommandSet(9);
                                    break;
                                case 56:
                                    setCommandSet(10);
                                    break;
                                case 65:
                                    setCommandSet(11);
                                    break;
                                case 66:
                                    setCommandSet(12);
                                    break;
                                default:
                                    break;
                            }

                            // If loading is not finished, the change notification is not sent
                            // here. The loading branch sends it with these same two states once
                            // the last loading step has run.
                            previousState = gameState;
                            gameState = nextState;
                            if (isLoadingDone())
                            {
                                onStateChanged(previousState, gameState);
                            }
                        }
                    }
                    else
                    {
                        // Run the loading steps for at most 100 ms per frame
                        long yieldTime = System.currentTimeMillis();
                        // The do-while always runs at least one step per frame. It then keeps
                        // going until 100 ms have passed, so the inner length check is what stops
                        // it at the end of the list. The progress display is updated after every
                        // step. On the first frame after the last step, the list itself is
                        // dropped.
                        if (loadStep != loadSteps.length)
                        {
                            do
                            {
                                if (loadStep >= loadSteps.length)
                                {
                                    break;
                                }
                                switch (loadSteps[loadStep])
                                {
                                    case 1:
                                        initGraphics();
                                        break;
                                    case 2:
                                        initMenus();
                                        break;
                                    case 3:
                                        menuPaperImage = loadImage("/mainmenupaper.png");
                                        break;
                                    case 4:
                                        largeNewspaperImage = loadImage("/largenewspaper.png");
                                        break;
                                    case 5:
                                        filmRollImage = loadImage("/filmroll.png");
                                        break;
                                    case 6:
                                        menuPaperTopImage = loadImage("/mainmenupapertop.png");
                                        break;
                                    case 7:
                                        paperImage = loadImage(paperImagePaths[paperIndex]);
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
                                        // Starting flashTime at 1500 puts it at the end of the
                                        // repaint window used by the flash in state 13.
                                        flashTime = 1500;
                                        break;
                                    case 20:
                                        clearParticles(-1);
                                        clearAnimations(-1);
                                        break;
                                    case 21:
                                    {
                                        DataInputStream dis = openResource(targetSheetPath);
                                        try
                                        {
                                            targetSheet = new GameObject(dis);
                                        }
                                        finally
                                        {
                                            dis.close();
                                        }
                                        targetNames = readLines(targetNamesPath);
                                        // A targetsLeft of zero means a fresh round, so targets
                                        // are reset and picked. Otherwise they come from a save
                                        // and only the remaining ones are shuffled.
                                        if (targetsLeft == 0)
                                        {
                                            resetTargets();
                                            pickTargets();
                                            targetsLeft = countTargets();
                                        }
                                        else
                                        {
                                            shuffle(targetIds, targetsLeft, countTargets());
                                        }
                                        updateTargetList();
                                        break;
                                    }
                                    case 22:
                                    {
                                        int bottom = getSoftKeyHeight();
                                        loadBackground(gameBackgroundPath, false);
                                        // The game view lies between the HUD and the soft keys.
                                        // For a 320-pixel screen with a 31-pixel HUD and 20-pixel
                                        // soft keys, it is 269 pixels high.
                                        setViewport(0, hudHeight, screenWidth, screenHeight - bottom - hudHeight);
                                        setScrollSpeed(0, 0);
                                        if (gameResetPending)
                                        {
                                            resetView();
                                            gameResetPending = false;
                                        }
                                        setScoreText(numberText(mainFont, score));
                                        break;
                                    }
                                    case 23:
                                        setCursorImage(loadImage("/finder.png"), 3);
                                        if (targetSpritePath != null)
                                        {
                                            targetSprite = GameObject.load(targetSpritePath);
                                            loadFrames(targetFramesPath);
                                            if (targetFrame == -1)
                                            {
                                                // When no frame was restored, the first frame starts
                                                // at a random time from minStartTime up to, but not
                                                // including, maxStartTime. maxStartTime must be
                                                // greater than minStartTime. With 1000 and 3000 the
                                                // start falls between 1000 and 2999.
                                                setFrame(0, (new Random(clock).nextInt() >>> 1) % (maxStartTime - minStartTime) + minStartTime);
                                            }
                                        }
                                        handUpImage = loadImage("/handup.png");
                                        handDownImage = loadImage("/handdown.png");
                                        break;
                                    case 24:
                                        hudFont = smallFont;
                                        // The HUD is three lines of the small font plus one pixel.
                                        // Step 22 reads hudHeight, so this must be set before that
                                        // step runs.
                                        hudHeight = hudFont.height * 3 + 1;
                                        break;
                                    case 25:
                                        editorHeadImage = loadImage("/editorhead.png");
                                        break;
                                    case 26:
                                        checkSprite = new GameObject(loadImage("/check.png"));
                                        break;
                                    case 27:
                                    {
                                        loadBackground(newspaperBackgroundPath, false);
                                        int bottom = getSoftKeyHeight();
                                        // The newspaper view takes the lower half of the space
                                        // above the soft keys, less 4 pixels. For a 320-pixel
                                        // screen with 20-pixel soft keys, it is 148 pixels high
                                        // and starts at y = 152.
                                        int height = (screenHeight - 4 - bottom) / 2;
                                        setViewport(0, screenHeight - bottom - height, screenWidth, height);
                                        setScrollSpeed(currentMap.tileHeight / 2, currentMap.tileWidth / 3);
                                        if (newspaperResetPending)
                                        {
                                            resetView();
                                            newspaperResetPending = false;
                                        }
                                        setScoreText(numberText(mainFont, score));
                                        setCursorImage(loadImage("/marker.png"), 36);
                                        break;
                                    }
                                    case 28:
                                    {
                                        DataInputStream inputStream = openResource(newspaperDataPath);
                                        try
                                        {
                                            // The layout is one int that is skipped, the piece
                                            // size and the piece count. Each piece then follows as
                                            // a column byte, a row byte and pieceSize bytes of
                                            // data. Torn flags restored from a save are kept; the
                                            // marks are always new.
                                            inputStream.readInt();
                                            int pieceSize = inputStream.readInt();
                                            int pieceCount = inputStream.readInt();
                                            pieceColumns = new byte[pieceCount];
                                            pieceRows = new byte[pieceCount];
                                            pieceData = new byte[pieceCount][];
                                            if (piecesTorn == null)
                                            {
                                                piecesTorn = new byte[pieceCount];
                                            }
                                            pieceMarks = new boolean[pieceCount];
                                            for (int i = 0; i < pieceCount; i++)
                                            {
                                                pieceColumns[i] = inputStream.readByte();
                                                pieceRows[i] = inputStream.readByte();
                                                pieceData[i] = new byte[pieceSize];
                                                inputStream.readFully(pieceData[i]);
                                            }
                                            setCounterText(new StringBuffer().append("").append(piecesFound).append("/").append(pieceCount)
                                                    .toString());
                                        }
                                        finally
                                        {
                                            inputStream.close();
                                        }
                                        break;
                                    }
                                    case 29:
                                    {
                                        int bottom = getSoftKeyHeight();
                                        loadBackground(finderBackgroundPath, true);
                                        setViewport(0, 0, screenWidth, screenHeight - bottom);
                                        setScrollSpeed(0, 0);
                                        if (finderResetPending)
                                        {
                                            resetView();
                                            finderResetPending = false;
                                        }
                                        setScoreText(numberText(mainFont, score));
                                        setCursorImage(loadImage("/finder.png"), 3);
                                        hintChars = texts[30].toCharArray();
                                        break;
                                    }
                                    case 30:
                                        reflexPhoto = GameObject.load("/reflexphoto");
                                        break;
                                    case 31:
                                        targetSprite = new GameObject(loadImage(finderImagePath));
                                        break;
                                    case 32:
                                        loadFrames(finderDataPath);
                                        // Frame flags restored from a save are kept. New ones get
                                        // one entry per frame.
                                        if (finderFlags == null)
                                        {
                                            finderFlags = new byte[finderFrames.length];
                                        }
                                        break;
                                    case 33:
                                        // Each sound is loaded only if its slot is still empty, so
                                        // running this step again does not reload them.
                                        if (!isSoundLoaded(0))
                                        {
                                            loadSound("/theme.mid", "audio/midi", 0);
                                        }
                                        if (!isSoundLoaded(1))
                                        {
                                            loadSound("/slow.mid", "audio/midi", 1);
                                        }
                                        if (!isSoundLoaded(2))
                                        {
                                            loadSound("/pos.mid", "audio/midi", 2);
                                        }
                                        if (!isSoundLoaded(3))
                                        {
                                            loadSound("/neg.mid", "audio/midi", 3);
                                        }
                                        break;
                                    case 34:
                                        splashImage = loadImage("/iplay.png");
                                        splashColor = 0xffffff;
                                        break;
                                    case 35:
                                        splashImage = loadImage("/licensor.png");
                                        splashColor = 0xffffff;
                                        break;
                                    case 36:
                                        splashImage = loadImage("/splash.png");
                                        splashColor = 0x000000;
                                        break;
                                    case 37:
                                        awardCheckImage = loadImage("/awardcheck.png");
                                        arrowUpImage = loadImage("/arrowup.png");
                                        arrowDownImage = loadImage("/arrowdown.png");
                                        break;
                                    case 38:
                                    {
                                        String imagePath;
                                        switch (avatarIndex)
                                        {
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
                                        break;
                                    }
                                    case 39:
                                        speechTipImage = loadImage("/speechtip.png");
                                        if (bubbleImagePathA != null)
                                        {
                                            bubbleImageA = loadImage(bubbleImagePathA);
                                        }
                                        if (bubbleImagePathB != null)
                                        {
                                            bubbleImageB = loadImage(bubbleImagePathB);
                                        }
                                        if (bubbleImagePathC != null)
                                        {
                                            bubbleImageC = loadImage(bubbleImagePathC);
                                        }
                                        if (bubbleImagePathD != null)
                                        {
                                            bubbleImageD = loadImage(bubbleImagePathD);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                loadStep++;
                                showLoadProgress(loadStep, loadSteps.length);
                            }
                            while (System.currentTimeMillis() - yieldTime < 100);
                        }
                        else
                        {
                            // Free the list once everything is loaded
                            loadSteps = null;
                        }

                        // This sends the notification held back at the end of the state change,
                        // using the states recorded there.
                        if (isLoadingDone())
                        {
                            onStateChanged(previousState, gameState);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception thrown by a frame's logic or by a loading step ends the
                    // application instead of leaving a half-updated state.
                    Main.instance.destroyApp(true);
                }
            }

            // Repaint the display
            repaint();
            // Painting is finished before the pause handshake and the sleep.
            serviceRepaints();

            frameTicks++;

            // Coordinate with the painting thread when the game is paused
            boolean firstWait;
            // The pause handshake runs after the repaint, so the last frame is on screen first.
            // State 1 pauses audio, saves, sets state 2 and blocks in wait until notified. State 3
            // pauses audio and saves without blocking, then returns to 0.
            synchronized (this)
            {
                frameCount++;
                if (pauseState == 1)
                {
                    pauseAudio();
                    saveGame();
                    pauseState = 2;
                    try
                    {
                        wait();
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                if (pauseState == 3)
                {
                    pauseAudio();
                    saveGame();
                    pauseState = 0;
                }
                firstWait = true;
            }

            // Sleep until the next 50 ms frame
            while (true)
            {
                long currentTime = System.currentTimeMillis();
                // The delay is measured from clock, the start of the previous frame, not from the
                // end of its work. If a frame's work took 30 ms, the thread sleeps about 20 ms. If
                // it took 70 ms, the delay is -20: the first pass still sleeps 1 ms, and the next
                // pass resets clock to the current time. Lateness is therefore dropped, never
                // caught up with shorter frames.
                int delay = (int)(50 - (currentTime - clock));
                // Because firstWait is set on every frame, every frame sleeps at least 1 ms, even
                // when behind schedule. That gives the painting and key-event threads a chance to
                // run between frames.
                if (firstWait)
                {
                    firstWait = false;
                    delay = Math.max(1, delay);
                }
                if (delay <= 0)
                {
                    clock = currentTime;

                    // Update the frame rate and memory display
                    char[][] fpsText = debugText;
                    // The frame counter covers just over one second. Its text is updated only
                    // while the display is switched on.
                    if (currentTime - fpsTimer > 1000)
                    {
                        if (fpsText[0] != null)
                        {
                            fpsText[0] = Integer.toString(frameCount).toCharArray();
                        }
                        frameCount = 0;
                        fpsTimer = currentTime;
                    }
                    if (fpsText[2] != null)
                    {
                        // Total memory goes to the third line and free memory to the second, each
                        // cast to int.
                        fpsText[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        fpsText[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try
                {
                    Thread.sleep(delay);
                }
                catch (Exception e)
                {
                }
            }
        }

        // When the loop stops, the platform is told the application has been destroyed.
        if (Main.instance != null)
        {
            Main.instance.notifyDestroyed();
        }
    }
}
