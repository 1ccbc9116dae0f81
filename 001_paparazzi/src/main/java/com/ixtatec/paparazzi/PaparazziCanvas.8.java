/*
 * Runs list dialogs and multi-tap text entry over a tiled map on a MIDP GameCanvas. showDialog
 * resets the entry tables and picks the mode, fonts and character set. selectItem then sets
 * bounds, builds the item list, places the cursor and calls layoutItems, which works out the
 * visible rows. update reads key state and frameTime to edit text, move the cursor, fire timed
 * back actions, step fades and the character reveal, and raises needsRepaint. paint2 and
 * paintOverlay compose the screen through drawFrame, which draws map tiles inside a clip, while
 * wrapText and formatNumber prepare the text they draw.
 */
package com.ixtatec.paparazzi;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PaparazziCanvas extends GameCanvas implements PlayerListener, Runnable {
	private static final int[]      NO_FIELD;
	private static final int[][]    emptyLayouts;
	private static final int[][]    actionTable;
	private static final int[]      flags2;
	private static final String[]   emptyLabels;
	private static final String[]   flagPaths;
	private static final String[]   captions;
	private static final String[]   captions2;
	private static final String[]   effectAnimations;
	private static final boolean    useImageCursor;
	public static final String      appName;
	public static final String      SKIN_PATH_4;
	public int                      screenHeight;
	public int                      screenWidth;
	private static int[]            fadeSteps;
	private static Image            arrowImage;
	private static Image            cursorImage;
	private static int              pageCount;
	private static int              cursorAnchor;
	static String                   currentText;
	static Image                    iconImage;
	private String[][]              entryLabels;
	private Image[]                 entryIcons;
	private char[][]                textLines;
	private char[]                  pendingText;
	private boolean                 ready;
	private long                    nextTickTime;
	private int[]                   indices;
	private String[]                hintTexts;
	private long                    keyRepeatTime;
	private boolean                 canScrollUp;
	private String[]                allItems;
	private int[]                   groupSizes;
	private String[]                digitLabels;
	private Sprite                  bodyFont;
	private String[]                activeLabels;
	private Sprite                  bottomPanel;
	private boolean                 compactMode;
	private int                     subState;
	private int                     gameMode;
	private int                     anchorY;
	private int                     clipHeight;
	private int                     clipX;
	private int                     layerEnd;
	private int                     anchorX;
	private String[]                entryText;
	private int                     layerStart;
	private boolean                 autoScroll;
	private String[]                compactLabels;
	private int[]                   entryValues;
	private int                     clipWidth;
	private boolean                 dirty2;
	private int[]                   groupCounts;
	private int[]                   flagBits;
	private boolean                 caseSensitive;
	private boolean                 needsRepaint;
	private int                     clipOriginY;
	private boolean                 pendingBack;
	private int                     focusIndex;
	private int                     firstVisibleIndex;
	private int                     baseTick;
	private int                     panelTop;
	private int                     fadeLevel;
	private int                     revealPosition;
	private int                     availableHeight;
	private int                     revealIndex;
	private int                     rowHeight;
	private int                     listTop;
	private int                     rowsTop;
	private int                     itemCount;
	private int                     cursor;
	private int                     hintX;
	private int                     hintY;
	private int                     flags;
	private int                     pageIndex;
	private int                     visibleRows;
	private int                     highlightIndex;
	private int                     firstItemY;
	private int                     hintTimer;
	private int                     entryCount;
	private int                     mode;
	private int                     backTarget;
	public Sprite[]                 fonts;
	public Player                   musicPlayer;
	public Sprite                   textFont;
	public Sprite                   map;
	public long                     frameTime;
	public boolean                  debugMode;
	public String                   leftLabel;
	public String                   messageBody;
	public int                      cameraY;
	public int                      cursorY;
	public int                      viewTop;
	public int                      cameraX;
	public int                      cursorX;
	char[][]                        captionLines;
	char[]                          splashText;
	byte[]                          cellStates;
	int                             sceneX;
	Image                           background;
	int                             areaHeight;
	int                             overlayX;
	int                             overlayY;
	Image                           backgroundImage2;
	Sprite                          subFont;
	Image                           overlayImage;
	Sprite                          inputPanel;
	Sprite                          animSet;
	boolean                         needsBackdrop;
	Sprite                          rowSprite;
	Sprite                          secondaryFont;
	Image                           railImage;
	int                             retryLimit;
	Image                           pageImageDefault;
	Image                           badgeImage;
	String[]                        buttonLabels;
	int                             doorIndex;
	Image                           bottomImage;
	int                             speakerFrame;
	/**
	 * Declared volatile, so a write from one thread is seen by another thread that reads it.
	 */
	volatile boolean running;

	/**
	 * Returns the text as wrapped lines of chars, after any $n substitution. An empty text gives
	 * one empty line, so callers always get at least one element.
	 */
	public static char[][] wrapText(Sprite font, char[] text, int maxWidth, char[][] args) {
		// Replace $0..$9 placeholders with the matching argument.
		if (args != null && args.length > 0) {
			// Each digit that follows a '$' splices args[digit] into the output. For "Score $0"
			// with args {"42"}, the copy up to the '$' is "Score ", then "42" is added, giving
			// "Score 42".
			int length = text.length;
			StringBuffer buffer = new StringBuffer();
			int segmentStart = 0;
			int dollarSeen = 0;

			for (int i = 0; i < length; ++i) {
				char c = text[i];
				if (c != 36) {
					// A '$' followed by a non-digit, or by a digit with no matching argument,
					// stays in the text unchanged. A second '$' keeps dollarSeen set.
					if (dollarSeen != 0 && c >= 48 && c <= 57 && c - 48 < args.length) {
						// The minus one leaves out the '$' that comes before the digit.
						int len = i - 1 - segmentStart;
						if (text.length != 0) {
							buffer.append(text, segmentStart, len);
						}

						char[] arg = args[c - 48];
						if (arg.length != 0) {
							buffer.append(arg, 0, arg.length);
						}

						segmentStart = i + 1;
					}
					dollarSeen = 0;
				} else {
					dollarSeen = 1;
				}
			}

			// Copies whatever follows the last substituted placeholder.
			int tail = length - segmentStart;
			if (text.length != 0) {
				buffer.append(text, segmentStart, tail);
			}

			text = new char[buffer.length()];
			if (buffer.length() != 0) {
				buffer.getChars(0, buffer.length(), text, 0);
			}
		}

		// Split into lines no wider than maxWidth, breaking at spaces, newlines and soft hyphens.
		int length = text.length;
		Vector vector = new Vector(10);
		if (text.length != 0) {
			// wordBreak holds the text index of the last space on the current line, and
			// wordBreakLen holds the buffer length before that space. Zero means no break point is
			// recorded yet.
			int wordBreak = 0;
			StringBuffer buffer = new StringBuffer();
			int lineStart = 0;
			int wordBreakLen = 0;

			for (int index = 0; index < length; ++index) {
				char c = text[index];
				int flush = 0;
				// Newlines, soft hyphens (173) and code 130 are never copied into the line. They
				// only mark places where a break may happen.
				if (c != 10 && c != 130 && c != 130 && c != 173) {
					buffer.append(c);
				}

				// A word is tested only at a space, at a newline or at the last character.
				if (c == 32 || index == length - 1 || c == 10) {
					int length1 = buffer.length();
					// The trailing space is left out of the measured width.
					if (c == 32) {
						--length1;
					}

					char[] word = new char[length1];
					if (length1 != 0) {
						buffer.getChars(0, length1, word, 0);
					}

					// When the line has no earlier space, the code looks for a break inside the
					// word. Otherwise it goes back to the last space.
					if (font.charsWidth(word, 0, length1) > maxWidth) {
						if (wordBreak == 0) {
							int fitted = 0;
							int trailing = 0;

							// Walks back from index, counting the characters to cut. A soft hyphen
							// is taken only when the shorter text plus a '-' still fits. A code
							// 130 point is taken when the shorter text fits.
							for (int k = 0; k < index - lineStart - wordBreak; ++k) {
								if (text[index - k] != 130 && text[index - k] != 130 && text[index - k] != 173) {
									++trailing;
								} else if (text[index - k] == 173) {
									char[] dash = new char[] { 45 };
									if (maxWidth - font.charsWidth(dash, 0, dash.length) >= font.charsWidth(word, 0, buffer.length() - trailing)) {
										// Moving index back makes the loop read the cut characters
										// again as the start of the next line.
										index -= k;
										fitted = 1;
										buffer.delete(buffer.length() - trailing, buffer.length());
										buffer.append('-');
										break;
									}
								} else if (font.charsWidth(word, 0, buffer.length() - trailing) <= maxWidth) {
									buffer.delete(buffer.length() - trailing, buffer.length());
									index -= k;
									fitted = 1;
									break;
								}
							}

							// When no marker gave a fit, the buffer is trimmed by measured width
							// and index is moved back so the rest is read again.
							if (fitted == 0) {
								for (int k = wordBreak; k < buffer.length() - wordBreakLen - 1; ++k) {
									if (font.charsWidth(word, 0, k) > maxWidth) {
										buffer.delete(k - 1, index - lineStart + 1);
										index = lineStart + (k - 1) - 1;
									}
								}
							}
						} else {
							// Cuts the line at the last space. The loop then goes on from the
							// character after that space.
							index = wordBreak;
							buffer.delete(wordBreakLen, buffer.length());
						}

						flush = 1;
					} else if (index == length - 1 || c == 10) {
						flush = 1;
					} else {
						// The word fits, so this space becomes the new fallback break.
						wordBreak = index;
						wordBreakLen = buffer.length() - 1;
					}
				}

				if (flush != 0) {
					int length1 = buffer.length();
					char[] line = new char[length1];
					if (length1 != 0) {
						buffer.getChars(0, length1, line, 0);
					}

					// Resets the line state so the next line starts measuring from the next
					// character.
					lineStart = index + 1;
					wordBreakLen = 0;
					buffer = new StringBuffer();
					vector.addElement(line);
					wordBreak = 0;
				}
			}
		} else {
			vector.addElement(text);
		}

		char[][] lines = new char[vector.size()][];

		for (int i = 0; i < vector.size(); ++i) {
			lines[i] = (char[]) vector.elementAt(i);
		}

		return lines;
	}

	/**
	 * Formats the absolute value through the buttonLabels[21] template, with the digits as the
	 * only argument and no width limit, and keeps the first line. The sign is added afterwards, so
	 * -5 becomes "-" followed by the formatted 5.
	 */
	public final String formatNumber(Sprite font, int value) {
		String[] args = new String[1];
		String sign = "";
		if (value < 0) {
			sign = "-";
			value = -value;
		}

		args[0] = new StringBuffer().append("").append(value).toString();
		return new StringBuffer().append(sign).append(wrapLines(font, buttonLabels[21], args, Integer.MAX_VALUE)[0]).toString();
	}

	public final void drawCursor(Graphics graphics, int x, int y) {
		// Without a cursor image, draws a dot and a frame, each with a black shadow one pixel from
		// its white copy. With tileWidth 24, the frame spans x-12 to x+12 and y-8 to y+8.
		if (!useImageCursor) {
			int cellSize = map.tileWidth;
			graphics.setColor(0);
			graphics.fillRect(x, y, 3, 3);
			graphics.setColor(16777215);
			graphics.fillRect(x - 1, y - 1, 3, 3);
			int halfWidth = cellSize / 2;
			int boxHeight = cellSize / 3;
			int boxTop = y - boxHeight;
			graphics.setColor(0);
			int boxLeft = x - halfWidth;
			graphics.drawRect(boxLeft + 1, boxTop + 1, halfWidth << 1, boxHeight << 1);
			int boxX = boxLeft;
			graphics.setColor(16777215);
			graphics.drawRect(boxX, boxTop, halfWidth << 1, boxHeight << 1);
		} else {
			graphics.drawImage(cursorImage, x, y, cursorAnchor);
		}

		if (debugMode) {
			String text = new StringBuffer().append("").append(cursorX).append(",").append(cursorY).toString();
			graphics.setColor(16711935);
			// Shows the cursor position on a magenta strip, only when debugMode is set.
			graphics.fillRect(0, viewTop, textFont.stringWidth(text, text.length()) + 10, textFont.lineHeight);
			textFont.drawString(graphics, text, 0, viewTop, 20);
		}
	}

	/**
	 * Must run before selectItem, update and layoutItems, which read the 16-slot entry arrays,
	 * flags and mode set here. The hint is wrapped to 90% of the screen width.
	 */
	public final void showDialog(String hint, String leftLabel, String messageBody, int backTarget, int flags, int mode) {
		if (hint != null) {
			hintTexts = wrapLines(bodyFont, hint, null, screenWidth * 9 / 10);
		} else {
			hintTexts = null;
		}

		this.leftLabel = leftLabel;
		this.messageBody = messageBody;
		entryCount = 0;
		entryText = new String[16];
		entryLabels = new String[16][];
		entryValues = new int[16];
		groupCounts = new int[16];
		entryIcons = new Image[16];
		this.flags = flags;
		cursor = 0;
		nextTickTime = -1;
		pendingBack = false;
		keyRepeatTime = 0L;
		highlightIndex = -1;
		baseTick = 0;
		// Flag bit 4 picks the compact character set for multi-tap entry instead of the digit-key
		// set.
		if ((this.flags & 4) != 0) {
			activeLabels = compactLabels;
		} else {
			activeLabels = digitLabels;
		}

		this.backTarget = backTarget;
		this.mode = mode;
		switch (this.mode) {
		case 2:
			// Each mode-2 dialog moves on to the next page. With pageCount 3, pageIndex goes 0, 1,
			// 2, 0.
			if (pageCount > 1) {
				pageIndex = (pageIndex + 1) % pageCount;
			}
			// fall through: mode 2 also uses the secondary font
		case 3:
			setFonts(textFont, secondaryFont);
			break;
		default:
			setFonts(textFont, textFont);
			break;
		}

		boolean compact;
		if (mode != 2) {
			compact = false;
		} else {
			// Mode 2 starts with the character reveal running, which update steps forward.
			compact = true;
		}

		compactMode = compact;
		revealIndex = 0;
		revealPosition = 0;
		if (mode != 1 && mode != 3) {
			setScrollFlags(false, false);
		} else {
			setScrollFlags(true, true);
		}

		rowHeight = bottomPanel.lineHeight;
	}

	/**
	 * Applies one frame of input and timers. Methods that change layout or text set needsRepaint
	 * instead of drawing.
	 */
	public final void update() {
		if ((isKeyDown(21) || (isKeyDown(14) || isKeyDown(5)) && (flags & 3) != 0) && leftLabel != null) {
			// While the reveal runs, a confirm press only ends the reveal. It takes a second press
			// to choose the item.
			if (!compactMode) {
				setTarget(cursor);
			} else {
				compactMode = false;
				needsRepaint = true;
			}
		}

		if ((flags & 12) == 0 && isKeyDown(22) && messageBody != null) {
			setTarget(-1);
		}

		if (isKeyDown(16) || isKeyDown(8)) {
			moveCursor2(1);
		}

		if (isKeyDown(15) || isKeyDown(2)) {
			moveCursor2(-1);
		}

		// Flag bits 4 and 8 mark text-entry dialogs. Only they get case toggling, deletion and
		// multi-tap keys.
		if ((flags & 12) != 0) {
			int changed = 0;
			if (isKeyDown(10)) {
				boolean z1;
				if (!caseSensitive) {
					z1 = true;
				} else {
					z1 = false;
				}
				caseSensitive = z1;
			}

			// In text entry, this key deletes one character, or leaves the dialog with target -1
			// when the text is already empty.
			if (isKeyDown(22)) {
				if (secondaryTextLength() > 0) {
					removeLastChar();
				} else {
					setTarget(-1);
				}

				changed = 1;
			}

			// Multi-tap text entry: repeated presses of the same key cycle through its characters.
			for (int i = 0; i < flagBits.length; ++i) {
				if (isKeyDown(flagBits[i])) {
					if (activeLabels[i].length() > 0) {
						// Pressing the same key again inside the repeat window replaces the last
						// character with the next one in its set. With "abc" the text goes a, b,
						// c, then back to a, because (2 + 1) % 3 is 0.
						if (i == highlightIndex) {
							baseTick = (baseTick + 1) % activeLabels[i].length();
							removeLastChar();
							appendChar(activeLabels[i].charAt(baseTick));
						} else {
							baseTick = 0;
							// A new character never makes the text longer than 12. At 12 the last
							// character is swapped for the new one.
							if (secondaryTextLength() >= 12) {
								removeLastChar();
							}

							appendChar(activeLabels[i].charAt(0));
						}

						// A key with one character never enters cycling, so every press of it adds
						// a new character.
						if (activeLabels[i].length() <= 1) {
							highlightIndex = -1;
						} else {
							highlightIndex = i;
						}
					}

					changed = 1;
				}
			}

			if (changed != 0) {
				buildItemList();
				layoutItems();
				// Opens a one-second window for cycling. After it, the clause below clears
				// highlightIndex, so the next press adds a new character.
				keyRepeatTime = frameTime + 1000;
			}

			if (frameTime > keyRepeatTime) {
				highlightIndex = -1;
				baseTick = 0;
				needsRepaint = true;
			}
		}

		// This check comes before the timeout check, so setTarget(-2) runs on the update after
		// nextTickTime has passed, not on the same one.
		if (pendingBack) {
			setTarget(-2);
			pendingBack = false;
		}

		if (nextTickTime > -1 && nextTickTime < frameTime) {
			pendingBack = true;
			nextTickTime = -1;
		}

		if (ready) {
			// fadeLevel stays between 0 and 8. It rises one step per update while ready and
			// canScrollUp hold, and falls while not ready and autoScroll holds.
			if (canScrollUp && fadeLevel < 8) {
				++fadeLevel;
				needsRepaint = true;
			}
		} else if (autoScroll && fadeLevel > 0) {
			--fadeLevel;
			needsRepaint = true;
		}

		if (compactMode) {
			// The reveal shows two more characters per update, item by item, and ends after the
			// last of itemCount items.
			revealPosition += 2;
			if (revealPosition >= allItems[revealIndex].length()) {
				revealPosition = 0;
				++revealIndex;
				if (revealIndex >= itemCount) {
					compactMode = false;
				}
			}

			needsRepaint = true;
		}
	}

	/**
	 * Works out visibleRows, the first visible index, where the rows start, and the top and bottom
	 * of the cursor's group. For flags 4 or 8 it also sets the soft-key labels.
	 */
	private void layoutItems() {
		int listHeight = availableHeight - listTop - 2 * background.getHeight();
		visibleRows = listHeight / rowHeight;
		// Never more rows than items, which keeps itemCount - visibleRows from going below zero
		// in the clamp below.
		if (visibleRows > itemCount) {
			visibleRows = itemCount;
		}

		int totalHeight = listHeight + 2 * background.getHeight();
		if ((flags & 2) == 0) {
			// Keeps the cursor in the middle of the list unless flag bit 2 pins it to the top.
			// With 6 rows, 10 items and cursor 8, the start is 5, which the clamp below lowers to
			// 4.
			firstVisibleIndex = cursor - visibleRows / 2;
		} else {
			firstVisibleIndex = cursor;
		}

		if (firstVisibleIndex < 0) {
			firstVisibleIndex = 0;
		}

		if (firstVisibleIndex > itemCount - visibleRows) {
			firstVisibleIndex = itemCount - visibleRows;
		}

		// Centres the rows vertically. With listTop 20, totalHeight 100 and 4 rows of 15 px,
		// rowsTop is 20 + (100 - 60) / 2 = 40.
		rowsTop = listTop + (totalHeight - visibleRows * rowHeight) / 2;
		int cursorGroup = findGroup(cursor);
		firstItemY = -1;
		int y = rowsTop;

		for (int index = firstVisibleIndex; index < firstVisibleIndex + visibleRows; ++index) {
			// firstItemY ends up at the top of the first visible row of the cursor's group, and
			// panelTop at the bottom of its last visible row. firstItemY stays -1 when none of the
			// group is visible.
			if (cursorGroup == findGroup(index) && firstItemY == -1) {
				firstItemY = y;
			}

			y += rowHeight;
			if (cursorGroup == findGroup(index)) {
				panelTop = y;
			}
		}

		if (flags == 4 || flags == 8) {
			// With text entered, the left label is buttonLabels[14] and the right one
			// buttonLabels[13]. With no text, there is no left label and the right one is
			// buttonLabels[11].
			if (entryText[1].length() >= 1) {
				leftLabel = buttonLabels[14];
			} else {
				leftLabel = null;
			}

			if (entryText[1].length() > 0) {
				messageBody = buttonLabels[13];
			} else {
				messageBody = buttonLabels[11];
			}
		}

		needsRepaint = true;
	}

	/**
	 * Sets the content bounds for the mode, builds the list and puts the cursor on the first item
	 * whose group value equals itemId. If none matches, cursor keeps its old value.
	 */
	public final void selectItem(int itemId) {
		int offsetY = 10;
		int offsetX = 10;
		int boundsW = screenWidth - 10;
		int boundsH = screenHeight - 10 - getRowStart();
		setBounds(10, 10, boundsW, boundsH);
		int centerY;
		int contentHeight;
		int endY;
		switch (mode) {
		case 1:
		case 4:
		case 6:
			if (railImage != null) {
				offsetY = 10 + railImage.getHeight() + 10;
			}
			break;
		case 2:
		case 5:
			{
				int sum = 0;

				for (int k = 0; k < entryCount; ++k) {
					sum += wrapLabel(k).length;
				}

				// Modes 2 and 5 center the wrapped entries. With rowHeight 15, 4 lines, background
				// 5 px, no page image and boundsH 200: contentHeight is 70, centerY is 10 + (200 -
				// 10 - 70) / 2 = 70, offsetY is 63 and endY is 147.
				contentHeight = rowHeight * sum + 2 * background.getHeight();
				if (pageImageDefault != null) {
					offsetY = 10 + pageImageDefault.getHeight();
				}

				centerY = offsetY + (boundsH - offsetY - contentHeight) / 2;
				offsetY = centerY - rowHeight / 2;
				endY = centerY + contentHeight + rowHeight / 2;
				if (endY > boundsH) {
					offsetY = boundsH - contentHeight;
					endY = boundsH;
				}

				boundsH = endY;
				if (pageImageDefault != null) {
					// With a page image, the top never goes above two thirds of the image height
					// plus 11 px. Without one, the limit is 8 px.
					int minY = (pageImageDefault.getHeight() << 1) / 3 + 8 + 3;
					if (offsetY < minY) {
						offsetY = minY;
					}
				} else if (offsetY < 8) {
					offsetY = 8;
				}
				break;
			}
		case 3:
			if (badgeImage != null) {
				offsetX = 10 + badgeImage.getWidth();
			}

			if (bottomImage != null) {
				offsetY = 10 + (bottomImage.getHeight() + 10);
			}
			break;
		default:
			break;
		}

		setBounds(offsetX, offsetY, boundsW, boundsH);
		ready = false;
		int index = 0;
		buildItemList();
		for (; index < itemCount; ++index) {
			if (itemId == entryValues[findGroup(index)]) {
				cursor = index;
				break;
			}
		}

		caseSensitive = true;
		layoutItems();
	}

	/**
	 * Places pendingText in view coordinates, keeps it out of the band from topLimit to
	 * bottomLimit, and then stores it in world coordinates by adding the camera offset.
	 */
	public final void setScrollText(String text, int topLimit, int bottomLimit) {
		clearLabels();
		pendingText = text.toCharArray();
		hintTimer = 1000;
		hintX = getScrollWidth();
		hintY = getScrollHeight();
		Sprite font = textFont;
		int textWidth = font.charsWidth(pendingText, 0, pendingText.length);
		int lineH = font.lineHeight;
		int maxX = 0 + map.height - textWidth;
		int maxY = viewTop + map.viewHeight;
		hintX = Math.min(hintX, maxX);
		hintY = Math.min(hintY, maxY - lineH);
		// For example, with hintY 50, lineH 10, topLimit 55 and bottomLimit 80, lowY is 45 and
		// highY is 80. Since 5 is less than 30, the text moves up to 45.
		int lowY = Math.min(hintY, topLimit - lineH);
		int highY = Math.max(hintY, bottomLimit);
		// Move the text above or below the given band, whichever is nearer.
		if (lowY >= 0 || highY < maxY - lineH) {
			if (lowY >= 0 && hintY - lowY < highY - hintY) {
				hintY = lowY;
			} else {
				hintY = highY;
			}
		}

		hintX += cameraX;
		hintY += cameraY;
	}

	/**
	 * The clip is saved first and restored after the scene layers, so the footer and the bottom
	 * cell row are drawn with the caller's clip.
	 */
	protected final void paint2(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		paintTop(graphics);
		drawBorder(graphics);
		drawFrame(graphics);
		drawHighlight(graphics);
		drawPending(graphics, 0, 0);
		if (retryLimit > 0) {
			Sprite font = textFont;
			int textWidth = font.charsWidth(splashText, 0, splashText.length);
			// The splash text loses characters as retryLimit rises. For 12 characters and
			// retryLimit 1500, it shows 12 - 6 = 6.
			font.drawChars(graphics, splashText, 0, splashText.length - splashText.length * retryLimit / 3000,
				(screenWidth - textWidth) / 2, screenHeight / 2, 36);
		}

		drawEffects(graphics);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		int x = 0;
		resetCounter();
		drawFooter(graphics);
		int y = screenHeight - rowSprite.height - getRowStart();
		// Cells are laid out left to right, one rowSprite width apart. State 1 draws frame 1.
		// Otherwise a cell uses frame 2 before doorIndex, 3 at it and 0 after it. For doorIndex 2
		// and states {0,1,0,0}, the frames are 2, 1, 3, 0.
		for (int index = 0; index < cellStates.length; index++, x += rowSprite.width) {
			int frame = 2;
			if (cellStates[index] != 1) {
				if (index >= doorIndex) {
					if (index > doorIndex) {
						frame = 0;
					} else {
						frame = 3;
					}
				}
			} else {
				frame = 1;
			}
			rowSprite.drawCell(graphics, x, y, frame, 0);
		}
	}

	protected final void paintOverlay(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Limits drawing to the top strip of areaHeight. The strip's backdrop and text are drawn
		// only when needsBackdrop is set, and the flag is then cleared.
		graphics.setClip(0, 0, screenWidth, areaHeight);
		if (needsBackdrop) {
			graphics.setColor(15920859);
			graphics.fillRect(0, 0, screenWidth, areaHeight - 1);
			graphics.drawImage(backgroundImage2, screenWidth - backgroundImage2.getWidth(), 0, 0);
			drawLines(graphics, subFont, textLines, 0, 3, 24, 0, 0);
			graphics.setColor(0);
			graphics.fillRect(0, areaHeight - 1, screenWidth, 1);
			needsBackdrop = false;
		}

		paintTop(graphics);
		// While isEarlyStage holds, the map layers are skipped, and the icon area is filled with
		// white instead.
		if (!isEarlyStage()) {
			drawBorder(graphics);
			drawFrame(graphics);
			if (overlayImage != null) {
				graphics.drawImage(overlayImage, overlayX - cameraX, overlayY - cameraY + viewTop, 0);
			}

			drawHighlight(graphics);
			drawEffects(graphics);
			drawPending(graphics, 0, 0);
		}

		if (isWithinBound()) {
			if (!isEarlyStage()) {
				int x = getHalfWidth();
				int y = computeSceneY();
				graphics.drawImage(iconImage, x, y, 3);
				if (inputPanel != null) {
					inputPanel.drawCell(graphics, x, y, speakerFrame, 3);
				}

				if (captionLines != null) {
					Sprite font = textFont;
					int textWidth = measureLines(font, captionLines, 0, captionLines.length);
					// The caption is drawn at x = map.height / 2, with a third of the free height
					// above it.
					drawLines(graphics, font, captionLines, 0, captionLines.length, 0 + map.height / 2,
						viewTop + (map.viewHeight - textWidth) / 3, 1);
				}
			} else {
				graphics.setColor(16777215);
				graphics.fillRect(0, viewTop, map.height, map.viewHeight);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		resetCounter();
		drawFooter(graphics);
	}

	/**
	 * Draws the animSet frame, then only the map tiles that fall inside both the stored clip
	 * rectangle and that frame. World positions become screen positions by subtracting the camera
	 * and adding viewTop.
	 */
	public final void drawFrame(Graphics graphics) {
		if (animSet != null && isInRange()) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.clipRect(this.clipX - cameraX, clipOriginY + viewTop - cameraY, this.clipWidth, this.clipHeight);
			graphics.setColor(16777215);
			animSet.drawCell(graphics, anchorX - cameraX, anchorY + viewTop - cameraY, currentTileIndex(), 0);
			Sprite map = this.map;
			graphics.clipRect(anchorX - cameraX, anchorY + viewTop - cameraY, animSet.width, animSet.height);
			int viewTop = this.viewTop;
			int cameraX = this.cameraX;
			int cameraY = this.cameraY;
			int layerStart = this.layerStart;
			int layerEnd = this.layerEnd;
			int mapClipX = graphics.getClipX();
			int mapClipY = graphics.getClipY();
			int startX = cameraX + mapClipX;
			int mapClipWidth = graphics.getClipWidth();
			int mapClipHeight = graphics.getClipHeight();
			int startY = cameraY + mapClipY - viewTop;
			// layerEnd is capped at the number of layers, so the loop never reads past map.layers.
			if (layerEnd > map.layers.length) {
				layerEnd = map.layers.length;
			}

			int firstCol;
			int colOffset;
			if (startX > 0) {
				// Finds the first tile column and how far it starts left of the clip. With startX
				// 50 and 16 px tiles, drawing starts at column 3, 2 px left of the clip. A
				// negative start shifts column 0 to the right.
				firstCol = startX / map.tileWidth;
				colOffset = -startX % map.tileWidth;
			} else {
				colOffset = -startX;
				firstCol = 0;
			}

			int firstRow;
			int rowOffset;
			if (startY > 0) {
				firstRow = startY / map.tileHeight;
				rowOffset = -startY % map.tileHeight;
			} else {
				firstRow = 0;
				rowOffset = -startY;
			}

			int endY = mapClipY + mapClipHeight;
			int startDrawX = colOffset + mapClipX;
			int drawY = rowOffset + mapClipY;
			int endX = mapClipX + mapClipWidth;

			// Draw the visible tiles of each map layer inside the clip.
			while (drawY < endY) {
				int drawX = startDrawX;
				int col = firstCol;

				while (true) {
					int x = drawX;
					if (x >= endX) {
						break;
					}

					for (int layer = layerStart; layer < layerEnd; ++layer) {
						if (map.layers[layer] != null) {
							int tileIndex = map.layers[layer].getTile(col, firstRow);
							// Tile value 0 means an empty cell. Other values, minus one, select a
							// cell in the tile set named by layerSets for that layer.
							if (tileIndex > 0) {
								map.tileSets[map.layerSets[layer]].drawCell(graphics, x, drawY, tileIndex - 1, 0);
							}
						}
					}

					++col;
					drawX = x + map.tileWidth;
				}

				drawY += map.tileHeight;
				++firstRow;
			}

			// Puts back the caller's clip, which both clipRect calls above had made smaller.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
