package com.ixtatec.paparazzi;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtils
{
	/**
	 * Set only by init or initWithLanguage; openPostRequest and openConnection read every request
	 * property through it, so one of those must run before any network call.
	 */
	private static MIDlet midlet;
	public static final int pixelShift = 4;

	/**
	 * A constant true, so the hint methods always take their image-based branch and rely on
	 * hintImage and hintMode.
	 */
	private static final boolean simpleMode = true;

	public static final boolean useSpeechBubbles = true;
	
	/**
	 * These four paths are non-null constants, so the null checks in loadSpeechImages and
	 * drawSpeechBubble always pass and the corner-image bubble is always the one drawn.
	 */
	public static final String speechTopLeftPath = "/speechtl.png";
	public static final String speechTopRightPath = "/speechtr.png";
	public static final String speechBottomLeftPath = "/speechbl.png";
	public static final String speechBottomRightPath = "/speechbr.png";
	public static final String ufoPath = "/ufo";
	public static final String newspaperPath = "/newspaper";
	public static final String meteorPath = "/meteor";
	public static final String ufoAniPath = "/ufo.ani";
	public static final String newspaperAniPath = "/newspaper.ani";
	public static final String meteorAniPath = "/meteor.ani";

	public static final String parkPrefix = "/park_";
	public static final String residencePrefix = "/residence_";
	public static final String constructionPrefix = "/construction_";
	public static final String trainPrefix = "/train_";
	public static final String docksPrefix = "/docks_";
	
	
	/**
	 * The bounds are inverted, with min above max, so boundsOverlap with this array is false
	 * against any other bounds; getTileBounds returns it for empty or off-map cells.
	 */
	public static int[] emptyBounds()
	{
		return new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
	}

    /**
     * Scratch array shared by every instance for measureString and drawString; it only ever grows,
     * and concurrent use would let one call overwrite another's characters.
     */
    private static char charBuffer[];
	private static Image speechTipImage;
	private static Image speechBottomLeftImage;
	private static Image speechBottomRightImage;
	private static Image speechTopLeftImage;
	private static Image hintImage;
	private static Image speechTopRightImage;
	/**
	 * A Graphics anchor passed to setHint; getHintBounds and clearHintArea only produce a
	 * rectangle for the anchor combinations they test.
	 */
	private static int hintMode; 
	/**
	 * Written into every request header by openPostRequest, so it is kept non-null by init.
	 */
	private static String language = "";
	static Image sharedImage;
	
	public static void init(MIDlet m)
	{
		midlet = m;
		// A missing property becomes the empty string so DataOutputStream.writeUTF in
		// openPostRequest never receives null.
		language = m.getAppProperty("UNITYLANGUAGE");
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
	 * The language is stored as given, without trimming or a null check, so the caller must pass a
	 * non-null value for the request header.
	 */
	public static void initWithLanguage(MIDlet m, String l)
	{
		midlet = m;
		language = l;
	}

	// reads a little-endian unsigned 16-bit value
	public static int readUnsignedShort(InputStream is) throws IOException
	{
		int chLow = is.read();
		int chHigh = is.read();
		// Both bytes are read before the check, so a stream with one byte left still throws
		// EOFException; the frame-sheet constructor relies on that exception to end its optional
		// page table. Example: bytes 0x34 then 0x12 give 0x1234, that is 4660.
		if (chLow == -1 || chHigh == -1)
		{
			throw new EOFException();
		}
		return chLow | (chHigh << 8);
	}

	/**
	 * hmode is a Graphics anchor used both to draw hintImage and to size its bounds and redraw
	 * area.
	 */
	public static void setHint(Image hintImage, int hmode)
	{
		GameUtils.hintImage = hintImage;
		hintMode = hmode;
	}

	public static void loadSpeechImages()
	{
		// Must run before drawSpeechBubble, which reads the size of the top-left image; loadImage
		// returns null for a missing resource.
		speechTipImage = GameUtils.loadImage("/speechtip.png");

		if (speechTopLeftPath != null)
			speechTopLeftImage = GameUtils.loadImage(speechTopLeftPath);
		if (speechTopRightPath != null)
			speechTopRightImage = GameUtils.loadImage(speechTopRightPath);
		if (speechBottomLeftPath != null)
			speechBottomLeftImage = GameUtils.loadImage(speechBottomLeftPath);
		if (speechBottomRightPath != null)
			speechBottomRightImage = GameUtils.loadImage(speechBottomRightPath);
	}

	public static void clearHint()
	{
		hintImage = null;
	}

	public GameUtils()
	{
	}

	/**
	 * In the tile-layer role mapWidth counts columns and cellWidth counts rows. Coordinates
	 * outside the grid give 0, which every caller here treats as no tile because they draw tile -
	 * 1 only for values above 0.
	 */
	public int getTileValue(int x, int y)
	{
		if (x < 0 || y < 0 || x >= mapWidth || y >= cellWidth)
			return 0;
		// Row-major index; masking with 0xFF turns the signed byte into 0..255, so byte -1 reads
		// as tile 255.
		return 0xFF & pageIndexes[x + y * mapWidth];
	}

	/**
	 * Reads columns and rows as little-endian shorts, skips a third short, then one tile byte per
	 * cell, row by row. Example: a 20 by 15 layer needs 300 bytes, and cell (3, 2) sits at index
	 * 43.
	 */
	public GameUtils(DataInputStream in) throws IOException
	{

		mapWidth = GameUtils.readUnsignedShort(in);
		cellWidth = GameUtils.readUnsignedShort(in);
		GameUtils.readUnsignedShort(in); // skipped

		int len = mapWidth * cellWidth;
		pageIndexes = new byte[len];

		in.readFully(pageIndexes);
	}

	/**
	 * Draws the bubble with its tip above the centre of the top edge. All corners are sized from
	 * the top-left image; cream bands fill the gaps before the corners are drawn on top, with a
	 * 2-pixel black shadow along the bottom and right. Example: w 60, h 40 and 8 by 8 corners give
	 * a bubbleWidth of 44, a 26-pixel middle band and y2 = y + 32.
	 */
	public static void drawSpeechBubble(Graphics g, int x, int y, int w, int h)
	{
		boolean is = (speechTopLeftPath != null);
		if (is)
		{
			int sbtlw = speechTopLeftImage.getWidth();
			int sbtlh = speechTopLeftImage.getHeight();
			int y2 = y + h - sbtlh;

			// The middle band runs 2 pixels past y2 so it meets the bottom corners and bottom
			// band, which are drawn from y2 + 2.
			int bubbleHeight = h - 2 * sbtlh + 2;
			int bubbleWidth = w - 2 * sbtlw;

			g.setColor(0xf5f2e9);
			g.fillRect(x + sbtlw, y, bubbleWidth + 2, sbtlh);
			g.fillRect(x, y + sbtlh, w, bubbleHeight);
			g.fillRect(x + sbtlw, y2 + 2, bubbleWidth + 2, sbtlh - 2);

			g.setColor(0x000000);
			g.fillRect(x + sbtlw, y + h, bubbleWidth + 2, 2);
			g.fillRect(x + w, y + sbtlh, 2, bubbleHeight);

			g.drawImage(speechTopLeftImage, x, y, 0);
			g.drawImage(speechTopRightImage, x + w - sbtlw + 2, y, 0);
			g.drawImage(speechBottomLeftImage, x, y2 + 2, 0);
			g.drawImage(speechBottomRightImage, x + w - sbtlw + 2, y2 + 2, 0);

			// Anchored BOTTOM|HCENTER at y, the tip image sits wholly above the bubble.
			g.drawImage(speechTipImage, x + w / 2, y, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
		else
		{
			// simple bubble theme
			g.setColor(0xf5f2e9);
			g.fillRect(x, y, w, h);
			g.setColor(0x000000);
			g.fillRect(x + 2, y + h, w, 2);
			g.fillRect(x + w, y + 2, 2, h);
			g.drawImage(speechTipImage, x + w / 2, y, Graphics.BOTTOM
					| Graphics.HCENTER);

		}
	}

	/**
	 * Returns a box two thirds of the hint image's size centred on (x, y), or null for any other
	 * hint mode, so callers must handle null. Example: a 30 by 24 image at (100, 80) gives {90,
	 * 72, 110, 88}.
	 */
	public static int[] getHintBounds(GameScreen screen, int x, int y)
	{
		int[] bounds = null;
		int dx = 0, dy = 0;
		if (simpleMode)
		{
			if (hintMode == (Graphics.VCENTER | Graphics.HCENTER))
			{
				dx = hintImage.getWidth() / 3;
				dy = hintImage.getHeight() / 3;
				bounds = makeBounds(x - dx, y - dy,
									x + dx, y + dy);
			}
		}
		else
		{
			int w = screen.canvasPanel.cellWidth;
			dx = w / 2;
			dy = w / 3;
			bounds = makeBounds(x - dx, y - dy,
								x + dx, y + dy);
		}
		return bounds;
	}

	/**
	 * Hands screen.setRegion the area the hint covers plus a 1-pixel margin, as two corners;
	 * anchors other than the two tested leave it uncalled.
	 */
	public static void clearHintArea(GameScreen screen, int x, int y)
	{
		int dx = 0, dy = 0;
		if (simpleMode)
		{
			if (hintMode == (Graphics.VCENTER | Graphics.HCENTER))
			{
				// Example: a 30 by 24 image centred at (100, 80) gives dx 15, dy 12 and the
				// corners (84, 67) and (116, 93).
				dx = hintImage.getWidth() / 2;
				dy = hintImage.getHeight() / 2;
				screen.setRegion(x - dx - 1, y - dy - 1, x + dx + 1, y + dy + 1);
			}
			else if (hintMode == (Graphics.BOTTOM | Graphics.LEFT))
			{
				// With BOTTOM|LEFT the image lies above and to the right of (x, y), so the region
				// runs from its height above y to one pixel below y.
				dx = x + hintImage.getWidth() + 1;
				screen.setRegion(
								x - 1, y - hintImage.getHeight() - 1,
								dx, y + 1);
			}
		}
		else
		{
			int w = screen.canvasPanel.cellWidth;
			dx = w / 2;
			dy = w / 3;
			screen.setRegion(
							x - dx - 1, y - dy - 1,
							x + dx + 2, y + dy + 2);
		}
	}

	public static void drawHint(Graphics g, GameScreen screen, int x, int y)
	{
		if (simpleMode)
		{
			// hintImage must have been set through setHint; hintMode is the anchor given there.
			g.drawImage(hintImage, x, y, hintMode);
		}
		else
		{
			int width = screen.canvasPanel.cellWidth;
			// cross
			g.setColor(0x000000);
			g.fillRect(x, y, 3, 3);
			g.setColor(0xffffff);
			g.fillRect(x - 1, y - 1, 3, 3);

			// rectangle
			int w = width / 2;
			int h = width / 3;
			x -= w;
			y -= h;

			g.setColor(0x000000);
			g.drawRect(x + 1, y + 1, w << 1, h << 1);
			g.setColor(0xffffff);
			g.drawRect(x, y, w << 1, h << 1);
		}
	}

	/**
	 * In the map role these hold up to five clip rectangles as corner pairs, clipCount of them in
	 * use; readEntries reuses clipX and clipY as per-entry value arrays.
	 */
	public int[] clipX;
	public int[] clipY;
	public int[] clipX2;
	public int[] clipY2;
	/**
	 * Number of clip rectangles in the map role; frame height in the frame-sheet role, and in the
	 * font role the glyph height that BASELINE subtracts.
	 */
	public int clipCount;

	/**
	 * Wraps one image as a frame sheet whose single frame covers the whole picture.
	 */
	public GameUtils(Image srcImage)
	{
		this(srcImage, 1, 1);
	}

	/**
	 * Builds a scrolling map whose cell size is the first tile set's frame width and height, whose
	 * pixel size is the first layer's columns and rows times that, and whose view is 128 pixels
	 * wide. Layer l draws from tileSets[tileSetIndexes[l]].
	 */
	public GameUtils(GameUtils[] tileSets, GameUtils[] layers, int[] tileSetIndexes, int viewHeight)
	{
		clipX = new int[5];
		clipX2 = new int[5];
		clipY = new int[5];
		clipY2 = new int[5];
		cellWidth = tileSets[0].visibleCols;
		cellHeight = tileSets[0].clipCount;
		mapWidth = layers[0].mapWidth * cellWidth;
		mapHeight = layers[0].cellWidth * cellHeight;
		viewWidth = 128;
		this.viewHeight = viewHeight;
		this.tileSets = tileSets;
		this.layers = layers;
		this.tileSetIndexes = tileSetIndexes;
		// buffer covers the view plus one spare column and row
		visibleCols = 128 / cellWidth;
		// Example: 16-pixel tiles and a 100-pixel view give 8 + 0 + 1 = 9 columns and 6 + 1 + 1 =
		// 8 rows, so the buffer is 144 by 128 pixels.
		if (128 % cellWidth > 0)
		{
			visibleCols++;
		}
		visibleCols++;
		visibleRows = viewHeight / cellHeight;
		if (viewHeight % cellHeight > 0)
		{
			visibleRows++;
		}
		visibleRows++;
		// In this role spaceWidth and baseOffset hold the buffer's pixel width and height; drawMap
		// steps its copies by them.
		spaceWidth = visibleCols * cellWidth;
		baseOffset = visibleRows * cellHeight;
		// drawMap only paints cells that scroll in, and the origin starts at 0, 0, so the cells
		// visible at the start reach the buffer only through refreshTile.
		bufferImage = Image.createImage(spaceWidth, baseOffset);
		bufferGraphics = bufferImage.getGraphics();
		// The first clip is the whole view, so clipCount starts at 1.
		addClip(0, 0, 128, viewHeight);
	}

	/**
	 * Adds a clip rectangle, given as corners, after clamping it to the view; a rectangle wholly
	 * outside the view is dropped. Example: (-10, 20, 50, 200) in a 128 by 100 view is stored as
	 * (0, 20, 50, 100).
	 */
	public void addClip(int x1, int y1, int x2, int y2)
	{
		// Once five clips are stored, each further call widens clip 0 to the whole view instead of
		// adding one; clipCount is never lowered here.
		if (clipCount < clipX.length)
		{
			if (x2 >= 0 && x1 <= viewWidth && y2 >= 0 && y1 <= viewHeight)
			{
				if (x1 < 0)
				{
					x1 = 0;
				}
				if (y1 < 0)
				{
					y1 = 0;
				}
				if (x2 > viewWidth)
				{
					x2 = viewWidth;
				}
				if (y2 > viewHeight)
				{
					y2 = viewHeight;
				}
				clipX[clipCount] = x1;
				clipY[clipCount] = y1;
				clipX2[clipCount] = x2;
				clipY2[clipCount] = y2;
				clipCount++;
			}
		}
		else
		{
			// no room left: the first clip covers the whole view
			clipX[0] = 0;
			clipY[0] = 0;
			clipX2[0] = viewWidth;
			clipY2[0] = viewHeight;
		}
	}

	/**
	 * Reads a header string and int, a value into mapWidth, another int and the entry count, then
	 * count records of int, string, int, string into clipX, labels, clipY and secondaryLabels.
	 * Returns the count, or -1 on any IOException, and closes the stream on every path.
	 */
	public final int readEntries(DataInputStream in)
	{
		int count;
		try
		{
			in.readUTF();
			in.readInt();
			mapWidth = in.readInt();
			in.readInt();
			count = in.readInt();
			// Arrays are reallocated only when the count exceeds the previous one held in
			// mapHeight, so a shorter list reuses them and leaves old entries past the new count.
			// A negative count skips the loop and is returned unchanged.
			if (count > mapHeight)
			{
				clipX = new int[count];
				labels = new String[count];
				clipY = new int[count];
				secondaryLabels = new String[count];
			}
			mapHeight = count;
			for (int i = 0; i < mapHeight; i++)
			{
				clipX[i] = in.readInt();
				labels[i] = in.readUTF();
				clipY[i] = in.readInt();
				// Clearing first means a read failure on the next line leaves null here rather
				// than the previous entry's text.
				secondaryLabels[i] = null;
				secondaryLabels[i] = in.readUTF();
			}
		}
		catch (IOException ex)
		{
			count = -1;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException ex)
			{
			}
		}
		return count;
	}

	/**
	 * Gives the pixel bounds of the chosen layer's tile image at cell (tx, ty), using the stored
	 * 1-based tile value minus one as the frame index. Example: 16-pixel tiles put cell (3, 2) at
	 * pixel (48, 32) before the frame's offsets are added.
	 */
	public int[] getTileBounds(int tx, int ty, int layerIndex)
	{
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight)
			return emptyBounds();

		int x = tx * cellWidth;
		int y = ty * cellHeight;
		if (layers[layerIndex] != null)
		{
			int tile = layers[layerIndex].getTileValue(tx, ty);
			if (tile > 0)
			{
				return tileSets[tileSetIndexes[layerIndex]].getCellBounds(
						x, y, tile - 1);
			}
		}

		return emptyBounds();
	}

	/**
	 * Repaints one map cell into the wrapped buffer if it lies inside the current window; its slot
	 * is the cell position modulo the buffer's column and row counts. Example: with 9 columns,
	 * tile column 20 goes to slot 2 at pixel 32. Layers are drawn in array order over whatever the
	 * slot already holds.
	 */
	public void refreshTile(int tx, int ty)
	{
		if (tx >= originCol && ty >= originRow && tx < originCol + visibleCols && ty < originRow + visibleRows)
		{
			int col = tx % visibleCols;
			int row = ty % visibleRows;
			int bx = col * cellWidth;
			int by = row * cellHeight;
			for (int l = 0; l < layers.length; l++)
			{
				if (layers[l] != null)
				{
					int tile = layers[l].getTileValue(tx, ty);
					if (tile > 0)
					{
						tileSets[tileSetIndexes[l]].drawGlyph(bufferGraphics, bx, by, tile - 1, 0);
					}
				}
			}
		}
	}

	/**
	 * Brings the buffer up to date for the new scroll position, then copies it onto g once per
	 * clip rectangle. The buffer wraps around: map pixel p lives at buffer pixel p modulo the
	 * buffer size, so only cells entering the window need painting.
	 */
	public void drawMap(Graphics g, int x, int y, int scrollX, int scrollY)
	{
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		int col = scrollX / cellWidth;
		int row = scrollY / cellHeight;
		// scroll the tile buffer column by column, redrawing each newly exposed column
		while (col != originCol)
		{
			int tx;
			// Each step moves the window one column and paints only the column entering it, over
			// the target row window. Example: 16-pixel tiles, 9 buffer columns and scrollX going
			// from 0 to 40 make two steps that paint columns 9 and 10 into slots 0 and 1.
			if (col > originCol)
			{
				originCol++;
				tx = originCol + visibleCols - 1;
			}
			else
			{
				originCol--;
				tx = originCol;
			}
			int bufCol = tx % visibleCols;
			for (int r = 0; r < visibleRows; r++)
			{
				int bx = bufCol * cellWidth;
				int by = (r + row) % visibleRows * cellHeight;
				for (int l = 0; l < layers.length; l++)
				{
					if (layers[l] != null)
					{
						int tile = layers[l].getTileValue(tx, r + row);
						if (tile > 0)
						{
							tileSets[tileSetIndexes[l]].drawGlyph(bufferGraphics, bx, by, tile - 1, 0);
						}
					}
				}
			}
		}
		// same for rows
		while (row != originRow)
		{
			int ty;
			if (row > originRow)
			{
				originRow++;
				ty = originRow + visibleRows - 1;
			}
			else
			{
				originRow--;
				ty = originRow;
			}
			int bufRow = ty % visibleRows;
			for (int c = 0; c < visibleCols; c++)
			{
				// Columns are counted from the target column, which the loop above has already
				// reached.
				int bx = (c + col) % visibleCols * cellWidth;
				int by = bufRow * cellHeight;
				for (int l = 0; l < layers.length; l++)
				{
					if (layers[l] != null)
					{
						int tile = layers[l].getTileValue(c + col, ty);
						if (tile > 0)
						{
							tileSets[tileSetIndexes[l]].drawGlyph(bufferGraphics, bx, by, tile - 1, 0);
						}
					}
				}
			}
		}
		// blit the wrapped buffer once per clip region
		for (int k = 0; k < clipCount; k++)
		{
			// The caller's clip is restored before each pass because clipRect only narrows it; the
			// pass is then limited to the view band at y and to clip k.
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			g.clipRect(0, y, viewWidth, viewHeight);
			g.clipRect(0 + clipX[k], y + clipY[k], clipX2[k] - clipX[k], clipY2[k] - clipY[k]);
			int dy;
			if (scrollY >= 0)
			{
				// Starting copies at minus the scroll modulo the buffer size lines the buffer's
				// wrap point up with the view. Example: a 144-pixel buffer and scrollX 150 start
				// at dx -6, so copies land at -6 and 138 and cover the 128-pixel view.
				dy = -(scrollY % baseOffset);
			}
			else
			{
				// For a negative scrollY the first copy starts -scrollY pixels below the top of
				// the view band.
				dy = -scrollY;
			}
			for (; dy < viewHeight; dy += baseOffset)
			{
				for (int dx = -(scrollX % spaceWidth); dx < viewWidth; dx += spaceWidth)
				{
					g.drawImage(bufferImage, dx, dy + y, 0);
				}
			}
		}
		// Leaves g with the caller's clip.
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * All bounds arrays here share this order: min x, min y, max x, max y.
	 */
	public static int[] makeBounds(int minX, int minY, int maxX, int maxY)
	{
		return new int[] { minX, minY, maxX, maxY };
	}

	public static boolean boundsOverlap(int[] a, int[] b)
	{
		// Strict comparisons mean rectangles that only share an edge do not overlap: {0,0,10,10}
		// and {10,0,20,10} fail on 10 > 10.
		return (a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]);
	}
	
	/**
	 * Frame-sheet role: the frame's own offset moves its top-left corner, and its width and height
	 * give the far corner.
	 */
	public int[] getCellBounds(int x, int y, int tileIndex)
	{
		x += xOffsets[tileIndex];
		y += yOffsets[tileIndex];
		return makeBounds(
						x,
						y,
						x + widths[tileIndex],
						y + heights[tileIndex]
		);
	}
	

	/**
	 * Evaluates a piecewise cubic Bezier curve in 12-bit fixed point. pos holds ascending keys and
	 * segment i uses data[3i] to data[3i+3], so neighbouring segments share an endpoint and data
	 * needs 3 × (pos.length − 1) + 1 values. Values below pos[0], or at or past the last key,
	 * clamp to the first or last data value.
	 */
	static public int interpolateCurve(int[] pos, int[] data, int val)
	{
		int i = 0;

		// Binary search for the last key not above val; a val under pos[0] instead sets i to
		// pos.length so the clamp branch handles it.
		if (val >= pos[0])
		{
			int m = 0;
			for (int n = pos.length; m < n;)
			{
				int m1 = m + n >> 1;
				if (pos[m1] <= val)
				{
					m = m1 + 1;
				}
				else
				{
					n = m1;
				}
			}
			i = m - 1;
		}
		else
		{
			i = pos.length;
		}

		if (i < pos.length - 1)
		{

			int dp = pos[i + 1] - pos[i];
			int dx = val - pos[i];

			// t runs from 0 to 4096 across the segment; dx must stay under 2^19 so the shift does
			// not overflow.
			int t = (dx << 12) / dp;
			dp = i * 3;

			int a = data[dp];
			int b = data[dp + 1];
			int c = data[dp + 2];
			int d = data[dp + 3];

			// Turns the four control points into power-basis coefficients and evaluates by
			// Horner's rule. Example: pos {0, 100}, data {0, 0, 4096, 4096} and val 50 give t
			// 2048, c 12288, d -8192 and a result of 2048, halfway along.
			b = (b - a) * 3;
			c = (c - data[dp + 1]) * 3 - b;
			d = d - a - b - c;

			int f = fixedMultiply(fixedMultiply(fixedMultiply(t, d) + c, t) + b,
					t) + a;

			return f;
		}
		else
		{
			if (val < pos[0])
				return data[0];
			else
				return data[data.length - 1];
		}
	}

	/**
	 * Multiplies two numbers with 12 fractional bits through a long so the product cannot overflow
	 * before the shift. Example: 6144 × 2048 >> 12 gives 3072, that is 1.5 × 0.5 = 0.75.
	 */
	public static int fixedMultiply(int i, int j)
	{
		return (int) (((long) i * j) >> 12);
	}

	public static DataInputStream openResource(String name)
	{
		// name.getClass() is String.class, so names starting with "/" resolve from the root of the
		// application's resources; a missing resource gives null from getResourceAsStream, which
		// is wrapped as is.
		InputStream is = name.getClass().getResourceAsStream(name);

		return new DataInputStream(is);
	}

	/**
	 * Any failure, including a missing file, yields null rather than an exception.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * Formats as m:ss, with a tens-of-minutes digit only from ten minutes on; each digit is taken
	 * modulo its range, so 100 minutes or more wraps. Example: 754000 ms gives 1, 2, ':', 3, 4,
	 * that is "12:34".
	 */
	public static String formatTime(int millis)
	{
		StringBuffer sb = new StringBuffer();
		if (millis >= 600000)
			sb.append((millis / 600000) % 10);
		sb.append((millis / 60000) % 10);
		sb.append(':');
		sb.append((millis / 10000) % 6);
		sb.append((millis / 1000) % 10);
		return sb.toString();
	}

	/**
	 * Keeps timeText in step with timeMillis; advanceTime calls it only when the second changes.
	 */
	static void refreshTimeText()
	{
		timeText = formatTime(timeMillis);
	}

	static String timeText;
	static int timeMillis;
	/**
	 * Strictly below zero, so a timer at exactly 0 is not yet up.
	 */
	public static boolean isTimeUp()
	{
		return timeMillis < 0;
	}
	public static void readTime(DataInputStream in) throws IOException
	{
		timeMillis = in.readInt();
		refreshTimeText();
	}

	/**
	 * Rebuilds the text only when the whole-second count changes. Example: 5200 minus 300 is 4900,
	 * and 5 differs from 4, so the text is rebuilt. Division truncates toward zero, so every value
	 * from -999 to 999 counts as second 0.
	 */
	public static void advanceTime(int millis)
	{
		int t = timeMillis;
		timeMillis -= millis;
		if (t / 1000 != timeMillis / 1000)
		{
			refreshTimeText();
		}
	}

	/**
	 * Font role: the frame sheet holding the glyph images; drawChars asks it to draw each glyph.
	 */
	private GameUtils parentFont;
	/**
	 * Column count in the layer and map roles, a value read by readEntries, and the font's
	 * horizontal draw offset.
	 */
	public int mapWidth;
	public GameUtils[] layers;
	public int[] tileSetIndexes;
	public String[] labels;
	private String[] secondaryLabels;
	public GameUtils[] tileSets;
	/**
	 * First map column held in the buffer window; drawMap moves it one column at a time.
	 */
	public int originCol;
	public int originRow;
	/**
	 * Per-frame width in the frame-sheet role; in the font role each glyph's advance minus the
	 * letter spacing.
	 */
	short[] widths;
	/**
	 * Per-frame height in the frame-sheet role; in the font role each glyph's horizontal bearing,
	 * subtracted from the pen position.
	 */
	private short[] heights;
	short[] xOffsets;
	private short[] yOffsets;
	/**
	 * Position of each frame inside its page image.
	 */
	private short[] srcX;
	private short[] srcY;
	private Image[] glyphPages;
	/**
	 * Tile bytes in the layer role; page image index per frame in the frame-sheet role.
	 */
	public byte[] pageIndexes;
	/**
	 * View height in the map role, frame count in the frame-sheet role, and the hash mask (table
	 * length minus 2) in the font role.
	 */
	public int viewHeight;
	/**
	 * Buffer column count in the map role, frame width in the frame-sheet role, and letter spacing
	 * in the font role.
	 */
	public int visibleCols;
	/**
	 * Row count in the layer role, tile width in the map role, and line height in the font role.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * Row count in the map role and the entry count after readEntries.
	 */
	public int mapHeight;
	public int viewWidth;
	/**
	 * Font table of alternating character and glyph-index slots; a 0 character marks an empty
	 * pair.
	 */
	private char[] hashTable;
	/**
	 * Glyph index used for characters missing from hashTable.
	 */
	private char defaultChar;
	public int visibleRows;
	private Image bufferImage;
	private Graphics bufferGraphics;
	/**
	 * Buffer width in the map role; in the font role the advance of glyphs with no width.
	 */
	private int spaceWidth;
	/**
	 * Buffer height in the map role; the font's vertical draw offset.
	 */
	private int baseOffset;

	// open-addressing hash of char -> glyph index, stored as key/value pairs
	private void putMapping(char ch, char glyphIndex)
	{
		// Multiplicative hashing; each probe adds 2 and masks with viewHeight, the power-of-two
		// length minus 2, keeping the index even and inside the table. An existing key is left
		// untouched, so the first mapping for a character wins, and character 0 is never stored
		// because it matches an empty slot. The table must keep an empty pair or the probe never
		// ends.
		int i = ch * 160481219;
		do
		{
			i = i + 2 & viewHeight;
			if (hashTable[i] == ch)
			{
				return;
			}
		}
		while (hashTable[i] != 0);
		hashTable[i] = ch;
		hashTable[i + 1] = glyphIndex;
	}

	/**
	 * Follows the same probe as putMapping and stops at the key or at the first empty slot, where
	 * it returns defaultChar.
	 */
	private int getMapping(char c)
	{
		for (int i = c * 160481219, n;;)
		{
			i = i + 2 & viewHeight;
			n = hashTable[i];
			if (n == 0 || n == c)
				return n != 0 ? hashTable[i + 1] : defaultChar;
		}
	}

	/**
	 * Returns the pixel height of the first lineCount lines, capped at the array size, using the
	 * font's line height. Example: 3 lines, lineCount 5 and a 12-pixel line height give 36.
	 */
	public static int measureLines(GameUtils font, char[][] lines, int width,
								   int lineCount)
	{
		if (lineCount >= lines.length)
		{
			lineCount = lines.length;
		}
		int l = 0;
		if (l >= lineCount)
		{
			l = lineCount;
		}
		return (lineCount - l) * font.cellWidth;
	}

	/**
	 * Maps anchor 1 to HCENTER|TOP and 2 to RIGHT|TOP; 0 and anything else pass 0, which makes
	 * drawChars skip alignment and draw from the left and top. Each line goes one line height
	 * below the previous one.
	 */
	public static void drawTextLines(Graphics g, GameUtils font,
			char[][] lines, int width, int lineCount, int x, int y, int anchor)
	{
		int i = 0;
		switch (anchor)
		{
			case 0:
				break;
			case 1:
				i = Graphics.HCENTER | Graphics.TOP;
				break;
			case 2:
				i = Graphics.RIGHT | Graphics.TOP;
				break;
			default:
				break;
		}

		if (lineCount >= lines.length)
		{
			lineCount = lines.length;
		}

		for (int n = 0; n < lineCount; ++n)
		{
			char[] onelineChars = lines[n];
			font.drawChars(g, onelineChars, 0, onelineChars.length, x, y, i);
			y += font.cellWidth;
		}
	}

	/**
	 * Styles 0 and 1 pick two bundled fonts; any other style returns null.
	 */
	public static GameUtils loadStandardFont(int style) throws IOException
	{
		switch (style)
		{
			case 0:
				return loadFont("/outlined");
			case 1:
				return loadFont("/plain");
			default:
				return null;
		}
	}

	/**
	 * Loads the glyph pages and their .off table first, because the .fnt data falls back to that
	 * sheet's frame height and widths; the .fnt stream is closed even when parsing throws.
	 */
	public static GameUtils loadFont(String id) throws IOException
	{
		GameUtils fonts = loadFontPages(id);
		InputStream inputStream = openResource(id + ".fnt");
		try
		{
			return new GameUtils(inputStream, fonts);
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * Parses a .fnt charset: a two-byte signature, a flag word, the characters in glyph order, the
	 * default glyph, optional conversion pairs, then optional metrics. Flag 1 must be set and no
	 * bit above 0x40 may be; 2 adds per-glyph widths, 4 a line height, 8 a glyph height, 0x10 a
	 * spacing, 0x20 draw offsets and 0x40 conversion pairs.
	 */
	private GameUtils(InputStream stream, GameUtils images)
			throws IOException
	{
		parentFont = images;
		int bin = stream.read();
		if (bin != 240 || stream.read() != '\''){
			throw new IOException("Not a font charset file.");
		}
		int flags = GameUtils.readUnsignedShort(stream);
		if ((flags & 1) == 0 || (flags & ~(1 | 2 | 4 | 8 | 0x10 | 0x20 | 0x40)) != 0)
		{
			throw new IOException("Font charset file is unsupported");
		}
		int fontMappingCapacity = GameUtils.readUnsignedShort(stream); // number of font characters count
		int converterSize;
		if ((flags & 0x40) == 0)
		{
			converterSize = 0; // for chars conversion pairs
		}
		else
		{
			converterSize = GameUtils.readUnsignedShort(stream);
		}
		// Sizes for a 75% load, then rounds to a power-of-two slot count whose pair count exceeds
		// that figure. Example: 95 glyphs and no pairs give 128, which has 8 significant bits, so
		// 512 slots, 256 pairs and a mask of 510.
		int capacity = (fontMappingCapacity + converterSize + 1) * 100 / 75;
		int m = 0;
		while (capacity != 0)
		{
			capacity >>= 1;
			m++;
		}
		capacity = 1 << m + 1;
		hashTable = new char[capacity];
		viewHeight = capacity - 2;
		int glyph = 0;
		while (glyph != fontMappingCapacity)
		{
			char unicodeChar = (char) GameUtils.readUnsignedShort(stream);
			// Glyph indexes follow the order of characters in the file.
			putMapping(unicodeChar, (char) glyph);
			++glyph;
		}
		defaultChar = (char) GameUtils
				.readUnsignedShort(stream);
		int pair = 0;
		while (pair != converterSize)
		{
			++pair;
			char from = (char) GameUtils.readUnsignedShort(stream);
			char to = (char) GameUtils.readUnsignedShort(stream);
			// The second value is stored as a glyph index, so a pair points a character straight
			// at a glyph; a character already mapped keeps its glyph.
			putMapping(from, to);
		}
		// A non-breaking space draws like a space, or as the default glyph when the font has no
		// space.
		putMapping('\u00a0', (char) getMapping(' '));
		// Without flags 4 and 8 both heights fall back to the parent sheet's frame height.
		int lineHeight = (flags & 4) == 0 ? parentFont.clipCount
				: GameUtils.readUnsignedShort(stream);
		cellWidth = lineHeight;
		int glyphHeight = (flags & 8) == 0 ? parentFont.clipCount
				: GameUtils.readUnsignedShort(stream);
		clipCount = glyphHeight;
		// Cast to short so the spacing can be negative.
		int spacing = (flags & 0x10) == 0 ? 1 : (short) GameUtils
				.readUnsignedShort(stream);
		visibleCols = spacing;
		if ((flags & 2) == 0)
		{
			// Without flag 2 the font shares the parent's width and x-offset arrays, so glyph i
			// must be frame i of the sheet.
			widths = parentFont.widths;
			heights = parentFont.xOffsets;
		}
		else
		{
			widths = new short[fontMappingCapacity];
			heights = new short[fontMappingCapacity];
			int k = 0;
			while (k != fontMappingCapacity)
			{
				heights[k] = (short) GameUtils
						.readUnsignedShort(stream);
				// Storing the advance minus spacing lets drawChars add the spacing back. Example:
				// advance 7 with spacing 1 stores 6; a glyph whose advance equals the spacing
				// stores 0 and is then treated as a blank of spaceWidth.
				int w = GameUtils.readUnsignedShort(stream) - visibleCols;
				widths[k] = (short) w;
				++k;
			}
		}
		spaceWidth = GameUtils.readUnsignedShort(stream);
		if ((flags & 0x20) == 0)
		{
			mapWidth = 0;
			baseOffset = 0;
		}
		else
		{
			// The casts let these offsets be negative.
			mapWidth = (short) GameUtils.readUnsignedShort(stream);
			baseOffset = (short) GameUtils
					.readUnsignedShort(stream);
		}
	}

	/**
	 * The frame is the whole image; since each loop step equals the image size, the loops fill
	 * only frame 0.
	 */
	private GameUtils(Image srcImage, int unused, int unused1)
	{
		int ix = 0, iy = 0;
		int w = srcImage.getWidth();
		int h = srcImage.getHeight();

		glyphPages = new Image[] { srcImage };

		viewHeight = 1;
		visibleCols = w;
		clipCount = h;
		xOffsets = new short[viewHeight];
		yOffsets = new short[viewHeight];
		srcX = new short[viewHeight];
		srcY = new short[viewHeight];
		widths = new short[viewHeight];
		heights = new short[viewHeight];
		pageIndexes = new byte[viewHeight];

		int charNum = 0;
		for (iy = 0; iy < srcImage.getHeight();)
		{
			for (ix = 0; ix < srcImage.getWidth();)
			{
				xOffsets[charNum] = (short) 0;
				yOffsets[charNum] = (short) 0;
				srcX[charNum] = (short) ix;
				srcY[charNum] = (short) iy;
				widths[charNum] = (short) w;
				heights[charNum] = (short) h;
				pageIndexes[charNum] = 0;

				ix += w;
				++charNum;
			}
			iy += h;
		}
	}

	/**
	 * Reads an .off table: frame count, the sheet's nominal frame width and height, then six
	 * shorts per frame for offset, source position and size. The values are cast to short, so
	 * 65535 reads as -1.
	 */
	private GameUtils(Image[] images, InputStream stream)
			throws IOException
	{
		glyphPages = images;
		int count = GameUtils.readUnsignedShort(stream);
		viewHeight = count;
		int frameWidth = GameUtils.readUnsignedShort(stream);
		visibleCols = frameWidth;
		int frameHeight = GameUtils.readUnsignedShort(stream);
		clipCount = frameHeight;
		xOffsets = new short[viewHeight];
		yOffsets = new short[viewHeight];
		srcX = new short[viewHeight];
		srcY = new short[viewHeight];
		widths = new short[viewHeight];
		heights = new short[viewHeight];
		pageIndexes = new byte[viewHeight];
		int j;
		for (j = 0; j < viewHeight; ++j)
		{
			short xOffset = (short) GameUtils
					.readUnsignedShort(stream);
			xOffsets[j] = xOffset;
			short yOffset = (short) GameUtils
					.readUnsignedShort(stream);
			yOffsets[j] = yOffset;
			short sx = (short) GameUtils
					.readUnsignedShort(stream);
			srcX[j] = sx;
			short sy = (short) GameUtils
					.readUnsignedShort(stream);
			srcY[j] = sy;
			short w = (short) GameUtils
					.readUnsignedShort(stream);
			widths[j] = w;
			short h = (short) GameUtils
					.readUnsignedShort(stream);
			heights[j] = h;
			pageIndexes[j] = 0;
		}
		// An optional trailing page index per frame, kept in the low byte of a short; when the
		// table is absent or cut short, EOFException ends it and the rest stay on page 0.
		int k = 0;
		try
		{
			for (k = 0; k < viewHeight; ++k)
			{
				byte b = (byte) GameUtils
						.readUnsignedShort(stream);
				pageIndexes[k] = b;
			}
		}
		catch (EOFException ex)
		{
		}
	}

	/**
	 * Collects pages named id_00.png, id_01.png and so on until one is missing, falling back to
	 * id.png, then reads id.off for the frame table. With no image found the sheet has no pages.
	 */
	public static GameUtils loadFontPages(String id) throws IOException
	{
		int imageIndex = 0;
		Stack stack = new Stack();
		while (true)
		{
			// The suffix concatenates the tens and units digits, so index 7 gives "_07".
			Image image = loadImage(id + "_"
					+ imageIndex / 10 + imageIndex % 10 + ".png");
			stack.push(image);
			++imageIndex;
			if (stack.peek() == null)
			{
				break;
			}
		}
		// Drops the null pushed for the first missing page.
		stack.pop();
		if (stack.size() == 0)
		{
			Image image = loadImage(id + ".png");
			if (image != null)
			{
				stack.push(image);
			}
		}
		int count = stack.size();
		Image[] images = new Image[count];
		stack.copyInto(images);
		InputStream inputStream = openResource(id + ".off");

		try
		{
			return new GameUtils(images, inputStream);
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * Adds each character's advance after mapping it to a glyph: blank glyphs count spaceWidth and
	 * others their stored width plus the spacing. Example: stored widths 5 and 2 with spacing 1
	 * give 6 + 3 = 9. Characters are read from index 0.
	 */
	public int measureChars(char[] chars, int offset, int length)
	{
		int i = 0;
		int n = 0;
		while (n != length)
		{
			char ch = chars[n];
			int glyph = getMapping(ch);
			int w = widths[glyph];
			i = w <= 0 ? i + spaceWidth : i + (w + visibleCols);
			++n;
		}
		return i;
	}

	public void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor)
	{
		// The font's draw offsets move the pen before alignment.
		int drawX = x + mapWidth;
		int drawY = y + baseOffset;
		// Anchor 0 skips alignment; otherwise HCENTER and RIGHT subtract half or all of the
		// measured width, and BOTTOM or BASELINE lift the pen by the line height or the glyph
		// height.
		if (anchor != 0)
		{
			switch (anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.LEFT))
			{
				case Graphics.LEFT:
					break;
				case Graphics.HCENTER:
					drawX -= measureChars(chars, 0, length) >> 1;
					break;
				case Graphics.RIGHT:
					drawX -= measureChars(chars, 0, length);
					break;
				default:
					break;
			}
			switch (anchor & (Graphics.BOTTOM | Graphics.BASELINE | Graphics.TOP))
			{
				case Graphics.TOP:
					break;
				case Graphics.BOTTOM:
					drawY -= cellWidth;
					break;
				case Graphics.BASELINE:
					drawY -= clipCount;
					break;
				default:
					break;
			}
		}
		int n = 0;
		for (; n != length; ++n){
			char ch = chars[n];
			int glyph = getMapping(ch);
			int w = widths[glyph];
			if (w <= 0)
			{
				drawX += spaceWidth;
			}
			else
			{
				// The bearing stored in heights shifts each glyph left of the pen; the parent then
				// applies the frame's own offsets.
				parentFont.drawGlyph(graphics, drawX - heights[glyph], drawY, glyph, 0);
				drawX += w + visibleCols;
			}
		}
	}

	/**
	 * Copies the first length characters into the shared buffer; length must not exceed the
	 * string's length.
	 */
	public int measureString(String str, int length)
	{
		int limit = length;
		char[] chars = charBuffer == null || charBuffer.length < limit? new char[limit]: charBuffer;
		charBuffer = chars;
		str.getChars(0, limit, chars, 0);
		return measureChars(chars, 0, limit);
	}

	/**
	 * Reuses the static buffer, so text must not be drawn from two threads at once.
	 */
	public void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		int textLength = text.length();
		char[] chars = charBuffer == null || charBuffer.length < textLength ? new char[textLength] : charBuffer;
		charBuffer = chars;
		text.getChars(0, textLength, chars, 0);
		drawChars(graphics, chars, 0, textLength, x, y, anchor);
	}

	// shortens text2 with "..." until prefix + text + suffix fits on one line
	public static String truncateText(GameScreen gameScreen, GameUtils font, String text1, String text2, String text3, int maxWidth)
	{
		// First tries text2 whole with no ellipsis, then drops one more character each pass. The
		// loop stops once a pass fits on one line or after the two-character form is tried; if
		// even that wraps, text2 is left out. Example: "Paparazzi" is tried in full, then as
		// "Paparazz...", down to "Pa...".
		int length = text2.length();
		String result;
		int lineCount;
		do
		{
			String s = text1 + text2.substring(0, length);
			if (length < text2.length())
			{
				s += "...";
			}
			length--;
			result = s + text3;
			lineCount = GameScreen.wrapLines(font,
												result.toCharArray(),
												maxWidth,
												null).length;
		}
		while (length > 1 && lineCount > 1);

		if (lineCount > 1)
		{
			return text1 + text3;
		}
		return result;
	}

	/**
	 * The 2-pixel shadow below and right is drawn first so the panel covers its top-left overlap;
	 * the border uses w − 1 and h − 1 to stay inside the w by h area.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor)
	{
		// draw shadow
		g.setColor(0x000000);
		g.fillRect(x + w, y + 2, 2, h);
		g.fillRect(x + 2, y + h, w, 2);
		// draw panel
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		// draw border
		g.setColor(borderColor);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Returns a stream positioned after the response header, or null for any status other than 200
	 * or when the status cannot be read. Callers read from the result straight away, so a null
	 * makes their next read throw and their catch blocks keep the initial error value.
	 */
	public static DataInputStream readResponse(HttpConnection connection) throws IOException
	{
		int errorCode = 0;
		try
		{
			errorCode = connection.getResponseCode();
		}
		catch (IOException ex)
		{
		}
		if (errorCode == HttpConnection.HTTP_OK)
		{
			DataInputStream in = null;
			in = ((InputConnection) connection).openDataInputStream();
			// skip the response header; a header that cannot be read closes the stream
			try
			{
				// The header is a long, an int, a string and an int; their values are discarded.
				in.readLong();
				in.readInt();
				in.readUTF();
				in.readInt();
			}
			catch (IOException ex)
			{
				in.close();
				throw ex;
			}
			return in;
		}
		return null;
	}

	/**
	 * Sends a LookupUserProp request for key and appends the reply text to sb; returns the
	 * server's int code, or 0 if the exchange fails before the code is read.
	 */
	public static int lookupUserProp(String key, StringBuffer sb)
	{
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection connection = null;

		int error = 0;
		try
		{
			connection = openConnection();
			out = openPostRequest(connection, 1);
			out.writeUTF("LookupUserProp");
			out.writeUTF(key);
			in = readResponse(connection);
			error = in.readInt();
			sb.append(in.readUTF());
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeAll(in, out, connection);
		}

		return error;
	}
	/**
	 * Sends the star count and, only when non-null, the text; returns the server's code, or 0 when
	 * the exchange fails.
	 */
	public static int rateGame(int stars, String text)
	{
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;

		int error = 0;
		try
		{
			connection = openConnection();
			out = openPostRequest(connection, 1);
			out.writeUTF("RATEGAME");
			out.writeInt(stars);
			if (text != null)
			{
				out.writeUTF(text);
			}
			in = readResponse(connection);
			error = in.readInt();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeAll(in, out, connection);
		}

		return error;
	}
	/**
	 * Null info strings are sent as empty strings so the request layout stays fixed; returns -1
	 * when the exchange fails.
	 */
	public static int addHighScore(int baseScore, String info1, String info2,
			StringBuffer sb)
	{
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection connection = null;

		int error = -1;
		try
		{
			connection = openConnection();
			out = openPostRequest(connection, 1);
			out.writeUTF("addHighScore");
			out.writeInt(baseScore);
			if (info1 == null)
			{
				info1 = "";
			}
			out.writeUTF(info1);
			if (info2 == null)
			{
				info2 = "";
			}
			out.writeUTF(info2);
			in = readResponse(connection);
			error = in.readInt();
			sb.append(in.readUTF());
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeAll(in, out, connection);
		}

		return error;
	}
	
	/**
	 * Unlike addHighScore, a null info is omitted rather than sent empty, so the request is one
	 * field shorter.
	 */
	public static int registerUser(String user, String info,
			StringBuffer sb)
	{
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection connection = null;

		// Below 0 until the server answers, so a failed request is not taken for a reply of 0.
		int error = -1;
		try
		{
			connection = openConnection();
			out = openPostRequest(connection, 1);
			out.writeUTF("REGISTERUSER");
			out.writeUTF(user);
			if (info != null)
			{
				out.writeUTF(info);
			}
			in = readResponse(connection);
			error = in.readInt();
			sb.append(in.readUTF());
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeAll(in, out, connection);
		}

		return error;
	}
	
	// on success the returned stream stays open for the caller
	public static DataInputStream getHighScores(int unadjustedPage, int pageSize, String country)
	{
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		DataInputStream result;

		try
		{
			connection = openConnection();
			out = openPostRequest(connection, 1);
			out.writeUTF("getHighScore");
			out.writeInt(unadjustedPage);
			out.writeInt(pageSize);
			if (country == null)
			{
				country = "";
			}
			out.writeUTF(country);
			in = readResponse(connection);
			result = in;
			// A negative status closes the stream and yields null; otherwise the caller reads the
			// rest from the returned stream. The output stream and connection are closed on every
			// path, and an Error is rethrown after that.
			if (in.readInt() < 0)
			{
				in.close();
				result = null;
			}
		}
		catch (Exception ex)
		{
			closeAll(in, out, connection);
			return null;
		}
		catch (Error err)
		{
			closeAll(null, out, connection);
			throw err;
		}

		closeAll(null, out, connection);
		return result;
	}
	
	/**
	 * Each close has its own try, so a failure in one still lets the others run; null arguments
	 * are skipped.
	 */
	public static void closeAll(DataInputStream in, DataOutputStream out,
			HttpConnection connection)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException ex)
		{
		}
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException ex)
		{
		}
		try
		{
			if (connection != null)
			{
				((Connection) connection).close();
			}
		}
		catch (IOException ex)
		{
		}
	}
	
	/**
	 * Draws frame charIndex at (x, y) by clipping to the frame's rectangle and drawing its whole
	 * page shifted so the frame's source corner lands there. Anchors move it by the sheet's
	 * nominal frame width and height, not the frame's own size, and frames with no width or height
	 * draw nothing.
	 */
	public void drawGlyph(Graphics g, int x, int y, int charIndex, int anchor)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		x += xOffsets[charIndex];
		y += yOffsets[charIndex];
		if (anchor != 0)
		{
			if ((anchor & Graphics.RIGHT) == 0)
			{
				if ((anchor & Graphics.HCENTER) != 0)
				{
					x -= visibleCols >> 1;
				}
			}
			else
			{
				x -= visibleCols;
			}
			if ((anchor & Graphics.BOTTOM) == 0)
			{
				if ((anchor & Graphics.VCENTER) != 0)
				{
					y -= clipCount >> 1;
				}
			}
			else
			{
				y -= clipCount;
			}
		}
		int w = widths[charIndex];
		int h = heights[charIndex];
		if (w >= 1 && h >= 1)
		{
			// clipRect intersects with the caller's clip, so the frame never draws outside it; the
			// saved clip is restored afterwards.
			g.clipRect(x, y, w, h);
			int xs = x - srcX[charIndex];
			int ys = y - srcY[charIndex];
			try
			{
				byte pageIndex = pageIndexes[charIndex];
				// 0x14 is Graphics.TOP | Graphics.LEFT. A bad page index or a null page throws a
				// RuntimeException, which is dropped so the remaining glyphs still draw.
				g.drawImage(glyphPages[pageIndex], xs, ys, 0x14);
			}
			catch (RuntimeException ex)
			{
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Sets POST and headers, then writes the header every command shares: the value 90001, the
	 * user id, the device id, the game id, the language and the ints 0 and 1. Needs midlet set by
	 * init, and the user-id and device-id properties present, or the trim and parseInt calls
	 * throw.
	 */
	static public DataOutputStream openPostRequest(HttpConnection connection, int articleId)
			throws IOException
	{
		connection.setRequestMethod("POST");
		String type = midlet.getAppProperty("UNITYCONTENTTYPE");
		if (type != null)
		{
			type = type.trim();
			if ("NONE".equals(type))
			{
				type = null;
			}
		}
		else
		{
			type = "*/*";
		}
		if (type != null)
		{
			connection.setRequestProperty("content-type", type);
		}
		connection.setRequestProperty("accept", "*/*");
		DataOutputStream out =  new DataOutputStream(((OutputConnection)connection)
				.openOutputStream());
		// UNITYUSERTAG names the property that holds the user id, defaulting to UNITYUSERID.
		String userPropName = midlet.getAppProperty("UNITYUSERTAG");
		if (userPropName != null)
		{
			userPropName = midlet.getAppProperty("UNITYUSERTAG").trim();
		}
		else
		{
			userPropName = "UNITYUSERID";
		}
		
		out.writeInt(90001);
		out.writeUTF(midlet.getAppProperty(userPropName).trim());
		out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

		int _articleId;
		try
		{
			// A missing or unparsable game id is sent as -1.
			String articleIdStr = midlet.getAppProperty("UNITYGAMEID");
			if (articleIdStr != null)
			{
				_articleId = Integer.parseInt(articleIdStr.trim());
			}
			else
			{
				_articleId = -1;
			}
		}
		catch (Exception ex)
		{
			_articleId = -1;
		}
		out.writeInt(_articleId);
		
		out.writeUTF(language);
		out.writeInt(0);
		out.writeInt(1);
		return out;
	}
	
	/**
	 * The cast requires the entry-point URL to open an HTTP connection.
	 */
	static public HttpConnection openConnection() throws IOException
	{
		return (HttpConnection) Connector.open(midlet
				.getAppProperty("UNITYENTRYPOINT").trim());
	}
	
	/**
	 * Reads an int length and that many bytes; 0 yields null rather than an empty array, and a
	 * negative length throws.
	 */
	static public byte[] readByteArray(DataInput in) throws IOException
	{
		byte[] data = null;
		int length = in.readInt();
		if (length < 0)
		{
			throw new IOException("Invalid byte array length");
		}
		if (length != 0)
		{
			// grow the buffer as the data arrives rather than trusting the length up front
			data = new byte[Math.min(length, 1024)];
			int read = 0;
			while (true)
			{
				in.readFully(data, read, data.length - read);
				read = data.length;
				if (read == length)
				{
					break;
				}
				// Each pass fills only the new tail, then at most doubles the buffer. Example:
				// length 5000 grows 1024, 2048, 4096, 5000. A stream shorter than its length ends
				// in EOFException.
				byte[] grown = new byte[read + Math.min(length - read, read)];
				System.arraycopy(data, 0, grown, 0, read);
				data = grown;
			}
		}
		return data;
	}
	
	/**
	 * null is written as length 0, which readByteArray turns back into null, so an empty array
	 * also comes back as null.
	 */
	static public void writeByteArray(DataOutput out, byte[] data)
		throws IOException
	{
		if (data != null)
		{
			out.writeInt(data.length);
			out.write(data);
		}
		else
		{
			out.writeInt(0);
		}
	}
	
	/**
	 * Reads a whole resource into 1024-byte pages and joins them; returns null if opening or
	 * reading fails. Example: 2500 bytes fill two pages and leave 452 in the last buffer, giving a
	 * 2500-byte result.
	 */
	static public byte[] readResourceBytes(String resourceName)
	{
		byte[] returnValue = null;

		InputStream is = null;
		try
		{
			is = openResource(resourceName);
		}
		catch (Exception ex)
		{
			return returnValue;
		}

		try
		{
			byte[] buffer = new byte[1024];
			Vector pages = new Vector();

			int bp = 0;
			int b = 0;
			while (b != -1)
			{
				// Each read's count is added before the next read, so a full page is stored and
				// replaced before more is read.
				bp += b;
				if (bp == buffer.length)
				{
					bp = 0;
					pages.addElement(buffer);
					buffer = new byte[1024];
				}
				b = is.read(buffer, bp, buffer.length - bp);
			}

			int pc = pages.size();
			// The shifts by 10 multiply by 1024 and must match the page size used above.
			byte[] data = new byte[(pc << 10) + bp];
			for (int i = 0; i < pc; ++i)
			{
				System.arraycopy(pages.elementAt(i), 0, data, i << 10, 1 << 10);
			}
			if (bp > 0)
			{
				System.arraycopy(buffer, 0, data, pc << 10, bp);
			}
			returnValue = data;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception ex)
			{
			}
		}

		return returnValue;
	}

}
