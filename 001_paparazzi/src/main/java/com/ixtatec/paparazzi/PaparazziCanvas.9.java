/*
 * Draws every screen of a game on a MIDP game canvas. paint() runs under updateLock and picks what
 * to draw from currentState: a progress bar while hasNoData() is false, then menu screens through
 * drawCurrentState, the tiled world through drawWorld, other views, or a backdrop with wrapped
 * text. While the static paused flag is set it draws only a multilingual "press 5" prompt.
 * drawCurrentState paints a background chosen by mode and then the scrolling item list. drawWorld
 * works out which cells are visible, draws the map and each visible cell's layered sprites, then
 * its overlays and the footer. The needsRepaint and changed flags gate drawCurrentState and
 * drawFooter, and each method clears its flag once it has drawn.
 */
package com.ixtatec.paparazzi;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds all screen state in fields; the static images, paused and currentLevel are shared by every
 * instance, while the list, map and footer state belong to this canvas and are read by the drawing
 * methods below.
 */
public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
    private static final int[] NO_FIELD;
    private static final String[] itemMapPaths;
    private static final int[][] emptyLayouts;
    private static final int[][] actionTable;
    private static final int[] flags2;
    private static final String[] flagPaths;
    private static final String[] emptyLabels;
    private static final String[] descriptions;
    private static final String[] characterImages;
    private static final String[] captions;
    private static final String[] captions2;
    public static final String noPath;
    public static final String SKIN_PATH_1;
    public static final String aboutText;
    public static final boolean debugMode;
    /**
     * Lock that paint() holds for all of its normal drawing, so a frame never sees half-changed
     * state from code that takes the same lock.
     */
    private Object updateLock;
    public int screenHeight;
    public int screenWidth;
    private static int[] fadeSteps;
    private static Image cornerBR;
    private static Image ornamentTop;
    private static Image arrowImage;
    private static Image cornerBL;
    private static Image cornerTR;
    private static int pageCount;
    /**
     * When true, paint() skips all game drawing and shows only the "press 5" prompt in five
     * languages.
     */
    public static boolean paused;
    public static int currentLevel;
    private int[][] cellGrid;
    private Image[] entryIcons;
    /**
     * Per-cell visibility for the current frame, written by the first loop of drawWorld and read
     * by its sprite loop.
     */
    private boolean[] cellVisible;
    private int cursorIndex;
    private char[] pendingText;
    private boolean ready;
    private long nextTickTime;
    private char[][] debugLines;
    private int[] valueTable;
    private String[] hintTexts;
    private String[] allItems;
    private int[] itemGroups;
    private int elapsedTicks;
    private BitmapFont bodyFont;
    private String[] activeLabels;
    private BitmapFont bottomPanel;
    private int labelCount;
    private boolean compactMode;
    private int gameMode;
    private int layerStart;
    private boolean dirty2;
    /**
     * Gate for drawCurrentState, which clears it at entry; the pulsing highlight sets it again so
     * the next paint redraws the animation.
     */
    private boolean needsRepaint;
    private int currentState;
    private int firstVisibleIndex;
    private int panelTop;
    private int panelLeft;
    /**
     * Animation step read on an eighths scale: the badge and bottom image are fully displaced at
     * 8, and the pulse highlight draws only at 0.
     */
    private int fadeLevel;
    private int revealPosition;
    private int availableHeight;
    private int revealIndex;
    private int rowHeight;
    private int listTop;
    private int rowsTop;
    private int itemCount;
    private int flags;
    private int panelRight;
    private int pageIndex;
    private int visibleRows;
    private int highlightIndex;
    private int firstItemY;
    private int mode;
    public Player musicPlayer;
    public BitmapFont textFont;
    public BitmapFont[] spriteSheets;
    public BitmapFont map;
    public BitmapFont debugFont;
    public boolean enabled;
    public int[] mapData;
    public int cameraY;
    public int cursorY;
    public int viewTop;
    public int cameraX;
    public int cursorX;
    BitmapFont labelFont;
    Image backgroundTile;
    Image footerIcon;
    /**
     * One byte array per cell with one entry per sprite layer; 0 means the layer is empty,
     * otherwise (value & 255) - 1 is the frame to draw.
     */
    byte[][] spriteMasks;
    Image background;
    Image frameImage;
    int alpha;
    Image leadingIcon;
    /**
     * Map column of each cell; cellRows and cellKinds share its indexing, and cellKinds.length
     * sets how many cells get a visibility entry.
     */
    byte[] cellCols;
    String leftText;
    byte[] cellRows;
    String centerText;
    byte[] cellKinds;
    String footer;
    Image tileBottom;
    Image logoImage;
    /**
     * Set by paint() together with changed whenever states 12, 67 or 69 redraw their game view.
     */
    boolean needsBackdrop;
    Image splashImage;
    Image leftCap;
    Image logoShadow;
    Image bannerImage;
    Image railImage;
    Image railEnd;
    Image pageImageDefault;
    Image pageImageA;
    Image pageImageB;
    Image badgeImage;
    /**
     * Gate for drawFooter, which draws the footer bar only while this is true and clears it
     * afterwards.
     */
    boolean changed;
    Image sideRight;
    String[] buttonLabels;
    Image sideLeft;
    Image ringLeft;
    Image ringRight;
    Image backdropImage;
    Image bottomImage;
    boolean actionPending;
    /**
     * Progress numerator; paint() fills the loading bar in proportion to boundsX / boundsY.
     */
    int boundsX;
    int boundsY;
    int clearColor;

    /**
     * Marks which cells are visible, then paints the frame in layers: top overlays, a central
     * strip, the map, visible cells' sprites, the player, borders and pending text, and last the
     * footer. The clip is saved first and restored twice, because the helper calls in between may
     * change it.
     */
    public final void drawWorld(Graphics graphics) {
        int cellCount = cellKinds.length;
        for (int cell = 0; cell < cellCount; cell++) {
            byte col = cellCols[cell];
            byte row = cellRows[cell];
            int cellWidth = this.map.cellWidth;
            int cellHeight = this.map.cellHeight;
            BitmapFont map = this.map;
            // Screen-space edges of the cell. For example, col 3 with cellWidth 16 and cameraX 20
            // gives left 28 and right 44.
            int left = col * cellWidth - cameraX;
            int right = col * cellWidth + cellWidth - cameraX;
            int bottom = row * cellHeight + cellHeight - this.cameraY;
            int top = row * cellHeight - this.cameraY;
            // A cell is visible when it lies on screen and overlaps one of the map's view rectangles
            boolean visible;
            // Cells fully off the map's pixel area are rejected before the rectangle scan; the
            // right and bottom edges may equal 0 and still pass.
            if (right >= 0 && left < map.widthPx) {
                if (bottom >= 0 && top < map.heightPx) {
                    int rect = 0;
                    while (true) {
                        if (rect >= map.rectCount) {
                            visible = false;
                            break;
                        }
                        // Strict overlap on all four sides, so a rectangle that only touches the
                        // cell's edge does not make it visible.
                        if (map.rectLeft[rect] < right && map.rectRight[rect] > left && map.rectTop[rect] < bottom
                                && map.rectBottom[rect] > top) {
                            visible = true;
                            break;
                        }
                        rect++;
                    }
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
            // cellVisible[] holds only this frame's visibility and is filled for cellKinds.length cells.
            // The sprite loop below reads it for spriteMasks.length cells, so that length must not
            // exceed the cell arrays.
            this.cellVisible[cell] = visible;
        }

        // Footer height from getRowEnd(); it sets the size of the white strip below.
        int barHeight = getRowEnd();
        // The clip in force on entry, restored after the overlays and again before the footer.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        this.paintTop(graphics);
        this.drawBorder(graphics);
        this.drawLabelAt(graphics, 0, viewTop);
        this.drawHighlight(graphics);
        this.drawCursor(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(16777215);
        // Centres a short white strip in the area above the footer. With screenHeight 208 and
        // barHeight 20, margin is (208-4-20)/2 = 92 and the strip is 208-20-184 = 4 pixels tall;
        // an odd remainder makes it 5.
        int margin = (this.screenHeight - 4 - barHeight) / 2;
        graphics.fillRect(0, margin, this.screenWidth, this.screenHeight - barHeight - (margin << 1));
        setClipRect(graphics, 0, 0);
        BitmapFont[] sheets = this.spriteSheets;
        int[] sheetIndices = this.mapData;
        // The map goes down before the per-cell sprites, so sprites cover map tiles.
        this.map.drawMap(graphics, 0, 0, this.cameraX, this.cameraY);

        // Iterates over spriteMasks.length cells but reads cellVisible, cellCols and cellRows at
        // the same index, so those arrays need at least that many entries.
        int maskCount = this.spriteMasks.length;
        for (int cell = 0; cell < maskCount; cell++) {
            if (this.cellVisible[cell]) {
                byte col = this.cellCols[cell];
                byte row = this.cellRows[cell];
                byte[] mask = this.spriteMasks[cell];
                int x = col * this.map.cellWidth - this.cameraX;
                int y = row * this.map.cellHeight - this.cameraY;
                // Each layer draws from the sheet named by mapData[layer]. A mask byte of 1 draws
                // frame 0, and the & 255 lets negative bytes reach frames up to 254.
                for (int layer = 0; layer < mask.length; layer++) {
                    if (mask[layer] != 0) {
                        sheets[sheetIndices[layer]].drawFrame(graphics, x, y, (mask[layer] & 255) - 1, 0);
                    }
                }
            }
        }

        this.drawLabelAt(graphics, 0, 0);
        // The player is drawn after the cell sprites, at its world position minus the camera.
        this.drawPlayer(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY);
        this.paintBorders(graphics, 0, 0, 0);
        this.drawPending(graphics, 0, 0 - this.viewTop);
        // Restores the entry clip so the footer draws outside any clip the map or borders set.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.resetCounter();
        this.drawFooter(graphics);
    }

    /**
     * Redraws the footer bar only when changed is set. It tiles backgroundTile across the width at
     * screenHeight - getRowEnd(), then draws three optional texts on that row: left text after an
     * optional leading icon, centred text, and right-aligned footer text with its icon just to its
     * left. Labels are painted on top, then changed is cleared.
     */
    public final void drawFooter(Graphics graphics) {
        if (this.changed) {
            int x = 0;
            graphics.setColor(0);

            // Tiles until x reaches the width; a 240-pixel screen with a 32-pixel tile draws at x
            // = 0, 32, ..., 224.
            for (; x < this.screenWidth; x += this.backgroundTile.getWidth()) {
                graphics.drawImage(this.backgroundTile, x, this.screenHeight - this.getRowEnd(), Graphics.TOP|Graphics.LEFT);
            }

            if (this.leftText != null) {
                BitmapFont font = this.textFont;
                int y = this.screenHeight - this.getRowEnd();
                int textX = 0;
                if (this.leadingIcon != null) {
                    graphics.drawImage(this.leadingIcon, 0, y, Graphics.TOP|Graphics.LEFT);
                    // The left text starts after the icon, so the icon never overlaps it.
                    textX = 0 + this.leadingIcon.getWidth();
                }

                font.drawText(graphics, this.leftText, textX, y, 0);
            }

            if (this.centerText != null) {
                BitmapFont font = this.textFont;
                int y = this.screenHeight - this.getRowEnd();
                font.drawText(graphics, this.centerText, this.screenWidth / 2, y, Graphics.TOP|Graphics.HCENTER);
            }

            if (this.footer != null) {
                BitmapFont font = this.textFont;
                // Right-aligns the footer text by subtracting its full rendered width from the
                // screen width.
                int textX = this.screenWidth - font.textWidth(this.footer, this.footer.length());
                int y = this.screenHeight - this.getRowEnd();
                font.drawText(graphics, this.footer, textX, y, Graphics.TOP|Graphics.LEFT);
                if (this.footerIcon != null) {
                    // The footer icon sits immediately left of the right-aligned text, ending
                    // where the text begins.
                    graphics.drawImage(this.footerIcon, textX - this.footerIcon.getWidth(), y, Graphics.TOP|Graphics.LEFT);
                }
            }

            this.paintLabels(graphics, 0);
            // Cleared after drawing, so the next call does nothing until something sets changed
            // again.
            this.changed = false;
        }
    }

    /**
     * Draws a horizontal rail at y = 10, shifted sideways by computeShift(): to the left while
     * ready is false and to the right once it is true. With no hint texts, a railEnd piece is
     * centred at the shifted midpoint and rail tiles extend from both sides of it; with hint
     * texts, there is no end piece and the lines are drawn centred on the rail. Nothing is drawn
     * unless both railEnd and railImage exist.
     */
    private void drawRail(Graphics graphics) {
        int shift = this.computeShift();
        int direction;
        if (!this.ready) {
            direction = -1;
        } else {
            direction = 1;
        }
        int offset = shift * direction;
        // Without hint texts, the rail gets a visible centre piece.
        boolean centered = this.hintTexts == null;
        if (this.railEnd != null && this.railImage != null) {
            int x = this.screenWidth / 2 + offset;
            int endWidth;
            if (centered) {
                endWidth = this.railEnd.getWidth();
                x -= endWidth / 2;
                graphics.drawImage(this.railEnd, x, 10, Graphics.TOP|Graphics.LEFT);
            } else {
                endWidth = 0;
            }

            // Tiles rightwards from the end piece's right edge, or from x itself when there is no
            // end piece, until the screen edge.
            for (int right = x + endWidth; right < this.screenWidth; right += this.railImage.getWidth()) {
                graphics.drawImage(this.railImage, right, 10, Graphics.TOP|Graphics.LEFT);
            }

            // Subtracts before drawing, so the first left tile ends exactly at x; tiling continues
            // until a tile starts below 0.
            while (x >= 0) {
                x -= this.railImage.getWidth();
                graphics.drawImage(this.railImage, x, 10, Graphics.TOP|Graphics.LEFT);
            }

            if (this.hintTexts != null) {
                // Centres the block of hint lines on the rail image. A 40-pixel rail with 2 lines
                // of height 12 starts at y = 10 + (40-24)/2 = 18.
                int y = 10 + (this.railImage.getHeight() - this.hintTexts.length * this.bodyFont.lineHeight) / 2;
                for (int line = 0; line < this.hintTexts.length; line++) {
                    int textX = (this.screenWidth - this.bodyFont.textWidth(this.hintTexts[line], this.hintTexts[line].length())) / 2;
                    // Keeps centred text clear of the left cap by pushing it to one pixel past the
                    // cap's width.
                    if (this.leftCap != null && textX < this.leftCap.getWidth() + 1) {
                        textX = this.leftCap.getWidth() + 1;
                    }

                    this.bodyFont.drawText(graphics, this.hintTexts[line], textX + offset, y, Graphics.TOP|Graphics.LEFT);
                    y += this.bodyFont.lineHeight;
                }
            }

            Image leftCap = this.leftCap;
            if (leftCap != null) {
                // Anchor 6 is LEFT|VCENTER, so the cap's vertical middle sits on the rail's middle
                // at the left screen edge.
                graphics.drawImage(leftCap, 0, 10 + this.railImage.getHeight() / 2, 6);
            }
        }
    }

    /**
     * Draws one frame of a menu-style screen, and only when needsRepaint is set. First it draws a
     * background picked by mode 1 to 6; any other mode draws none. Then come the optional pulsing
     * highlight, the visible window of allItems, the scroll markers, and labels offset by
     * getBarHeight().
     */
    public final void drawCurrentState(Graphics graphics) {
        if (this.needsRepaint) {
            this.needsRepaint = false;
            switch (this.mode) {
                case 1: {
                    this.paintTiles(graphics);
                    graphics.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
                    int bannerY = this.screenHeight - this.bannerImage.getHeight();
                    int bannerX = (this.screenWidth - this.bannerImage.getWidth()) / 2;
                    // The banner is bottom-aligned to the screen, then pushed down by
                    // getBarHeight().
                    int y = bannerY + this.getBarHeight();
                    graphics.drawImage(this.bannerImage, bannerX, y, Graphics.TOP|Graphics.LEFT);
                    this.drawRail(graphics);
                    break;
                }
                case 2: {
                    this.paintTiles(graphics);
                    Image pageImage;
                    // The page image follows pageIndex only when pageCount is above 1; otherwise
                    // the default page image is used.
                    if (pageCount > 1) {
                        switch (this.pageIndex) {
                            case 1:
                                pageImage = this.pageImageA;
                                break;
                            case 2:
                                pageImage = this.pageImageB;
                                break;
                            default:
                                pageImage = this.pageImageDefault;
                                break;
                        }
                    } else {
                        pageImage = this.pageImageDefault;
                    }

                    if (pageImage != null) {
                        int x;
                        // The empty loop steps the centred start position left by whole image
                        // widths until it is at or below 0. The tiles then cover the left edge
                        // while staying aligned with the centred copy. For example, a 240 screen
                        // and 100-wide image start at 70 and step to -30, giving tiles at -30, 70
                        // and 170.
                        for (x = (this.screenWidth - pageImage.getWidth()) / 2; x > 0; x -= pageImage.getWidth()) {
                        }

                        for (; x < this.screenWidth; x += pageImage.getWidth()) {
                            graphics.drawImage(pageImage, x, 3, Graphics.TOP|Graphics.LEFT);
                        }
                    }

                    // In debugMode a shaded panel replaces the bar; each branch ends with break,
                    // which leaves the switch, so drawBar is not called here.
                    if (debugMode) {
                        int x = this.panelLeft + this.computeShift();
                        int top = this.listTop;
                        int width = this.panelRight - this.panelLeft;
                        int height = this.availableHeight - this.listTop;
                        if (SKIN_PATH_1 != null) {
                            // Panel with image corners
                            int cornerWidth = arrowImage.getWidth();
                            int cornerHeight = arrowImage.getHeight();
                            int bottomY = top + height - cornerHeight;
                            int innerWidth = width - (cornerWidth << 1);
                            int innerHeight = height - (cornerHeight << 1) + 2;
                            graphics.setColor(16118505);
                            graphics.fillRect(x + cornerWidth, top, innerWidth + 2, cornerHeight);
                            graphics.fillRect(x, top + cornerHeight, width, innerHeight);
                            graphics.fillRect(x + cornerWidth, bottomY + 2, innerWidth + 2, cornerHeight - 2);
                            // The dark 2-pixel strips along the bottom and right edges form a drop
                            // shadow offset by 2 pixels.
                            graphics.setColor(0);
                            graphics.fillRect(x + cornerWidth, top + height, innerWidth + 2, 2);
                            graphics.fillRect(x + width, top + cornerHeight, 2, innerHeight);
                            graphics.drawImage(arrowImage, x, top, 0);
                            int rightX = x + width - cornerWidth + 2;
                            graphics.drawImage(cornerTR, rightX, top, 0);
                            graphics.drawImage(cornerBL, x, bottomY + 2, 0);
                            graphics.drawImage(cornerBR, rightX, bottomY + 2, 0);
                            // Anchor 33 is HCENTER|BOTTOM, so the ornament sits centred on top of
                            // the panel's upper edge.
                            graphics.drawImage(ornamentTop, x + width / 2, top, 33);
                            break;
                        }

                        graphics.setColor(16118505);
                        graphics.fillRect(x, top, width, height);
                        graphics.setColor(0);
                        graphics.fillRect(x + 2, top + height, width, 2);
                        graphics.fillRect(x + width, top + 2, 2, height);
                        graphics.drawImage(ornamentTop, x + width / 2, top, 33);
                        break;
                    }

                    this.drawBar(graphics, 15461343);
                    break;
                }
                case 3:
                    this.paintTiles(graphics);
                    if (this.badgeImage != null) {
                        int y = this.screenHeight / 2;
                        // The badge slides left as fadeLevel rises: at 0 it touches the left edge,
                        // and at 8 its x is minus its width, placing it fully off screen.
                        int x = 0 - this.badgeImage.getWidth() * this.fadeLevel / 8;
                        graphics.drawImage(this.badgeImage, x, y, 6);
                    }

                    this.drawBar(graphics, 15461343);
                    if (this.bottomImage != null) {
                        // Resting y places the image's bottom 10 pixels above listTop.
                        int restY = this.listTop - (this.bottomImage.getHeight() + 10);
                        // At fadeLevel 0 the image rests 10 pixels above listTop and rises as the
                        // fade advances, until at fadeLevel 8 it sits just above the screen.
                        int y = restY - (restY + this.bottomImage.getHeight()) * this.fadeLevel / 8;
                        graphics.drawImage(this.bottomImage, (this.panelLeft + this.panelRight - this.bottomImage.getWidth()) / 2, y, Graphics.TOP|Graphics.LEFT);
                    }
                    break;
                case 4:
                    this.paintTiles(graphics);
                    if (this.sideRight != null) {
                        int y = (this.screenHeight - this.sideRight.getHeight()) / 2;
                        graphics.drawImage(this.sideRight, this.screenWidth, y, Graphics.TOP|Graphics.RIGHT);
                    }

                    if (this.sideLeft != null) {
                        int y = (this.screenHeight - this.sideLeft.getHeight()) / 2;
                        graphics.drawImage(this.sideLeft, 0, y, Graphics.TOP|Graphics.LEFT);
                    }

                    if (this.ringLeft != null) {
                        // Centres each ring at three quarters of the screen height. With
                        // screenHeight 200 and a 40-pixel ring, y = (300-40)/2 = 130, so its
                        // centre is at 150.
                        int y = (this.screenHeight * 3 / 2 - this.ringLeft.getHeight()) / 2;
                        graphics.drawImage(this.ringLeft, this.screenWidth / 6, y, Graphics.TOP|Graphics.LEFT);
                    }

                    if (this.ringRight != null) {
                        int y = (this.screenHeight * 3 / 2 - this.ringRight.getHeight()) / 2;
                        // The right ring's right edge sits at 5/6 of the width, mirroring the left
                        // ring's left edge at 1/6.
                        graphics.drawImage(this.ringRight, this.screenWidth * 5 / 6, y, Graphics.TOP|Graphics.RIGHT);
                    }

                    this.drawRail(graphics);
                    break;
                case 5:
                    graphics.setColor(0);
                    // Draws 1-pixel lines on every other row and column, leaving a mesh of undrawn
                    // pixels, before the dark bar.
                    for (int y = 0; y < this.screenHeight; y += 2) {
                        graphics.fillRect(0, y, this.screenWidth, 1);
                    }

                    for (int x = 0; x < this.screenWidth; x += 2) {
                        graphics.fillRect(x, 0, 1, this.screenHeight);
                    }

                    this.drawBar(graphics, 4473924);
                    break;
                case 6: {
                    this.paintTiles(graphics);
                    int x = 0;
                    int y = 0;
                    if (this.logoImage != null) {
                        // The logo's x is reused for the tile column below it; without a logo,
                        // tiles start at x = 0, y = 0.
                        x = (this.screenWidth - this.logoImage.getWidth()) / 2;
                        graphics.drawImage(this.logoImage, x, 0, Graphics.TOP|Graphics.LEFT);
                        y = 0 + this.logoImage.getHeight();
                        if (this.logoShadow != null) {
                            // Anchor 33 centres the shadow horizontally on the logo, with its
                            // bottom 12 pixels above the logo's bottom edge.
                            graphics.drawImage(this.logoShadow, x + this.logoImage.getWidth() / 2, y - 12, 33);
                        }
                    }

                    if (this.tileBottom != null) {
                        for (; y < this.screenHeight; y += this.tileBottom.getHeight()) {
                            graphics.drawImage(this.tileBottom, x, y, Graphics.TOP|Graphics.LEFT);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // The pulse runs only when bit 0 of flags is set and no fade is in progress.
            if ((this.flags & 1) != 0 && this.fadeLevel == 0) {
                // Pulsing highlight behind the selected rows
                int wave = smoothWave((int) System.currentTimeMillis()) >> 5;
                this.needsRepaint = true;
                this.drawFramedRect(graphics, -1, this.firstItemY - 1, this.screenWidth + 2, this.panelTop - this.firstItemY + 1 + 1,
                        (wave * 127 >> 5) + 128 << 16 | wave * wave * 200 >> 10 << 8 | wave * wave * wave * 100 >> 15, 16777215);
            }

            // Draws visibleRows items starting at allItems[firstVisibleIndex], one rowHeight apart
            // from rowsTop.
            int y = this.rowsTop;
            for (int row = 0; row < this.visibleRows; row++) {
                int textWidth = this.bottomPanel.textWidth(this.allItems[row + this.firstVisibleIndex], this.allItems[row + this.firstVisibleIndex].length());
                int centerX = (this.panelRight + this.panelLeft - textWidth) / 2;
                if (currentLevel != 75) {
                }

                System.out.println();
                int x;
                // Odd-numbered items shift the opposite way from even ones, giving a zigzag slide;
                // mode 3 shifts all items the same way.
                if ((row + this.firstVisibleIndex & 1) != 0 && this.mode != 3) {
                    x = centerX - this.computeShift();
                } else {
                    x = centerX + this.computeShift();
                }

                if (!this.compactMode) {
                    // An item's group icon is drawn only for the first item of each group, found
                    // by comparing findGroup with the previous item; the text then starts after
                    // the icon.
                    Image icon = this.entryIcons[this.findGroup(row + this.firstVisibleIndex)];
                    if (icon != null && (row + this.firstVisibleIndex == 0 || this.findGroup(row + this.firstVisibleIndex) != this.findGroup(row + this.firstVisibleIndex - 1))) {
                        graphics.drawImage(icon, x, y, Graphics.TOP|Graphics.LEFT);
                        x += icon.getWidth();
                    }

                    this.bottomPanel.drawText(graphics, this.allItems[row + this.firstVisibleIndex], x, y, Graphics.TOP|Graphics.LEFT);
                } else if (row + this.firstVisibleIndex >= this.revealIndex) {
                    if (row + this.firstVisibleIndex == this.revealIndex) {
                        String revealed = this.allItems[row + this.firstVisibleIndex].substring(0, this.revealPosition);
                        this.bottomPanel.drawText(graphics, revealed, x, y, Graphics.TOP|Graphics.LEFT);
                    }
                } else {
                    this.bottomPanel.drawText(graphics, this.allItems[row + this.firstVisibleIndex], x, y, Graphics.TOP|Graphics.LEFT);
                }

                y += this.rowHeight;
                // Group-1 items get a cursor bar one "W" wide just after their text, below the
                // row, while flag bit 2 or 3 is set and no item is highlighted (highlightIndex is
                // -1).
                if (this.findGroup(row + this.firstVisibleIndex) == 1 && (this.flags & 12) != 0 && this.highlightIndex == -1) {
                    int underlineWidth = this.bottomPanel.textWidth("W", 1);
                    graphics.setColor(0);
                    graphics.fillRect(x + textWidth, y, underlineWidth, 3);
                    graphics.setColor(16777215);
                    graphics.fillRect(x + textWidth + 1, y + 1, underlineWidth - 2, 1);
                }
            }

            graphics.setColor(0);
            // An upper marker appears only when items are scrolled off the top.
            if (this.firstVisibleIndex > 0) {
                graphics.drawImage(this.background, (this.panelLeft + this.panelRight) / 2, this.listTop, Graphics.TOP|Graphics.HCENTER);
            }

            // A lower marker appears only when items remain below the window, placed one
            // background-image height above availableHeight.
            if (this.firstVisibleIndex + this.visibleRows < this.itemCount) {
                graphics.drawImage(this.frameImage, (this.panelLeft + this.panelRight) / 2, this.availableHeight - this.background.getHeight(), Graphics.TOP|Graphics.HCENTER);
            }

            this.paintLabels(graphics, this.getBarHeight());
        }
    }

    /**
     * Entry point for each frame. While not paused it draws, under updateLock, either the progress
     * bar or the screen for currentState, then the debug overlay; any exception from the drawing
     * ends the app. While paused it draws the continue prompt with the system font.
     */
    public final void paint(Graphics graphics) {
        if (!paused) {
            // Painting holds updateLock so it never runs in the middle of a state change made under the
            // same lock.
            synchronized (this.updateLock) {
                try {
                    // When hasNoData() returns false, only the progress bar (and optional label)
                    // is drawn, 20 pixels above the bottom.
                    if (!this.hasNoData()) {
                        // Loading progress bar
                        int barY = this.screenHeight - 10 - 10;
                        if (this.actionPending) {
                            graphics.setColor(4473924);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        }

                        graphics.setColor(12632256);
                        graphics.drawRect(0, barY - 2, this.screenWidth - 1, 13);
                        graphics.setColor(10526880);
                        // Bar width scales with boundsX / boundsY. A 240 screen at 50 of 100 fills
                        // (234 * 50 / 100) + 2 = 119 pixels. A boundsY of 0 would throw, and the
                        // catch below would then close the app.
                        graphics.fillRect(2, barY, (this.screenWidth - 6) * this.boundsX / this.boundsY + 2, 10);
                        // The label is drawn only while an action is pending and a font exists,
                        // and then only if hasMultipleLabels() is false or alpha is not 255;
                        // anchor 33 centres it above the bar.
                        if ((!this.hasMultipleLabels() || this.alpha != 255) && this.textFont != null && this.actionPending) {
                            this.textFont.drawText(graphics, this.buttonLabels[0], this.screenWidth / 2, barY - 4, 33);
                        }
                    } else {
                        // Most states draw only the menu-style screen; 12, 67 and 69 layer it over
                        // a game view; 13, 14 and 15 draw a single view; 55, 56 and 65 show a
                        // backdrop.
                        switch (this.currentState) {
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
                                this.drawCurrentState(graphics);
                                break;
                            case 12:
                            case 67:
                            case 69:
                                // When a repaint is due, these states redraw the game view chosen
                                // by gameMode and set changed, so drawWorld's footer is redrawn.
                                // drawCurrentState then draws on top only if needsRepaint is still
                                // set.
                                if (this.needsRepaint) {
                                    this.repaintMap();
                                    this.changed = true;
                                    this.needsBackdrop = true;
                                    switch (this.gameMode) {
                                        case 13:
                                            this.paintOverlay(graphics);
                                            break;
                                        case 14:
                                            this.drawWorld(graphics);
                                            break;
                                        case 15:
                                            this.drawSecondaryView(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                this.drawCurrentState(graphics);
                                break;
                            case 13:
                                this.paintOverlay(graphics);
                                break;
                            case 14:
                                this.drawWorld(graphics);
                                break;
                            case 15:
                                this.drawSecondaryView(graphics);
                                break;
                            case 55:
                            case 56:
                            case 65: {
                                // Clears to clearColor and centres the backdrop image; states 56
                                // and 65 also show buttonLabels[25] wrapped to the screen width.
                                graphics.setColor(this.clearColor);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                Image backdropImage = this.backdropImage;
                                if (backdropImage != null) {
                                    graphics.drawImage(backdropImage, (this.screenWidth - backdropImage.getWidth()) / 2, (this.screenHeight - backdropImage.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
                                }

                                if (this.currentState != 55) {
                                    String[] lines = wrapLines(this.textFont, this.buttonLabels[25], null, this.screenWidth);
                                    // Bottom-aligns the wrapped lines with a 2-pixel margin: 3
                                    // lines of height 12 on a 200 screen start at y = 162.
                                    int y = this.screenHeight - this.textFont.lineHeight * lines.length - 2;
                                    for (int line = 0; line < lines.length; line++) {
                                        this.textFont.drawText(graphics, lines[line], this.screenWidth / 2, y, Graphics.TOP|Graphics.HCENTER);
                                        y += this.textFont.lineHeight;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception during drawing shuts the application down through
                    // Main.instance.destroyApp(true) instead of leaving a half-drawn frame.
                    Main.instance.destroyApp(true);
                }

                // Debug text overlay
                if ((this.debugLines[0] != null || this.debugLines[2] != null) && this.debugFont != null) {
                    int y = 0;
                    // Resets the clip to the whole screen, since the drawing above may have left a
                    // narrower one.
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int lineHeight = this.debugFont.lineHeight + 1;
                    // Each of the three lines gets a filled background of exactly its text width,
                    // one pixel taller than the font; anchor 20 is TOP|LEFT.
                    for (int line = 0; line < 3; line++, y += lineHeight) {
                        char[] chars = this.debugLines[line];
                        if (chars != null) {
                            int width = this.debugFont.charsWidth(chars, 0, chars.length);
                            graphics.setColor(16711935);
                            graphics.fillRect(0, y, width, lineHeight);
                            graphics.setColor(0);
                            this.debugFont.drawChars(graphics, chars, 0, chars.length, 0, y, 20);
                        }
                    }
                }
            }
            // Leaves before the paused prompt, which runs only when paused is true.
            return;
        }

        // Face 0, style 0 and size 8 request the small plain system font; the previous font is
        // restored after the prompt.
        Font font = Font.getFont(0, 0, 8);
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        String[] messages = new String[5];
        messages[0] = "Press 5 to Continue";
        messages[1] = "Appuie sur 5 pour continuer";
        messages[2] = "Premi 5 per continuare";
        messages[3] = "Dr\u00fccke 5 zum Fortfahren";
        messages[4] = "Pulsa 5 para continuar";
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(16777215);
        // Start y is the screen height divided by the whole block height, plus two line heights. A
        // 320 screen with 16-pixel lines and 5 messages gives 320/80 + 32 = 36.
        int y = this.getHeight() / (graphics.getFont().getHeight() * messages.length) + (graphics.getFont().getHeight() << 1);

        for (int line = 0; line < messages.length; line++) {
            // Every line uses the x that centres messages[1], so all lines share one left edge.
            // Spacing uses the default font's height plus 5, not the small font's height.
            graphics.drawString(messages[line], (this.getWidth() >> 1) - (graphics.getFont().stringWidth(messages[1]) >> 1), y, Graphics.TOP|Graphics.LEFT);
            y += 5 + Font.getDefaultFont().getHeight();
        }

        graphics.setFont(previousFont);
    }
}
