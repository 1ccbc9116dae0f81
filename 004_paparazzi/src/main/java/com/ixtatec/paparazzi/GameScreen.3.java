package com.ixtatec.paparazzi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	volatile boolean	running;
	private static final String[]	stringTable;
	private static final int[][]	levelData;
	private static final int[]		intRow;
	private static final int[][]	curves;
	private static final String[]	characterSlots;
	public static final String		dataPath;
	static int				checkpoint;
	private int[]				scores;
	private boolean[]			flagArray;
	private char[][]			charGrid;
	private boolean				bufferReady;
	private int				avatarIndex;
	private int[]				bounds;
	private int[][]			frameTable;
	private int[][]			frameYs;
	private int				levelCount;
	private int				imageIndex;
	private String[]			captions;
	private int				gameMode;
	private int				counter;
	private int				endIndex;
	private int[]				widths;
	private int				actorCount;
	private int[]				actorY;
	private int				actorState;
	private int				matchIndex;
	private int[]				priorities;
	private int				counter2;
	private int[]				cellValues;
	private int[]				nameOffsets;
	private int				boundsTop;
	private int				boundsHeight;
	private boolean				pausedFlag;
	private int				baseLine;
	private int				ammoCount;
	private int				altitude;
	private int				ammo;
	private int				bonusPoints;
	private int				cameraX;
	private int				cameraY;
	public TiledFont[]			fonts;
	public byte[][]				byteFrames;
	public TiledFont[]			spriteSheets;
	public int				originY;
	public TiledFont			currentMap;
	public String[]				itemNames;
	public boolean				hasSaveName;
	public int				cursorTileX;
	public int[]				pixelOffsets;
	public boolean				dataLoaded;
	public int				baseX2;
	public int				cameraX2;
	public int				cameraY2;
	TiledFont				byteMap;
	int[][]					frameIds;
	char[][]				charMatrix;
	Hashtable				bitmapCache;
	boolean					hasBoss;
	byte[]					bitmapFlags;
	byte[]					audioBytes;
	Hashtable				cardMap;
	int					baseY;
	int					bombCount;
	int					countD;
	int					countA;
	int					bestStreak;
	int					cardsLeft;
	int					alpha;
	int					countP;
	int					countQ;
	int					sceneCount;
	int					colTotal;
	Hashtable				bitmapCache2;
	byte[]					cellTypes;
	Hashtable				dataCache;
	byte[]					cellOwners;
	Hashtable				dataMap;
	byte[]					cellFilled;
	byte[]					extraData;
	int[]					anchorX2;
	TiledFont				checkSprite;
	int					heightValue;
	TiledFont				currentFont;
	boolean					fogEnabled;
	boolean					checked;
	int[]					anchorY;
	boolean					mapFlag;
	boolean					hasSaveData;
	int					bossPhase;
	boolean					complete;
	boolean					finished2;
	boolean					dialogOpen;
	int					pendingLevel;
	boolean					bonusUnlocked;
	boolean					gridLoaded;
	int					depthCount;
	int					tickCount;
	int					bestScore;

	public final boolean collidesAt(int xOff) {
		int[] entityBounds = getSpriteBounds();
		int[] hitbox;
		if (isPathValid()) {
			hitbox = currentFont.getGlyphRect(cameraY, cameraX, getCurrentRow());
			// Grows the glyph box by xOff on every side. Elements 0 and 1 are the left and top
			// edges, 2 and 3 the right and bottom.
			hitbox[0] -= xOff;
			hitbox[1] -= xOff;
			hitbox[2] += xOff;
			hitbox[3] += xOff;
			// clamp the widened box to the bounds area
			int bx1 = bonusPoints;
			int by1 = boundsTop;
			int bx2 = bonusPoints + baseLine;
			int by2 = boundsTop + boundsHeight;
			if (hitbox[0] < bx1) {
				hitbox[0] = bx1;
			}

			if (hitbox[1] < by1) {
				hitbox[1] = by1;
			}

			if (hitbox[2] > bx2) {
				hitbox[2] = bx2;
			}

			if (hitbox[3] > by2) {
				hitbox[3] = by2;
			}
		} else {
			hitbox = newBounds();
		}

		return rectsIntersect(entityBounds, hitbox);
	}

	public static int evalCurve(int[] xs, int[] seg, int x) {
		int idx;
		if (x >= xs[0]) {
			idx = 0;
			int hi = xs.length;

			while (idx < hi) {
				// Shift binds looser than plus, so this is (idx + hi) >> 1. The loop ends at the
				// first entry greater than x, and the decrement below turns that into the last
				// entry not above x.
				int mid = idx + hi >> 1;
				if (xs[mid] <= x) {
					idx = mid + 1;
				} else {
					hi = mid;
				}
			}

			idx--;
		} else {
			// Below the first knot idx is pushed past the end so the segment branch is skipped and
			// seg[0] is returned. At or beyond the last knot idx is xs.length - 1 and the last
			// point is returned.
			idx = xs.length;
		}

		if (idx < xs.length - 1) {
			// cubic Bezier segment in 20.12 fixed point
			int steps = ((x - xs[idx] << 12) / (xs[idx + 1] - xs[idx]));
			idx *= 3;
			int dx = seg[idx];
			int dy = seg[idx + 1];
			// Converts the four control points seg[idx..idx+3] to power form so the curve is
			// evaluated by Horner's rule with three multiplies. Consecutive segments share an end
			// point, so seg holds 3 * (xs.length - 1) + 1 values.
			int sx = 3 * (dy - dx);
			int sy = 3 * (seg[idx + 2] - dy) - sx;
			int fx = seg[idx + 3] - dx - sx - sy;
			return dx + fixedMul(fixedMul(fixedMul(fx, steps) + sy, steps) + sx, steps);
		} else {
			return x < xs[0] ? seg[0] : seg[seg.length - 1];
		}
	}

	private final void drawEntities(Graphics g, int basePx, int basePy) {
		int i = 0;

		for (int n = cellFilled.length; i < n; ++i) {
			// cellFilled holds a glyph index plus one, so 0 means an empty cell.
			if (cellFilled[i] != 0 && flagArray[i]) {
				byte col = cellTypes[i];
				byte row = cellOwners[i];
				int px = col * currentMap.tileWidth + basePx - cameraX2;
				int py = row * currentMap.tileHeight + basePy - cameraY2;
				checkSprite.drawGlyph(g, px, py, cellFilled[i] - 1, 0);
			}
		}
	}

	final void markReachable(byte[] rows, int startRow, int endRow) {
		// Indexed by cell value, so cellAt must return 0..255.
		boolean[] seen = new boolean[256];
		int bw = byteMap.extent;

		int i;
		for (i = startRow; i < endRow; ++i) {
			byte by = rows[i];

			for (int col = 0; col < bw; ++col) {
				seen[byteMap.cellAt(col, by)] = true;
			}
		}

		// Cell value 0 is never matched, so empty cells are not cleared.
		seen[0] = false;
		i = 0;

		for (int n = pixelOffsets.length; i < n; ++i) {
			if (pixelOffsets[i] == 0) {
				TiledFont entry = fonts[i];
				int rw = entry.extent;
				int rh = entry.clipDepth;
				int row = 0;

				for (; row != rh; ++row) {
					for (int col = 0; col != rw; ++col) {
						if (seen[entry.cellAt(col, row)]) {
							if (col >= 0 && row >= 0 && col < entry.extent && row < entry.clipDepth) {
								entry.cells[col + row * entry.extent] = 0;
							}

							int tw = currentMap.tileWidth;
							int th = currentMap.tileHeight;
							// Each cleared cell is repainted and its pixel rectangle is passed on
							// as a viewport area.
							currentMap.paintCell(col, row);
							setViewportBounds(col * tw, row * th, (col + 1) * tw, (row + 1) * th);
						}
					}
				}
			}
		}
	}

	public final boolean loadResource(String path, String tag, int slot) {
		try {
			byte[] data = null;

			try {
				InputStream ds = openResource(path);

				try {
					int pos = 0;
					int chunk = 0;
					Vector parts = new Vector();
					byte[] buf = new byte[1024];

					// read in 1 KB blocks until the stream ends
					do {
						// Full 1 KB buffers are parked in parts and a new one is started. 2500
						// bytes end as two parts plus pos 452, giving a 2500-byte array. A read of
						// 0 or -1 ends the loop.
						pos += chunk;
						if (pos == 1024) {
							parts.addElement(buf);
							buf = new byte[1024];
							pos = 0;
						}
						chunk = ds.read(buf, pos, 1024 - pos);
					} while (chunk > 0);

					int count = parts.size();
					byte[] bytes = new byte[(count << 10) + pos];

					for (int i = 0; i < count; ++i) {
						System.arraycopy((byte[]) parts.elementAt(i), 0, bytes, i << 10, 1024);
					}

					if (pos > 0) {
						System.arraycopy(buf, 0, bytes, count << 10, pos);
					}

					data = bytes;
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed read leaves data null; a failed close keeps what was read
			}

			// A negative slot, a failed read or an occupied slot all return false. An occupied
			// slot is never overwritten. byteFrames and itemNames share the slot index.
			boolean success = slot >= 0;
			if (success && data != null) {
				if (byteFrames[slot] == null) {
					byteFrames[slot] = data;
					itemNames[slot] = tag;
					return true;
				}
				return false;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static char[][] wrapText(TiledFont font, char[] text, int maxWidth, char[][] params) {
		// "$n" in the text is replaced with params[n]
		if (params != null && params.length > 0) {
			int l = text.length;
			boolean replaceOn = false;
			StringBuffer res = new StringBuffer();
			int mark = 0;

			for (int i = 0; i < l; ++i) {
				char c = text[i];
				if (c != '$') {
					// Only a single digit below params.length is replaced. The two characters "$n"
					// are dropped and params[n] is put in their place.
					if (replaceOn && c >= '0' && c <= '9' && c - 48 < params.length) {
						int delta = i - 1 - mark;
						if (text.length != 0) {
							res.append(text, mark, delta);
						}

						char[] add = params[c - 48];
						if (add.length != 0) {
							res.append(add, 0, add.length);
						}

						mark = i + 1;
						replaceOn = false;
					}
				} else {
					replaceOn = true;
				}
			}

			int rest = l - mark;
			if (text.length != 0) {
				res.append(text, mark, rest);
			}

			text = new char[res.length()];
			if (res.length() != 0) {
				res.getChars(0, res.length(), text, 0);
			}
		}

		int len = text.length;
		Vector arr = new Vector(10);
		if (text.length != 0) {
			// index of the last space on the current line, 0 when there is none
			int breakAt = 0;
			StringBuffer word = new StringBuffer();
			int spaceBF = 0;
			int lineStart = 0;

			for (int id = 0; id < len; ++id) {
				boolean breakHere = false;
				char c = text[id];
				// Line breaks, 0x82 break marks and soft hyphens are control characters and never
				// reach the output text.
				if (c != '\n' && c != 0x82 && c != 0x82 && c != 0x00AD) {
					word.append(c);
				}

				if (c == ' ' || id == len - 1 || c == '\n') {
					int sl = word.length();
					// A trailing space is left out when the word is measured.
					if (c == ' ') {
						--sl;
					}

					char[] chrs = new char[sl];
					if (sl != 0) {
						word.getChars(0, sl, chrs, 0);
					}

					if (font.measureChars(chrs, 0, sl) > maxWidth) {
						// With no space on the line, the code looks back for a soft hyphen, which
						// becomes '-', or for a break mark. Failing that, the word is cut where it
						// stops fitting.
						if (breakAt == 0) {
							int v = 0;
							boolean prevBackward = false;

							// look back for a soft hyphen or break mark that fits
							for (int i = 0; i < id - lineStart - breakAt; ++i) {
								if (text[id - i] != 0x82 && text[id - i] != 0x82 && text[id - i] != 0x00AD) {
									++v;
								} else if (text[id - i] == 0x00AD) {
									char[] y = new char[]{
										'-'
									};
									if (maxWidth - font.measureChars(y, 0, y.length) >= font.measureChars(chrs, 0, word.length() - v)) {
										id -= i;
										prevBackward = true;
										word.delete(word.length() - v, word.length());
										word.append('-');
										break;
									}
								} else if (font.measureChars(chrs, 0, word.length() - v) <= maxWidth) {
									prevBackward = true;
									id -= i;
									word.delete(word.length() - v, word.length());
									break;
								}
							}

							if (!prevBackward) {
								for (int i = breakAt; i < word.length() - spaceBF - 1; ++i) {
									if (font.measureChars(chrs, 0, i) > maxWidth) {
										word.delete(i - 1, id - lineStart + 1);
										id = lineStart + (i - 1) - 1;
									}
								}
							}
						} else {
							// Rewinds to the last space, so the over-long word starts the next
							// line.
							id = breakAt;
							word.delete(spaceBF, word.length());
						}

						breakHere = true;
					} else if (id != len - 1 && c != '\n') {
						spaceBF = word.length() - 1;
						breakAt = id;
					} else {
						breakHere = true;
					}
				}

				if (breakHere) {
					int v = word.length();
					char[] temp = new char[v];
					if (v != 0) {
						word.getChars(0, v, temp, 0);
					}

					word = new StringBuffer();
					arr.addElement(temp);
					spaceBF = 0;
					breakAt = 0;
					lineStart = id + 1;
				}
			}
		} else {
			// Empty text still yields one empty line.
			arr.addElement(text);
		}

		char[][] lines = new char[arr.size()][];

		for (int i = 0; i < arr.size(); ++i) {
			lines[i] = (char[]) arr.elementAt(i);
		}

		return lines;
	}

	public static String[] readStrings(String baseName, String ext) {
		// The file is a short count followed by that many modified UTF-8 strings. Any read error,
		// including a negative count, returns null.
		DataInputStream ds = openResource(baseName + ext + ".utf8");
		String[] v;

		try {
			try {
				v = new String[ds.readShort()];

				for (int i = 0; i < v.length; ++i) {
					v[i] = ds.readUTF();
				}
			} finally {
				ds.close();
			}
		} catch (Exception e) {
			return null;
		}

		return v;
	}

	public final void loadLevel(String path, boolean fromMap) {
		try {
			DataInputStream ds = openResource(path);

			try {
				// The format has a leading int, then the sprite sheet names, the offsets and then
				// the fonts.
				ds.readInt();
				int sprLen = ds.readInt();
				this.spriteSheets = new TiledFont[sprLen];

				for (int i = 0; i < sprLen; ++i) {
					String name = ds.readUTF();
					this.spriteSheets[i] = TiledFont.loadFontImages("/" + name);
				}

				int fontCount = ds.readInt();
				pixelOffsets = new int[fontCount];

				for (int i = 0; i < fontCount; ++i) {
					pixelOffsets[i] = ds.readInt();
				}

				this.fonts = new TiledFont[fontCount];

				for (int i = 0; i < fontCount; ++i) {
					this.fonts[i] = new TiledFont(ds);
					// The font is still read so the stream stays aligned. Only the reference is
					// dropped.
					if (fromMap && pixelOffsets[i] == 0) {
						this.fonts[i] = null;
					}
				}
			} finally {
				ds.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void loadMap(String path) {
		try {
			DataInputStream ds = openResource(path);

			try {
				ds.readInt();
				int count = ds.readUnsignedShort();
				this.frameIds = new int[count][];
				this.frameTable = new int[count][];
				this.frameYs = new int[count][];
				nameOffsets = new int[count];
				this.bounds = new int[count];
				this.widths = new int[count];
				this.actorY = new int[count];
				this.anchorX2 = new int[count];
				this.anchorY = new int[count];
				cellValues = new int[count];
				priorities = new int[count];

				for (int i = 0; i < count; ++i) {
					nameOffsets[i] = ds.readShort();
					this.bounds[i] = ds.readShort();
					// Stored as a width and height: the second pair of shorts minus the first.
					this.widths[i] = ds.readShort() - nameOffsets[i];
					this.actorY[i] = ds.readShort() - this.bounds[i];
					this.anchorX2[i] = ds.readShort();
					this.anchorY[i] = ds.readShort();
					cellValues[i] = ds.readUnsignedByte();
					priorities[i] = ds.readUnsignedByte();
					int len = ds.readUnsignedShort();
					// 3 * (len - 1) + 1 values per table, the layout evalCurve expects for len
					// knots. len 4 gives 10 entries. A len of 0 gives a negative size, which ends
					// the load through rethrow.
					int tableLen = len * 3 - 2;
					this.frameIds[i] = new int[len];
					this.frameTable[i] = new int[tableLen];
					this.frameYs[i] = new int[tableLen];

					int j;
					for (j = 0; j < this.frameIds[i].length; ++j) {
						this.frameIds[i][j] = ds.readInt();
					}

					for (j = 0; j < this.frameTable[i].length; ++j) {
						this.frameTable[i][j] = ds.readShort();
					}

					for (j = 0; j < this.frameYs[i].length; ++j) {
						this.frameYs[i][j] = ds.readShort();
					}
				}

				// Runs after every table is built, since the selection reads them.
				if (this.pendingLevel != -1) {
					this.selectIndex(this.pendingLevel, -this.depthCount);
				}
			} finally {
				ds.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final boolean saveGame(int slot) {
		if (this.dataLoaded) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			boolean saved = false;

			try {
				try {
					// If the flag is off, an empty record is still written to "a". The order of
					// fields is the record layout, and the block after the common fields depends
					// on counter. Values other than 13, 14 and 15 add nothing there.
					if (this.pausedFlag) {
						ds.writeInt(135);
						ds.writeInt(this.gameMode);
						ds.writeInt(this.bestScore);
						ds.writeInt(this.counter);
						ds.writeInt(this.avatarIndex);
						ds.writeInt(this.imageIndex);
						ds.writeInt(this.endIndex);
						ds.writeInt(this.levelCount);
						ds.writeInt(this.actorState);
						ds.writeInt(this.counter2);
						ds.writeInt(this.ammoCount);
						ds.writeInt(this.altitude);
						ds.writeInt(this.ammo);
						ds.writeInt(this.cameraX2);
						ds.writeInt(this.cameraY2);
						ds.writeInt(this.cursorTileX);
						ds.writeInt(this.baseX2);
						switch (this.counter) {
						case 13:
							ds.writeInt(this.actorCount);
							ds.writeInt(checkpoint);
							this.writeSaveData(ds);
							ds.writeBoolean(this.checked);
							ds.writeInt(this.cardsLeft);
							writeBytes(ds, this.audioBytes);
							ds.writeBoolean(this.fogEnabled);
							ds.writeInt(this.baseY);
							ds.writeInt(this.bombCount);
							ds.writeInt(this.countD);
							ds.writeInt(this.countA);
							ds.writeInt(this.bestStreak);
							break;
						case 14:
							ds.writeInt(checkpoint);
							writeBytes(ds, this.cellFilled);
							ds.writeInt(this.countP);
							ds.writeInt(this.countQ);
							ds.writeBoolean(this.mapFlag);
							break;
						case 15:
							this.writeSaveData(ds);
							ds.writeInt(this.heightValue);
							writeBytes(ds, this.bitmapFlags);
							ds.writeInt(this.bossPhase);
							ds.writeBoolean(this.hasBoss);
							break;
						default:
							break;
						}

						ds.writeInt(this.matchIndex);
						ds.writeBoolean(this.hasSaveData);
						ds.writeBoolean(this.complete);
						ds.writeBoolean(this.finished2);
						ds.writeInt(this.sceneCount);
						ds.writeBoolean(this.dialogOpen);
						ds.writeInt(this.colTotal);
						ds.writeBoolean(this.bonusUnlocked);
						writeTable(ds, this.bitmapCache);
						writeTable(ds, this.cardMap);
						writeTable(ds, this.bitmapCache2);
						writeTable(ds, this.dataCache);
						ds.writeBoolean(this.gridLoaded);
						writeTable(ds, this.dataMap);
						writeBytes(ds, this.extraData);
					}

					ds.flush();
					saved = writeRecordStore(bs.toByteArray(), "a");
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed close keeps the result of the write
			}

			return saved;
		} else {
			return false;
		}
	}

	public final boolean saveProfile(int slot) {
		if (this.dataLoaded) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			boolean saved = false;

			try {
				try {
					if (this.pausedFlag) {
						ds.writeInt(20);
						ds.writeBoolean(this.hasSaveName);
						ds.writeUTF(this.getTitle());
						ds.writeInt(this.originY);
						// An empty string keeps the field present when alpha is 255.
						if (this.alpha != 255) {
							ds.writeUTF(this.getLanguageName());
						} else {
							ds.writeUTF("");
						}

						// scores and captions are written in pairs, so captions needs at least
						// scores.length entries.
						for (int i = 0; i < this.scores.length; ++i) {
							ds.writeInt(this.scores[i]);
							ds.writeUTF(this.captions[i]);
						}
					}

					ds.flush();
					saved = writeRecordStore(bs.toByteArray(), "b");
				} finally {
					ds.close();
				}
			} catch (Exception e) {
				// a failed close keeps the result of the write
			}

			return saved;
		} else {
			return false;
		}
	}
}
