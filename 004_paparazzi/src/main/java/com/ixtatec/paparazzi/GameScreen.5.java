package com.ixtatec.paparazzi;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // 运行标志
    volatile boolean running;

    private static final String[] RESOURCE_NAMES;
    private static final int[][] IMAGE_DATA;
    private static final int[][] LEVEL_DATA;
    private static final String[] MESSAGES;
    private static final int[] VALUE_TABLE;
    private static final String[] LABELS;
    private static final String[] MENU_TEXTS;
    private static final String[] HINT_TEXTS;

    public static final String APP_VERSION;
    public static final String DATA_PATH;
    public static final String APP_NAME;

    /** 为真时对话框带边框绘制 */
    public static final boolean DEBUG_MODE;

    public static final String AVATAR_DEFAULT;

    /** 屏幕宽度 */
    public int screenWidth;
    /** 屏幕高度 */
    public int screenHeight;

    // 对话框边框图片
    private static Image bubbleImageA;
    private static Image edgeTop;
    private static Image bubbleImageB;
    private static Image bubbleImageC;
    private static Image bubbleImageD;

    private static int cycleSize;

    /** 当前难度等级 */
    public static int currentLevel;

    private Image[] frameImages;
    private boolean[] flagArray;
    private int modeValue;
    private boolean active;
    private TiledFont font;
    private int[][] animFrameOffsets;
    private int[] animFrameCounts;
    private TiledFont font2;
    private String[] textLines;
    private int[] animIndices;
    private String[] allLines;
    private int boundsTop;
    private String[] menuLabels;
    private int boundsHeight;
    private int boundsWidth;
    private boolean dirty;
    private boolean animating;
    private int layerEnd;
    private int dragStartX;
    private int layerStart;
    private int cameraX;
    private int cameraY;
    private int dragOffsetX;
    private int canvasRight;
    private int fadeStep;
    private int charIndex;
    private int flags;
    private int layoutType;
    private int lineHeight2;
    private int lineTotal;
    private int areaHeight;
    private int lineIndex;
    private int scrollPos;
    private int wrappedLines;
    private int clipLeft;
    private int cycleIndex;
    private int lastKey;
    private int flashTop;
    private int flashBottom;
    private int clipTop;

    public TiledFont[] objectSheets;
    public TiledFont currentMap;
    public TiledFont font3;
    public String caption3;
    public int cursorTileX;
    public int[] pixelOffsets;
    public int baseX2;
    public int cameraX2;
    public int centerX;
    public int cameraY2;

    char[] bannerChars;
    Image backgroundImage;
    byte[] bitmapFlags;
    Image cursorIcon;
    byte[][] byteGrid;
    Image arrowUpImage;
    Image arrowDownImage;
    Image clockImage;
    byte[] cellTypes;
    String dataName;
    byte[] cellOwners;
    boolean changed;
    String centerText;
    byte[] cellFilled;
    String fileName;
    int heightValue;
    TiledFont currentFont;
    Image imageH;
    TiledFont bottomFont;
    Image imageI;
    Image backgroundImage3;
    Image filmRollImage;
    Image badgeImage;
    Image backdropImage;
    Image bandImage;
    int bossPhase;
    Image bannerStart;
    Image defaultFrame;
    Image frameA;
    Image frameB;
    Image editorImage;
    Image charImageA;
    Image charImageB;
    Image charImageC;
    Image charImageD;
    Image bottomImage;
    int tickCount;

    public final void paintDialog(Graphics graphics) {
        int cx;
        int cy;
        int curveIdx;
        Image curImage;

        // Repaints only when dirty is set. The flag is cleared before drawing, so anything that
        // sets it during this pass (the pulse below) schedules another repaint.
        if (!dirty) {
            return;
        }

        dirty = false;

        switch (layoutType) {
            case 1:
                drawBackground(graphics);
                graphics.drawImage(backgroundImage3, screenWidth / 2, screenHeight / 2, 3);

                cx = screenHeight - backdropImage.getHeight();
                cy = (screenWidth - backdropImage.getWidth()) / 2;
                graphics.drawImage(backdropImage, cy, cx + getFadeHeight(), 20);

                paintBanner(graphics);
                break;

            case 2:
                drawBackground(graphics);

                // With cycleSize above 1, the header tile follows cycleIndex (1 gives frameA, 2
                // gives frameB); otherwise defaultFrame is used.
                if (cycleSize > 1) {
                    switch (cycleIndex) {
                        case 1:
                            curImage = frameA;
                            break;
                        case 2:
                            curImage = frameB;
                            break;
                        default:
                            curImage = defaultFrame;
                            break;
                    }
                } else {
                    curImage = defaultFrame;
                }

                if (curImage != null) {
                    // Start with one tile centred, then step left by whole tile widths until at or
                    // past the left edge. Example: width 176, tile 40 gives 68, 28, -12, then
                    // tiles at -12, 28, 68, 108, 148.
                    int d5 = (screenWidth - curImage.getWidth()) / 2;
                    while (d5 > 0) {
                        d5 -= curImage.getWidth();
                    }
                    while (d5 < screenWidth) {
                        graphics.drawImage(curImage, d5, 3, 20);
                        d5 += curImage.getWidth();
                    }
                }

                if (DEBUG_MODE) {
                    cx = clipLeft + getFadeWidth();
                    cy = clipTop;
                    curveIdx = canvasRight - clipLeft;
                    int d5 = areaHeight - clipTop;
                    boolean isSpecialItem = AVATAR_DEFAULT != null;
                    if (isSpecialItem) {
                        int a6 = bubbleImageA.getWidth();
                        int b6 = bubbleImageA.getHeight();
                        graphics.setColor(16118505);
                        // The corner images sit 2 px further right and down than the box edge, so
                        // these fills carry +2 to reach them. a6 and b6 are the corner size.
                        graphics.fillRect(cx + a6, cy, curveIdx - (a6 << 1) + 2, b6);
                        graphics.fillRect(cx, cy + b6, curveIdx, d5 - (b6 << 1) + 2);
                        graphics.fillRect(cx + a6, cy + d5 - b6 + 2, curveIdx - (a6 << 1) + 2, b6 - 2);

                        graphics.setColor(0);
                        // A 2 px black shadow runs under the bottom edge and along the right edge,
                        // between the corners.
                        graphics.fillRect(cx + a6, cy + d5, curveIdx - (a6 << 1) + 2, 2);
                        graphics.fillRect(cx + curveIdx, cy + b6, 2, d5 - (b6 << 1) + 2);

                        // Corners are drawn after the fills so they cover the fill ends.
                        graphics.drawImage(bubbleImageA, cx, cy, 0);
                        graphics.drawImage(bubbleImageB, cx + curveIdx - a6 + 2, cy, 0);
                        graphics.drawImage(bubbleImageC, cx, cy + d5 - b6 + 2, 0);
                        graphics.drawImage(bubbleImageD, cx + curveIdx - a6 + 2, cy + d5 - b6 + 2, 0);
                    } else {
                        graphics.setColor(16118505);
                        graphics.fillRect(cx, cy, curveIdx, d5);
                        graphics.setColor(0);
                        // Plain box with the same 2 px shadow, offset 2 px below and right.
                        graphics.fillRect(cx + 2, cy + d5, curveIdx, 2);
                        graphics.fillRect(cx + curveIdx, cy + 2, 2, d5);
                    }
                    // Bottom-anchored, so edgeTop sits just above the box top, centred.
                    graphics.drawImage(edgeTop, cx + curveIdx / 2, cy, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    drawHighlight(graphics, 15461343);
                }
                break;

            case 3:
                drawBackground(graphics);

                if (editorImage != null) {
                    cx = screenHeight / 2;
                    // Slides left by an eighth of the image width per fadeStep: width 80 at
                    // fadeStep 4 gives x -40, and fadeStep 0 gives x 0.
                    cy = -(editorImage.getWidth() * fadeStep) / 8;
                    graphics.drawImage(editorImage, cy, cx, Graphics.LEFT | Graphics.VCENTER);
                }

                drawHighlight(graphics, 15461343);

                if (bottomImage != null) {
                    // Rests 10 px above clipTop. Each fadeStep raises it by (cx + width)/8, so at
                    // fadeStep 8 its top is at -width.
                    cx = this.clipTop - (bottomImage.getHeight() + 10);
                    cy = -((cx + bottomImage.getWidth()) * fadeStep) / 8;
                    graphics.drawImage(bottomImage, (clipLeft + canvasRight - bottomImage.getWidth()) / 2, cx + cy, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 4:
                drawBackground(graphics);

                if (charImageA != null) {
                    cx = (screenHeight - charImageA.getHeight()) / 2;
                    graphics.drawImage(charImageA, screenWidth, cx, Graphics.TOP | Graphics.RIGHT);
                }
                if (charImageB != null) {
                    cx = (screenHeight - charImageB.getHeight()) / 2;
                    graphics.drawImage(charImageB, 0, cx, Graphics.TOP | Graphics.LEFT);
                }
                if (charImageC != null) {
                    // Centres the image on three quarters of the screen height: with screenHeight
                    // 208 the centre is at 156.
                    cx = (screenHeight * 3 / 2 - charImageC.getHeight()) / 2;
                    graphics.drawImage(charImageC, screenWidth / 6, cx, Graphics.TOP | Graphics.LEFT);
                }
                if (charImageD != null) {
                    cx = (screenHeight * 3 / 2 - charImageD.getHeight()) / 2;
                    graphics.drawImage(charImageD, screenWidth * 5 / 6, cx, Graphics.TOP | Graphics.RIGHT);
                }

                paintBanner(graphics);
                break;

            case 5:
                // 网格底纹
                graphics.setColor(0);
                // Black lines on every other row and column leave one unpainted pixel in each 2x2
                // cell.
                for (cx = 0; cx < screenHeight; cx += 2) {
                    graphics.fillRect(0, cx, screenWidth, 1);
                }
                for (cy = 0; cy < screenWidth; cy += 2) {
                    graphics.fillRect(cy, 0, 1, screenHeight);
                }
                drawHighlight(graphics, 4473924);
                break;

            case 6:
                drawBackground(graphics);

                int bannerX = (screenWidth - imageI.getWidth()) / 2;
                int startY = 0;

                // 绘制顶部横幅
                if (imageI != null) {
                    graphics.drawImage(imageI, bannerX, 0, Graphics.LEFT | Graphics.TOP);
                    startY = imageI.getHeight();

                    if (badgeImage != null) {
                        // The badge's bottom sits 12 px above the banner's bottom edge, centred on
                        // the banner.
                        graphics.drawImage(badgeImage, bannerX + imageI.getWidth() / 2, startY - 12, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                // 向下平铺
                if (imageH != null) {
                    // Repeats imageH down to the screen bottom; imageH needs a nonzero height or
                    // this never ends.
                    while (startY < screenHeight) {
                        graphics.drawImage(imageH, bannerX, startY, Graphics.LEFT | Graphics.TOP);
                        startY += imageH.getHeight();
                    }
                }
                break;

            default:
                break;
        }

        // The pulse shows only while bit 0x01 of flags is set and fadeStep is 0. Setting dirty
        // inside forces the next frame to repaint; without it the pulse would freeze.
        if ((flags & 0x01) != 0 && fadeStep == 0) {
            int i7 = (int) System.currentTimeMillis();
            cy = fixedSin(i7) >> 5;
            dirty = true;
            // Pulse colour built from cy: red is (127*cy>>5)+128, green is 200*cy*cy>>10, blue is
            // 100*cy*cy*cy>>15. With cy = 32 that gives red 255, green 200, blue 100.
            drawFramedBox(graphics, -1, flashTop - 1, screenWidth + 2, flashBottom - flashTop + 1 + 1, (127 * cy >> 5) + 128 << 16 | 200 * cy * cy >> 10 << 8 | 100 * cy * cy * cy >> 15, 16777215);
        }

        // cx now holds the running y of each text line, starting at dragOffsetX.
        cx = dragOffsetX;

        // Only wrappedLines lines from scrollPos are drawn. allLines must hold at least scrollPos
        // + wrappedLines entries.
        for (cy = 0; cy < wrappedLines; ++cy) {
            curveIdx = font2.measureString(allLines[cy + scrollPos], allLines[cy + scrollPos].length());
            int a6 = (canvasRight + clipLeft - curveIdx) / 2;
            if (currentLevel != 75) {
            }
            System.out.println();

            int lineIdx = cy + scrollPos;
            // 奇数行左右错开
            if ((lineIdx & 1) != 0 && layoutType != 3) {
                lineIdx = a6 - getFadeWidth();
            } else {
                lineIdx = a6 + getFadeWidth();
            }

            int textWidth = curveIdx;
            int x = lineIdx;
            int y = cx;

            // Typewriter display: lines before lineIndex are drawn whole, the line at lineIndex
            // only up to charIndex (which must not exceed its length), and later lines not at all.
            if (animating) {
                if (cy + scrollPos < lineIndex) {
                    font2.drawString(graphics, allLines[cy + scrollPos], x, y, Graphics.LEFT | Graphics.TOP);
                } else if (cy + scrollPos == lineIndex) {
                    String pr = allLines[cy + scrollPos].substring(0, charIndex);
                    font2.drawString(graphics, pr, x, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // A segment's icon appears only on its first line, and that line's text moves
                // right by the icon width.
                curImage = frameImages[segmentOf(cy + scrollPos)];

                if (curImage != null && (cy + scrollPos == 0 || segmentOf(cy + scrollPos) != segmentOf(cy + scrollPos - 1))) {
                    graphics.drawImage(curImage, x, y, Graphics.LEFT | Graphics.TOP);
                    x += curImage.getWidth();
                }

                font2.drawString(graphics, allLines[cy + scrollPos], x, y, Graphics.LEFT | Graphics.TOP);
            }

            cx += lineHeight2;

            // For segment 1, with flag bits 0x0c set and lastKey -1, a bar the width of "W" is
            // drawn after the text at the next row's y. It is black, 3 px tall, with a white 1 px
            // inner line.
            if (segmentOf(cy + scrollPos) == 1 && (flags & 0x0c) != 0 && lastKey == -1) {
                int underlineWidth = font2.measureString("W", 1);
                graphics.setColor(0);
                graphics.fillRect(x + textWidth, cx, underlineWidth, 3);
                graphics.setColor(16777215);
                graphics.fillRect(x + textWidth + 1, cx + 1, underlineWidth - 2, 1);
            }
        }

        graphics.setColor(0);

        // Arrows show when lines are hidden above scrollPos or below the visible window.
        if (scrollPos > 0) {
            graphics.drawImage(arrowUpImage, (clipLeft + canvasRight) / 2, this.clipTop, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollPos + wrappedLines < lineTotal) {
            graphics.drawImage(arrowDownImage, (clipLeft + canvasRight) / 2, areaHeight - arrowUpImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        drawSoftKeys(graphics, getFadeHeight());
    }

    private void paintBanner(Graphics graphics) {
        int fadeWidth = getFadeWidth();
        // Banner content moves right by getFadeWidth() when active, left otherwise.
        int offsetX = fadeWidth * (active ? 1 : -1);
        // Without menu labels, bannerStart is drawn centred and the band is tiled out from its
        // edges. With labels, the band starts at the centre.
        boolean hasTravel = menuLabels == null;
        if (bannerStart != null && bandImage != null) {
            int drawX = offsetX + screenWidth / 2;
            int startX = drawX;
            int curX = 0;
            int gapWidth;
            if (hasTravel) {
                gapWidth = bannerStart.getWidth();
                drawX -= gapWidth / 2;
                startX = drawX;
                curX = gapWidth;
                graphics.drawImage(bannerStart, drawX, 10, Graphics.LEFT | Graphics.TOP);
            }
            // bandImage needs a nonzero width or these loops never end.
            while (startX + curX < screenWidth) {
                graphics.drawImage(bandImage, startX + curX, 10, Graphics.LEFT | Graphics.TOP);
                startX += bandImage.getWidth();
            }
            // The step comes before the draw, so the last tile covers x 0.
            while (drawX >= 0) {
                drawX -= bandImage.getWidth();
                graphics.drawImage(bandImage, drawX, 10, Graphics.LEFT | Graphics.TOP);
            }

            if (menuLabels != null) {
                // Labels are stacked and centred in the band: a 40 px band with 2 labels of 12
                // rows gives labelY 18.
                int labelY = 10 + (bandImage.getHeight() - menuLabels.length * font.rows) / 2;
                for (int i = 0; i < menuLabels.length; i++) {
                    int labelX = (screenWidth - font.measureString(menuLabels[i], menuLabels[i].length())) / 2;
                    // Keeps labels clear of the film roll drawn at the left edge.
                    if (filmRollImage != null && labelX < filmRollImage.getWidth() + 1) {
                        labelX = filmRollImage.getWidth() + 1;
                    }
                    font.drawString(graphics, menuLabels[i], labelX + offsetX, labelY, Graphics.LEFT | Graphics.TOP);
                    labelY += font.rows;
                }
            }

            if (filmRollImage != null) {
                graphics.drawImage(filmRollImage, 0, 10 + bandImage.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    public final void paintFooter(Graphics graphics) {
        // Redrawn only when changed is set; the flag is cleared only after the whole footer is
        // drawn.
        if (!changed) {
            return;
        }
        int drawX = 0;
        graphics.setColor(0);
        while (drawX < screenWidth) {
            graphics.drawImage(backgroundImage, drawX, screenHeight - getBottomY(), 20);
            drawX += backgroundImage.getWidth();
        }

        if (dataName != null) {
            TiledFont font3 = this.font3;
            int y = screenHeight - getBottomY();
            int x = 0;
            if (clockImage != null) {
                graphics.drawImage(clockImage, 0, y, Graphics.TOP | Graphics.LEFT);
                x = 0 + clockImage.getWidth();
            }
            font3.drawString(graphics, dataName, x, y, 0);
        }

        if (centerText != null) {
            TiledFont font3 = this.font3;
            int y = screenHeight - getBottomY();
            font3.drawString(graphics, centerText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }

        if (fileName != null) {
            TiledFont font3 = this.font3;
            int textWidth = font3.measureString(fileName, fileName.length());
            // fileName is right-aligned, with cursorIcon placed to its left.
            int x = screenWidth - textWidth;
            int y = screenHeight - getBottomY();
            font3.drawString(graphics, fileName, x, y, Graphics.TOP | Graphics.LEFT);
            if (cursorIcon != null) {
                graphics.drawImage(cursorIcon, x - cursorIcon.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawSoftKeys(graphics, 0);
        changed = false;
    }

    public final void paintTiles(Graphics graphics) {
        if (currentFont == null || !isOverlayVisible()) {
            return;
        }

        // The clip is saved for restoring at the end; the clipRect calls below only narrow it.
        int ox = graphics.getClipX();
        int oy = graphics.getClipY();
        int ow = graphics.getClipWidth();
        int oh = graphics.getClipHeight();

        graphics.clipRect(
                dragStartX - cameraX2,
                boundsTop + centerX - cameraY2,
                boundsWidth,
                boundsHeight
        );

        graphics.setColor(0xFFFFFF);
        currentFont.drawGlyph(graphics, cameraY - cameraX2, cameraX + centerX - cameraY2, getCurrentRow(), 0);

        TiledFont map = currentMap;
        // This clipRect intersects with the first one, so tiles appear only where the glyph
        // rectangle and the bounds overlap.
        graphics.clipRect(
                cameraY - cameraX2,
                cameraX + centerX - cameraY2,
                currentFont.pixelWidth,
                currentFont.clipDepth
        );

        int offsetY = this.centerX;
        int viewX = this.cameraX2;
        int viewY = this.cameraY2;
        int firstLayer = layerStart;
        int lastLayer = layerEnd;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // 裁剪区左上角对应的地图坐标
        int worldY = viewY + clipY - offsetY;
        int worldX = viewX + clipX;
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // Never reads past the last layer, even when layerEnd is larger.
        if (lastLayer > map.layers.length) {
            lastLayer = map.layers.length;
        }

        int startCol;
        int startX;
        // A positive offset starts at the tile holding the clip corner, drawn shifted left by the
        // remainder: worldX 50 with tile width 16 gives column 3 at -2. A zero or negative offset
        // starts at column 0, moved right by -worldX.
        if (worldX > 0) {
            startCol = worldX / map.tileWidth;
            startX = -worldX % map.tileWidth;
        } else {
            startX = -worldX;
            startCol = 0;
        }

        int row;
        int startY;
        if (worldY > 0) {
            row = worldY / map.tileHeight;
            startY = -worldY % map.tileHeight;
        } else {
            startY = -worldY;
            row = 0;
        }

        int bottom = clipY + clipH;
        int right = clipX + clipW;

        for (int ty = startY + clipY; ty < bottom; ty += map.tileHeight) {
            int col = startCol;
            for (int tx = startX + clipX; tx < right; tx += map.tileWidth) {
                for (int layer = firstLayer; layer < lastLayer; ++layer) {
                    if (map.layers[layer] != null) {
                        int tileId = map.layers[layer].cellAt(col, row);
                        // Cell value 0 means empty; other values are the glyph index + 1.
                        if (tileId > 0) {
                            // layerSheets maps each layer to its sprite sheet.
                            TiledFont sheet = map.spriteSheets[map.layerSheets[layer]];
                            sheet.drawGlyph(graphics, tx, ty, tileId - 1, 0);
                        }
                    }
                }
                col++;
            }
            row++;
        }

        graphics.setClip(ox, oy, ow, oh);
    }

    public final void paintMapView(Graphics graphics) {
        // A cell is visible if its tile rectangle, in screen coordinates, lies within the map size
        // and overlaps one of the map's clipDepth rectangles. cellTypes is used as the column and
        // cellOwners as the row. flagArray must be at least cellFilled.length long.
        for (int j2 = 0, length = cellFilled.length; j2 < length; ++j2) {
            int b2 = cellTypes[j2];
            int b3 = cellOwners[j2];

            int tw = currentMap.tileWidth;
            int th = currentMap.tileHeight;

            boolean[] visible = flagArray;
            TiledFont map = currentMap;

            int tileX = b2 * tw;
            int sx = tileX - cameraX2;
            int ex = tileX + tw;

            int tileY = b3 * th;
            int sy = tileY - cameraY2;
            int ey = tileY + th;

            int right = ex - cameraX2;
            int bottom = ey - cameraY2;

            boolean inView = false;

            // 格子在屏幕内且与任一区域相交时才绘制
            if (right >= 0 && sx < map.width && bottom >= 0 && sy < map.height) {
                int r = 0;
                while (r < map.clipDepth) {
                    // Strict comparisons, so a rectangle that only touches the cell edge does not
                    // count.
                    if (map.clipLefts[r] < right && map.clipRights[r] > sx && map.values[r] < bottom && map.clipBottoms[r] > sy) {
                        inView = true;
                        break;
                    }
                    ++r;
                }
            }

            visible[j2] = inView;
        }

        int bottomY = getBottomY();
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();

        drawTitle(graphics);
        drawBody(graphics);
        drawEntities(graphics, 0, centerX);
        drawStatus(graphics);
        drawFooter(graphics);

        graphics.setClip(oldX, oldY, oldW, oldH);
        graphics.setColor(0xFFFFFF);

        // White band above the bottom area. With screenHeight 208 and bottomY 20, playTop is 92
        // and the band is 4 px; an odd remainder makes it 5 px.
        int playTop = (screenHeight - 4 - bottomY) / 2;
        graphics.fillRect(0, playTop, screenWidth, screenHeight - bottomY - 2 * playTop);

        setClipRegion(graphics, 0, 0);

        TiledFont[] sheets = objectSheets;
        int[] sheetMap = pixelOffsets;

        currentMap.paintMap(graphics, 0, 0, cameraX2, cameraY2);

        // byteGrid entries line up with flagArray, cellTypes and cellOwners. Only cells marked
        // visible above are drawn.
        for (int i3 = 0, n = byteGrid.length; i3 < n; ++i3) {
            if (flagArray[i3]) {
                int x = cellTypes[i3];
                int y = cellOwners[i3];

                byte[] row = byteGrid[i3];

                int drawX = x * currentMap.tileWidth - cameraX2;
                int drawY = y * currentMap.tileHeight - cameraY2;

                int j3 = 0;
                while (j3 < row.length) {
                    // Masked to 0..255. 0 means empty; other values are the glyph index + 1.
                    // sheetMap picks the sheet for each byte position.
                    int g = row[j3] & 0xFF;
                    if (g != 0) {
                        sheets[sheetMap[j3]].drawGlyph(graphics, drawX, drawY, g - 1, 0);
                    }
                    ++j3;
                }
            }
        }

        drawEntities(graphics, 0, 0);
        drawCursor(graphics, cursorTileX - cameraX2, baseX2 - cameraY2);

        fillOutsideArea(graphics, 0, 0, 0);
        drawText(graphics, 0, 0 - centerX);
        // The clip is restored before the footer so the map clip does not cut it.
        graphics.setClip(oldX, oldY, oldW, oldH);
        resetWidth();
        paintFooter(graphics);
    }

    protected final void paintScene(Graphics graphics) {
        int ox = graphics.getClipX();
        int oy = graphics.getClipY();
        int ow = graphics.getClipWidth();
        int oh = graphics.getClipHeight();

        drawTitle(graphics);
        drawBody(graphics);
        paintTiles(graphics);
        drawStatus(graphics);
        drawText(graphics, 0, 0);

        if (bossPhase > 0) {
            TiledFont font3 = this.font3;
            // Centred on the full width, so the left edge stays put as the text shortens.
            int boxWidth = font3.measureChars(bannerChars, 0, bannerChars.length);
            int startX = (screenWidth - boxWidth) / 2;
            // 横幅文字随时间逐渐缩短
            int progress = bannerChars.length * bossPhase / 3000;
            int visibleLen = bannerChars.length - progress;

            font3.drawChars(
                    graphics,
                    bannerChars,
                    0,
                    visibleLen,
                    startX,
                    screenHeight / 2,
                    Graphics.BOTTOM | Graphics.LEFT
            );
        }

        drawFooter(graphics);

        graphics.setClip(ox, oy, ow, oh);
        resetWidth();
        paintFooter(graphics);

        int x = 0;
        int baseY = screenHeight - bottomFont.clipDepth - getBaseline();

        for (int i = 0; i < bitmapFlags.length; i++) {
            int frameId;
            // Slot frame: 1 when flagged, otherwise 2 before heightValue, 3 at heightValue and 0
            // after.
            if (bitmapFlags[i] == 1) {
                frameId = 1;
            } else if (i < heightValue) {
                frameId = 2;
            } else if (i > heightValue) {
                frameId = 0;
            } else {
                frameId = 3;
            }

            bottomFont.drawGlyph(graphics, x, baseY, frameId, 0);
            x += bottomFont.pixelWidth;
        }
    }
}
