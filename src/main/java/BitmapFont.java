/*
 * Draws text either from glyph strips loaded from resources or, when useSystemFont is set, from
 * the default system font with a one-pixel outline. Each page i has an image fileName+i+".png" and
 * a data file listing each glyph's characters and width. Offsets are running sums of the widths,
 * so a glyph is the slice of the strip that starts at its offset. drawString, stringWidth and
 * charWidth scan the pages in order and use the first page that lists the character. Spaces are
 * not glyphs and advance by spaceWidth instead.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Two thirds, in integers, of the widest glyph seen on load; for example, a widest glyph of 10
	 * gives (10/3)*2 = 6.
	 */
	private int spaceWidth = 0;
	private Image[] glyphImages;
	/**
	 * For each page, the x offset of each glyph inside its image: entry j+1 is offset j plus width
	 * j, and entry 0 stays 0.
	 */
	private int[][] glyphOffsets;
	public byte[][] glyphWidths;
	public String[] glyphChars;
	public static int outlineColor = 0;
	public static int brightColor = 16755202;
	public static int darkColor = 1712933;
	public int textColor = 16755200;
	/**
	 * Must be chosen before load: when true, load returns an empty font and all measuring and
	 * drawing go through Font.getDefaultFont().
	 */
	public static boolean useSystemFont = false;

	private BitmapFont() {
	}

	/**
	 * count is the number of pages. A failure inside a page's data file is swallowed and leaves
	 * that page partly filled. A failure creating an image ends loading and returns the partly
	 * loaded font; null is returned only when glyphImages was never allocated, such as for a
	 * negative count.
	 */
	public static BitmapFont load(String fileName, int count) {
		BitmapFont font = new BitmapFont();
		if (!useSystemFont) {
			try {
				font.glyphChars = new String[count];
				font.glyphImages = new Image[count];
				font.glyphOffsets = new int[count][];
				font.glyphWidths = new byte[count][];
				int i;
				for (i = 0; i < count; i++) {
					font.glyphImages[i] = Image.createImage(new StringBuffer(String.valueOf(fileName)).append(i).append(".png")
							.toString());
					StringBuffer b = new StringBuffer();
					DataInputStream in = new DataInputStream(ResourceUtil.openResource(new StringBuffer(String.valueOf(fileName))
							.append(i).append(".dat").toString()));
					try {
						// Header is a glyph count followed by one ignored byte; the arrays get one
						// extra slot so the offset after the last glyph fits.
						byte len = in.readByte();
						in.readByte();
						font.glyphOffsets[i] = new int[(len + 1)];
						font.glyphWidths[i] = new byte[(len + 1)];
						try {
							for (int j = 0; j < len; j++) {
								// Each glyph entry is a UTF string appended to the page's
								// character list, followed by its width byte.
								b.append(in.readUTF());
								font.glyphWidths[i][j] = in.readByte();
								if (font.spaceWidth < (font.glyphWidths[i][j] / 3) * 2) {
									font.spaceWidth = (font.glyphWidths[i][j] / 3) * 2;
								}
								font.glyphOffsets[i][j + 1] = font.glyphOffsets[i][j] + font.glyphWidths[i][j];
							}
						} catch (Exception e) {
						}
						in.close();
						font.glyphChars[i] = b.toString();
					} catch (Exception e) {
					}
				}
				return font;
			} catch (Exception e2) {
				if (font.glyphImages == null) {
					font = null;
				}
			}
		}
		return font;
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (useSystemFont) {
			try {
				// Anchor bits: 1 centres horizontally, 8 aligns right, 2 or 64 centres vertically,
				// and 32 aligns to the bottom. The point is shifted so drawing can always use
				// TOP|LEFT.
				if ((anchor & 1) == 1) {
					x -= stringWidth(text) >> 1;
				}
				if ((anchor & 8) == 8) {
					x -= stringWidth(text);
				}
				if ((anchor & 64) == 64 || (anchor & 2) == 2) {
					y -= getHeight() >> 1;
				}
				if ((anchor & 32) == 32) {
					y -= getHeight();
				}
				// outline drawn around the text, then the text itself
				g.setColor(outlineColor);
				g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(this.textColor);
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			} catch (Exception e) {
				return;
			}
		}
		// The clip is saved so each glyph can narrow it to its own cell and restore it afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if ((anchor & 1) == 1) {
			x -= stringWidth(text) >> 1;
		}
		if ((anchor & 8) == 8) {
			x -= stringWidth(text);
		}
		if ((anchor & 64) == 64 || (anchor & 2) == 2) {
			y -= getHeight() >> 1;
		}
		if ((anchor & 32) == 32) {
			y -= getHeight();
		}
		int nextCharPos = 0;
		int penX = x;
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i) != ' ') {
				int k = 0;
				// A character found on no page is skipped without moving the pen.
				while (k < this.glyphChars.length) {
					int index = this.glyphChars[k].indexOf(text.charAt(i));
					if (index != -1) {
						// Clipping to the glyph's width and drawing the strip shifted left by the
						// glyph's offset shows only that glyph.
						g.clipRect(penX, y, this.glyphWidths[k][index], this.glyphImages[k].getHeight());
						g.drawImage(this.glyphImages[k], penX - this.glyphOffsets[k][index], y, Graphics.TOP | Graphics.LEFT);
						g.setClip(clipX, clipY, clipWidth, clipHeight);
						penX += this.glyphWidths[k][index];
						break;
					} else {
						k++;
					}
				}
			} else {
				penX += this.spaceWidth;
			}
			i++;
		}
	}

	public final int getHeight() {
		if (useSystemFont) {
			return Font.getDefaultFont().getHeight();
		}
		// The height of page 0's image is used for every line.
		return this.glyphImages[0].getHeight();
	}

	public final int stringWidth(String text) {
		if (useSystemFont) {
			return Font.getDefaultFont().stringWidth(text);
		}
		int runWidth = 0;
		int c = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				int index = 0;
				while (index < this.glyphChars.length) {
					if (this.glyphChars[index] != null) {
						c = this.glyphChars[index].indexOf(text.charAt(i));
					}
					if (c != -1) {
						runWidth += this.glyphWidths[index][c];
						break;
					}
					index++;
				}
				// When no page has the character, no width is added and the text is printed to the
				// console.
				if (c == -1) {
					System.out.println(new StringBuffer("Not_found: '").append(text).append("', i = ").append(i).append(", s.charAt(i) = ").append((int) text.charAt(i)).toString());
				}
			} else {
				runWidth += this.spaceWidth;
			}
		}
		return runWidth;
	}

	/**
	 * Returns 0 for a character found on no page; unlike stringWidth, a space also gives 0 here
	 * unless a page lists it.
	 */
	public final int charWidth(char ch) {
		if (useSystemFont) {
			return Font.getDefaultFont().charWidth(ch);
		}
		int index = 0;
		while (index < this.glyphChars.length) {
			int c = this.glyphChars[index].indexOf(ch);
			if (c != -1) {
				return this.glyphWidths[index][c];
			}
			index++;
		}
		return 0;
	}
}
