/*
 * Holds three kinds of drawable object in one class, picked by constructor: a sprite sheet whose
 * frames are rectangles cut from one or more images and placed by per-frame bounds, a tile-map
 * layer of byte cells or a composite map that draws those layers through tile sheets inside up to
 * five clip rectangles, and a text font that draws with an optional black shadow or outline.
 * Several fields change meaning with the kind, so one field can hold a frame size, a tile size or
 * a text colour. Static helpers load resources and images, read and write little-endian or
 * length-prefixed data, interpolate cubic curves in 20.12 fixed point, build and test rectangles,
 * draw boxes and markers, and keep a shared countdown in milliseconds with its display text.
 */
package com.ixtatec.paparazzi;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Sprite sheet, tile map or outlined font, depending on how it is constructed.
 */
public final class Sprite
{

    public static final boolean enabled;
	/**
	 * Font mode: bit 1 asks for a one-pixel drop shadow and bit 2 for a full eight-direction
	 * outline; composite map mode: the number of clip rectangles in use, from 0 to 5.
	 */
	public int style;
	private Font font;
	/**
	 * Frame height for a sheet, tile width for a composite map, and the RGB text colour for a
	 * font.
	 */
	public int frameHeight;
	/**
	 * Image index per frame for a sheet; cell bytes, row after row, for a map layer.
	 */
	public byte[] data;
	/**
	 * Composite map only: for each layer, which tile sheet in parts draws it.
	 */
	private int partIndex[];
	/**
	 * Per-frame rectangle, relative to the draw position, that the frame covers on screen; boundW
	 * and boundH give its size.
	 */
	private short[] boundX;
	private short[] boundY;
	/**
	 * Per-frame top-left corner of the frame's pixels inside its source image.
	 */
	private short[] offsetX;
	private short[] offsetY;
	private short[] boundW;
	private short[] boundH;
    private Image[] images;
    /**
     * Size in cells for a map layer, in pixels for a composite map.
     */
    public int mapWidth;
    public int mapHeight;
    private Sprite[] parts;
    private Sprite[] layers;
    /**
     * Scratch buffer shared by every font's drawString; it grows to the longest string seen and
     * never shrinks.
     */
    private static char[] charBuffer;
    /**
     * Frame width for a sheet, visible view width for a composite map.
     */
    public int areaWidth;
    public int areaHeight;
    /**
     * Clip rectangles of a composite map as left, top, right and bottom edges relative to the
     * view, one slot per index below style.
     */
    public int[] clipLeft;
    public int[] clipRight;
    public int[] clipTop;
    public int[] clipBottom;
    private static String language;
    public static final int spacing;
    /**
     * Frame total for a sheet, tile height for a composite map.
     */
    public int frameCount;
    /**
     * Neighbour offsets for outlined text, paired with outlineDy; entry 0, one pixel down and
     * right, is the only one the drop-shadow style uses.
     */
    private static final int[] outlineDx;
    private static final int[] outlineDy;
    private static Image speechTip;
    static String timeText;
    /**
     * Countdown in milliseconds; isTimeUp turns true only once it falls below zero.
     */
    static int timeLeft;

	// / Reads all bytes of a resource as a byte array.
	/**
	 * @param resourceName the resource path
	 * @return the byte array, or null on error
	 */
	static public byte[] readResource(String resourceName) {
		// Stays null unless the whole resource is read, so any open or read failure yields null.
		byte[] network = null;
		InputStream input_stream;
		try {
			input_stream = Sprite.openStream(resourceName);
		} catch (Exception exception2) {
			return null;
		}
		try {
			byte[] chunk;
			Object byte_buffer;
			Vector segments = new Vector();
			int length, offset;
			// Reads into 1024-byte chunks; each full chunk is set aside before reading on, and
			// offset counts the bytes in the current chunk.
			offset = 0;
			chunk = new byte[1024];
			int read_count = 0;
			do {
				offset += read_count;
				// The full-chunk check runs at the top of the next pass, so a resource of exactly
				// 2048 bytes stores two chunks, reads -1 into a fresh chunk and ends with offset
				// 0.
				if (offset == 1024) {
					segments.addElement(chunk);
					offset = 0;
					chunk = new byte[1024];
				}
				read_count = input_stream.read(chunk, offset, 1024 - offset);
			} while (read_count > 0);
			length = segments.size();
			// Joins the chunks: a 2500-byte resource gives two stored chunks and offset 452, so
			// 2048 + 452 bytes.
			byte_buffer = new byte[offset + (1024 * length)];
			for (int i = 0; i < length; i++) {
				System.arraycopy((byte[]) segments.elementAt(i), 0, byte_buffer, i * 1024, 1024);
			}
			if (offset > 0) {
				System.arraycopy(chunk, 0, byte_buffer, length * 1024, offset);
			}
			network = (byte[]) byte_buffer;
		} catch (Exception exception1) {
			// a read error leaves the result null
		} finally {
			// A failure to close still returns whatever was read.
			try {
				input_stream.close();
			} catch (Exception exception) {
				return network;
			}
		}
		return network;
	}

	/**
	 * Performs a piecewise cubic interpolation.
	 * 
	 * @param steps the step array (or keyframe indices, in time units)
	 * @param values the value array
	 * @param alpha the input value (in the same time units as steps)
	 * @return interpolated value
	 */
	// / Performs a piecewise cubic interpolation.
	public static final int interpolate(int[] steps, int[] values, int alpha) {
		// steps holds ascending keyframe times and values holds three entries per segment plus
		// one: segment k uses values[3k] to values[3k+3] as the four control points of a cubic
		// Bezier curve.
		int base, upper, j;
		// Binary search for the last step not greater than alpha; lower ends as the first index
		// whose step exceeds alpha.
		if (alpha >= steps[0]) {
			j = steps.length;
			int lower = 0;
			while (lower < j) {
				upper = j;
				int mid = lower + upper >> 1;
				if (steps[mid] <= alpha) {
					lower = mid + 1;
				} else {
					j = mid;
				}
			}
			j = lower - 1;
		} else {
			// Before the first step, j is pushed out of range so the segment branch is skipped and
			// values[0] is returned.
			j = steps.length;
		}
		if (j < steps.length - 1) {
			// base is the position inside the segment in 12-bit fixed point, 0 at steps[j] and
			// 4096 at steps[j+1]; the shift binds after the subtraction.
			base = (alpha - steps[j] << 12) / (steps[j + 1] - steps[j]);
			j *= 3;
			// Converts the four control points to the coefficients of a t^3 + e t^2 + f t + b and
			// evaluates them by Horner's rule with fixedMul.
			int b = values[j];
			int a = values[j + 1] - b;
			int f = 3 * a;
			int e = 3 * (values[j + 2] - values[j + 1]) - f;
			a = values[j + 3] - b - f - e;
			a =
					fixedMul(e + fixedMul(a, base),
							base);
			a =
					fixedMul(a + f,
							base);
			// Example: steps {0,10}, values {0,0,100,100}, alpha 5 gives base 2048, f 0, e 300, a
			// -200; the Horner steps give 100, then 50, so the result is 50.
			a += b;
			return a;
		} else if (alpha < steps[0]) {
			return values[0];
		} else {
			return values[values.length - 1];
		}
	}

    public static String fitText(GameView view, Sprite sprite, String prefix, String text, String suffix, int width) {
        // Drops one character per pass from the end of text, adding "..." once anything is cut,
        // until prefix, text and suffix wrap to a single line with a limit of 124 or only one
        // character is left.
        int length = text.length();
        String s;
        int lineCount;
        do {
            // The first pass uses the whole text with no ellipsis; length is lowered after
            // building, so each pass's string uses the previous pass's length.
            s = prefix + text.substring(0, length);
            if(length < text.length())
                s += "...";
            length--;
            s += suffix;
            char c[] = s.toCharArray();
            lineCount = GameView.wrapText(sprite, c, 124, null).length;
        } while(length > 1 && lineCount > 1);
        // If even the shortest try still wraps, the text is dropped and only prefix and suffix
        // remain.
        if(lineCount > 1)
            return prefix + suffix;
        return s;
    }

	static public Sprite loadSprite(String path) throws IOException
    {
        // Loads numbered frame images path_00.png, path_01.png and on, the index written as two
        // digits below 100, until one fails to load.
        int i = 0;
        Stack stack = new Stack();
        do
        {
            stack.push(loadImage(path + "_" + i / 10 + i % 10 + ".png"));
            i++;
        } while(stack.peek() != null);

        // Removes the null that stopped the loop; with no numbered images, path.png alone is tried
        // as the single image.
        stack.pop();
        if(stack.size() == 0)
        {
            Image image = loadImage(path + ".png");
            if(image != null)
                stack.push(image);
        }
        Image frames[] = new Image[stack.size()];
        stack.copyInto(frames);
        // path.off holds the frame layout read by the private constructor; the stream is closed
        // even if that read fails.
        DataInputStream input = openStream(path + ".off");
        try {
            return new Sprite(frames, input);
        } finally {
            input.close();
        }
    }

    public static String formatTime(int time) {
        // time is in milliseconds and is shown as m:ss, with a tens-of-minutes digit only from ten
        // minutes up; 754000 gives "12:34".
        StringBuffer stringbuffer = new StringBuffer();
        if(time >= 600000)
            stringbuffer.append(time / 600000 % 10);
        stringbuffer.append(time / 60000 % 10);
        stringbuffer.append(':');
        stringbuffer.append(time / 10000 % 6);
        stringbuffer.append(time / 1000 % 10);
        return stringbuffer.toString();
    }

    /**
     * Writes an optional length-prefixed byte array to an output stream.
     * 
     * @param output the destination
     * @param bytes the byte array, or null
     */
    // / Writes an optional length-prefixed byte array to an output stream.
    public static void writeBytes(DataOutput output, byte[] bytes) throws IOException {
        // A null array and an empty one are both written as length 0, and readBytes turns length 0
        // back into null.
        if (bytes == null) {
            output.writeInt(0);
        } else {
            output.writeInt(bytes.length);
            output.write(bytes);
        }
    }

	// / Loads an image resource from the specified path.
	public static Image loadImage(String path) {
		// Any failure while loading gives null, which loadSprite uses to find the end of a frame
		// run.
		Image image = null;
		try {
			image = LimitedInputStream.loadImage(path);
		} catch (Exception _ex) {
		}
		return image;
	}

	public static int readShort(InputStream is) throws IOException
    {
        // Reads two bytes little-endian as an unsigned value from 0 to 65535; 0x34 then 0x12 gives
        // 0x1234.
        int low = is.read();
        int high = is.read();
        if(low == -1 || high == -1)
            throw new EOFException();
        return low | high << 8;
    }

    public static boolean isTimeUp()
    {
        // A timeLeft of exactly 0 is not yet up.
        return timeLeft < 0;
    }

    /**
     * Reads a .off layout: frame count, frame width and frame height, then six little-endian
     * values per frame, then an optional image index per frame.
     */
    private Sprite(Image[] images, InputStream is) throws IOException
    {
        this.images = images;
        frameCount = readShort(is);
        areaWidth = readShort(is);
        frameHeight = readShort(is);
        boundX = new short[frameCount];
        boundY = new short[frameCount];
        offsetX = new short[frameCount];
        offsetY = new short[frameCount];
        boundW = new short[frameCount];
        boundH = new short[frameCount];
        data = new byte[frameCount];
        for(int i = 0; i < frameCount; i++)
        {
            // Values are cast to short, so stored 16-bit values of 32768 and up become negative.
            boundX[i] = (short)readShort(is);
            boundY[i] = (short)readShort(is);
            offsetX[i] = (short)readShort(is);
            offsetY[i] = (short)readShort(is);
            boundW[i] = (short)readShort(is);
            boundH[i] = (short)readShort(is);
            data[i] = 0;
        }

        // The image indexes are optional: if the stream ends early, the remaining frames keep
        // index 0 and use the first image.
        try
        {
            for(int j = 0; j < frameCount; j++)
                data[j] = (byte)readShort(is);

        }
        catch(EOFException _ex)
        {
        }
    }

	/**
	 * Returns the height of specified text.
	 * 
	 * @param font the display font
	 * @param lines the text
	 * @param sy not used; lines are counted from the first one
	 * @param l the number of lines to measure
	 * @return the height, in pixels
	 */
	// / Returns the height of specified text.
	public static int textHeight(Sprite font, char[][] lines, int sy, int l) {
		// Height is l clamped to the array length, times the line height; l of zero or below gives
		// 0, and asking for 5 lines of a 2-line array gives twice the line height.
		if (l >= lines.length)
			l = lines.length;
		int first = 0 < l ? 0 : l;
		return (l - first) * font.getLineHeight();
	}

    /**
     * Font mode: height is the RGB text colour used by drawChars and outlineStyle sets the shadow
     * or outline bits; the font is the small plain proportional system font (face 64, style 0,
     * size 8).
     */
    public Sprite(int width, int height, int outlineStyle)
    {
        font = Font.getFont(64, 0, 8);
        frameHeight = height;
        style = outlineStyle;
    }

    /**
     * Composite map only: stores a clip rectangle in the next free slot; the third and fourth
     * arguments are kept as right and bottom edges, since drawClipped subtracts left and top from
     * them.
     */
    public void addClip(int x, int y, int width, int height)
    {
        if(style < clipLeft.length)
        {
            // A rectangle with a negative right or bottom edge, or starting past the view, is
            // dropped without taking a slot; others are clamped to the view.
            if(width >= 0 && x <= areaWidth && height >= 0 && y <= areaHeight)
            {
                if(x < 0)
                    x = 0;
                if(y < 0)
                    y = 0;
                if(width > areaWidth)
                    width = areaWidth;
                if(height > areaHeight)
                    height = areaHeight;
                clipLeft[style] = x;
                clipTop[style] = y;
                clipRight[style] = width;
                clipBottom[style] = height;
                style++;
            }
            return;
        }
        // no free slot left: the first clip covers the whole area
        clipLeft[0] = 0;
        clipTop[0] = 0;
        clipRight[0] = areaWidth;
        clipBottom[0] = areaHeight;
    }

    public Sprite(DataInputStream input) throws IOException
    {
        // Map layer: width and height in cells, a third value read and discarded, then width times
        // height cell bytes, row after row.
        mapWidth = readShort(input);
        mapHeight = readShort(input);
        readShort(input);
        data = new byte[mapWidth * mapHeight];
        input.readFully(data);
    }

    public Sprite(Sprite tileSets[], Sprite layerMaps[], int tileSetIndex[], int viewHeight)
    {
        clipLeft = new int[5];
        clipRight = new int[5];
        clipTop = new int[5];
        clipBottom = new int[5];
        // Tile size comes from the first tile sheet's frame size and map size from the first
        // layer, so sheets and layers are expected to share them; a 16-pixel tile and a 40-cell
        // layer width give mapWidth 640.
        frameHeight = tileSets[0].areaWidth;
        frameCount = tileSets[0].frameHeight;
        mapWidth = layerMaps[0].mapWidth * frameHeight;
        mapHeight = layerMaps[0].mapHeight * frameCount;
        // The view is 128 pixels wide; its first clip slot covers the whole view.
        areaWidth = 128;
        areaHeight = viewHeight;
        parts = tileSets;
        layers = layerMaps;
        partIndex = tileSetIndex;
        addClip(0, 0, 128, viewHeight);
    }

    public int[] getCellBounds(int column, int row, int layer)
    {
        // Gives the rectangle, in map pixels, of the tile part at a cell, or the empty rectangle
        // when the indices are negative or reach mapWidth or mapHeight, the layer is missing or
        // the cell is empty.
        if(column < 0 || row < 0 || column >= mapWidth || row >= mapHeight)
            return emptyBounds();
        int x = column * frameHeight;
        int y = row * frameCount;
        if(layers[layer] != null)
        {
            int cell = layers[layer].getCell(column, row);
            // Cell values are one more than the part index, so 0 means no tile.
            if(cell > 0)
                return parts[partIndex[layer]].getPartBounds(x, y, cell - 1);
        }
        return emptyBounds();
    }

    public final int getCell(int column, int row)
    {
        // Reads the byte as unsigned, 0 to 255; outside the map it reports 0, an empty cell.
        if(column < 0 || row < 0 || column >= mapWidth || row >= mapHeight)
            return 0;
        else
            return data[column + row * mapWidth] & 0xff;
    }

    public int[] getPartBounds(int x, int y, int part)
    {
        // Rectangles are {left, top, right, bottom} with right and bottom exclusive; a part at
        // bound (2,3) sized 10 by 5 drawn at (20,30) gives {22,33,32,38}.
        x += boundX[part];
        y += boundY[part];
        return makeRect(x, y, x + boundW[part], y + boundH[part]);
    }

	/**
	 * Left and top lie above right and bottom, so rectsOverlap is false for this rectangle against
	 * any other.
	 */
	public static int [] emptyBounds() { return makeRect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE); }

    public static int[] rectAround(GameView view, int x, int y)
    {
        // The box is a cursor frame wide and two thirds of it high, centred on the point: frame
        // height 30 gives half sizes 15 and 10, so {x-15, y-10, x+15, y+10}.
        int width = view.cursorSprite.frameHeight / 2;
        int height = view.cursorSprite.frameHeight / 3;
        return makeRect(x - width, y - height, x + width, y + height);
    }

    public static void clearAround(GameView view, int x, int y)
    {
        int width = view.cursorSprite.frameHeight / 2;
        int height = view.cursorSprite.frameHeight / 3;
        // The margin of 1 on the left and top and 2 on the right and bottom leaves room for the
        // one-pixel black copy that drawMarker draws below and to the right.
        view.repaintArea(x - width - 1, y - height - 1, x + width + 2, y + height + 2);
    }

    public static int[] makeRect(int x1, int y1, int x2, int y2) { return new int[] { x1, y1, x2, y2 }; }

    public static void drawBox(Graphics graphics, int x, int y, int width, int height)
    {
        // Draws a speech bubble: light fill, a 2-pixel black shadow along the bottom and right,
        // and the tip image centred on the top edge with its bottom there (HCENTER|BOTTOM);
        // loadSpeechTip must have run first.
        graphics.setColor(0xf5f2e9);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(2 + x, y + height, width, 2);
        graphics.fillRect(x + width, 2 + y, 2, height);
        graphics.drawImage(speechTip, x + width / 2, y, 0x21);
    }

    public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int color1, int color2)
    {
        // The shadow is drawn first and the box over it; the border is one pixel smaller so
        // drawRect stays inside width by height.
        graphics.setColor(0);
        graphics.fillRect(x + width, 2 + y, 2, height);
        graphics.fillRect(2 + x, y + height, width, 2);
        graphics.setColor(color1);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color2);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public static void drawMarker(Graphics graphics, GameView view, int x, int y)
    {
        int height = view.cursorSprite.frameHeight;
        // A 3 by 3 white dot over a black copy one pixel down and right, then the cursor-sized box
        // that rectAround describes, drawn the same way.
        graphics.setColor(0);
        graphics.fillRect(x, y, 3, 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(x - 1, y - 1, 3, 3);
        int width = height / 2;
        height /= 3;
        y -= height;
        x -= width;
        graphics.setColor(0);
        graphics.drawRect(1 + x, y + 1, width << 1, height << 1);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width << 1, height << 1);
    }

    public static DataInputStream openStream(String path)
    {
        InputStream is = null;
        // Tries to open the resource twice and wraps the first stream that opens.
        int count = 2;
        do {
            is = LimitedInputStream.openResource(path.getClass(), path);
            if(is == null)
            {
                if(--count == 0)
                    break;
            } else
            {
                return new DataInputStream(is);
            }
        } while(true);
        return new DataInputStream(is);
    }

    public static Sprite createSprite(int type)
    {
        // Type 0 is a white font with a drop shadow, type 1 a black font without outline; any
        // other type gives null.
        switch(type)
        {
        case 0: // '\0'
            return new Sprite(72, 0xffffff, 1);

        case 1: // '\001'
            return new Sprite(72, 0, 0);
        }
        return null;
    }

    static void updateTimeText()
    {
        timeText = formatTime(timeLeft);
    }

    public static void readTime(DataInputStream datainputstream) throws IOException
    {
        timeLeft = datainputstream.readInt();
        updateTimeText();
    }

    public int measureWidth(String s, int l)
    {
        return font.substringWidth(s, 0, l);
    }

    /**
	 * Computes the width of specified character array.
	 * 
	 * @param text the characters
	 * @param count the character count
	 * @return the width, in pixels
	 */
	// / Computes the width of specified character array.
	public int measureChars(char[] text, int count) {
		return font.charsWidth(text, 0, count);
	}

	// / Returns the line height of this font.
	public int getLineHeight() {
		return font.getHeight();
	}

	// / Multiplies a 20.12 fixed-point integer by another fixed-point integer.
	public static final int fixedMul(int a, int b) {
		return (int) (((long) a * b) >> 12);
	}

    public static void loadSpeechTip()
    {
        speechTip = loadImage("/speechtip.png");
    }

    public static void tickTime(int elapsed)
    {
        int seconds = timeLeft / 1000;
        // Each tick takes elapsed ms. The text is rebuilt only when the whole-second count changes,
        // as from 3000 to 2900.
        timeLeft -= elapsed;
        // Division rounds toward zero, so going from 500 to -300 keeps the count at 0 and the text
        // is not rebuilt, though isTimeUp is already true.
        if(seconds != timeLeft / 1000)
            updateTimeText();
    }

    public static void loadLanguage(MIDlet midlet)
    {
        // An absent property becomes an empty string, so language is never null after this call.
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if(language != null)
            language = language.trim();
        else
            language = "";
    }

    public static byte[] readBytes(DataInput datainput) throws IOException
    {
        byte bytes[] = null;
        int length;
        // Length 0 yields null, not an empty array; a stream ending early makes readFully throw
        // EOFException.
        if((length = datainput.readInt()) != 0)
        {
            bytes = new byte[length];
            datainput.readFully(bytes);
        }
        return bytes;
    }

    public static boolean rectsOverlap(int rectA[], int rectB[])
    {
        // Comparisons are strict, so rectangles that only share an edge, like {0,0,10,10} and
        // {10,0,20,10}, do not overlap.
        return rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1];
    }

    public Sprite(Image image)
    {
        // Makes a one-frame sheet that covers the whole image.
        this(image, 1, 1);
    }

    private Sprite(Image image, int columns, int rows)
    {
        // Frame size is the whole image, so the loop runs once and fills frame 0 at offset (0,0).
        int width = image.getWidth();
        int height = image.getHeight();
        images = (new Image[] {
            image
        });
        frameCount = 1;
        areaWidth = width;
        frameHeight = height;
        boundX = new short[frameCount];
        boundY = new short[frameCount];
        offsetX = new short[frameCount];
        offsetY = new short[frameCount];
        boundW = new short[frameCount];
        boundH = new short[frameCount];
        data = new byte[frameCount];
        int index = 0;
        for(int y = 0; y < image.getHeight(); y += height)
        {
            for(int x = 0; x < image.getWidth(); x += width)
            {
                boundX[index] = 0;
                boundY[index] = 0;
                offsetX[index] = (short)x;
                offsetY[index] = (short)y;
                boundW[index] = (short)width;
                boundH[index] = (short)height;
                data[index] = 0;
                index++;
            }

        }

    }

    public void drawPart(Graphics graphics, int x, int y, int part, int alignment)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Positions the part by its bound offset; alignment uses the MIDP anchor bits HCENTER (1),
        // VCENTER (2), RIGHT (8) and BOTTOM (0x20) against the full frame size, not the part's.
        int drawX = x + boundX[part];
        int drawY = y + boundY[part];
        if(alignment != 0)
        {
            if((alignment & 8) == 0)
            {
                if((alignment & 1) != 0)
                    drawX -= areaWidth >> 1;
            } else
            {
                drawX -= areaWidth;
            }
            if((alignment & 0x20) == 0)
            {
                if((alignment & 2) != 0)
                    drawY -= frameHeight >> 1;
            } else
            {
                drawY -= frameHeight;
            }
        }
        int partWidth = boundW[part];
        int partHeight = boundH[part];
        if(partWidth >= 1 && partHeight >= 1)
        {
            // Clips to the part's rectangle and draws the whole source image shifted so the part's
            // pixels land there: bound x 3, offset x 40 and x 10 give drawX 13 and imageX -27.
            graphics.clipRect(drawX, drawY, partWidth, partHeight);
            int imageX = drawX - offsetX[part];
            int imageY = drawY - offsetY[part];
            // A RuntimeException from the image lookup or draw is ignored so the caller's clip is
            // still restored.
            try
            {
                graphics.drawImage(images[data[part]], imageX, imageY, 20);
            }
            catch(RuntimeException _ex) { }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void drawLayers(Graphics graphics, int x, int y, int scrollX, int scrollY, int firstLayer, int lastLayer)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        // Turns the scroll into the map pixel at the clip's top-left corner, with y as the view's
        // screen top.
        scrollX += clipX;
        scrollY = scrollY + clipY - y;
        int clipHeight = graphics.getClipHeight();
        if(lastLayer > layers.length)
            lastLayer = layers.length;
        int shiftX;
        int left;
        int firstColumn;
        // With a tile width of 16 and scrollX 37, drawing starts at column 2 shifted 5 pixels
        // left; a scroll of zero or below starts at column 0, moved right by the scroll.
        if(scrollX > 0)
        {
            firstColumn = scrollX / frameHeight;
            shiftX = -scrollX % frameHeight;
        } else
        {
            shiftX = -scrollX;
            firstColumn = 0;
        }
        int shiftY;
        int row;
        if(scrollY > 0)
        {
            row = scrollY / frameCount;
            shiftY = -scrollY % frameCount;
        } else
        {
            shiftY = -scrollY;
            row = 0;
        }
        left = clipX + shiftX;
        int top = clipY + shiftY;
        int bottom = clipY + clipHeight;
        int right = clipX + clipWidth;
        // Walks tile rows top to bottom and columns left to right over the clip, drawing layers
        // from firstLayer up so later layers cover earlier ones; cells past the map edge read as 0
        // and draw nothing.
        for(int tileY = top; tileY < bottom; tileY += frameCount)
        {
            int tileX = left;
            for(int column = firstColumn; tileX < right; column++)
            {
                for(int layer = firstLayer; layer < lastLayer; layer++)
                    if(layers[layer] != null)
                    {
                        int cell = layers[layer].getCell(column, row);
                        if(cell > 0)
                            parts[partIndex[layer]].drawPart(graphics, tileX, tileY, cell - 1, 0);
                    }

                tileX += frameHeight;
            }

            row++;
        }

    }

    public void drawString(Graphics graphics, String s, int x, int y, int anchor)
    {
        // Copies into the shared buffer, growing it only when the string is longer.
        if(charBuffer == null || charBuffer.length < s.length())
            charBuffer = new char[s.length()];
        s.getChars(0, s.length(), charBuffer, 0);
        drawChars(graphics, charBuffer, 0, s.length(), x, y, anchor);
    }

	/**
	 * Draws characters, with a black outline when the style asks for one.
	 * 
	 * @param graphics the Graphics instance
	 * @param c the characters, drawn from the first one
	 * @param offset not used
	 * @param length the character count
	 * @param x the X offset
	 * @param y the Y offset
	 * @param anchor the text anchor
	 */
	// / Draws characters, with a black outline when the style asks for one.
	public void drawChars(Graphics graphics, char[] c, int offset, int length, int x, int y, int anchor)
    {
        if(length > 0)
        {
            Font previousFont = graphics.getFont();
            int previousColor = graphics.getColor();
            graphics.setFont(font);
            // Outline pass in black: at offset (1,1) only for a shadow, or at all eight neighbours
            // when bit 2 is set; the text in frameHeight's colour then goes on top.
            if((style & 3) != 0)
            {
                int outline = (style & 2) != 0 ? 7 : 0;
                graphics.setColor(0);
                for(; outline >= 0; outline--)
                    graphics.drawChars(c, 0, length, x + outlineDx[outline], y + outlineDy[outline], anchor);

            }
            graphics.setColor(frameHeight);
            graphics.drawChars(c, 0, length, x, y, anchor);
            // Restores the caller's font and colour.
            graphics.setFont(previousFont);
            graphics.setColor(previousColor);
        }
    }

    static
    {
        enabled = true;
        language = "";
        spacing = 4;
        outlineDx = new int[] {
            1, 0, -1, 1, -1, 1, 0, -1
        };
        outlineDy = new int[] {
            1, 1, 1, 0, 0, -1, -1, -1
        };
    }

	/**
	 * Draws multiple lines of text.
	 * 
	 * @param graphics the Graphics instance
	 * @param lines the lines
	 * @param ix not used; drawing starts at the first line
	 * @param ax the right index (exclusive)
	 * @param x the X offset
	 * @param y the Y offset
	 * @param anchor 0 for left, 1 for centered, 2 for right aligned
	 */
	// / Draws multiple lines of text.
	public static void drawLines(Graphics graphics, Sprite font, char[][] lines, int ix, int ax, int x, int y, int anchor) {
		int text_anchor = 0;
		// anchor 1 maps to HCENTER|TOP (0x11) and 2 to RIGHT|TOP (0x18); anything else draws left
		// aligned.
		if (anchor != 0) {
			switch (anchor) {
			case 1:
				text_anchor = 0x11;
				break;

			case 2:
				text_anchor = 0x18;
				break;
			}
		}

        if(ax >= lines.length)
            ax = lines.length;
        // Draws lines from the first up to ax, clamped to the array length, each one line height
        // below the last.
        for(int i = 0; i < ax; i++)
        {
            char[] c = lines[i];
            font.drawChars(graphics, c, 0, c.length, x, y, text_anchor);
            y += font.getLineHeight();
        }

    }

    public void drawClipped(Graphics graphics, int x, int y, int scrollX, int scrollY)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Draws every layer once for each clip slot in use, each time starting from the caller's
        // clip intersected with the view at y and that slot's rectangle; overlapping slots draw
        // the same pixels again.
        for(int i = 0; i < style; i++)
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, y, areaWidth, areaHeight);
            graphics.clipRect(0 + clipLeft[i], y + clipTop[i], clipRight[i] - clipLeft[i], clipBottom[i] - clipTop[i]);
            drawLayers(graphics, 0, y, scrollX, scrollY, 0, layers.length);
        }

        // Restores the caller's clip after the last pass.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
