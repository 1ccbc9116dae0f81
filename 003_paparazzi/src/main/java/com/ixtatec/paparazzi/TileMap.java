/*
 * One class plays several roles, chosen by the constructor that builds it. It can wrap a Graphics
 * and work in half-resolution logical coordinates, or hold an image loaded at twice its size. It
 * can also be a frame sheet cut from page images, a bitmap font drawn through such a sheet, a tile
 * layer of cell bytes, a scrolling tile-map renderer with a ring-buffer image, a high-score table,
 * or a worker thread that sends queued requests over HTTP. loadImage recolours a PNG palette,
 * rewrites that chunk's CRC and doubles the pixels with a Scale2x-style filter, so every drawing
 * call shifts logical coordinates left by one bit. The worker takes entries from four parallel
 * vectors under the object lock, then uses openConnection, openRequest and openResponse, and
 * reports back by writing fields of the GameCanvas callback. Static state holds the MIDlet, the
 * language, the image cache and the CRC table, so init or initWithLanguage must run before any
 * request is sent.
 */
package com.ixtatec.paparazzi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TileMap implements Runnable
{
    /**
     * Reused per role: the buffer column count for the renderer, the frame height that drawGlyph
     * subtracts for vertical anchors in a sheet, and the BOTTOM offset for a font.
     */
    public int columns = 0;
    /**
     * Player names of a high-score table filled by run.
     */
    public String[] names;
    /**
     * Buffer row count for the renderer; for a font, the even hash mask of charTable.
     */
    public int rows;
    /**
     * Off-screen ring buffer of the renderer, columns by rows tiles; map cell (c, r) is drawn at
     * slot (c % columns, r % rows).
     */
    private TileMap bufferTile;
    /**
     * One of four parallel queues, together with callbacks, stringArgs and requestIds. Each queue
     * method appends one entry to all four under the object lock, and run removes index 0 from all
     * four together, so equal indices belong to one request.
     */
    private Vector commands;
    private Vector callbacks;
    private Vector stringArgs;
    private Vector requestIds;
    /**
     * stop writes this outside the lock, and the worker reads it between requests, so volatile
     * makes the change visible; each result branch checks it before touching the callback.
     */
    private volatile boolean stopped;
    /**
     * Bottom edges of the renderer's clip rectangles (scores holds the right edges); ranks in a
     * high-score table.
     */
    public int[] ranks;
    /**
     * Command codes put into commands; run compares them with ==, so only these shared Integer
     * instances select a branch.
     */
    private static final Integer highScoreCmd = new Integer(-1);
    private static final Integer nicknameCmd = new Integer(-2);
    private static final Integer rateCmd = new Integer(-4);
    private static final Integer recommendCmd = new Integer(-5);
    private static final Integer registerCmd = new Integer(-6);
    private static final Integer addScoreCmd = new Integer(-7);
    /**
     * Shared by all instances and pre-incremented, so the first queued request gets id 1.
     */
    private static int requestCounter = 0;
    /**
     * While true, loadImage looks up and stores results in imageCache under the resource name.
     */
    private static boolean cacheEnabled = true;
    private static java.util.Hashtable imageCache = new java.util.Hashtable();
    private static Vector pendingList = new Vector();
    private static MIDlet midlet;
    private static String language = "";
    /**
     * Scratch array shared by measureText and drawString; it only grows, to the longest text seen
     * so far.
     */
    private static char[] charBuffer;
    /**
     * For each layer, the index into tiles of the sheet that draws its cells.
     */
    public int[] tileIndices;
    public TileMap[] tiles;
    /**
     * Tile layers holding one byte per cell; null entries are skipped when drawing.
     */
    public TileMap[] layers;
    /**
     * Map column and row at the buffer's logical origin; drawScrolled moves them one step at a
     * time toward the scroll position.
     */
    public int firstColumn;
    public int firstRow;
    /**
     * Right edges of the renderer's clip rectangles; scores in a high-score table.
     */
    public int[] scores;
    private String[] extraInfo;
    private char[] charTable;
    private char defaultChar;
    /**
     * Top and left edges of up to five clip rectangles added by addClip, in view coordinates.
     */
    public int[] clipTops;
    public int[] clipLefts;
    /**
     * View height for the renderer, frame count for a sheet, and the x origin shift for a font.
     */
    public int height_;
    /**
     * Width of the view the renderer fills; addClip clamps against it and it bounds the tiling
     * loop.
     */
    public int viewWidth;
    /**
     * Tile width for the renderer, logical width of an image, row count of a layer, and spacing
     * between glyphs for a font.
     */
    public int width;
    /**
     * Number of used slots in the clip arrays, at most five.
     */
    public int clipCount;
    /**
     * Renderer: layer columns times tile width. High-score table: the entry count.
     */
    public int mapWidth;
    /**
     * High-score table: the extra value read from the reply and handed to the callback as
     * resultValue.
     */
    public int mapHeight;
    /**
     * Tile height for the renderer, logical height of an image, column count and row stride of a
     * layer, frame width of a sheet, and the y origin shift for a font.
     */
    public int height;
    /**
     * Renderer buffer width in pixels; for a font, the offset subtracted for the BASELINE anchor.
     */
    private int bufferWidth;
    /**
     * Renderer buffer height in pixels; for a font, the advance used for characters whose glyph
     * has no positive advance.
     */
    private int bufferHeight;
    /**
     * CRC-32 lookup table, built the first time loadImage needs it and kept afterwards.
     */
    private static int[] crcTable = null;
    /**
     * Per-frame position of the frame inside its page image; drawGlyph subtracts it so the page
     * lands with the frame at the target point.
     */
    private short[] glyphOffsetY;
    /**
     * Frame widths for a sheet; for a font, the x amount drawChars subtracts before calling
     * drawGlyph.
     */
    short[] widths;
    /**
     * Sheet that draws a font's glyphs; glyph indices from charIndex are its frame numbers.
     */
    private TileMap glyphSheet;
    private short[] glyphOffsetX;
    /**
     * Frame heights; drawGlyph draws nothing when a frame's width or height is below one.
     */
    private short[] heights;
    /**
     * Cell bytes of a layer, or the page index of each frame of a sheet.
     */
    public byte[] pixelIndices;
    /**
     * Sheet: y offset added when drawing each frame. Font: per-glyph advance with the spacing
     * already subtracted.
     */
    private short[] advances;
    /**
     * Sheet: x offset added when drawing each frame.
     */
    short[] offsetX;
    /**
     * Page images that frames are cut from; pixelIndices picks one per frame.
     */
    private TileMap[] pageImages;
    /**
     * Device image at double size; width and height hold half its dimensions.
     */
    Image image;
    /**
     * Device Graphics of the wrapper role; every drawing method doubles its logical arguments
     * before passing them on.
     */
    private Graphics graphics;
    /**
     * Wrapper around the buffer image's Graphics, used as the target when cells are drawn into the
     * buffer.
     */
    private TileMap canvas;

    /**
     * The clip getters halve the device clip to give logical units. Drawing methods read them
     * first and pass them to setClipRect afterwards to restore the clip; a device clip width of
     * 352 gives 176.
     */
    public int clipHalfWidth()
    {
        return graphics.getClipWidth() / 2;
    }

    public int clipHalfHeight()
    {
        return graphics.getClipHeight() / 2;
    }

    public int clipHalfX()
    {
        return graphics.getClipX() / 2;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public TileMap()
    {
    }

    public TileMap(Graphics graph)
    {
        graphics = graph;
    }

    /**
     * The endpoint is the trimmed UNITYENTRYPOINT property of the MIDlet set by init, so a missing
     * property makes trim throw NullPointerException.
     */
    public static HttpConnection openConnection() throws IOException
    {
        return (HttpConnection) Connector
                .open(TileMap.midlet
                        .getAppProperty("UNITYENTRYPOINT").trim());
    }

    /**
     * Gives the rectangle a frame covers when drawn at (x, y) with no anchor, as left, top, right
     * and bottom, using the same offsets drawGlyph adds. With offsetX 2, advances 3, widths 8 and
     * heights 10 at (10, 20), the result is 12, 23, 20, 33.
     */
    public int[] glyphRect(int x, int y, int slice)
    {
        x = x + offsetX[slice];
        y = y + advances[slice];
        return GameCanvas.makeRect(x, y, x + widths[slice], y + heights[slice]);
    }

    /**
     * Outlines a box w+1 by h+1 pixels with four one-pixel fills. The side bars start one pixel
     * lower and are h-1 tall, so they do not cover the corners again. With w 10 and h 5, the top
     * and bottom bars are 11 long at y and y+5, and the sides cover y+1 to y+4.
     */
    public void drawFrame(int x, int y, int w, int h)
    {
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    public void drawImageAt(TileMap image, int x, int y, int anchor)
    {
        // Coordinates are doubled because images from loadImage, and the renderer buffer, are
        // twice their logical size.
        graphics.drawImage(image.image, x << 1, y << 1, anchor);
    }

    public void setClipRect(int x, int y, int w, int h)
    {
        graphics.setClip(x << 1, y << 1, w << 1, h << 1);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x << 1, y << 1, w << 1, h << 1);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        graphics.clipRect(x << 1, y << 1, w << 1, h << 1);
    }

    public void setColor(int c)
    {
        graphics.setColor(c);
    }

    /**
     * Sets the language directly instead of reading the UNITYLANGUAGE property as init does.
     */
    public static void initWithLanguage(MIDlet app, String locale)
    {
        midlet = app;
        language = locale;
    }

    /**
     * Assembles four bytes big-endian, masking each one to stop sign extension; bytes 00 00 03 00
     * give 768. off+3 must lie inside the array.
     */
    public static int readInt32(byte[] b, int off)
    {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 |
                (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    /**
     * Worker role. The queues are assigned before start, so the new thread sees them; the argument
     * is never read.
     */
    public TileMap(boolean ignored)
    {
        commands = new Vector();
        callbacks = new Vector();
        stringArgs = new Vector();
        requestIds = new Vector();
        stopped = false;
        new Thread(this).start();
    }

    /**
     * Layer role. Three little-endian shorts give the column count (stored in height), the row
     * count (stored in width) and an ignored value, followed by one byte per cell in row order.
     */
    public TileMap(DataInputStream stream) throws IOException
    {
        height = readUShort(stream);
        width = readUShort(stream);
        readUShort(stream);
        pixelIndices = new byte[height * width];
        stream.readFully(pixelIndices);
    }

    /**
     * Wraps a doubled image; halving its size gives the source pixel size back.
     */
    private TileMap(Image image)
    {
        this.image = image;
        width = image.getWidth() / 2;
        height = image.getHeight() / 2;
    }

    /**
     * Renderer role. The tile size comes from the first sheet's frame width (its height field) and
     * frame height (its columns field). The buffer spans the view in whole tiles, plus one tile
     * when the view size is not an exact multiple, plus one spare tile for scrolling.
     */
    public TileMap(TileMap[] tileSheets, TileMap[] layers, int[] tileIndices,
            int width, int height)
    {
        clipLefts = new int[5];
        scores = new int[5];
        clipTops = new int[5];
        ranks = new int[5];
        this.width = tileSheets[0].height;
        this.height = tileSheets[0].columns;
        mapWidth = layers[0].height * this.width;
        mapHeight = layers[0].width * this.height;
        this.viewWidth = width;
        this.height_ = height;
        this.tiles = tileSheets;
        this.layers = layers;
        this.tileIndices = tileIndices;
        // With tiles 16 wide, a view 180 wide gives 11, then 12 for the partial tile and 13 with
        // the spare; a view 176 wide gives 11 and then 12.
        columns = width / this.width;
        if (width % this.width > 0)
            ++columns;
        ++columns;
        rows = height / this.height;
        if (height % this.height > 0)
            ++rows;
        ++rows;
        bufferWidth = columns * this.width;
        bufferHeight = rows * this.height;
        // Created at double size, like loaded images, so drawImageAt can copy it to a target.
        bufferTile = new TileMap(Image.createImage(bufferWidth << 1, bufferHeight << 1));
        canvas = new TileMap(bufferTile.image.getGraphics());
        // The clip arrays, viewWidth and height_ must already be set here, because addClip stores
        // and clamps against them.
        addClip(0, 0, width, height);
    }

    /**
     * Cell values are 1-based frame numbers: 0 means empty, and getPixelIndex also returns 0
     * outside the layer. The result is the frame's rectangle in map pixels, taken from that
     * layer's sheet.
     */
    public int[] cellRect(int col, int row, int slice)
    {
        if (col < 0 || row < 0 || col >= mapWidth ||
                row >= mapHeight)
        {
            return GameCanvas.emptyRect();
        }
        else
        {
            int x = col * width;
            int y = row * height;
            if (layers[slice] != null)
            {
                int index = layers[slice].getPixelIndex(col, row);
                if (index > 0)
                    return tiles[tileIndices[slice]].glyphRect(x, y,
                            index - 1);
            }
            return GameCanvas.emptyRect();
        }
    }

    public void drawCell(int column, int row)
    {
        // Only cells inside the buffered window are drawn; any other cell maps to a slot that
        // currently shows a different cell.
        if (column < firstColumn || row < firstRow ||
                column >= firstColumn + columns ||
                row >= firstRow + rows)
        {
            return;
        }
        else
        {
            // Ring-buffer slot of the cell. With 12 columns and 16-pixel tiles, map column 25 goes
            // to slot 1 at x 16.
            int bufferColumn = column % columns;
            int bufferRow = row % rows;
            int x = bufferColumn * width;
            int y = bufferRow * height;
            // Layers are drawn in array order, so later layers appear on top.
            for (int slice = 0; slice < layers.length; slice++)
            {
                if (layers[slice] != null)
                {
                    int index = layers[slice].getPixelIndex(column,
                            row);
                    if (index > 0)
                        tiles[tileIndices[slice]].drawGlyph(
                                canvas, x, y, index - 1, 0);
                }
            }
            return;
        }
    }

    public void drawScrolled(TileMap target, int x, int y, int scrollX,
            int scrollY)
    {
        // The target's clip is saved in logical units and restored at the end, because each clip
        // pass below changes it.
        int halfX = target.clipHalfX();
        int halfY = target.clipHalfY();
        int halfWidth = target.clipHalfWidth();
        int halfHeight = target.clipHalfHeight();
        // Scroll position in map pixels divided by tile size gives the map column and row at the
        // view's top-left.
        int col = scrollX / width;
        int row = scrollY / height;
        // Redraw the buffer one column at a time until it matches the scroll position
        while (col != firstColumn)
        {
            int mapColumn;
            if (col <= firstColumn)
            {
                // Stepping left, the column that enters the buffer is the new firstColumn itself.
                mapColumn = --this.firstColumn;
            }
            else
            {
                // Stepping right, the entering column is at the far edge. With firstColumn 0, 12
                // columns and col 2, columns 12 and then 13 are drawn into slots 0 and 1.
                mapColumn = ++this.firstColumn + columns - 1;
            }
            int bufferColumn = mapColumn % columns;
            for (int rowOffset = 0; rowOffset < rows; rowOffset++)
            {
                int cellX = bufferColumn * width;
                // Rows wrap in the same way, so map row r lands in slot r % rows.
                int cellY = (rowOffset + row) % rows * height;
                for (int slice = 0; slice < layers.length; slice++)
                    if (layers[slice] != null)
                    {
                        int index = layers[slice].getPixelIndex(mapColumn,
                                rowOffset + row);
                        if (index > 0)
                            tiles[tileIndices[slice]].drawGlyph(
                                    canvas, cellX, cellY, index - 1, 0);
                    }
            }
        }
        // Same for the rows
        while (row != firstRow)
        {
            int mapRow;
            if (row > firstRow)
            {
                // Stepping down, the entering row is firstRow+rows-1 after the increment; stepping
                // up, it is the new firstRow.
                mapRow = ++this.firstRow + rows - 1;
            }
            else
            {
                mapRow = --this.firstRow;
            }
            int bufferRow = mapRow % rows;
            for (int columnOffset = 0; columnOffset < columns; columnOffset++)
            {
                // Each column of the entering row goes to its wrapped slot, starting from the
                // current column col.
                int cellX = (columnOffset + col) % columns * width;
                int cellY = bufferRow * height;
                for (int slice = 0; slice < layers.length; slice++)
                    if (layers[slice] != null)
                    {
                        int index = layers[slice].getPixelIndex(columnOffset + col,
                                mapRow);
                        if (index > 0)
                            tiles[tileIndices[slice]].drawGlyph(
                                    canvas, cellX, cellY, index - 1, 0);
                    }
            }
        }
        for (int clip = 0; clip < clipCount; clip++)
        {
            // Each pass starts from the saved clip and narrows it to the view and then to one
            // stored rectangle; rectangles hold right and bottom edges, so their widths are right
            // minus left.
            target.setClipRect(halfX, halfY, halfWidth, halfHeight);
            target.clipRect(x, y, viewWidth, height_);
            target.clipRect(x + clipLefts[clip], y + clipTops[clip],
                    scores[clip] - clipLefts[clip],
                    ranks[clip] - clipTops[clip]);
            int drawY;
            if (scrollY >= 0)
            {
                // Map cell c sits in slot c % columns, so the buffer image lines up with the map
                // when its copies start at minus the scroll modulo the buffer size.
                drawY = -(scrollY % bufferHeight);
            }
            else
            {
                drawY = -scrollY;
            }
            // Copies repeat until they cover the view. With scrollX 200 and bufferWidth 192,
            // copies go at x -8 and 184, covering a view 176 wide.
            for (; drawY < height_; drawY += bufferHeight)
            {
                for (int drawX = -(scrollX % bufferWidth); drawX < viewWidth;
                        drawX += bufferWidth)
                {
                    target.drawImageAt(bufferTile, drawX + x, drawY + y, 0);
                }
            }
        }
        // Puts back the clip saved at the start.
        target.setClipRect(halfX, halfY, halfWidth, halfHeight);
    }

    /**
     * Draws frame slice of this sheet at (x, y). The page image is clipped to the frame rectangle,
     * and the target's clip is saved and restored around the draw. An anchor of 0 means top-left
     * and skips the flag tests.
     */
    public void drawGlyph(TileMap target, int x, int y, int slice, int anchor)
    {
        int halfX = target.clipHalfX();
        int halfY = target.clipHalfY();
        int halfWidth = target.clipHalfWidth();
        int halfHeight = target.clipHalfHeight();
        x += offsetX[slice];
        y += advances[slice];
        // Horizontal anchors use the sheet's frame width (height) and vertical anchors its frame
        // height (columns). RIGHT wins over HCENTER and BOTTOM over VCENTER.
        if (anchor != 0)
        {
            if ((anchor & Graphics.RIGHT) == 0)
            {
                if ((anchor & Graphics.HCENTER) != 0)
                    x -= height >> 1;
            }
            else
            {
                x -= height;
            }
            if ((anchor & Graphics.BOTTOM) == 0)
            {
                if ((anchor & Graphics.VCENTER) != 0)
                    y -= columns >> 1;
            }
            else
            {
                y -= columns;
            }
        }
        short glyphWidth = widths[slice];
        short glyphHeight = heights[slice];
        // Frames of zero width or height are skipped entirely, leaving the clip untouched.
        if (glyphWidth >= 1 && glyphHeight >= 1)
        {
            target.clipRect(x, y, glyphWidth, glyphHeight);
            // The whole page is drawn shifted back by the frame's position in the page, so the
            // clip shows only this frame.
            int imageX = x - glyphOffsetX[slice];
            int imageY = y - glyphOffsetY[slice];
            try
            {
                byte page = pixelIndices[slice];
                // 20 is Graphics.TOP | Graphics.LEFT. A RuntimeException, such as a page index
                // with no image, skips this frame but the clip is still restored.
                target.drawImageAt(pageImages[page], imageX, imageY, 20);
            }
            catch (RuntimeException e)
            {
            }
            target.setClipRect(halfX, halfY, halfWidth, halfHeight);
        }
    }

    /**
     * Font role: rows is the hash mask, width is the inter-glyph spacing, columns and bufferWidth
     * are subtracted for the BOTTOM and BASELINE anchors, and height_/height shift the drawing
     * origin. The glyphs themselves are drawn by glyphSheet.
     */
    private TileMap(InputStream stream, TileMap sheet) throws IOException
    {
        glyphSheet = sheet;
        // Start reading the stream, the file has to start with 0xf0 0x27
        if (stream.read() == 240 && stream.read() == 39)
        {
            // Bit 0 must be set and no bit above bit 6 may be set. Bits 1 to 6 select optional
            // fields, each read in the fixed order below.
            int flags = readUShort(stream);
            if ((flags & 1) == 0 || (flags & -128) != 0)
            {
                throw new IOException("Font charset file is unsupported");
            }
            else
            {
                int charCount = readUShort(stream);
                int extraCount;
                if ((flags & 64) != 0)
                {
                    extraCount = readUShort(stream);
                }
                else
                {
                    extraCount = 0;
                }
                int bits = 0;
                // Calculate table size for charTable
                int size = (charCount + extraCount + 1) * 100 / 75;
                // Counts the bit length of the estimate, which is about four thirds of the
                // entries, the +1 being for the non-breaking space. 95 characters and no extras
                // give 96*100/75 = 128, a bit length of 8 and a size of 1 << 9 = 512 chars, which
                // is 256 pairs.
                while (size != 0)
                {
                    size >>= 1;
                    ++bits;
                }
                // + binds tighter than <<, so this is 1 << (bits + 1); each hash slot takes a key
                // and its value, hence the doubling.
                size = 1 << bits + 1;
                charTable = new char[size];
                // Hash mask for the char table
                rows = size - 2;
                // The n-th code read is mapped to glyph n, the frame number in the sheet.
                for (int i = 0; i != charCount; ++i)
                {
                    mapChar((char) readUShort(stream), (char) i);
                }
                // Glyph charIndex returns for any character without a mapping.
                defaultChar = (char) readUShort(stream);
                // Extra pairs map further codes onto existing glyphs, code first and glyph second.
                for (int i = 0; i != extraCount; ++i)
                {
                    mapChar((char) readUShort(stream),
                            (char) readUShort(stream));
                }
                // This runs after defaultChar is set, because charIndex(' ') falls back to it when
                // space has no mapping; mapChar leaves an existing non-breaking space mapping in
                // place.
                mapChar('\u00a0', (char) charIndex(' '));
                if ((flags & 4) != 0)
                {
                    // Bit 4 carries an explicit BOTTOM offset, and bit 8 below an explicit
                    // BASELINE offset; both default to the sheet's frame height.
                    columns = readUShort(stream);
                }
                else
                {
                    columns = sheet.columns;
                }
                if ((flags & 8) == 0)
                {
                    bufferWidth = sheet.columns;
                }
                else
                {
                    bufferWidth = readUShort(stream);
                }
                if ((flags & 16) != 0)
                {
                    // Bit 16 gives the spacing added after each drawn glyph; without it the
                    // spacing is 1.
                    width = (short) readUShort(stream);
                }
                else
                {
                    width = 1;
                }
                if ((flags & 2) != 0)
                {
                    widths = new short[charCount];
                    advances = new short[charCount];
                    for (int i = 0; i != charCount; ++i)
                    {
                        widths[i] = (short) readUShort(stream);
                        // The stored advance has the spacing taken off because drawChars adds it
                        // back: with spacing 1, a file value of 7 is stored as 6, and the pen
                        // still moves 7.
                        advances[i] = (short) (readUShort(stream) - width);
                    }
                }
                else
                {
                    // Without bit 2 the arrays are shared with the sheet: the advance is the
                    // frame's y offset array and widths is the frame's x offset, which drawChars
                    // subtracts and drawGlyph adds back.
                    advances = sheet.widths;
                    widths = sheet.offsetX;
                }
                // Advance used for characters whose glyph advance is zero or negative.
                bufferHeight = readUShort(stream);
                if ((flags & 32) != 0)
                {
                    // Bit 32 gives the x and y shifts drawChars adds to the origin; otherwise both
                    // are 0.
                    height_ = (short) readUShort(stream);
                    height = (short) readUShort(stream);
                }
                else
                {
                    height_ = 0;
                    height = 0;
                }
            }
        }
        else
        {
            throw new IOException("Not a font charset file.");
        }
    }

    /**
     * Sheet role. The stream gives the frame count, frame width and frame height, then six shorts
     * per frame: x and y draw offsets, position in the page, and size. An optional list of page
     * indices follows.
     */
    private TileMap(TileMap[] pages, InputStream stream) throws IOException
    {
        this.pageImages = pages;
        height_ = readUShort(stream);
        height = readUShort(stream);
        columns = readUShort(stream);
        offsetX = new short[height_];
        advances = new short[height_];
        glyphOffsetX = new short[height_];
        glyphOffsetY = new short[height_];
        widths = new short[height_];
        heights = new short[height_];
        pixelIndices = new byte[height_];
        for (int frame = 0; frame < height_; ++frame)
        {
            offsetX[frame] = (short) readUShort(stream);
            advances[frame] = (short) readUShort(stream);
            glyphOffsetX[frame] = (short) readUShort(stream);
            glyphOffsetY[frame] = (short) readUShort(stream);
            widths[frame] = (short) readUShort(stream);
            heights[frame] = (short) readUShort(stream);
            // Every frame starts on page 0 so the optional list below can be absent.
            pixelIndices[frame] = 0;
        }
        // The page indices are optional
        try
        {
            // If the stream ends partway, the frames read so far keep their page index and the
            // rest stay on page 0.
            for (int frame = 0; frame < height_; ++frame)
            {
                pixelIndices[frame] = (byte) readUShort(stream);
            }
        }
        catch (EOFException e)
        {
        }
    }

    /**
     * Sheet role built from one image. The frame size is taken as the whole page, so both loops
     * run once, and the result is a single frame covering the image at its page origin.
     */
    private TileMap(TileMap pageImage, int columnCount, int rowCount)
    {
        int y = 0;
        int tileWidth = pageImage.width;
        int tileHeight = pageImage.height;
        pageImages = new TileMap[]
                {
                        pageImage
                };
        height_ = 1;
        this.height = tileWidth;
        columns = tileHeight;
        offsetX = new short[height_];
        advances = new short[height_];
        glyphOffsetX = new short[height_];
        glyphOffsetY = new short[height_];
        widths = new short[height_];
        heights = new short[height_];
        pixelIndices = new byte[height_];
        int index = 0;
        for (; y < pageImage.height; y += tileHeight)
        {
            for (int x = 0; x < pageImage.width; x += tileWidth)
            {
                offsetX[index] = 0;
                advances[index] = 0;
                glyphOffsetX[index] = (short) x;
                glyphOffsetY[index] = (short) y;
                widths[index] = (short) tileWidth;
                heights[index] = (short) tileHeight;
                pixelIndices[index] = 0;
                ++index;
            }
        }
    }

    private int charIndex(char name)
    {
        // The product may overflow; the wrap is harmless because the mask below keeps only low
        // even bits.
        int hash = name * 160481219;
        char found;
        do
        {
            // Linear probing in steps of two, one key and value pair per step. The sizing in the
            // font constructor leaves at least one empty pair, so the loop ends. A zero char marks
            // an empty slot and so cannot be a key.
            hash = hash + 2 & rows;
            found = charTable[hash];
        }
        while (found != name && found != 0);
        if (found != 0)
        {
            // The mapped glyph sits in the slot after its key.
            return charTable[hash + 1];
        }
        else
        {
            return this.defaultChar;
        }
    }

    /**
     * Inserts into the same probe sequence charIndex walks; when a code is mapped twice, the first
     * mapping is kept.
     */
    private void mapChar(char from, char to)
    {
        int hash = from * 160481219;
        do
        {
            hash = hash + 2 & rows;
            // Check if from is already mapped
            if (charTable[hash] == from) return;
        }
        while (charTable[hash] != 0);
        // Store the character
        charTable[hash] = from;
        // The mapped value is kept in the following slot
        charTable[hash + 1] = to;
    }

    private void fetchNickname(GameCanvas gc)
    {
        // Runs a blocking nickname lookup on the worker thread before the request that called it.
        // This method assigns the text read into the buffer to nothing.
        StringBuffer buffer = new StringBuffer();
        int status = lookupUserProp("nickname", buffer);
        if (!stopped && status > 0)
        {
            buffer.toString();
        }

    }

    public void addClip(int left, int top, int right, int bottom)
    {
        // Clip rectangles are stored in view coordinates and clamped to the view. A view 176 by
        // 208 turns addClip(-10, 20, 50, 300) into 0, 20, 50, 208, and a rectangle wholly outside
        // is dropped.
        if (clipCount < clipLefts.length)
        {
            if (right < 0 || left > viewWidth || bottom < 0 || top > height_)
            {
                return;
            }

            if (left < 0)
            {
                left = 0;
            }

            if (top < 0)
            {
                top = 0;
            }

            if (right > viewWidth)
            {
                right = viewWidth;
            }

            if (bottom > height_)
            {
                bottom = height_;
            }

            clipLefts[clipCount] = left;
            clipTops[clipCount] = top;
            scores[clipCount] = right;
            ranks[clipCount] = bottom;
            ++clipCount;
        }
        else
        {
            // When all five slots are used, slot 0 becomes the whole view and the count stays the
            // same, so that pass covers every area.
            clipLefts[0] = 0;
            clipTops[0] = 0;
            scores[0] = viewWidth;
            ranks[0] = height_;
        }
    }

    public final int getPixelIndex(int col, int row)
    {
        // Row-major lookup with height as the row stride; & 255 yields 0..255. With 20 columns,
        // cell (3, 2) reads byte 43, and any cell outside the layer reads as 0.
        return col >= 0 && row >= 0 && col < height && row < width ?
                pixelIndices[col + row * height] & 255 : 0;
    }

    public static int readUShort(InputStream stream)
            throws IOException
    {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234 (4660). EOFException is thrown when
        // either byte is missing.
        int low = stream.read();
        int high = stream.read();
        if (low != -1 && high != -1)
        {
            return low | high << 8;
        }
        else
        {
            throw new EOFException();
        }
    }

    public static int findChunk(byte[] buffer, int start, int type)
    {
        int offset = start;
        // PNG chunks are length, four-letter type, data and CRC, and the type is compared as a
        // big-endian int; callers pass 8 to skip the PNG signature. The result is the offset of
        // the chunk's length field, or -1 once the walk passes the end.
        while (readInt32(buffer, offset + 4) != type)
        {
            // Skip length, type, data and CRC of the chunk
            offset = offset + 4 + 4 + readInt32(buffer, offset) + 4;
            if (offset >= buffer.length)
            {
                offset = -1;
            }
            if (offset == -1)
            {
                break;
            }
        }

        return offset;
    }

    public static void reset()
    {
        // Turns the cache back on and recreates the static collections if they are null, keeping
        // any existing contents.
        cacheEnabled = true;
        if (imageCache == null)
        {
            imageCache = new Hashtable();
        }
        if (pendingList == null)
        {
            pendingList = new Vector();
        }

    }

    public static DataInputStream openResponse(HttpConnection httpConnection)
    {
        try
        {
            int responseCode;
            try
            {
                // A response code that cannot be read counts as not OK.
                responseCode = httpConnection.getResponseCode();
            }
            catch (IOException e)
            {
                responseCode = 0;
            }
            if (responseCode == HttpConnection.HTTP_OK)
            {
                DataInputStream stream = httpConnection
                        .openDataInputStream();
                // Skip the response header; a header that cannot be read closes the stream
                try
                {
                    // Skips the header every reply starts with: a long, an int, a string and an
                    // int, in that order.
                    stream.readLong();
                    stream.readInt();
                    stream.readUTF();
                    stream.readInt();
                }
                catch (IOException e)
                {
                    stream.close();
                    throw e;
                }
                return stream;
            }
            // Callers call readInt on the result straight away, so a null here becomes a
            // NullPointerException that their catch blocks treat as a failed request.
            return null;
        }
        catch (Throwable t)
        {
            // rethrow passes checked exceptions through without a throws clause on this method.
            throw rethrow(t);
        }
    }

    public int measureText(String str, int count)
    {
        // Only the first count characters are measured; str must hold at least that many.
        if (charBuffer == null || charBuffer.length < count)
        {
            charBuffer = new char[count];
        }

        str.getChars(0, count, charBuffer, 0);
        return measureChars(charBuffer, 0, count);
    }

    public synchronized void queueRecommend(GameCanvas callback)
    {
        // Each queue method appends one entry to every queue and notifies the worker while holding
        // the lock the worker waits on.
        commands.addElement(recommendCmd);
        callbacks.addElement(callback);
        stringArgs.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    public synchronized void queueNickname(GameCanvas callback)
    {
        commands.addElement(nicknameCmd);
        callbacks.addElement(callback);
        stringArgs.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    public synchronized void queueRate(int rating, String nick,
            GameCanvas callback)
    {
        // Only the rating digits are queued, so the worker's rate branch finds no '|' and sends no
        // nickname.
        commands.addElement(rateCmd);
        callbacks.addElement(callback);
        String ratingText = Integer.toString(rating);
        stringArgs.addElement(ratingText);
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    public synchronized void queueHighScores(String nick, int scores,
            GameCanvas callback)
    {
        commands.addElement(highScoreCmd);
        callbacks.addElement(callback);
        // The queued argument is always "|0", which run splits into an empty nickname and table id
        // 0.
        stringArgs.addElement(new StringBuffer().append("").append("|")
                .append(String.valueOf(0)).toString());
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    public TileMap(TileMap image)
    {
        this(image, 1, 1);
    }

    public static void closeAll(DataInputStream inputStream,
            DataOutputStream outputStream, HttpConnection connection)
    {
        // Closes in the order output, input, connection; each failure is ignored so the later ones
        // still close.
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {

            }
        }
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {

            }
        }
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {

            }
        }
    }

    public static DataOutputStream openRequest(
            HttpConnection httpConnection, int gameID)
    {
        try
        {
            httpConnection.setRequestMethod("POST");
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType != null)
            {
                contentType = contentType.trim();
                if ("NONE".equals(contentType))
                {
                    contentType = null;
                }
            }
            else
            {
                contentType = "*/*";
            }
            if (contentType != null)
            {
                httpConnection.setRequestProperty("content-type", contentType);
            }
            httpConnection.setRequestProperty("accept", "*/*");
            DataOutputStream stream = new DataOutputStream(
                    httpConnection.openOutputStream());
            String userIdKey = "UNITYUSERID";
            // UNITYUSERTAG names the property that holds the user id, with UNITYUSERID as the
            // default.
            String unityUserTag = midlet.getAppProperty("UNITYUSERTAG");
            if (unityUserTag != null)
            {
                userIdKey = unityUserTag.trim();
            }
            int gameIdInt = -1;
            // Fixed request header: an int, the user id, the device id as an int, the game id, the
            // language, then 0 and 1.
            stream.writeInt(90001);
            String unityUserId = midlet.getAppProperty(userIdKey);
            // A missing user id or device id property throws here, and the error is passed on by
            // the catch below.
            unityUserId = unityUserId.trim();
            stream.writeUTF(unityUserId);
            String unityDeviceId = midlet.getAppProperty("UNITYDEVICEID");
            unityDeviceId = unityDeviceId.trim();
            stream.writeInt(Integer.parseInt(unityDeviceId));
            try
            {
                String unityGameId = midlet.getAppProperty("UNITYGAMEID");
                if (unityGameId != null)
                {
                    gameIdInt = Integer.parseInt(unityGameId.trim());
                }
            }
            catch (Exception e)
            {
                // A game id that is absent or not a number is sent as -1.
                gameIdInt = -1;
            }
            stream.writeInt(gameIdInt);
            stream.writeUTF(language);
            stream.writeInt(0);
            stream.writeInt(1);
            return stream;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Loads page images named name_00.png, name_01.png and so on, with index/10 and index%10
     * giving two digits, until the first one is missing. If there are none, it falls back to
     * name.png, and the frame table comes from name.off.
     */
    public static TileMap loadImages(String name) throws IOException
    {
        int index = 0;
        Stack stack = new Stack();
        // Try loading numbered images one by one
        do
        {
            stack.push(GameCanvas.loadImageOrNull(new StringBuffer().append(name)
                    .append("_").append(index / 10).append(index % 10)
                    .append(".png").toString()));
            ++index;
        }
        while (stack.peek() != null);
        // Last entry was null, so remove it
        stack.pop();
        // If there were no numbered images, try loading a single image
        if (stack.size() == 0)
        {
            TileMap image = GameCanvas.loadImageOrNull(new StringBuffer().append(name)
                    .append(".png").toString());
            if (image != null)
            {
                stack.push(image);
            }
        }
        // Vector order is push order, so page n is name_0n.
        TileMap[] pages = new TileMap[stack.size()];
        stack.copyInto(pages);
        // Now loading the .off file
        InputStream stream = GameCanvas.openResource(new StringBuffer()
                .append(name).append(".off").toString());
        try
        {
            // The .off stream is closed even when parsing it fails.
            return new TileMap(pages, stream);
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Builds the glyph sheet from the images and the .off file, then reads the character table
     * from name.fnt; any failure is passed on unchecked.
     */
    public static TileMap loadFont(String name)
    {
        try
        {
            TileMap sheet = loadImages(name);
            DataInputStream stream = GameCanvas.openResource(new StringBuffer()
                    .append(name).append(".fnt").toString());
            try
            {
                return new TileMap(stream, sheet);
            }
            finally
            {
                stream.close();
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public synchronized void queueRegister(String nick, String groups,
            GameCanvas gc)
    {
        commands.addElement(registerCmd);
        callbacks.addElement(gc);
        // run splits this argument at its last '|', so a nickname that itself contains '|' still
        // leaves the groups intact.
        if (groups != null)
        {
            nick = new StringBuffer().append(nick).append("|").append(groups)
                    .toString();
        }

        stringArgs.addElement(nick);
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    public synchronized int queueAddScore(int score, String nick,
            GameCanvas gc)
    {
        commands.addElement(addScoreCmd);
        callbacks.addElement(gc);
        // The argument is "score|nick"; run treats text after a second '|' as a separate given
        // name.
        String arg = new StringBuffer().append(String.valueOf(score))
                .append("|").append(nick).toString();
        stringArgs.addElement(arg);
        requestIds.addElement(new Integer(++requestCounter));
        this.notify();
        // Returns the id just given to this request, read while the lock is still held.
        return TileMap.requestCounter;
    }

    public void drawChars(TileMap target, char[] chars, int offset, int length,
            int x, int y, int anchor)
    {
        // The font's origin shifts are added before anchoring.
        x = x + height_;
        y = y + height;
        if (anchor != 0)
        {
            // 13 is HCENTER | LEFT | RIGHT, so LEFT alone matches no case and gives no shift.
            switch (anchor & 13)
            {
                case Graphics.HCENTER:
                    x -= measureChars(chars, 0, length) >> 1;
                    break;
                case Graphics.RIGHT:
                    x -= measureChars(chars, 0, length);
            }

            // 112 is TOP | BOTTOM | BASELINE, so TOP alone gives no shift.
            switch (anchor & 112)
            {
                case Graphics.BOTTOM:
                    y -= columns;
                    break;
                case Graphics.BASELINE:
                    y -= bufferWidth;
            }
        }

        for (int i = 0; i != length; ++i)
        {
            int glyph = charIndex(chars[i]);
            short advance = advances[glyph];
            // Glyphs with no positive advance are not drawn; the pen just moves by the font's
            // blank advance.
            if (advance > 0)
            {
                // Subtracting widths offsets the x that drawGlyph adds from the sheet; the pen
                // then moves by the advance plus the spacing.
                glyphSheet.drawGlyph(target,
                        x - widths[glyph], y, glyph, 0);
                x += advance + width;
            }
            else
            {
                x += bufferHeight;
            }
        }

    }

    /**
     * Uses the same advance rule as drawChars, so centring and right alignment match what is
     * drawn. Three glyphs with stored advance 6 and spacing 1 measure 21.
     */
    public int measureChars(char[] chars, int offset, int length)
    {
        int total = 0;

        for (int i = 0; i != length; ++i)
        {
            int glyph = charIndex(chars[i]);
            short advance = advances[glyph];
            if (advance <= 0)
            {
                total += bufferHeight;
            }
            else
            {
                total += advance + width;
            }
        }

        return total;
    }

    public void drawString(TileMap target, String text, int x, int y, int anchor)
    {
        // Copies into the static buffer shared with measureText, growing it when the text is
        // longer.
        if (charBuffer == null || charBuffer.length < text.length())
        {
            charBuffer = new char[text.length()];
        }

        text.getChars(0, text.length(), charBuffer, 0);
        drawChars(target, charBuffer, 0, text.length(), x, y, anchor);
    }

    public void stop()
    {
        // The flag is set before notifying, so a waiting worker wakes and returns. A worker busy
        // with a request finishes the network call, and the stopped checks keep it from touching
        // the callback.
        stopped = true;
        synchronized (this)
        {
            this.notify();
        }
    }

    public int clipHalfY()
    {
        return graphics.getClipY() / 2;
    }

    public static void init(MIDlet app)
    {
        // Missing UNITYLANGUAGE becomes an empty string, so openRequest always has a language to
        // write.
        midlet = app;
        language = app.getAppProperty("UNITYLANGUAGE");
        if (language != null)
        {
            language = language.trim();
        }
        else
        {
            language = "";
        }

    }

    /**
     * Worker loop. It takes one request at a time and runs the network call outside the lock, so
     * the queue methods never wait for I/O. Results go back by setting fields on the callback; the
     * request id is not passed on.
     */
    public void run()
    {
        while (!stopped)
        {
            Integer command;
            GameCanvas callback;
            String stringArg;
            synchronized (this)
            {

                // The loop re-checks after every wake-up. stop() sets the flag before it takes this
                // lock to notify, so the worker either sees the flag here or is waiting when the
                // notification comes.
                while (this.commands.size() == 0)
                {
                    if (stopped)
                    {
                        return;
                    }

                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // The head of all four queues is read and removed in one locked block.
                command = (Integer) commands.elementAt(0);
                callback = (GameCanvas) callbacks.elementAt(0);
                stringArg = (String) stringArgs.elementAt(0);
                ((Integer) requestIds.elementAt(0)).intValue();

                this.commands.removeElementAt(0);
                this.callbacks.removeElementAt(0);
                this.stringArgs.removeElementAt(0);
                this.requestIds.removeElementAt(0);
            }

            // Identity comparison against the static command Integers.
            if (command == highScoreCmd)
            {
                DataInputStream inputStream = null;
                fetchNickname(callback);
                // The argument is "nick|id"; a missing '|' would make substring throw.
                int separator = stringArg.indexOf("|");
                String nick = stringArg.substring(0, separator);
                int scoreId = Integer.parseInt(stringArg.substring(separator + 1));
                HttpConnection connection = null;
                DataOutputStream outputStream = null;
                DataInputStream response;

                try
                {
                    connection = openConnection();
                    outputStream = openRequest(connection, 1);
                    // Request: command name, table id, the int 10 and the nickname; a negative
                    // first int in the reply means no table.
                    outputStream.writeUTF("getHighScore");
                    outputStream.writeInt(scoreId);
                    outputStream.writeInt(10);
                    if (nick == null)
                    {
                        nick = "";
                    }

                    outputStream.writeUTF(nick);
                    response = openResponse(connection);
                    inputStream = response;
                    if (response.readInt() < 0)
                    {
                        response.close();
                        response = null;
                    }
                    // The response stays open to read the score table
                    closeAll(null, outputStream, connection);
                }
                catch (Exception e)
                {
                    // This also catches the NullPointerException raised when openResponse returned
                    // null for a non-OK reply.
                    response = null;
                    closeAll(inputStream, outputStream, connection);
                }
                catch (Error e)
                {
                    // Errors release the output stream and connection, then propagate, ending the
                    // worker.
                    closeAll(null, outputStream, connection);
                    throw e;
                }

                if (response != null)
                {
                    TileMap table = new TileMap();
                    int count;

                    try
                    {
                        // Reply layout after the status: a string, an int, the value stored in
                        // mapHeight, an int, the entry count, then rank, name, score and extra
                        // text per entry.
                        response.readUTF();
                        response.readInt();
                        table.mapHeight = response.readInt();
                        response.readInt();
                        count = response.readInt();
                        Vector rankList = new Vector();
                        Vector nameList = new Vector();
                        Vector scoreList = new Vector();
                        Vector infoList = new Vector();

                        for (int i = 0; i < count; ++i)
                        {
                            rankList.addElement(new Integer(response.readInt()));
                            nameList.addElement(response.readUTF());
                            scoreList.addElement(new Integer(response.readInt()));
                            infoList.addElement(response.readUTF());
                        }

                        // The table is new with mapWidth 0, so the arrays are made whenever count
                        // is positive; a count of 0 leaves them null and the copy loop does not
                        // run.
                        if (count > table.mapWidth)
                        {
                            table.ranks = new int[count];
                            table.names = new String[count];
                            table.scores = new int[count];
                            table.extraInfo = new String[count];
                        }

                        table.mapWidth = count;

                        for (int i = 0; i < table.mapWidth; ++i)
                        {
                            table.ranks[i] = ((Integer) rankList.elementAt(i)).intValue();
                            table.names[i] = (String) nameList.elementAt(i);
                            table.scores[i] = ((Integer) scoreList.elementAt(i)).intValue();
                            table.extraInfo[i] = null;
                            table.extraInfo[i] = (String) infoList.elementAt(i);
                        }
                    }
                    catch (IOException e)
                    {
                        // A truncated reply marks the table as unusable, and the failure path
                        // below is taken.
                        count = -1;
                    }
                    finally
                    {
                        try
                        {
                            response.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

                    // Successful tables become one message, one line per entry, formatted to fit
                    // 20 pixels less than the screen width.
                    if (count > -1 && !stopped)
                    {
                        if (table.mapWidth > 0)
                        {
                            String text = "";

                            for (int i = 0; i < table.mapWidth; ++i)
                            {
                                if (i > 0)
                                {
                                    text = new StringBuffer().append(text).append("\n").toString();
                                }

                                text = new StringBuffer().append(text).append(GameCanvas.formatScoreLine(callback, callback.font, new StringBuffer().append("").append(table.ranks[i]).append(". ").toString(), table.names[i], new StringBuffer().append(" - ").append(table.scores[i]).toString(), callback.screenWidth - 20)).toString();
                            }

                            text = new StringBuffer().append(text).append("\n").toString();
                            // A positive extra value picks one of two closing texts and is passed
                            // to the callback as resultValue.
                            if (table.mapHeight > 0)
                            {
                                text = new StringBuffer().append(text).append(callback.texts[110]).toString();
                                callback.resultValue = table.mapHeight;
                            }
                            else
                            {
                                text = new StringBuffer().append(text).append(callback.texts[111]).toString();
                            }

                            callback.message = text;
                        }
                        else
                        {
                            callback.message = callback.texts[84];
                        }

                        // After the message both follow-up states are nextState, so success and
                        // failure of the dialog lead to the same screen.
                        callback.failState = callback.nextState;
                        callback.errorState = callback.nextState;
                        callback.showMessage();
                        continue;
                    }
                }

                // Failed requests and unreadable tables move the callback to state 43, unless the
                // worker was stopped.
                if (!stopped)
                {
                    callback.state = 43;
                }
                continue;
            }

            // Nickname requests skip this block and are handled after it.
            if (command != nicknameCmd)
            {
                if (command == recommendCmd)
                {
                    HttpConnection httpConnection = null;
                    DataOutputStream outputStream = null;
                    DataInputStream inputStream = null;
                    Vector recommendations = null;
                    fetchNickname(callback);

                    try
                    {
                        httpConnection = openConnection();
                        outputStream = openRequest(httpConnection, 1);
                        outputStream.writeUTF("M7RecommendGame");
                        inputStream = openResponse(httpConnection);
                        // Recommendations are read only for a positive status. Any exception
                        // leaves recommendations null, which sends the caller to failState.
                        if (inputStream.readInt() > 0)
                        {
                            // Reads exactly count strings; a short reply throws and is caught as a
                            // failure.
                            int read = 0;
                            int count = inputStream.readInt();
                            recommendations = new Vector();

                            while (read < count)
                            {
                                read++;
                                recommendations.addElement(inputStream.readUTF());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        recommendations = null;
                    }
                    finally
                    {
                        closeAll(inputStream, outputStream, httpConnection);
                    }

                    if (stopped)
                    {
                        continue;
                    }

                    if (recommendations == null)
                    {
                        callback.state = callback.failState;
                        continue;
                    }

                    callback.showRecommendations(recommendations);
                    continue;
                }

                if (command == addScoreCmd)
                {
                    fetchNickname(callback);
                    StringBuffer stringBuffer = new StringBuffer();
                    // The argument is "score|nick" or "score|nick|givenName"; missing parts are
                    // sent as empty strings.
                    int first = stringArg.indexOf("|");
                    int second = stringArg.indexOf("|", first + 1);
                    int score = Integer.parseInt(stringArg
                            .substring(0, first));
                    String givenNick = null;
                    String nick;
                    if (second != -1)
                    {
                        nick = stringArg.substring(first + 1,
                                second);
                        givenNick = stringArg
                                .substring(second + 1);
                    }
                    else
                    {
                        nick = stringArg.substring(first + 1);
                    }

                    HttpConnection httpConnection = null;
                    DataOutputStream outputStream = null;
                    DataInputStream inputStream = null;
                    // Stays -1 unless the server answered, so a failed request takes the negative
                    // branch below.
                    int statusCode = -1;

                    try
                    {
                        httpConnection = openConnection();
                        outputStream = openRequest(httpConnection, 1);
                        outputStream.writeUTF("addHighScore");
                        outputStream.writeInt(score);
                        if (nick == null)
                        {
                            nick = "";
                        }

                        outputStream.writeUTF(nick);
                        if (givenNick == null)
                        {
                            givenNick = "";
                        }

                        outputStream.writeUTF(givenNick);
                        inputStream = openResponse(httpConnection);
                        statusCode = inputStream.readInt();
                        stringBuffer.append(inputStream.readUTF());
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        closeAll(inputStream, outputStream, httpConnection);
                    }

                    if (stopped)
                    {
                        continue;
                    }

                    if (statusCode >= 0)
                    {

                        String text = stringBuffer.toString();
                        // A pending nicknameRequest means an earlier attempt failed; it is cleared
                        // and the callback moves to state 44 instead of showing the reply text.
                        if (callback.nicknameRequest != -1)
                        {
                            callback.nicknameRequest = -1;
                            callback.state = 44;
                            continue;
                        }
                        else
                        {
                            callback.message = text;
                            callback.nicknameRequest = -1;
                            callback.failState = callback.nextState;
                            callback.errorState = callback.nextState;
                            callback.showMessage();
                            continue;
                        }
                    }
                    else
                    {
                        // The current screen is remembered so a later success can tell that a
                        // retry happened.
                        callback.nicknameRequest = callback.currentScreen;
                        callback.state = callback.failState;
                        continue;
                    }
                }

                if (command == registerCmd)
                {
                    int separator = stringArg.lastIndexOf('|');
                    String groups = null;
                    // A separator at index 0 is not split, so an argument starting with '|' is
                    // sent whole as the nickname.
                    if (separator > 0)
                    {
                        String nick = stringArg.substring(0,
                                separator);
                        groups = stringArg.substring(separator + 1);
                        stringArg = nick;
                    }

                    HttpConnection connection = null;
                    DataOutputStream outputStream = null;
                    DataInputStream inputStream = null;
                    // Below 0 until the server answers, so a failed request is not taken for a
                    // reply of 0.
                    int status = -1;
                    StringBuffer messageBuffer = new StringBuffer();

                    try
                    {
                        connection = openConnection();
                        outputStream = openRequest(connection, 1);
                        outputStream.writeUTF("REGISTERUSER");
                        outputStream.writeUTF(stringArg);
                        if (groups != null)
                        {
                            outputStream.writeUTF(groups);
                        }

                        inputStream = openResponse(connection);
                        status = inputStream.readInt();
                        messageBuffer.append(inputStream.readUTF());
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        closeAll(inputStream, outputStream, connection);
                    }

                    if (stopped)
                    {
                        continue;
                    }

                    String text = messageBuffer.toString();
                    // Zero marks the user as registered; zero and negative statuses, including -1
                    // when the request failed, go to failState with the status and the reply text.
                    if (status <= 0)
                    {
                        if (status == 0)
                        {
                            callback.registered = true;
                        }

                        callback.resultValue = status;
                        callback.message = text;
                        callback.state = callback.failState;
                        continue;
                    }

                    callback.message = text;
                    callback.state = callback.nextState;
                    continue;
                }

                // Any other command is dropped without reaching the callback.
                if (command != TileMap.rateCmd)
                {
                    continue;
                }

                HttpConnection httpConnection = null;
                DataOutputStream outputStream = null;
                DataInputStream inputStream = null;
                // 0 is kept if the request fails, which leads to failState below.
                int status = 0;
                int rating;
                String nick = null;
                fetchNickname(callback);
                int separator = stringArg.indexOf("|");
                if (separator != -1)
                {
                    rating = Integer.parseInt(stringArg.substring(0,
                            separator));
                    nick = stringArg.substring(separator + 1);
                }
                else
                {
                    rating = Integer.parseInt(stringArg);
                }

                try
                {
                    httpConnection = openConnection();
                    outputStream = openRequest(httpConnection, 1);
                    outputStream.writeUTF("RATEGAME");
                    outputStream.writeInt(rating);
                    if (nick != null)
                    {
                        outputStream.writeUTF(nick);
                    }

                    inputStream = openResponse(httpConnection);
                    status = inputStream.readInt();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    closeAll(inputStream, outputStream, httpConnection);
                }

                if (stopped)
                {
                    continue;
                }

                // Positive status: the callback receives the rating minus one and shows its
                // message, with both follow-up states set to nextState.
                if (status > 0)
                {
                    callback.resultValue = rating - 1;
                    callback.failState = callback.nextState;
                    callback.errorState = callback.nextState;
                    callback.showMessage();
                    continue;
                }

                callback.state = callback.failState;
                continue;
            }

            // Nickname request: a positive status stores the nickname and moves to nextState; -40
            // goes to failState; any other status, including 0 after a failed request, goes to
            // errorState.
            StringBuffer stringBuffer = new StringBuffer();
            int status = lookupUserProp("nickname", stringBuffer);
            if (!stopped)
            {
                if (status > 0)
                {
                    callback.nickname = stringBuffer.toString();
                    callback.state = callback.nextState;
                    continue;
                }

                if (status == -40)
                {
                    callback.state = callback.failState;
                    continue;
                }

                callback.state = callback.errorState;
            }
        }
    }

    /**
     * Sends LookupUserProp with the property name and appends the reply text to buf. It returns
     * the server status, or 0 if the request fails before a status is read; the finally block
     * closes everything on both paths.
     */
    public static int lookupUserProp(String name, StringBuffer buf)
    {
        HttpConnection connection = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        int status = 0;

        try
        {
            connection = openConnection();
            outputStream = openRequest(connection, 1);
            outputStream.writeUTF("LookupUserProp");
            outputStream.writeUTF(name);
            inputStream = openResponse(connection);
            status = inputStream.readInt();
            buf.append(inputStream.readUTF());
        }
        catch (Exception e)
        {
            return status;
        }
        finally
        {
            closeAll(inputStream, outputStream, connection);
        }

        return status;
    }

    public static TileMap loadImage(String name)
    {
        TileMap image;
        if (cacheEnabled)
        {
            image = (TileMap) imageCache.get(name);
        }
        else
        {
            image = null;
        }

        if (image == null)
        {
            // The palette is edited in a copy, leaving the array readResource returned unchanged.
            byte[] sourceData = GameCanvas.readResource(name);
            int length = sourceData.length;
            byte[] imageData = new byte[length];
            System.arraycopy(sourceData, 0, imageData, 0, length);

            // PLTE chunk
            int paletteChunk = findChunk(imageData, 8, 1347179589);
            // Only palette-based PNGs are accepted.
            if (paletteChunk == -1)
            {
                throw new RuntimeException("Not Implemented yet. No palette!");
            }

            // tRNS chunk
            int alphaChunk = findChunk(imageData, 8, 1951551059);
            int alphaCount;
            if (alphaChunk != -1)
            {
                // A tRNS chunk's length is the number of palette entries that carry alpha; later
                // entries count as opaque.
                alphaCount = readInt32(imageData, alphaChunk);
            }
            else
            {
                alphaCount = 0;
            }

            int paletteLength = readInt32(imageData, paletteChunk);
            int paletteSize = paletteLength / 3;
            // Both positions skip the chunk's length and type fields to reach its data.
            int alphaPos = alphaChunk + 4 + 4;
            int palettePos = paletteChunk + 4 + 4;

            // Swap magenta with other palette entries depending on their transparency
            for (int entry = 0; entry < paletteSize; palettePos += 3)
            {
                // Reads four bytes and drops the last, leaving the entry's 24-bit RGB value.
                int color = readInt32(imageData, palettePos) >>> 8;
                boolean opaque;
                if (entry < alphaCount && (imageData[alphaPos + entry] & 255) != 255)
                {
                    opaque = false;
                }
                else
                {
                    opaque = true;
                }

                if (color != 16711935)
                {
                    if (!opaque)
                    {
                        // A translucent entry of any other colour becomes magenta, so the pixel
                        // pass below clears it.
                        imageData[palettePos] = -1;
                        imageData[palettePos + 1] = 0;
                        imageData[palettePos + 2] = -1;
                    }
                }
                else if (opaque)
                {
                    // An opaque magenta entry is nudged to 0xFE00FE so the pixel pass leaves it
                    // visible.
                    imageData[palettePos] = -2;
                    imageData[palettePos + 1] = 0;
                    imageData[palettePos + 2] = -2;
                }

                ++entry;
            }

            // Recompute the CRC of the modified palette chunk
            int crcEnd = paletteChunk + 4 + 4 + paletteLength;
            // The CRC covers the chunk's type and data, and is written big-endian right after the
            // data.
            int crcPos = paletteChunk + 4;
            if (crcTable == null)
            {
                int[] table = new int[256];

                for (int n = 0; n < 256; ++n)
                {
                    int value = n;

                    for (int i = 0; i < 8; ++i)
                    {
                        if ((value & 1) != 0)
                        {
                            // Builds the standard reflected CRC-32 table used by PNG, one entry
                            // per byte value.
                            value = 0xedb88320 ^ value >>> 1;
                        }
                        else
                        {
                            value >>>= 1;
                        }
                    }

                    table[n] = value;
                }
                crcTable = table;
            }

            // Standard CRC-32: start with all bits set, process one byte per table lookup, invert
            // at the end.
            int crc = -1;

            for (; crcPos < crcEnd; ++crcPos)
            {
                crc = crcTable[(crc ^ imageData[crcPos]) & 255] ^ crc >>> 8;
            }

            crc = ~crc;
            imageData[crcEnd] = (byte) (crc >> 24);
            imageData[crcEnd + 1] = (byte) (crc >> 16);
            imageData[crcEnd + 2] = (byte) (crc >> 8);
            imageData[crcEnd + 3] = (byte) crc;
            // Byte 25 is the IHDR colour type (8 signature bytes, 8 chunk header bytes, then 9
            // bytes into the IHDR data); types 4 and 6 carry an alpha channel.
            int colorType = imageData[25] & 255;
            boolean hasAlpha;
            if (colorType != 4 && colorType != 6)
            {
                if (findChunk(imageData, 8, 1951551059) == -1)
                {
                    hasAlpha = false;
                }
                else
                {
                    hasAlpha = true;
                }
            }
            else
            {
                hasAlpha = true;
            }

            Image rawImage = Image.createImage(imageData, 0, length);
            int width = rawImage.getWidth();
            int height = rawImage.getHeight();
            int[] pixelData = new int[width * height];
            // Decoding the patched bytes gives ARGB pixels, which the rest of the method edits and
            // scales.
            rawImage.getRGB(pixelData, 0, width, 0, 0, width, height);
            // Magenta pixels lose their alpha
            for (int i = 0; i < pixelData.length; ++i)
            {
                if ((pixelData[i] & 16777215) == 16711935)
                {
                    // Magenta pixels become 0x00FF00FF, whose alpha is zero, so they are
                    // transparent when the image is built with alpha.
                    pixelData[i] = 16711935;
                }
            }

            if (hasAlpha)
            {
                for (int i = 0; i < pixelData.length; ++i)
                {
                    if ((pixelData[i] & 16777215) == 16711935)
                    {
                        pixelData[i] = 16711935;
                    }
                }
            }

            // Scale the image up by two (Scale2x)
            int index = 0;
            int left = 0;
            int belowPos = width;
            // Each source pixel becomes a 2x2 block in an image twice as wide and twice as high.
            int doubledWidth = width << 1;
            int[] scaled = new int[doubledWidth * height << 1];
            int leftPos = -1;
            int center = 0;
            int rightPos = 1;
            int above = 0;
            int right = 0;
            int abovePos = 0 - width;
            int below = 0;
            while (index < pixelData.length)
            {
                int leftValue;
                int rightValue;
                try
                {
                    // At an image edge a missing neighbour is replaced by the centre pixel: left
                    // at column 0, right at the last column, above on the first row, below on the
                    // last.
                    above = pixelData[abovePos >= 0 ? abovePos : index];
                    // At column 0, leftPos points at the previous row's last column, which the
                    // width-1 test rejects; the leftPos >= 0 test covers the very first pixel.
                    leftValue = pixelData[leftPos % width != width - 1 && leftPos >= 0
                            ? leftPos : index];
                    left = leftValue;
                    rightValue = pixelData[rightPos % width == 0 ? index : rightPos];
                    right = rightValue;
                    below = pixelData[belowPos < pixelData.length ? belowPos : index];
                    center = pixelData[index];
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    leftValue = left;
                    rightValue = right;
                }

                // Top-left of the block: twice the column plus twice the row times the doubled
                // width. With width 10, index 23 (column 3, row 2) maps to 6 + 80 = 86, which is
                // row 4, column 6 of the 20-wide output.
                int target = (index % width << 1) + (index / width * width << 1 << 1);
                try
                {
                    // Scale2x rule: when above differs from below and left from right, each corner
                    // takes the colour its two adjacent neighbours share, otherwise the centre; in
                    // any other case all four corners take the centre.
                    if (above != below && leftValue != rightValue)
                    {
                        scaled[target] = leftValue != above ? center : leftValue;
                        scaled[target + 1] = above != rightValue ? center : rightValue;
                        scaled[target + doubledWidth] = leftValue == below ? leftValue : center;
                        scaled[target + doubledWidth + 1] = below == rightValue ? rightValue : center;
                    }
                    else
                    {
                        scaled[target] = center;
                        scaled[target + 1] = center;
                        scaled[target + doubledWidth] = center;
                        scaled[target + doubledWidth + 1] = center;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                }

                right = rightValue;
                ++rightPos;
                ++index;
                ++leftPos;
                ++belowPos;
                left = leftValue;
                ++abovePos;
            }

            // Transparency is kept only when the PNG has an alpha channel or a tRNS chunk.
            Image scaledImage = Image.createRGBImage(scaled, doubledWidth, height << 1,
                    hasAlpha);
            // The wrapper halves the doubled size, so width and height report source pixels.
            image = new TileMap(scaledImage);
            if (cacheEnabled)
            {
                imageCache.put(name, image);
            }
        }
        return image;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T is erased, so any Throwable passes through unchanged. Callers
        // write "throw rethrow(t)" only to satisfy the compiler; the method never returns.
        throw (T) thrown;
    }
}
