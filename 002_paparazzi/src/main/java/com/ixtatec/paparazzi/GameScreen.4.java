/*
 * Draws a tile-based game screen onto a fixed 128-pixel-wide canvas: a header strip, a scrolled
 * map view built from SpriteSheet layers, object glyphs placed through parallel byte arrays, and a
 * bottom status bar. The paint methods paintGame, paintWorld and paintMenu each save the caller's
 * clip, draw their pieces in a set order so later ones overlay earlier ones, restore the clip and
 * end with drawStatusBar, which repaints only while changed is set. The scroll offsets sX and sY
 * are shared by all drawing: centerViewOn eases them toward an aim point inside the map, and
 * loadMap builds a new map panel and paints the cells around them. markTiles finds map cells whose
 * tiles occur in given codec rows, clears them, repaints them and passes their pixel bounds to
 * setRegion.
 */
package com.ixtatec.paparazzi;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Volatile, so a write made on one thread is seen by any other thread that reads it, such as
     * the one running this Runnable.
     */
    volatile boolean running;
    volatile int pauseState;
    private static final int cellTable[][];
    private static final int edgeTable[][];
    private static final String captionTexts[];
    private static final String headerCaptions[];
    private static final String hints[];
    private static final int indexTable[];
    private static final String errorTexts[];
    private static final String errorTitles[];
    private static int levelWidths[];
    private static int levelHeights[];
    private Vector commands;
    private int anim;
    /**
     * One entry per object: paintWorld sets it when the object's cell overlaps the view and at
     * least one of canvasPanel's clip rectangles, and drawSprites draws only flagged objects.
     */
    private boolean flagArray[];
    private char titleLines[][];
    private char titleChars[];
    private int anchorX[];
    private int anchorY[];
    private String itemNames[];
    private int cellGrid[][];
    private int curveX[];
    private int textX;
    private SpriteSheet mapB;
    private int textY;
    private int offsetY;
    private int pathX[];
    private int pathY[];
    private int lastTick;
    private boolean isInverted;
    private int regionX;
    private int minRow;
    private int selectedRow;
    private int lastLayer;
    private int regionY;
    private int firstLayer;
    private int cursorY2;
    private int regionHeight;
    private int regionWidth;
    private int cursorX;
    private int titleCharCount;
    public SpriteSheet sprites[];
    public SpriteSheet cursorSprites[];
    public SpriteSheet canvasPanel;
    public int indexes[];
    public SpriteSheet focusButton;
    public String title;
    public String menuItems[];
    public String statusText;
    public int posY;
    public int aimY;
    public int aimX;
    public int bodyY;
    public int sX;
    public int sY;
    char glyphRows[][];
    char captionChars[];
    /**
     * drawStatusBar repaints the bottom bar only while this is true and clears it afterwards, so
     * it must be set again to force another repaint.
     */
    boolean changed;
    Image backImage;
    SpriteSheet codec;
    byte buttonStates[];
    /**
     * For each object, one byte per layer slot j; a nonzero byte is a frame number plus one, drawn
     * with cursorSprites[indexes[j]].
     */
    byte frameBytes[][];
    String languageCodes[];
    Image dollarIcon;
    SpriteSheet counterFont;
    int anchorUp;
    int animD;
    int cameraX;
    int cameraY;
    int overlayFrame;
    Image clockIcon;
    String statusLeft;
    SpriteSheet currentSprite;
    /**
     * bytesD, bytesE and bytesF are parallel per-object arrays holding column, row, and
     * checkSprite frame plus one (0 draws nothing).
     */
    byte bytesD[];
    Image arrowImage;
    String footerText;
    SpriteSheet baseSprite;
    byte bytesE[];
    String headerText;
    SpriteSheet mapF;
    byte bytesF[];
    Image filmrollImage;
    /**
     * The header band is refilled and redrawn only while this is set; paintGame clears it once
     * done.
     */
    boolean headerDirty;
    Image headerIcon;
    /**
     * In paintMenu the caption shrinks as this grows: with 12 caption chars and ammo 1500, 12 -
     * 12*1500/3000 = 6 chars are drawn, and at 3000 none are.
     */
    int ammo;
    SpriteSheet checkSprite;
    Image headerStart;
    Image backgroundTile;
    int slotValues[];
    String buttonLabels2[];
    int stepCount;
    int cursorRow;

    private void drawHeader(Graphics g)
    {
        // The header slides sideways by computeHeightA() pixels, to the right when isInverted and
        // to the left otherwise.
        int height = computeHeightA();
        int direction = !isInverted ? -1 : 1;
        int offsetX = height * direction;
        boolean hasNoItems = itemNames == null;
        if(headerStart != null && headerIcon != null)
        {
            int startX = 64 + offsetX;
            int startWidth = 0;
            int effectiveWidth;
            // The start image is drawn only when there are no item names, centred on x 64; its
            // width then shifts where the rightward tiling starts.
            if(hasNoItems)
            {
                effectiveWidth = headerStart.getWidth();
                startX -= effectiveWidth / 2;
                g.drawImage(headerStart, startX, 2, 20);
                startWidth = effectiveWidth;
            }
            // Tiles headerIcon rightward from the end of the start image until the 128-pixel edge
            // is covered.
            effectiveWidth = startX + startWidth;
            while(effectiveWidth < 128)
            {
                g.drawImage(headerIcon, effectiveWidth, 2, 20);
                effectiveWidth += headerIcon.getWidth();
            }

            effectiveWidth = startX;
            // Tests before stepping left, so the last tile drawn can start at a negative x and
            // still covers the left edge.
            while(effectiveWidth >= 0)
            {
                effectiveWidth -= headerIcon.getWidth();
                g.drawImage(headerIcon, effectiveWidth, 2, 20);
            }

            if(itemNames != null)
            {
                // Centres the text block in the icon's height, using mapB.cellWidth as the line
                // height: icon 20 high, 2 lines of 8 gives y = 2 + (20 - 16) / 2 = 4.
                int y = 2 + (headerIcon.getHeight() - itemNames.length * mapB.cellWidth) / 2;
                int line;
                for(line = 0; line < itemNames.length; ++line)
                {
                    int xPos = (128 - mapB.measureString(itemNames[line], itemNames[line].length())) / 2;
                    // Centred lines are pushed right so they never start under the filmroll image,
                    // leaving a 1-pixel gap.
                    if(filmrollImage != null && xPos < filmrollImage.getWidth() + 1)
                    {
                        xPos = filmrollImage.getWidth() + 1;
                    }

                    mapB.drawString(g, itemNames[line], xPos + offsetX, y, 20);
                    y += mapB.cellWidth;
                }
            }

            if(filmrollImage != null)
            {
                // Anchor 6 is LEFT|VCENTER, so the filmroll sits at the left edge, vertically
                // centred on the header icon.
                g.drawImage(filmrollImage, 0, 2 + headerIcon.getHeight() / 2, 6);
            }
        }

    }

    public final void drawStatusBar(Graphics g)
    {
        // Nothing is drawn unless changed was set since the last repaint.
        if(changed)
        {
            g.setColor(0);
            int x = 0;
            while(x < 128)
            {
                // The bar's top edge is 128 minus getScrollLimit(); backImage is tiled across the
                // full width there before the texts are drawn over it.
                g.drawImage(backImage, x, 128 - getScrollLimit(), 20);
                x += backImage.getWidth();
            }

            if(statusLeft != null)
            {
                int x2 = 0;
                SpriteSheet font = focusButton;
                int y = 128 - getScrollLimit();
                if(clockIcon != null)
                {
                    g.drawImage(clockIcon, 0, y, 20);
                    // With a clock icon, the left text starts right after the icon instead of at x
                    // 0.
                    x2 = 0 + clockIcon.getWidth();
                }

                font.drawString(g, statusLeft, x2, y, 0);
            }

            if(footerText != null)
            {
                SpriteSheet font = focusButton;
                int y = 128 - getScrollLimit();
                font.drawString(g, footerText, 64, y, 17);
            }

            if(headerText != null)
            {
                SpriteSheet font = focusButton;
                // Right-aligns headerText by starting it at 128 minus its measured width; the
                // dollar icon is then placed directly to its left.
                int textLeft = 128 - font.measureString(headerText, headerText.length());
                SpriteSheet textFont = font;
                int y = 128 - getScrollLimit();
                textFont.drawString(g, headerText, textLeft, y, 20);
                if(dollarIcon != null)
                {
                    g.drawImage(dollarIcon, textLeft - dollarIcon.getWidth(), y, 20);
                }
            }

            drawCaptions(g, 0);
            // Cleared last, so a repaint that fails part way leaves the flag set and the bar is
            // drawn again next time.
            changed = false;
        }
    }

    protected final void paintGame(Graphics g)
    {
        // The caller's clip is saved here and restored at the end, since the header step narrows
        // it to the top band of height animD.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, 128, animD);
        if(headerDirty)
        {
            g.setColor(15920859);
            // The band is filled one line short of animD, and that last row is drawn as a separate
            // one-pixel black line below the title.
            g.fillRect(0, 0, 128, animD - 1);
            SpriteSheet.drawTextLines(g, baseSprite, titleLines, 0, 2, 14, 0, 0);
            g.setColor(0);
            g.fillRect(0, animD - 1, 128, 1);
            headerDirty = false;
        }

        paintFooter(g);
        // The layers are drawn in this order so later ones overlay earlier ones: footer, HUD, tile
        // layer, arrow, content, body, selection.
        if(!isUnderLimit())
        {
            paintHud(g);
            drawTileLayer(g);
            if(arrowImage != null)
            {
                // The arrow is placed by map coordinates turned into screen coordinates by
                // subtracting the scroll and adding bodyY.
                g.drawImage(arrowImage, cameraX - sX, cameraY - sY + bodyY, 0);
            }

            paintContent(g);
            paintBody(g);
            paintSelection(g, 0);
        }

        if(isBelowLimit())
        {
            if(isUnderLimit())
            {
                g.setColor(16777215);
                g.fillRect(0, bodyY, canvasPanel.viewWidth, canvasPanel.viewHeight);
            }
            else
            {
                // Anchor 3 centres bgImage on the point from getHalfHeight() and slideOffset(),
                // and the optional mapF glyph on the same point.
                int x = getHalfHeight();
                int y = slideOffset();
                g.drawImage(SpriteSheet.bgImage, x, y, 3);
                if(mapF != null)
                {
                    mapF.drawGlyph(g, x, y, overlayFrame, 3);
                }

                if(glyphRows != null)
                {
                    SpriteSheet font = focusButton;
                    int textHeight = SpriteSheet.measureLines(font, glyphRows, 0, glyphRows.length);
                    // Text is centred horizontally and placed a third of the spare height down:
                    // viewHeight 90, text 30 high gives bodyY + 20.
                    SpriteSheet.drawTextLines(g, font, glyphRows, 0, glyphRows.length, 0 + canvasPanel.viewWidth / 2, bodyY + (canvasPanel.viewHeight - textHeight) / 3, 1);
                }
            }
        }

        // The caller's clip is back in place before the status bar, so the bar is not limited to
        // the header band.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        resetScore();
        drawStatusBar(g);
    }

    public final void paintWorld(Graphics g)
    {
        int count = bytesF.length;
        int i;
        // First pass: turns each object's cell into a screen rectangle and flags it only if it
        // lies inside the view and crosses one of canvasPanel's clip rectangles; col 3, cellWidth
        // 16, sX 40 spans x 8 to 24.
        for(i = 0; i < count; ++i)
        {
            byte col = bytesD[i];
            byte row = bytesE[i];
            int cellWidth = this.canvasPanel.cellWidth;
            int cellHeight = this.canvasPanel.cellHeight;
            boolean[] flagArray = this.flagArray;
            SpriteSheet canvasPanel = this.canvasPanel;
            int xStart = col * cellWidth - sX;
            int xEnd = col * cellWidth + cellWidth - sX;
            int yStart = row * cellHeight - sY;
            int yEnd = row * cellHeight + cellHeight - sY;
            boolean inRect = false;
            if(xEnd >= 0 && xStart < canvasPanel.viewWidth)
            {
                if(yEnd >= 0 && yStart < canvasPanel.viewHeight)
                {
                    for(int j = 0; j < canvasPanel.clipCount; ++j)
                    {
                        if(canvasPanel.clipX[j] < xEnd && canvasPanel.clipX2[j] > xStart && canvasPanel.clipY[j] < yEnd && canvasPanel.clipY2[j] > yStart)
                        {
                            inRect = true;
                            break;
                        }
                    }
                }
            }

            flagArray[i] = inRect;
        }

        int scrollLimit = getScrollLimit();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        paintFooter(g);
        paintHud(g);
        this.drawSprites(g, 0, bodyY);
        paintContent(g);
        this.paintBody(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(16777215);
        // Centres a white band vertically above the status bar; its height is 124 - scrollLimit
        // rounded down to even, subtracted from 128 - scrollLimit, so 4 or 5 pixels (scrollLimit
        // 20 gives top 52, height 4).
        int top = (124 - scrollLimit) / 2;
        g.fillRect(0, top, 128, 128 - scrollLimit - (top << 1));
        this.setClipRegion(g, 0);
        SpriteSheet[] cursorSprites = this.cursorSprites;
        int[] indexes = this.indexes;
        // The map is rendered first so the frames and sprites drawn next appear on top of it.
        this.canvasPanel.renderMap(g, 0, 0, sX, sY);
        for(i = 0; i < frameBytes.length; ++i)
        {
            if(flagArray[i])
            {
                byte col = bytesD[i];
                byte row = bytesE[i];
                byte[] frames = this.frameBytes[i];
                int x = col * this.canvasPanel.cellWidth - sX;
                int y = row * this.canvasPanel.cellHeight - sY;
                for(int j = 0; j < frames.length; ++j)
                {
                    if(frames[j] != 0)
                    {
                        // Frames are stored plus one and masked with 255 to read the byte
                        // unsigned, so 0 means an empty slot and 255 reaches frame 254.
                        cursorSprites[indexes[j]].drawGlyph(g, x, y, (frames[j] & 255) - 1, 0);
                    }
                }
            }
        }

        // Drawn again with no body offset after the map, so the object glyphs also show over the
        // freshly rendered tiles.
        this.drawSprites(g, 0, 0);
        this.paintInfo(g, aimX - sX, aimY - sY);
        this.drawBorders(g, 0, 0);
        paintSelection(g, 0 - bodyY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.resetScore();
        this.drawStatusBar(g);
    }

    protected final void paintMenu(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        paintFooter(g);
        paintHud(g);
        drawTileLayer(g);
        paintContent(g);
        this.paintSelection(g, 0);
        if(ammo > 0)
        {
            SpriteSheet font = focusButton;
            int space = 128 - font.measureChars(captionChars, 0, captionChars.length);
            font.drawChars(g, captionChars, 0, captionChars.length - captionChars.length * ammo / 3000, space / 2, 64, 36);
        }

        paintBody(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        resetScore();
        drawStatusBar(g);
        // The button row sits above the caption line, counterFont.clipCount pixels tall, with each
        // button counterFont.visibleCols wide.
        int y = 128 - counterFont.clipCount - getLineCount();
        int x = 0;
        for(int i = 0; i < buttonStates.length; ++i)
        {
            // State 1 shows frame 1; otherwise buttons before cursorRow show 2, the one at
            // cursorRow shows 3 and later ones 0: with cursorRow 2 that gives 2, 2, 3, 0.
            int frame = buttonStates[i] == 1 ? 1 : i <= cursorRow ?
                    i != cursorRow ? 2 : 3 : 0;
            counterFont.drawGlyph(g, x, y, frame, 0);
            x += counterFont.visibleCols;
        }

    }

    // Redraws the map layers inside the area covered by the current sprite.
    public final void drawTileLayer(Graphics g)
    {
        // Returns when there is no current sprite or the index is out of range, leaving the clip
        // untouched.
        if(currentSprite == null || !isIndexInRange())
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Intersects with the region rectangle in screen coordinates, so the sprite and the tiles
        // stay inside it.
        g.clipRect(regionX - this.sX, regionY + this.bodyY - this.sY, regionWidth, regionHeight);
        g.setColor(16777215);
        currentSprite.drawGlyph(g, cursorX - this.sX, cursorY2 + this.bodyY - this.sY, getAnimFrame(), 0);
        SpriteSheet canvasPanel = this.canvasPanel;
        // Narrows the clip to the sprite's box; the layers drawn next cover the sprite only there,
        // so layers firstLayer to lastLayer appear in front of it.
        g.clipRect(cursorX - this.sX, cursorY2 + this.bodyY - this.sY, currentSprite.visibleCols, currentSprite.clipCount);
        int bodyY = this.bodyY;
        int sX = this.sX;
        int sY = this.sY;
        int firstLayer = this.firstLayer;
        int lastLayer = this.lastLayer;
        int innerClipX = g.getClipX();
        int innerClipY = g.getClipY();
        int innerClipWidth = g.getClipWidth();
        // Converts the clip's top-left corner from screen to map pixel coordinates by adding the
        // scroll and removing bodyY.
        int mapY = sY + innerClipY - bodyY;
        int mapX = sX + innerClipX;
        int innerClipHeight = g.getClipHeight();
        // Caps the layer range at the number of layers so a large lastLayer cannot index past the
        // array.
        if(lastLayer > canvasPanel.layers.length)
        {
            lastLayer = canvasPanel.layers.length;
        }
        int startCol;
        int cellOffsetX;
        // Finds the first column and how far its tile starts left of the clip: mapX 37 with
        // cellWidth 16 gives column 2 and offset -5; when mapX is 0 or less the map starts -mapX
        // pixels inside.
        if(mapX > 0)
        {
            startCol = mapX / canvasPanel.cellWidth;
            cellOffsetX = -mapX % canvasPanel.cellWidth;
        }
        else
        {
            cellOffsetX = -mapX;
            startCol = 0;
        }
        int row;
        int cellOffsetY;
        if(mapY > 0)
        {
            row = mapY / canvasPanel.cellHeight;
            cellOffsetY = -mapY % canvasPanel.cellHeight;
        }
        else
        {
            cellOffsetY = -mapY;
            row = 0;
        }
        int right = innerClipX + innerClipWidth;
        int startX = cellOffsetX + innerClipX;
        int bottom = innerClipY + innerClipHeight;
        for(int y = cellOffsetY + innerClipY; y < bottom; y += canvasPanel.cellHeight)
        {
            int col = startCol;
            for(int x = startX; x < right; x += canvasPanel.cellWidth)
            {
                for(int layer = firstLayer; layer < lastLayer; ++layer)
                {
                    if(canvasPanel.layers[layer] != null)
                    {
                        int tile = canvasPanel.layers[layer].getTileValue(col, row);
                        // Tile values are one-based: 0 is an empty cell, and value n draws glyph n
                        // - 1 from the sheet chosen by sheetIndexes for that layer.
                        if(tile > 0)
                        {
                            canvasPanel.sheets[canvasPanel.sheetIndexes[layer]].drawGlyph(g, x, y, tile - 1, 0);
                        }
                    }
                }
                ++col;
            }
            ++row;
        }
        // Restores the caller's clip, undoing both clipRect calls above.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final void markTiles(byte[] bytes, int from, int to)
    {
        // Tile values index a 256-entry table, so every codec tile value must be between 0 and
        // 255.
        boolean[] flags = new boolean[256];
        int codecWidth = codec.mapWidth;
        // Marks every tile value found in the codec rows listed in bytes[from] to bytes[to - 1].
        for(; from < to; ++from)
        {
            byte row = bytes[from];
            int col = 0;
            while(col < codecWidth)
            {
                flags[codec.getTileValue(col, row)] = true;
                ++col;
            }

        }

        // Value 0 is unmarked so empty cells never match.
        flags[0] = false;
        int[] indexes = this.indexes;
        int i = 0;
        while(i < indexes.length)
        {
            // Only sheets whose entry in indexes is 0 are scanned; rows are counted by
            // sprite.cellWidth and columns by mapWidth.
            if(indexes[i] == 0)
            {
                SpriteSheet sprite = sprites[i];
                int columns = sprite.mapWidth;
                int rows = sprite.cellWidth;
                int row = 0;
                while(row != rows)
                {
                    int col = 0;
                    while(col != columns)
                    {
                        if(flags[sprite.getTileValue(col, row)])
                        {
                            if(col >= 0 && row >= 0 && col < sprite.mapWidth && row < sprite.cellWidth)
                            {
                                sprite.pageIndexes[col + row * sprite.mapWidth] = 0;
                            }

                            int cellWidth = canvasPanel.cellWidth;
                            int cellHeight = canvasPanel.cellHeight;
                            canvasPanel.paintCell(col, row);
                            // Passes the cell's pixel bounds: column 2, row 1 with 16x16 cells
                            // gives 32, 16, 48, 32.
                            setRegion(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
                        }

                        ++col;
                    }

                    ++row;
                }
            }

            ++i;
        }

    }

    public final void scrollText(String text, int top, int bottom)
    {
        this.clearPending();
        this.titleChars = text.toCharArray();
        this.titleCharCount = 1000;
        // The text starts at the view size, then is pulled left so its measured width fits and up
        // so one line still fits above the view bottom.
        this.textX = this.getViewWidth();
        this.textY = this.getViewHeight();
        SpriteSheet font = this.focusButton;
        int textWidth = font.measureChars(this.titleChars, 0, this.titleChars.length);
        int lineHeight = font.cellWidth;
        int maxX = 0 + this.canvasPanel.viewWidth - textWidth;
        int viewBottom = this.bodyY + this.canvasPanel.viewHeight;
        this.textX = Math.min(this.textX, maxX);
        this.textY = Math.min(this.textY, viewBottom - lineHeight);
        int above = Math.min(this.textY, top - lineHeight);
        int below = Math.max(this.textY, bottom);
        if(above >= 0 || below < viewBottom - lineHeight)
        {
            if(above >= 0 && this.textY - above < below - this.textY)
            {
                this.textY = above;
            }
            else
            {
                this.textY = below;
            }
        }

        // Stored in map coordinates by adding the scroll, so the text stays with the map when it
        // scrolls.
        this.textX += this.sX;
        this.textY += this.sY;
    }

    public final void centerViewOn(int x, int y)
    {
        this.aimX = x;
        this.aimY = y;
        // The aim is clamped to x 0 through mapWidth - offsetY - 1 and y minRow through mapHeight
        // - 1.
        if(this.aimX < 0)
        {
            this.aimX = 0;
        }

        if(this.aimY < this.minRow)
        {
            this.aimY = this.minRow;
        }

        if(this.aimX >= this.canvasPanel.mapWidth - this.offsetY)
        {
            this.aimX = this.canvasPanel.mapWidth - this.offsetY - 1;
        }

        if(this.aimY >= this.canvasPanel.mapHeight)
        {
            this.aimY = this.canvasPanel.mapHeight - 1;
        }

        // Maps the aim linearly onto scroll values from -margin to mapWidth - viewWidth + margin:
        // map 400, view 120 gives margin 20, span 320, and aim 200 gives 200 * 320 / 400 - 20 =
        // 140.
        int marginX = this.canvasPanel.viewWidth / 6;
        int marginY = this.canvasPanel.viewHeight / 6;
        int targetX = this.aimX * (this.canvasPanel.mapWidth - this.canvasPanel.viewWidth + (marginX << 1)) / this.canvasPanel.mapWidth - marginX;
        int targetY = this.aimY * (this.canvasPanel.mapHeight - this.canvasPanel.viewHeight + (marginY << 1)) / this.canvasPanel.mapHeight - marginY;
        // Moves a quarter of the remaining distance per call; integer division leaves the view
        // still once it is within 3 pixels of the target.
        int stepX = (targetX - this.sX) / 4;
        int stepY = (targetY - this.sY) / 4;
        int newX = this.sX + stepX;
        int newY = this.sY + stepY;
        if(this.canvasPanel.mapWidth >= this.canvasPanel.viewWidth)
        {
            if(newX < 0)
            {
                newX = 0;
            }

            if(newX >= this.canvasPanel.mapWidth - this.canvasPanel.viewWidth)
            {
                newX = this.canvasPanel.mapWidth - this.canvasPanel.viewWidth;
            }
        }
        else
        {
            // A map narrower than the view is centred with a negative scroll: view 128, map 96
            // gives -16.
            newX = -(this.canvasPanel.viewWidth - this.canvasPanel.mapWidth) / 2;
        }

        if(this.canvasPanel.mapHeight >= this.canvasPanel.viewHeight)
        {
            if(newY < 0)
            {
                newY = 0;
            }

            if(newY >= this.canvasPanel.mapHeight - this.canvasPanel.viewHeight)
            {
                newY = this.canvasPanel.mapHeight - this.canvasPanel.viewHeight;
            }
        }
        else
        {
            newY = -(this.canvasPanel.viewHeight - this.canvasPanel.mapHeight) / 2;
        }

        this.setViewSize(newX, newY);
    }

    public final void drawCaptions(Graphics g, int extraY)
    {
        SpriteSheet font = focusButton;
        // Captions sit getLineCount() pixels above the bottom, moved by extraY; the title starts
        // at x 2.
        int y = 128 - getLineCount() + extraY;
        if(title != null)
        {
            font.drawString(g, title, 2, y, 20);
        }

        if(statusText != null)
        {
            font.drawString(g, statusText, 126, y, 24);
        }
    }

    private void drawBackground(Graphics g)
    {
        // Tiles the image column by column over the full 128x128 area, drawing nothing when there
        // is no tile.
        if(backgroundTile != null)
        {
            int x = 0;
            while(x < 128)
            {
                int y = 0;
                while(y < 128)
                {
                    g.drawImage(backgroundTile, x, y, 20);
                    y += backgroundTile.getHeight();
                }

                x += backgroundTile.getWidth();
            }
        }

    }

    public final void drawBorders(Graphics g, int baseY, int extraY)
    {
        g.setColor(0);
        // Blacks out view areas outside the map: a negative sX leaves a left strip of -sX pixels.
        if(sX < 0)
        {
            g.fillRect(0, baseY - sY, -sX, canvasPanel.mapHeight);
        }

        // Right gap is the view width minus the map's right edge on screen: view 128, map 96, sX
        // -16 gives 16.
        int gap = canvasPanel.viewWidth - (-sX + canvasPanel.mapWidth);
        if(gap > 0)
        {
            g.fillRect(0 + canvasPanel.viewWidth - gap, baseY - sY, gap, canvasPanel.mapHeight);
        }

        if(sY < 0)
        {
            g.fillRect(0, baseY, canvasPanel.viewWidth, -sY);
        }

        gap = canvasPanel.viewHeight - (-sY + canvasPanel.mapHeight);
        if(gap > 0)
        {
            g.fillRect(0, baseY + canvasPanel.viewHeight - gap, canvasPanel.viewWidth, gap);
        }

    }

    private final void drawSprites(Graphics g, int extraY, int baseY)
    {
        int i;
        int count = bytesF.length;
        for(i = 0; i < count; ++i)
        {
            // Depends on flagArray from paintWorld's first pass; objects not flagged there are
            // skipped even with a frame set.
            if(bytesF[i] != 0 && flagArray[i])
            {
                byte col = bytesD[i];
                byte row = bytesE[i];
                int x = col * canvasPanel.cellWidth - sX;
                // baseY moves the glyphs down, such as by bodyY when drawn under the body.
                int y = row * canvasPanel.cellHeight + baseY - sY;
                checkSprite.drawGlyph(g, x, y, bytesF[i] - 1, 0);
            }
        }

    }

    public final void loadMap(int level, int bodyY, int stage, int mapId)
    {
        // The old panel is dropped and collected before the new one is built, so both are not held
        // at once.
        this.canvasPanel = null;
        System.gc();
        this.bodyY = bodyY;
        this.canvasPanel = new SpriteSheet(cursorSprites, sprites, indexes, mapId);
        SpriteSheet map = this.canvasPanel;
        int sX = this.sX;
        int sY = this.sY;
        // The origin cell comes from the scroll: sX 50 with 16-pixel cells gives column 3, and
        // visibleCols by visibleRows cells are painted from there.
        int startCol = sX / map.cellWidth;
        int startRow = sY / map.cellHeight;
        map.originCol = startCol;
        map.originRow = startRow;
        for(int col = startCol; col < map.visibleCols + startCol; ++col)
        {
            for(int row = startRow; row < map.visibleRows + startRow; ++row)
            {
                map.paintCell(col, row);
            }
        }
    }

    private void drawMenuItems(int menuId, String message)
    {
        String[] labels = languageCodes;
        // The header's id packs 255 with menuId; each language entry then packs its own index with
        // menuId.
        open(menuItems[22], buttonLabels2[14], message, packPair(255, menuId), 1, 1);
        int i;
        for(i = 0; i < labels.length; ++i)
        {
            showText(labels[i], packPair(i, menuId));
        }

        focusById(-1);
    }

    // The char at offset holds the count; the following chars hold the values.
    public static int[] readIntArray(int offset, String data)
    {
        int count = data.charAt(offset);
        int[] values = new int[count];
        ++offset;
        int i = 0;
        while(i < count)
        {
            values[i] = data.charAt(offset);
            ++offset;
            ++i;
        }

        return values;
    }
}
