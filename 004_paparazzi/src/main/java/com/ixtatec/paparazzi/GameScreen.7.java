package com.ixtatec.paparazzi;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Game canvas: key handling, cursor and viewport movement, stage and label loading, and binary save helpers.
public final class GameScreen extends GameCanvas implements Runnable{
    volatile boolean running;
    private static final String[] stringTable;
    private static final int[][] levelData;
    private static final int[] intRow;
    private static final String[] itemMapFiles;
    private static final int[][] curves;
    private static final int[] codes;
    private static final String[] defaultTexts;
    private static final String[] labelNames;
    private static final int[] emptyIndices;
    private static final String[] characterSlots;
    private static final String[] characterImages;
    private static final String[] characterAnimations;
    private static final String[] effectImages;
    private static final String[] effectAnimations;
    public static final String constructionPrefix;
    public static final String appTag;
    public static final String buildVersion;
    public static final String cancelLabel;
    public static final String errorText;
    public static final String dataPath;
    public static final String residencePrefix;
    public static final String keyBack;
    public static final String badgeImagePath;
    public static final String appName;
    public static final String docksPrefix;
    private Object lock;
    public int screenWidth;
    public int screenHeight;
    private static int[] colorIndexes;
    private static Image bubbleImageC;
    private static Image bubbleImageD;
    private static Image backgroundImage2;
    private static int cursorType;
    public static boolean paused;
    public static boolean inputLocked;
    static String currentMessage;
    static int checkpoint;
    private Vector commandList;
    private StringBuffer logBuffer;
    private int[] scores;
    private String[][] levelStrings;
    private Player player;
    private short[] offsets;
    private boolean[] flagArray;
    private Thread gameThread;
    private int charGridWidth;
    private char[] charBuffer;
    private boolean bufferReady;
    private int avatarIndex;
    private boolean active;
    private String[] altItems;
    private int imageIndex;
    private int[] animFrames;
    private String[] captions;
    private int gameMode;
    private int counter;
    private int[] widths;
    private int[] cellValues;
    private String[] captions2;
    private int nameCount;
    private String[] defaultItems;
    private int cooldown;
    private int[] frameCounts;
    private int[] sizes;
    private String[] menuLabels;
    private boolean caseSensitive;
    private String[] messages;
    private int[] lineCounts;
    private int[] ids;
    private int baseLine;
    private boolean autoMode;
    private int ammoCount;
    private int cameraX;
    private int cameraY;
    private int lastTouchX;
    private int lastTouchY;
    private int defaultValue;
    private int fadeLevel;
    private int flags;
    private int lineTotal;
    private int cursor2;
    private int visibleLines;
    private int alphaValue;
    private int maxInputLength;
    private int commandIndex;
    public int nextState;
    public long clock;
    public int gridSize;
    public int offsetCopy;
    public Sprite currentMap;
    public boolean finished;
    public Sprite font3;
    public String[] buttonLabels;
    public String listText;
    public String playerName;
    public String dialogTitle;
    public String caption3;
    public int cursorTileX;
    public int baseX2;
    public int cameraX2;
    public int centerX;
    public int cameraY2;
    Sprite byteMap;
    char[][] charMatrix;
    String resourceName;
    byte[] audioBytes;
    String arrowImagePath;
    int baseX;
    Image arrowUpImage;
    int baseY;
    int bombCount;
    int cardsLeft;
    int countH;
    int countJ;
    int alpha;
    String caption;
    String dataName;
    Image buttonImage;
    String[] labelTexts;
    int[] indexArray;
    boolean changed;
    Sprite currentFont;
    String infoText;
    String cacheKey;
    Sprite fontOverride;
    String finderPath;
    String finderFile;
    String cardsPath;
    Sprite menuSprite;
    Image backdropImage;
    String introText;
    String gridPath;
    Image backgroundTile;
    int[] frameTable2;
    int pendingLevel;
    String[] languageNames;
    String[] langNames;
    int minSpawn;
    int stageOffset;
    int maxSpawn;
    int elapsedTicks;
    int heightCount;
    int depthCount;
    int apLimit;
    int activeSlot;
    int tickCount;
    int bestScore;

    public static void setLoadingImage(Image image, int type){
        GameScreen.backgroundImage2 = image;
        GameScreen.cursorType = type;
    }

    public static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int fill, int border) {
        graphics.setColor(0);
        graphics.fillRect(x + w, y + 2, 2, h);
        graphics.fillRect(x + 2, y + h, w, 2);
        graphics.setColor(fill);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(border);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30){
        this(false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void setPendingText(String text){
        if(!GameScreen.equalsOrNull(this.dataName, text)){
            this.dataName = text;
            this.changed = true;
        }
    }

    public static void writeBytes(DataOutput out, byte[] data){
        try{
            if(data != null){
                out.writeInt(data.length);
                out.write(data);
                return;
            }
            out.writeInt(0);
        }
        catch(Throwable error){
            throw GameScreen.sneakyThrow(error);
        }
    }

    private static byte[] getOrCreateBuffer(Hashtable table, Object key, int size){
        if(table.containsKey(key)){
            return(byte[])(byte[])table.get(key);
        }
        byte[] buffer = new byte[size];
        table.put(key, buffer);
        return buffer;
    }

    public final void setAutoMode(boolean auto, boolean buffered){
        this.autoMode = auto;
        this.bufferReady = buffered;
        if(!auto){
            this.fadeLevel = 0;
            return;
        }
        this.fadeLevel = 8;
    }

    static int indexOfMismatch(byte[] a, byte[] b){
        for(int index = 0; index < a.length; ++index){
            if(a[index] != b[index]){
                return index;
            }
        }
        return -1;
    }

    private int segmentOf(int value){
        int sum = 0;
        for(int index = 0; index < this.lastTouchY; ++index){
            sum += this.lineCounts[index];
            if(value < sum){
                return index;
            }
        }
        return -1;
    }

    private void drawBackground(Graphics graphics){
        if(this.backgroundTile != null){
            for(int x = 0; x < this.screenWidth; x += this.backgroundTile.getWidth()){
                for(int y = 0; y < this.screenHeight; y += this.backgroundTile.getHeight()){
                    graphics.drawImage(this.backgroundTile, x, y, 20);
                }
            }
        }
    }

    public final void drawSoftKeys(Graphics graphics, int offset){
        Sprite font = this.font3;
        int y = this.screenHeight - this.getBaseline() + offset;
        if(this.dialogTitle != null){
            font.drawString(graphics, this.dialogTitle, 2, y, 20);
        }
        if(this.caption3 != null){
            font.drawString(graphics, this.caption3, this.screenWidth - 2, y, 24);
        }
    }

    private void queueSamples(short[] samples){
        if(this.offsets != null){
            int remaining = this.offsets.length - this.charGridWidth;
            short[] previous = this.offsets;
            this.offsets = new short[samples.length + remaining];
            System.arraycopy(previous, this.charGridWidth, this.offsets, 0, remaining);
            System.arraycopy(samples, 0, this.offsets, remaining, samples.length);
        }
        else{
            this.offsets = samples;
        }
        set(0, this.offsets.length);
        this.charGridWidth = 0;
    }

    private void moveCursor(int step){
        if((this.flags & 1) != 0){
            int cursor =  this.cursor2;
            int start =  this.cursor2;
            while(true){
                cursor = (cursor + step + this.lineTotal) % this.lineTotal;
                if(this.segmentOf(cursor) != this.segmentOf(start)){
                    break;
                }
                if(start == cursor){
                    return;
                }
            }
            this.setCursor(cursor);
            return;
        }
        this.setCursor(this.cursor2 + step);
    }

    public final void scrollBy(int delta){
        depthCount += delta;
        int newY, newX;
        if(this.isPathValid()){
            newY = GameScreen.evalCurve(this.indexArray, animFrames, depthCount);
            newX = GameScreen.evalCurve(this.indexArray, this.frameCounts, depthCount);
        }
        else{
            newY = -screenWidth;
            newX = -screenHeight;
        }
        if(cameraY != newY || cameraX != newX){
            setViewportBounds(cameraY, cameraX, cameraY + currentFont.pixelWidth, cameraX + currentFont.clipDepth);
            cameraY = newY;
            cameraX = newX;
        }
    }

    public final void initScores() {
        for(int index = 0; index < 5; ++index){
            this.scores[index] = (5 - index) * 2000;
            this.captions[index] = defaultTexts[index % defaultTexts.length];
        }
    }

    public final void shuffleOrder(){
        Random random = new Random(clock);
        for(int index = 0; index < this.cardsLeft - 1; ++index){
            int offset = (random.nextInt() >>> 1) % (this.cardsLeft - index);
            byte temp = this.audioBytes[index];
            this.audioBytes[index] = this.audioBytes[index + offset];
            this.audioBytes[index + offset] = temp;
        }
    }

    public final void initShuffleOrder(){
        this.audioBytes = new byte[Math.min(this.byteMap.clipDepth, this.apLimit) - this.stageOffset];
        for(int index = 0; index < this.audioBytes.length; ++index){
            this.audioBytes[index] = (byte)(index + this.stageOffset);
        }
        this.cardsLeft = this.audioBytes.length;
    }

    final int computeOffsetY(){
        int t;
        if(1100 >= this.elapsedTicks){
            t = 0;
        }
        else{
            t = this.elapsedTicks - 1100;
        }
        return this.centerX + currentMap.height / 2 + (this.currentMap.height * t * t / 160000);
    }

    private int currentCellValue(){
        if(this.lastTouchX != -1){
            if(this.lastTouchX != -2){
                return this.ids[this.segmentOf(this.lastTouchX)];
            }
            return this.defaultValue;
        }
        return this.alphaValue;
    }

    private int computeFadeWidth(){
        if(!this.autoMode && !this.bufferReady){
            return 0;
        }
        return this.screenWidth * this.fadeLevel / 8;
    }

    public final boolean isReady(){
        if(this.bufferReady && this.fadeLevel < 8){
            return false;
        }
        return this.active;
    }

    public final String getLanguageName(){
        if(this.alpha == 255){
            return this.languageNames[0];
        }
        return this.languageNames[this.alpha];
    }

    public final String getTitle() {
        if (this.playerName == null) {
            this.playerName = "";
        }
        return this.playerName;
    }

    public final void reset(){
        if(this.cooldown > 0){
            this.resetViewport();
        }
        this.cooldown = 0;
        this.charBuffer = null;
    }

    public final void tickCooldown(int amount){
        if(this.cooldown > 0){
            this.cooldown -= amount;
            if(this.cooldown <= 0){
                this.charBuffer = null;
                this.resetViewport();
            }
        }
    }

    public static byte[] readBytes(DataInput input){
        try{
            int length = input.readInt();
            if(length != 0){
                byte[] data = new byte[length];
                input.readFully(data);
                return data;
            }
            return null;
        }
        catch(Throwable error){
            throw GameScreen.sneakyThrow(error);
        }
    }

    public static boolean rectsIntersect(int[] a, int[] b){
        if(a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]){
            return true;
        }
        return false;
    }

    public static boolean hasNoCheckpoint(){
        if(GameScreen.checkpoint < 0){
            return true;
        }
        return false;
    }

    private boolean isPathValid(){
        if(this.indexArray != null && depthCount >= 0 && depthCount <= this.indexArray[this.indexArray.length - 1]){
            return true;
        }
        return false;
    }

    public static boolean isDemoMode() {
        String appProperty = ((MIDlet)Main.instance).getAppProperty("UNITYDEMOMODE");
        if(appProperty != null && appProperty.equals("")){
            return true;
        }
        return false;
    }

    public final boolean isBeforeTimeLimit(){
        if(this.elapsedTicks < 1500){
            return true;
        }
        return false;
    }

    public final boolean hasMultipleLanguages(){
        if(this.languageNames.length > 1){
            return true;
        }
        return false;
    }

    public final boolean isStarting(){
        if(this.elapsedTicks < 100){
            return true;
        }
        return false;
    }

    public final boolean isQueueEmpty(){
        if(offsets == null){
            return true;
        }
        return false;
    }

    public final void showNotify(){
        if(!GameScreen.paused){
            resumeLoop();
        }
    }

    public final void loadMenuStrings(){
        if(this.buttonLabels == null){
            this.buttonLabels = loadStringsFor("/menu_");
        }
    }

    public final void loadSharedStrings(){
        if(this.labelTexts == null){
            this.labelTexts = loadStringsFor("/shared_");
        }
    }

    private void deleteLastChar(){
        if(this.captions2[1].length() > 0){
            this.captions2[1] = this.captions2[1].substring(0, this.captions2[1].length() - 1);
        }
    }

    public final void applyPendingSelection(){
        if(this.nameCount != -1){
            this.setPage(this.nameCount);
        }
    }

    public final void showTextBox(String title, String[] items, int index){
        this.addItem(title, items, index, null);
    }

    public final void wrapText(Sprite font, int lines, String text){
        this.elapsedTicks = 0;
        this.fontOverride = font;
        this.heightCount = lines;
        this.charMatrix = this.wrapText(font3, text.toCharArray(), this.screenWidth, null);
    }

    public final void addScore(int amount){
        this.bestScore += amount;
        if(this.bestScore < 0){
            this.bestScore = 0;
        }
    }

    private void selectIndex(int touchX){
        if(!active){
            this.lastTouchX = touchX;
            this.active = true;
            if((currentCellValue() >>> 24 & 1) != 0){
                this.bufferReady = false;
            }
        }
    }

    private void setCursor(int cursor){
        this.cursor2 = cursor;
        int limit;
        if((flags & 2) != 0){
            limit = this.lineTotal - this.visibleLines;
        }
        else{
            limit = this.lineTotal - 1;
        }
        if(cursor2 < 0){
            cursor2 = 0;
        }
        if(cursor2 > limit){
            cursor2 = limit;
        }
        this.updateLayout();
    }

    public final void setLanguage(int language){
        if(this.alpha != language){
            this.alpha = language;
            if(this.labelTexts != null){
                this.labelTexts = null;
                this.loadSharedStrings();
            }
            if(buttonLabels != null){
                buttonLabels = null;
                loadMenuStrings();
            }
            if(hasMultipleLanguages()){
                Sprite.initMidletWithLanguage(Main.instance, getLanguageName());
            }
        }
    }

    private void drawEntry(int index, String text){
        String[] names = this.langNames;
        this.configure(this.buttonLabels[22], this.labelTexts[14], text, packShorts(255, index), 1, 1);
        for(int i = 0; i < names.length; ++i){
            this.addTextLine(names[i], packShorts(i, index));
        }
        this.selectItem(-1);
    }

    public final String formatNumber(Sprite font, int value){
        String[] ss = new String[1];
        String sign = "";
        if(value < 0){
            value = -value;
            sign = "-";
        }
        ss[0] = new StringBuffer().append("").append(value).toString();
        return new StringBuffer().append(sign).append(this.wrapText(font, this.labelTexts[21], ss, Integer.MAX_VALUE)[0]).toString();
    }

    public final void setMessageList(Vector messages){
        if(messages.size() != 0){
            String s = new StringBuffer().append(this.buttonLabels[79]).append("\n").toString();
            for(int i = 0; i < messages.size(); ++i){
                if(i > 0){
                    s = new StringBuffer().append(s).append(",").toString();
                }
                s = new StringBuffer().append(s).append((String)messages.elementAt(i)).toString();
            }
            this.listText = s;
        }
        else{
            this.listText = this.buttonLabels[74];
        }
        this.nextState = this.gridSize;
        this.offsetCopy = this.gridSize;
        this.refresh();
    }

    public final void keyPressed(int keyCode){
        if(!GameScreen.inputLocked && !GameScreen.paused){
            if(keyCode == 35){
                this.logBuffer = new StringBuffer();
            }
            if(this.logBuffer != null){
                if(this.logBuffer.length() < this.maxInputLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35){
                    this.logBuffer.append((char)keyCode);
                    int index = this.commandList.indexOf(this.logBuffer.toString());
                    if(index != -1){
                        this.logBuffer = null;
                        this.commandIndex = index;
                    }
                }
                else{
                    this.logBuffer = null;
                }
            }
            System.currentTimeMillis();
            updateKeyState(keyCode, 1);
        }
    }

    private void appendChar(char c){
        if(!this.caseSensitive && c >= 'A' && c <= 'Z'){
            c += 32;
        }
        StringBuffer buffer = new StringBuffer();
        String texts[] = captions2;
        texts[1] = buffer.append(captions2[1]).append(c).toString();
    }

    public static String formatTime(int ms){
        StringBuffer buffer = new StringBuffer();
        if(ms >= 600000){
            buffer.append((ms / 600000) % 10);
        }
        buffer.append((ms / 60000) % 10);
        buffer.append(':');
        buffer.append((ms / 10000) % 6);
        buffer.append((ms / 1000) % 10);
        return buffer.toString();
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18){
        this(false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        this.sizes = GameScreen.readIntArray(0, "");
        this.altItems = new String[] {"1", "", "", "", "", "", "", "", "", "0", "_"};
        this.defaultItems = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0+", ""};
    }

    private final void loadStageData(){
        int[] stage = GameScreen.levelData[this.gameMode];
        int index = stage[1];
        this.infoText = GameScreen.stringTable[index];
        String itemMap = GameScreen.itemMapFiles[index];
        String label = GameScreen.labelNames[index];
        int fieldThree = stage[3];
        int fieldFour = stage[4];
        int fieldFive = stage[5];
        this.cacheKey = itemMap;
        this.cardsPath = label;
        this.tickCount = fieldFive;
        this.stageOffset = fieldThree;
        this.apLimit = fieldFour;
        this.baseX = GameScreen.intRow[index];
        this.frameTable2 = GameScreen.curves[index];
        String finder = GameScreen.effectImages[index];
        String finderDetail = GameScreen.effectAnimations[index];
        int minValue = GameScreen.codes[index];
        int maxValue = GameScreen.emptyIndices[index];
        this.finderPath = finder;
        this.finderFile = finderDetail;
        this.minSpawn = minValue;
        this.maxSpawn = maxValue;
    }

    private final void loadStageNames(){
        this.imageIndex = GameScreen.levelData[this.gameMode][1];
        String name = GameScreen.stringTable[this.imageIndex];
        String arrow = GameScreen.characterImages[this.imageIndex];
        String caption = GameScreen.characterAnimations[this.imageIndex];
        this.resourceName = name;
        this.arrowImagePath = arrow;
        this.caption = caption;
    }

    private final void loadStageLabels(){
        int index = GameScreen.levelData[this.gameMode][1];
        String intro = GameScreen.stringTable[index];
        String grid = GameScreen.characterSlots[index];
        this.introText = intro;
        this.gridPath = grid;
    }

    public final String[] loadStringsFor(String prefix){
        return readStrings(prefix, this.getLanguageName());
    }

    public final void refresh(){
        this.menuSprite.requestNickname(this);
    }

    public final void resetWidth(){
        currentMap.clipDepth = 0;
    }

    public final void hideNotify(){
        paused = true;
        pauseGame();
    }

    public final void clearAll(){
        saveProfile(-1);
        saveGame(-1);
    }

    public final int getBottomY() {
        return getBaseline() + font3.rows;
    }

    public final int getBaseline() {
        return font3.rows + 1;
    }

    public final int getElapsed(){
        return cursorTileX - cameraX2;
    }

    private int getInputLength() {
        return this.captions2[1].length();
    }

    public final String getInputText(){
        return this.captions2[1];
    }

    public final int getMaxCount(){
        return Math.min(audioBytes.length, tickCount);
    }

    public final int getAdjustedX(){
        return baseX2 + centerX - cameraY2;
    }

    public final void resetSelection(){
        this.activeSlot = -1;
        this.nameCount = -1;
        this.stopPlayback();
    }

    public final void clearPath(){
        this.pendingLevel = -1;
        this.indexArray = null;
        this.animFrames = null;
        this.frameCounts = null;
    }

    public final int getCellType(){
        return this.currentCellValue() >> 16 & 255;
    }

    public final int getCellValue(){
        return currentCellValue() & 65535;
    }

    private int getCurrentRow(){
        return depthCount / 100 % currentFont.rows;
    }

    private int getFadeHeight(){
        if(this.backdropImage != null){
            return this.fadeLevel * this.backdropImage.getHeight() / 8;
        }
        return 0;
    }

    public static int getVariant() {
        if (!getOperatorCommunity().equals("") && !getOperatorCommunity().equals("")) {
            return 89;
        }
        return 71;
    }

}
