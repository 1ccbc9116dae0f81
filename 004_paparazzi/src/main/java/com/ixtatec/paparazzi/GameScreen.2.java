package com.ixtatec.paparazzi;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int KEY_COUNT = 23;

    volatile boolean running;
    private static final String[] stringTable;
    private static final int[][] levelData;
    private static final String[] dialogTexts;
    private static final String[] characterNames;
    private static final int[] emptyIndices;
    private static final String[] labelNames;
    private static final boolean debugEnabled;
    public static final String appTag;
    public int screenWidth;
    private static int[] colorValues;
    private static Image backgroundImage2;
    private static int cursorType;
    private Vector commandList;
    private int currentState;
    private Player player;
    private short[] offsets;
    private char[][] charGrid;
    private int phase;
    private int[][] frameYs;
    private int frameCounter;
    private int minCursorY;
    private int cursorRightMargin;
    public TiledFont[] spriteSheets;
    public Object soundLock;
    public byte[][] soundData;
    public TiledFont[] fonts;
    public TiledFont currentMap;
    public String[] soundTypes;
    public boolean soundEnabled;
    public int cursorTileX;
    public int accumY;
    public int[] pixelOffsets;
    public int velocityY;
    public int baseX2;
    public int velocityX;
    public int accumX;
    public int currentSound;
    public int cameraX;
    public int mapIndex;
    public int cameraY;
    Hashtable collectionTable;
    byte[] selectedIndices;
    Hashtable bonusTable;
    Object keyLock;
    TiledFont textFont;
    int statusValue;
    int selectedCount;
    String[] itemNames;
    Hashtable setTable;
    Image listIcon;
    String[] uiTexts;
    Hashtable extraTable;
    boolean listTextReady;
    boolean gameFinished;
    boolean secondAward;
    boolean thirdAward;
    boolean tenthAward;
    boolean thirteenthAward;
    boolean ninthAward;
    int[] cardStates;
    int[] cardStatesPrev;
    int mode;

    public static String getCatalogUrl() {
        return ((MIDlet) Main.instance).getAppProperty("UNITYGAMECATALOGURL");
    }

    public static String getOperatorCommunity() {
        return ((MIDlet) Main.instance).getAppProperty("OPERATORCOMMUNITY");
    }

    public static String getGameLobbyUrl() {
        String lobbyUri = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Lobby-URI");
        String gameMain = ((MIDlet) Main.instance).getAppProperty("PCS-Game-Main");
        // Null when either property is missing; the two are joined with no separator.
        return lobbyUri != null && gameMain != null ? lobbyUri + gameMain : null;
    }

    /**
     * Returns false on any failure. The store is always closed once opened.
     */
    private static boolean writeRecordStore(byte[] data, String name) {
        try {
            try {
                // Deleting first means a fresh store with no records, so setRecord on record 1
                // runs only if the delete failed.
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
                // record store may not exist yet – ignore
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void markKeysSeen() {
        synchronized (keyLock) {
            for (int i = 0; i < KEY_COUNT; ++i) {
                // Marks with bit 2 every slot that has bit 1 or bit 4 set.
                if ((cardStates[i] & 4) != 0 || (cardStates[i] & 1) != 0) {
                    cardStates[i] |= 2;
                }
            }

        }
    }

    private void updateKeyState(int keyCode, int flag) {
        int slot;
        if (keyCode >= 48 && keyCode <= 57) {
            slot = keyCode - 48;
        } else {
            switch (keyCode) {
                case KEY_STAR:
                    slot = 10;
                    break;
                case KEY_POUND:
                    slot = 11;
                    break;
                case -1:
                    slot = 15;
                    break;
                case -2:
                    slot = 16;
                    break;
                case -3:
                    slot = 17;
                    break;
                case -4:
                    slot = 18;
                    break;
                case -5:
                    slot = 14;
                    break;
                case -6:
                    slot = 21;
                    break;
                case -7:
                    slot = 22;
                    break;
                case -8:
                    slot = 19;
                    break;
                case -11:
                    slot = 20;
                    break;
                default:
                    slot = -1;
            }
        }

        synchronized (keyLock) {
            if (slot != -1) {
                // Flag 1 replaces the whole state, dropping earlier bits; any other flag is ORed
                // in. Unmapped key codes are ignored. Slots 12 and 13 are never produced here.
                if (flag != 1) {
                    cardStates[slot] |= flag;
                } else {
                    cardStates[slot] = flag;
                }
            }

        }
    }

    public final int[] getSpriteBounds() {
        int x = cursorTileX;
        int y = baseX2;
        // With debugEnabled only cursorType 3 has bounds, a third of the image size each side of
        // the point; other types give null.
        if (debugEnabled) {
            if (cursorType == 3) {
                int hw = backgroundImage2.getWidth() / 3;
                int hh = backgroundImage2.getHeight() / 3;
                return makeRect(x - hw, y - hh, x + hw, y + hh);
            } else {
                return null;
            }
        } else {
            int tw = currentMap.tileWidth;
            int hw = tw / 2;
            // Vertical extent also comes from tileWidth. With tileWidth 24 the box is x±12, y±8.
            int hh = tw / 3;
            return makeRect(x - hw, y - hh, x + hw, y + hh);
        }
    }

    public static void repaintCursor(GameScreen game, int x, int y) {
        int x2;
        int y1;
        if (debugEnabled) {
            if (cursorType != 3) {
                if (cursorType == 36) {
                    // The area spans the image height above y, plus one pixel of border.
                    x2 = x + backgroundImage2.getWidth() + 1;
                    y1 = y - (backgroundImage2.getHeight() + 1);
                    y += 1;
                    --x;
                    game.repaintArea(x, y1, x2, y);
                }

            } else {
                int x1 = backgroundImage2.getWidth() / 2;
                int y2 = backgroundImage2.getHeight() / 2;
                game.repaintArea(x - 1 - x1, y - 1 - y2, 1 + x + x1, 1 + y + y2);
            }
        } else {
            int tw = game.currentMap.tileWidth;
            int x1 = tw / 2;
            int y2 = tw / 3;
            // One pixel of border on the left and top, two on the right and bottom, around the box
            // getSpriteBounds uses.
            x2 = x - 1 - x1;
            y1 = y - 1 - y2;
            x += 2 + x1;
            y += 2 + y2;
            game.repaintArea(x2, y1, x, y);
        }

    }

    public final void createMap(int level, int mapIndex, int columns, int rows) {
        // Dropping the old map before collecting lets its memory be reclaimed before the new one
        // is allocated.
        this.currentMap = null;
        System.gc();
        this.mapIndex = mapIndex;
        this.currentMap = new TiledFont(fonts, spriteSheets, pixelOffsets, columns, rows);
        TiledFont map = this.currentMap;
        // The loaded block starts at the camera's tile and covers visibleColumns by visibleRows
        // tiles.
        int firstColumn = cameraX / map.tileWidth;
        int firstRow = cameraY / map.tileHeight;
        map.originColumn = firstColumn;
        map.originRow = firstRow;
        // load every tile visible from the camera's current position
        for (int column = firstColumn; column < map.visibleColumns + firstColumn; column++) {
            for (int row = firstRow; row < map.visibleRows + firstRow; row++) {
                map.loadTile(column, row);
            }
        }
    }

    public final String[] wrapText(TiledFont font, String text, String[] extra, int width) {
        char[][] extraChars = null;
        if (extra != null) {
            extraChars = new char[extra.length][];
            for (int i = 0; i < extra.length; i++) {
                extraChars[i] = extra[i].toCharArray();
            }
        }
        char[][] lines = wrapChars(font, text.toCharArray(), width, extraChars);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new String(lines[i]);
        }
        return result;
    }

    // Shortens text (adding "...") until prefix + text + suffix fits on one line.
    public static String fitText(GameScreen game, TiledFont font, String prefix, String text, String suffix, int width) {
        int length = text.length();
        String candidate;
        int lineCount;
        // Each pass drops one character and appends "..." once shortened. Candidates go down to
        // two characters. If none fits on one line, the text is dropped entirely.
        do {
            String head = prefix + text.substring(0, length);
            if (length < text.length()) {
                head = head + "...";
            }
            length--;
            candidate = head + suffix;
            lineCount = wrapChars(font, candidate.toCharArray(), width, null).length;
        } while (length > 1 && lineCount > 1);
        if (lineCount > 1) {
            return prefix + suffix;
        }
        return candidate;
    }

    public final void layoutSelectedItems() {
        // Width left after an 8-pixel margin, the list icon and another 30 pixels.
        int width = screenWidth - 8 - listIcon.getWidth() - 30;
        String suffix = uiTexts[27];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < selectedCount; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            buffer.append(itemNames[selectedIndices[i]]);
            // Every entry but the last carries uiTexts[27] after it, so the layout reserves room
            // for it.
            String tail = i == selectedCount - 1 ? "" : suffix;
            char[][] lines = wrapChars(textFont, (buffer.toString() + tail).toCharArray(), width, null);
            // keep the last layout that still fits on three lines
            if (lines.length <= 3) {
                charGrid = lines;
            }
        }
        listTextReady = true;
    }

    public final byte[] buildAwardFlags() {
        // One 0/1 byte per award. Each index has a fixed condition, so reordering changes what
        // each byte means.
        byte[] flags = new byte[14];
        flags[0] = (byte) (countFound(collectionTable) >= 1 ? 1 : 0);
        flags[1] = (byte) (secondAward ? 1 : 0);
        flags[2] = (byte) (thirdAward ? 1 : 0);
        flags[3] = (byte) (countFound(setTable) >= 5 ? 1 : 0);
        flags[4] = (byte) (countFound(setTable) >= 20 ? 1 : 0);
        boolean fullSet = false;
        Enumeration enumeration = setTable.elements();
        while (enumeration.hasMoreElements()) {
            byte[] set = (byte[]) enumeration.nextElement();
            // Awarded as soon as any single set has every entry filled.
            if (countFilled(set) == set.length) {
                fullSet = true;
                break;
            }
        }
        flags[5] = (byte) (fullSet ? 1 : 0);
        // The completion awards at 6, 10, 11 and 13 also need gameFinished.
        flags[6] = (byte) (gameFinished && countFound(setTable) == countTotal(setTable) ? 1 : 0);
        flags[7] = (byte) (gameFinished ? 1 : 0);
        flags[8] = (byte) (ninthAward ? 1 : 0);
        flags[9] = (byte) (tenthAward ? 1 : 0);
        flags[10] = (byte) (gameFinished && countFound(extraTable) == countTotal(extraTable) ? 1 : 0);
        flags[11] = (byte) (gameFinished && countFound(bonusTable) == countTotal(bonusTable) ? 1 : 0);
        flags[12] = (byte) (thirteenthAward ? 1 : 0);
        flags[13] = (byte) (gameFinished && countFound(collectionTable) == countTotal(collectionTable) ? 1 : 0);
        return flags;
    }

    /**
     * Holding right or left zeroes an opposite velocity first, so reversing never drifts the old
     * way. Speed grows by 50 per elapsed unit, capped at 7000 either way. Slot 18 and digits 3, 6,
     * 9 raise x; slot 17 and digits 1, 4, 7 lower it. Corner digits move both axes.
     */
    public final void updateMovement(int elapsed) {
        int acceleration = elapsed * 50;
        int oldX = this.cursorTileX;
        int oldY = this.baseX2;
        if (isKeyDown(18) || isKeyDown(3) || isKeyDown(6) || isKeyDown(9)) {
            if (velocityX < 0) {
                velocityX = 0;
            }
            accumX += velocityX * elapsed;
            velocityX += acceleration;
            if (velocityX >= 7000) {
                velocityX = 7000;
            }
        } else if (isKeyDown(17) || isKeyDown(1) || isKeyDown(4) || isKeyDown(7)) {
            if (velocityX > 0) {
                velocityX = 0;
            }
            accumX += velocityX * elapsed;
            velocityX -= acceleration;
            if (velocityX <= -7000) {
                velocityX = -7000;
            }
        } else {
            velocityX = 0;
        }
        accumX += velocityX * elapsed;
        if (isKeyDown(16) || isKeyDown(7) || isKeyDown(8) || isKeyDown(9)) {
            if (velocityY < 0) {
                velocityY = 0;
            }
            accumY += velocityY * elapsed;
            velocityY += acceleration;
            if (velocityY >= 7000) {
                velocityY = 7000;
            }
        } else if (isKeyDown(15) || isKeyDown(1) || isKeyDown(2) || isKeyDown(3)) {
            if (velocityY > 0) {
                velocityY = 0;
            }
            accumY += velocityY * elapsed;
            velocityY -= acceleration;
            if (velocityY <= -7000) {
                velocityY = -7000;
            }
        } else {
            velocityY = 0;
        }
        accumY += velocityY * elapsed;
        // accumulated movement converted to whole pixels, remainder kept
        int step = 2000000 / currentMap.tileWidth;
        this.cursorTileX += accumX / step;
        accumX %= step;
        this.baseX2 += accumY / step;
        accumY %= step;
        if (oldX != this.cursorTileX || oldY != this.baseX2) {
            repaintCursor(this, oldX, oldY);
        }
        setCursorPosition(this.cursorTileX, this.baseX2);
    }

    public final void setCursorPosition(int x, int y) {
        TiledFont map = currentMap;
        this.cursorTileX = x;
        this.baseX2 = y;
        if (this.cursorTileX < 0) {
            this.cursorTileX = 0;
        }
        if (this.baseX2 < minCursorY) {
            this.baseX2 = minCursorY;
        }
        if (this.cursorTileX >= map.mapWidth - cursorRightMargin) {
            this.cursorTileX = map.mapWidth - cursorRightMargin - 1;
        }
        if (this.baseX2 >= map.mapHeight) {
            this.baseX2 = map.mapHeight - 1;
        }
        int marginX = map.viewWidth / 6;
        int marginY = map.viewHeight / 6;
        // Each 1/6-view margin lets the target pass the map edges before clamping. With mapWidth
        // 400, viewWidth 120 and marginX 20: x=0 gives -20, clamped to 0; x=399 gives 299, clamped
        // to 280.
        int targetX = this.cursorTileX * (map.mapWidth - map.viewWidth + (marginX << 1)) / map.mapWidth - marginX;
        int targetY = this.baseX2 * (map.mapHeight - map.viewHeight + (marginY << 1)) / map.mapHeight - marginY;
        // camera moves a quarter of the way towards its target
        int newX = cameraX + (targetX - cameraX) / 4;
        int newY = cameraY + (targetY - cameraY) / 4;
        if (map.mapWidth >= map.viewWidth) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= map.mapWidth - map.viewWidth) {
                newX = map.mapWidth - map.viewWidth;
            }
        } else {
            // A map narrower than the view gets a negative offset that centres it.
            newX = -(map.viewWidth - map.mapWidth) / 2;
        }
        if (map.mapHeight >= map.viewHeight) {
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= map.mapHeight - map.viewHeight) {
                newY = map.mapHeight - map.viewHeight;
            }
        } else {
            newY = -(map.viewHeight - map.mapHeight) / 2;
        }
        setCamera(newX, newY);
    }

    public final void changeScreen(int state) {
        int previous = this.currentState;
        // Asking for the current state does nothing.
        if (state != this.currentState) {
            // Resources stay loaded when leaving state 1.
            if (this.currentState != 1) {
                unloadResources();
            }
            switch (state) {
                case 1:
                    loadResources(new short[]{1, 33, 37, 39});
                    break;
                case 2:
                    loadResources(new short[]{2, 11, 4, 5, 8, 9, 10});
                    break;
                case 3:
                    loadResources(new short[]{2, 11, 12, 13});
                    break;
                case 4:
                    loadResources(new short[]{2, 11, 13, 38});
                    break;
                case 5:
                    loadResources(new short[]{2, 11, 9, 10, 5, 14, 15, 16, 17});
                    break;
                case 6:
                    loadResources(new short[]{18, 19, 24, 25, 22, 23, 21});
                    break;
                case 7:
                    loadResources(new short[]{18, 26, 27, 28});
                    break;
                case 8:
                    loadResources(new short[]{18, 29, 30, 31, 32});
                    break;
                case 9:
                    loadResources(new short[]{34});
                    break;
                case 10:
                    loadResources(new short[]{35});
                    break;
                case 11:
                    loadResources(new short[]{36, 2});
                    break;
                case 12:
                    loadResources(new short[]{2, 11, 3, 6, 7});
                    break;
                default:
                    break;
            }
            // Leaving 6, 7 or 8 also loads resource 20, after the new state's set.
            switch (previous) {
                case 6:
                case 7:
                case 8:
                    loadResources(new short[]{20});
                    break;
                default:
                    break;
            }
            this.currentState = state;
        }
    }

    public final boolean isKeyDown(int key) {
        // A state of exactly 7 counts as released even though bits 1 and 4 are set. This reads the
        // cardStatesPrev snapshot. An unset slot falls back through getLinkedKey until that
        // returns -1.
        boolean down = cardStatesPrev[key] != 7
                && ((cardStatesPrev[key] & 4) != 0 || (cardStatesPrev[key] & 1) != 0);
        if (!down) {
            int linked = getLinkedKey(key);
            if (linked != -1) {
                return isKeyDown(linked);
            }
        }
        return down;
    }

    // Bit 0x8000000 selects the live key states and marks a found press as handled.
    public final boolean wasKeyPressed(int key) {
        // Clearing only that bit leaves the slot index. In live mode a press found in the snapshot
        // returns true without marking the live slot. Only a live hit marks the matching slot,
        // possibly a linked one, so it reports once.
        boolean live = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        int[] states = live ? cardStates : cardStatesPrev;
        if (live && wasKeyPressed(index)) {
            return true;
        }
        // A press needs bit 1 set and bit 4 clear.
        boolean pressed = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if (!pressed) {
            index = getLinkedKey(index);
            if (index != -1) {
                pressed = wasKeyPressed(index | key & 0x8000000);
            }
        }
        if (live && pressed) {
            cardStates[index] |= 2;
        }
        return pressed;
    }

    public final void stopSound() {
        if (soundLock != null) {
            synchronized (soundLock) {
                if (this.currentSound != -1) {
                    // Stops only a nonnegative currentSound with a player present. currentSound is
                    // left set, so a later call may stop the same player again. The nested lock is
                    // the same monitor, so re-entry does not block.
                    int sound = this.currentSound;
                    synchronized (soundLock) {
                        if (sound >= 0 && sound == this.currentSound && player != null) {
                            try {
                                player.stop();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    public final void playSound(int sound, int option) {
        synchronized (soundLock) {
            if (player != null) {
                player.getState();
            }
            if (soundEnabled && sound >= 0) {
                try {
                    if (player != null) {
                        // Each play releases the previous player and builds a new one from
                        // soundData[sound] with the content type in soundTypes[sound].
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                    if (player == null) {
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound]);
                        player.realize();
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(40);
                    }
                    player.start();
                    // Set only after start succeeds; a failure leaves currentSound unchanged.
                    this.currentSound = sound;
                } catch (Exception e) {
                }
            }
        }
    }
}
