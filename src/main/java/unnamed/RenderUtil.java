/*
 * Static drawing helpers for a MIDP canvas: text layout with inline colour markers, numbers built
 * from digit tile sheets, stat bars, framed panels and three off-screen images. The main image is
 * a screen-sized ring buffer. scrollBuffer moves its origin, drawWrappedTile and drawMapLine split
 * each tile at that origin into up to four pieces, and drawScrolledBuffer reassembles the four
 * quadrants on screen, so drawMapLine can redraw one row or column of map tiles at a time. A small
 * sprite image is used to compose portraits that are revealed in steps. Each image must be created
 * by its create method before anything draws into it, and each begin call that translates the
 * Graphics must be paired with its end call. Scratch arrays and the saveState slot are shared
 * static fields, so nested or concurrent calls overwrite each other's values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the buffers, the scroll origin and the scratch arrays are shared by
 * all callers.
 */
public final class RenderUtil {
	public static Graphics bufferGraphics;
	public static Graphics smallGraphics;
	public static int smallWidth;
	public static int smallHeight;
	/**
	 * Screen-sized ring buffer, created once by createBuffer and dropped by releaseBuffer;
	 * bufferGraphics draws into it.
	 */
	private static Image bufferImage;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Scroll origin inside the ring buffer: view column v lives at buffer column (v - scrollX)
	 * wrapped by bufferWidth, and rows work the same with scrollY. drawWrappedTile, drawMapLine
	 * and drawScrolledBuffer all depend on this one mapping.
	 */
	private static int scrollX;
	private static int scrollY;
	private static Image smallImage;
	/**
	 * Added to the draw position in drawSmallBuffer; createSmallBuffer sets both offsets to 8.
	 */
	private static int smallOffsetX;
	private static int smallOffsetY;
	/**
	 * Scratch rectangle stored as left, top, right, bottom (ends, not sizes), reused for every
	 * wrap-around split.
	 */
	private static int[] clipBox = new int[4];
	/**
	 * Single save slot written by saveState and read by restoreState; a second saveState before
	 * the matching restore replaces the first one's values.
	 */
	private static int savedColor = 0;
	private static int[] savedClip = new int[4];
	private static int[] barTopColors = new int[]{6447165, 9604962, 15986885};
	private static int[] barBottomColors = new int[]{15986885, 13881487, 7960396};
	/**
	 * Digits stored least significant first, shared by drawNumber and drawFontNumber.
	 */
	private static byte[] digitBuffer = new byte[9];
	private static int unusedCounter = 0;
	/**
	 * Side patterns in the order left, right, top, bottom, filled by drawFrame and drawStyledFrame
	 * just before drawBorder reads them; left and right always get the same array, and so do top
	 * and bottom.
	 */
	private static final int[][] layerPatterns = new int[4][];
	public static byte[] levelOffsets = new byte[]{10, 25, 89, 84, 89, 87, 89};
	/**
	 * Visible portrait heights, one per reveal level in drawPortrait; revealLength uses the
	 * array's length.
	 */
	private static byte[] levelHeights = new byte[]{10, 25, 89};
	private static byte[] menuPortraitFrames = new byte[]{0, 4, 1, 5, 2, 6, 3, 7};
	private static byte spriteWidth = 70;
	private static byte spriteHeight = 90;
	private static int spriteBgColor = 15984308;
	/**
	 * Position of the sprite image inside the portrait frame, relative to the x and y passed to
	 * drawPortrait; spriteDrawY is also the top of the reveal clip.
	 */
	private static int spriteDrawX = 16;
	private static int spriteDrawY = 11;
	/**
	 * Number of progress steps that each levelHeights entry covers.
	 */
	private static int stepsPerLevel = 2;
	private static Image spriteImage = null;
	private static Graphics spriteGraphics = null;
	public static int[] panelColors = new int[]{16777215, 4106233, 14570487, 16358732};
	/**
	 * Triples of (colour, inset x, inset y) for drawNestedRects; its four layers are each one
	 * pixel further in than the one before.
	 */
	private static int[] titleFrame = new int[]{6901532, 0, 0, 11767885, 1, 1, 13088377, 2, 2, 15984308, 3, 3};
	public static int[] panelBorder = new int[]{4142879, 0, 0};
	/**
	 * Line patterns for drawBorder: lightFrame steps the y inset and is used for top and bottom,
	 * while darkFrame steps the x inset and is used for left and right.
	 */
	private static int[] lightFrame = new int[]{1184274, 0, 0, 15656628, 0, 1, 15656628, 0, 2, 3685672, 0, 3, 14599572, 0, 4, 14599572, 0, 5, 3685672, 0, 6, 12760414, 0, 7, 14736046, 0, 8};
	private static int[] darkFrame = new int[]{1184274, 0, 0, 15656628, 1, 0, 15656628, 2, 0, 3685672, 3, 0, 14599572, 4, 0, 14599572, 5, 0, 3685672, 6, 0, 12760414, 7, 0, 14736046, 8, 0};
	private static int[] panelFrameA = new int[]{15129228, 0, 0};
	private static int[] panelFrameB = new int[]{11969894, 0, 0};
	private static int[] buttonFrameA = new int[]{1516802, 0, 0, 14014546, 0, 1, 1516802, 0, 2, 9009714, 0, 3};
	private static int[] buttonFrameB = new int[]{1516802, 0, 0, 14014546, 1, 0, 1516802, 2, 0, 9009714, 3, 0};
	/**
	 * A colour of -1 makes drawBorder skip that line, leaving a gap at that inset.
	 */
	private static int[] barFrameA = new int[]{-1, 0, 0, 1516802, 0, 1, 14014546, 0, 2, 1516802, 0, 3, 11050062, 0, 4};
	private static int[] barFrameB = new int[]{-1, 0, 0, 1516802, 1, 0, 14014546, 2, 0, 9280300, 3, 0, 1516802, 4, 0, 11050062, 5, 0};
	/**
	 * Current colours for drawText: textColor at the start and after ')', highlightColor after
	 * '(', and markerColor after '['.
	 */
	public static int textColor = 16777215;
	public static int highlightColor = 16773250;
	private static int markerColor = 5693665;
	public static int shadowColor = 8152333;

	/**
	 * Characters from 256 up use wideCharWidth; below that, 9 is the glyph cell width used for
	 * measuring, which matches the advance drawText gives a glyph drawn by drawGlyph, and
	 * charWidth is used otherwise.
	 */
	public static int getCharWidth(char ch, boolean forGlyph) {
		return ch >= 256 ? DeviceConfig.wideCharWidth : (forGlyph ? 9 : DeviceConfig.charWidth);
	}

	// '|' breaks a line, '(' and ')' switch the text color and take no space
	public static int stringWidth(String text) {
		// Sums glyph cell widths; for example "(AB)" gives 18, because the parentheses add nothing
		// and each letter counts 9.
		int width = 0;
		if (text == null) {
			width = 0;
		} else {
			for(int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				if (ch != '|' && ch != ')' && ch != '(') {
					width += getCharWidth(ch, true);
				}
			}
		}

		return width;
	}

	public static int countLines(String text, int maxWidth) {
		// Counts lines using the same break rules as drawText: '|' forces a new line, and a
		// character that pushes the width past maxWidth starts another. Null text gives 0 lines
		// and an empty string gives 1.
		int lines = 1;
		if (text == null) {
			lines = 0;
		} else {
			int lineWidth = 0;

			for(int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				if (ch == '|') {
					++lines;
					lineWidth = 0;
				} else if (ch != ')' && ch != '(') {
					lineWidth += getCharWidth(ch, true);
					if (lineWidth > maxWidth) {
						// Stepping back makes the loop measure the overflowing character again as
						// the first one on the new line. With maxWidth 20 and "ABC", C brings the
						// width to 27, so lines becomes 2 and C is re-read with a width of 9.
						--i;
						++lines;
						lineWidth = 0;
					}
				}
			}
		}

		return lines;
	}

	/**
	 * Lays out and draws the text and returns how many lines the whole text takes, so a caller can
	 * compare that with maxLines to scroll. A width or maxLines of 0 means no limit, replaced by
	 * 999.
	 */
	public static int drawText(String text, int width, int startChar, int firstLine, int maxLines, Graphics g, int x, int y, boolean outline) {
		int line = 0;
		int penX = x;
		if (width == 0) {
			width = 999;
		}

		if (maxLines == 0) {
			maxLines = 999;
		}

		g.setColor(textColor);

		// Lines before firstLine are laid out but neither drawn nor allowed to move y, so
		// firstLine appears at y. Lines past firstLine + maxLines - 1 are still counted.
		for(int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			switch (ch) {
				case '(':
					g.setColor(highlightColor);
					break;
				case ')':
					g.setColor(textColor);
					break;
				case '[':
					g.setColor(markerColor);
					break;
				case '|':
					penX = x;
					if (line >= firstLine) {
						y += DeviceConfig.lineHeight;
					}

					++line;
					break;
				default:
					// A character that would cross the right edge at x + width moves to a new
					// line; with x 30, width 40 and penX 66, the check 66 + 9 > 70 wraps.
					if (penX + getCharWidth(ch, true) > x + width) {
						penX = x;
						if (line >= firstLine) {
							y += DeviceConfig.lineHeight;
						}

						++line;
					}

					// Draws only characters on visible lines that are not spaces and are at or
					// after startChar; spaces still advance the pen below.
					if (line >= firstLine && line <= firstLine + maxLines - 1 && ch != ' ' && i >= startChar) {
						// A glyph from drawGlyph advances a fixed 9 and the break skips the normal
						// advance. When drawGlyph returns false, the character is drawn with the
						// device font instead.
						if (drawGlyph(ch, g, penX, y, outline)) {
							penX += 9;
							break;
						}

						drawOutlinedChar(g, ch, penX, y, outline);
					}

					// Characters before startChar neither draw nor move the pen.
					if (i >= startChar) {
						penX += getCharWidth(ch, false);
					}
			}
		}

		// line is counted from zero, so adding one gives the number of lines.
		return line + 1;
	}

	public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y, boolean outline) {
		return drawText(text, width, 0, firstLine, maxLines, g, x, y, outline);
	}

	/**
	 * Draws at the origin of g rather than at x and y: clears the box to black, draws a panel,
	 * then the text with 30-pixel side margins and 12-pixel top and bottom margins, then the
	 * scroll bar, and finally the frame on top. Returns the text's total line count.
	 */
	public static int drawTextPanel(Graphics g, int x, int y, int width, int height, String text, int firstLine) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Height minus both 12-pixel margins, in whole lines; with a height of 100 and lineHeight
		// 15 this gives 76 / 15 = 5.
		int visibleLines = (height - 12 - 12) / DeviceConfig.lineHeight;
		drawPanel(g, 0, 0, width, height, 0);
		int lineCount = drawText(text, width - 30 - 30, firstLine, visibleLines, g, 30, 12, DeviceConfig.customColors);
		drawScrollBar(g, width - 8, 0, height, firstLine, visibleLines, lineCount);
		drawFrame(g, 0, 0, width, height, 0);
		return lineCount;
	}

	/**
	 * Progress steps for an array with stepsPerLevel steps per entry; a 3-byte array gives 6.
	 */
	public static int scaledLength(byte[] data) {
		return stepsPerLevel * data.length;
	}

	/**
	 * Does nothing while a buffer exists, so repeated calls keep the scroll state; after
	 * releaseBuffer the next call builds a new buffer.
	 */
	public static void createBuffer() {
		if (bufferImage == null) {
			bufferWidth = DeviceConfig.width;
			bufferHeight = DeviceConfig.height;
			// The * binds before <<, so the estimate is two bytes per pixel, 153600 for a 240 by
			// 320 screen. When free memory is lower, it runs the collector and waits four seconds
			// before allocating.
			if (Runtime.getRuntime().freeMemory() < bufferWidth * bufferHeight << 1) {
				System.gc();

				try {
					Thread.sleep(4000L);
				} catch (Exception e) {
				}
			}

			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
			bufferGraphics.setFont(DeviceConfig.font);
			// Clears the new buffer to black and zeroes the scroll origin, so view and buffer
			// coordinates start out equal.
			resetBuffer();
		}
	}

	/**
	 * Moves the origin and wraps it back by one buffer size. With a width of 240, 230 + 20 becomes
	 * 10 and 5 - 20 becomes 225.
	 */
	public static void scrollBuffer(int dx, int dy) {
		scrollX += dx;
		scrollY += dy;
		if (scrollX > bufferWidth) {
			scrollX -= bufferWidth;
		} else if (scrollX < 0) {
			scrollX += bufferWidth;
		}

		if (scrollY > bufferHeight) {
			scrollY -= bufferHeight;
		} else if (scrollY < 0) {
			scrollY += bufferHeight;
		}
	}

	/**
	 * Builds the small buffer once and records its size, using the same free-memory check and
	 * pause as createBuffer.
	 */
	public static void createSmallBuffer(int x, int y, int width, int height) {
		if (smallImage == null) {
			if (Runtime.getRuntime().freeMemory() < width * height << 1) {
				System.gc();

				try {
					Thread.sleep(4000L);
				} catch (Exception e) {
				}
			}

			smallWidth = width;
			smallHeight = height;
			smallOffsetX = 8;
			smallOffsetY = 8;
			smallImage = Image.createImage(width, height);
			smallGraphics = smallImage.getGraphics();
			smallGraphics.setFont(DeviceConfig.font);
		}
	}

	// align: 0 left, 1 centered, 2 right
	public static void drawNumber(int value, int align, TileSheet digits, Graphics g, int x, int y) {
		// The sign is dropped. Zero is stored on its own because the division loop would store no
		// digits for it.
		int rest = Math.abs(value);
		int count = 0;
		if (rest == 0) {
			digitBuffer[count++] = 0;
		} else {
			for(; rest > 0; rest /= 10) {
				digitBuffer[count++] = (byte)(rest % 10);
			}
		}

		// Digits step by one pixel less than the tile width, so neighbours overlap by a pixel. For
		// 305 with 8-pixel tiles the step is 7 and the count is 3: centring moves x left by 21 / 2
		// = 10, and right alignment moves it left by 21.
		int step = digits.getTileWidth() - 1;
		if (align == 1) {
			x -= step * count / 2;
		} else if (align == 2) {
			x -= step * count;
		}

		// Reads the buffer backwards so the most significant digit is drawn first, at the left.
		for(int i = count - 1; i >= 0; --i) {
			digits.drawTileIndexed(g, digitBuffer[i], x, y);
			x += step;
		}

	}

	/**
	 * Right-aligns the digits so they end at right, drawing each one through drawGlyph from the
	 * FONT sheet; nothing is drawn when that sheet is not loaded. For 42 with charWidth 8 and
	 * right 100, drawing starts at 84.
	 */
	public static void drawFontNumber(int value, boolean flag, int unused, Graphics g, int right, int y) {
		if (Resources.getTileSheet(Resources.FONT) != null) {
			int rest = Math.abs(value);
			int count = 0;
			if (rest == 0) {
				digitBuffer[count++] = 0;
			} else {
				for(; rest > 0; rest /= 10) {
					digitBuffer[count++] = (byte)(rest % 10);
				}
			}

			int penX = right - DeviceConfig.charWidth * count;

			for(int i = count - 1; i >= 0; --i) {
				drawGlyph((char)(digitBuffer[i] + '0'), g, penX, y, DeviceConfig.customColors);
				penX += DeviceConfig.charWidth;
			}

		}
	}

	/**
	 * Draws a four-row bar on a 50-pixel scale; for example, current 30 of a maximum of 120 fills
	 * 12 pixels.
	 */
	public static void drawSmallBar(Hero hero, Graphics g, int x, int y, int width, int height) {
		int current = hero.getValue(3, 0);
		int max = hero.getValue(2, 3);
		int[] colors = new int[]{15460584, 13224393, 12040118, 8026488};
		int fill = 0;
		if (hero != null) {
			// A non-zero value that rounds down to 0 pixels still shows one pixel.
			fill = current * 50 / max;
			if (fill < 1 && current != 0) {
				fill = 1;
			}
		}

		for(int row = 0; row < 4 && row < colors.length; ++row) {
			g.setColor(colors[row]);
			g.fillRect(x, y + row, fill, 1);
		}

	}

	/**
	 * The health flag chooses which pair of hero values and which colour set is used. The fill is
	 * proportional to width and drawn in one-pixel rows, at most four because there are four
	 * colours.
	 */
	public static void drawStatBar(Hero hero, boolean health, Graphics g, int x, int y, int width, int height) {
		int current;
		int max;
		int[] colors;
		if (health) {
			current = hero.getValue(3, 0);
			max = hero.getValue(2, 3);
			colors = new int[]{16761260, 16739679, 15810099, 6425864};
		} else {
			current = hero.getValue(5, 0);
			max = hero.getValue(4, 3);
			colors = new int[]{9957096, 5563341, 3658171, 1070148};
		}

		int fill = 0;
		if (hero != null) {
			// Current 3 of 200 at width 50 gives 150 / 200 = 0, which the next check raises to 1
			// pixel.
			fill = current * width / max;
			if (fill < 1 && current != 0) {
				fill = 1;
			}
		}

		for(int row = 0; row < height && row < colors.length; ++row) {
			g.setColor(colors[row]);
			g.fillRect(x, y + row, fill, 1);
		}

	}

	/**
	 * Current is drawn left-aligned at x, the separator is placed after four digit steps, and the
	 * maximum starts at five steps. With a step of 7 these are x, x + 27 and x + 35.
	 */
	public static void drawStatText(Hero hero, boolean health, boolean currentOnly, Graphics g, TileSheet digits, int x, int y) {
		int current;
		int max;
		if (health) {
			current = hero.getValue(3, 0);
			max = hero.getValue(2, 3);
		} else {
			current = hero.getValue(5, 0);
			max = hero.getValue(4, 3);
		}

		drawNumber(current, 0, digits, g, x, y);
		if (!currentOnly) {
			int step = digits.getTileWidth() - 1;
			// frame 10 is the separator between current and maximum
			digits.drawTileIndexed(g, 10, x + (step << 2) - 1, y);
			drawNumber(max, 0, digits, g, x + step * 5, y);
		}

	}

	/**
	 * Draws a region of the fill sheet of the given width, then end caps reaching one pixel
	 * outside each end: the left cap starts at x - 1 and the right cap ends at x + width + 1.
	 */
	public static void drawBar(Graphics g, int x, int y, int width) {
		TileSheet fill = Resources.getTileSheet(Resources.BAR_FILL);
		Resources.getTileSheet(Resources.BAR_FILL).drawTileRegion(g, x, y, 0, 0, width, fill.getTileHeight());
		TileSheet ends = Resources.getTileSheet(Resources.BAR_ENDS);
		ends.drawTileIndexed(g, 0, x - 1, y);
		ends.drawTileIndexed(g, 1, x + width - ends.getTileWidth() + 1, y);
	}

	/**
	 * Places the two label frames in the bottom corners with their lower edge at bottom: frame 0
	 * goes left in landscape, and the frames swap sides otherwise.
	 */
	public static void drawSoftKeyLabels(Graphics g, int bottom) {
		TileSheet labels = Resources.getTileSheet(Resources.SOFT_KEY_LABELS);
		if (labels != null) {
			if (DeviceConfig.landscape) {
				labels.drawTileIndexed(g, 0, 0, bottom - labels.getTileHeight());
				labels.drawTileIndexed(g, 1, DeviceConfig.width - labels.getTileWidth(), bottom - labels.getTileHeight());
			} else {
				labels.drawTileIndexed(g, 1, 0, bottom - labels.getTileHeight());
				labels.drawTileIndexed(g, 0, DeviceConfig.width - labels.getTileWidth(), bottom - labels.getTileHeight());
			}

		}
	}

	/**
	 * With flag 6 set, both key frames go in the bottom corners, swapped in portrait. Otherwise a
	 * single tile is drawn bottom-right in landscape and bottom-left in portrait.
	 */
	public static void drawSoftKeys(Graphics g) {
		TileSheet keys = Resources.getTileSheet(Resources.SOFT_KEYS);
		if (FlagStore.isFlagSet((byte)6)) {
			int leftFrame = 0;
			int rightFrame = 1;
			if (!DeviceConfig.landscape) {
				leftFrame = 1;
				rightFrame = 0;
			}

			keys.drawTileIndexed(g, leftFrame, 0, DeviceConfig.height - keys.getTileHeight());
			keys.drawTileIndexed(g, rightFrame, DeviceConfig.width - keys.getTileWidth(), DeviceConfig.height - keys.getTileHeight());
		} else if (DeviceConfig.landscape) {
			keys.drawTile(g, DeviceConfig.width - keys.getTileWidth(), DeviceConfig.height - keys.getTileHeight());
		} else {
			keys.drawTile(g, 0, DeviceConfig.height - keys.getTileHeight());
		}

	}

	/**
	 * The outline is four copies offset by one pixel in shadowColor, with the character drawn on
	 * top in the current colour. Anchor 0 is top-left in MIDP, shifted down by textOffsetY.
	 * saveState and restoreState return the colour and clip to their earlier values.
	 */
	public static void drawOutlinedChar(Graphics g, char ch, int x, int y, boolean outline) {
		saveState(g);
		if (outline) {
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawChar(ch, x, y + DeviceConfig.textOffsetY + 1, 0);
			g.drawChar(ch, x, y + DeviceConfig.textOffsetY - 1, 0);
			g.drawChar(ch, x + 1, y + DeviceConfig.textOffsetY, 0);
			g.drawChar(ch, x - 1, y + DeviceConfig.textOffsetY, 0);
			g.setColor(color);
		}

		g.drawChar(ch, x, y + DeviceConfig.textOffsetY, 0);
		restoreState(g);
	}

	/**
	 * Same outline scheme as drawOutlinedChar, applied to a whole string.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, boolean outline) {
		saveState(g);
		if (outline) {
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawString(text, x, y + DeviceConfig.textOffsetY + 1, 0);
			g.drawString(text, x, y + DeviceConfig.textOffsetY - 1, 0);
			g.drawString(text, x + 1, y + DeviceConfig.textOffsetY, 0);
			g.drawString(text, x - 1, y + DeviceConfig.textOffsetY, 0);
			g.setColor(color);
		}

		g.drawString(text, x, y + DeviceConfig.textOffsetY, 0);
		restoreState(g);
	}

	/**
	 * Draws at most the first two lines of the text; null draws nothing.
	 */
	public static void drawCaption(Graphics g, String text, int x, int y, int width, int height) {
		if (text != null) {
			g.setColor(textColor);
			drawText(text, width, 0, 2, g, x, y, DeviceConfig.customColors);
		}

	}

	/**
	 * Only acts in trial mode: optionally paints scrolling stripes over the whole screen, then
	 * translates by the device offset. Each call must be matched by endShifted.
	 */
	public static void beginShifted(Graphics g, int scroll, boolean stripes) {
		if (DeviceConfig.trialMode) {
			if (stripes) {
				int height = DeviceConfig.height;
				// Stripes are 26 pixels, so the pattern repeats every 52. A scroll of 70 gives 18
				// - 52 = -34, and the 15 stripes cover 390 pixels from there.
				int startY = scroll % 52 - 52;
				g.setClip(0, 0, DeviceConfig.width, height);

				for(int i = 0; i < 15; ++i) {
					g.setColor(i % 2 == 0 ? 2759680 : 4469006);
					g.fillRect(0, i * 26 + startY, DeviceConfig.width, 26);
				}
			}

			g.translate(DeviceConfig.offsetX, DeviceConfig.offsetY);
		}

	}

	/**
	 * Undoes beginShifted's translation under the same trial-mode test.
	 */
	public static void endShifted(Graphics g) {
		if (DeviceConfig.trialMode) {
			g.translate(-DeviceConfig.offsetX, -DeviceConfig.offsetY);
		}

	}

	// The buffer wraps around at the scroll position, so it is drawn in four parts
	public static void drawScrolledBuffer(Graphics g, int x, int y, int width, int height) {
		// width and height are the view size. With a width of 240 and scrollX 100, screen columns
		// 0 to 99 show buffer columns 140 to 239 (the image is drawn at x = -140), and columns 100
		// to 239 show buffer columns 0 to 139. A part whose quadrant has no width or height is
		// skipped, so with scrollX 0 only the right-hand parts draw.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (scrollX > 0 && scrollY > 0) {
			g.setClip(Math.max(clipX, 0), Math.max(clipY, 0), Math.min(scrollX, clipWidth), Math.min(scrollY, clipHeight));
			g.drawImage(bufferImage, -(bufferWidth - scrollX), -(bufferHeight - scrollY), 0);
		}

		if (width - scrollX > 0 && scrollY > 0) {
			g.setClip(Math.max(clipX, scrollX), Math.max(clipY, 0), Math.min(width - scrollX, clipWidth), Math.min(scrollY, clipHeight));
			g.drawImage(bufferImage, scrollX, -(bufferHeight - scrollY), 0);
		}

		if (scrollX > 0 && height - scrollY > 0) {
			g.setClip(Math.max(clipX, 0), Math.max(clipY, scrollY), Math.min(scrollX, clipWidth), Math.min(height - scrollY, clipHeight));
			g.drawImage(bufferImage, -(bufferWidth - scrollX), scrollY, 0);
		}

		if (width - scrollX > 0 && height - scrollY > 0) {
			g.setClip(Math.max(clipX, scrollX), Math.max(clipY, scrollY), Math.min(width - scrollX, clipWidth), Math.min(height - scrollY, clipHeight));
			g.drawImage(bufferImage, scrollX, scrollY, 0);
		}

	}

	public static void fillBox(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Draws the small image at the offset plus smallOffsetX and smallOffsetY inside the given
	 * clip, then sets the clip to the full screen.
	 */
	public static void drawSmallBuffer(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(smallImage, offsetX + smallOffsetX, offsetY + smallOffsetY, 0);
		g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
	}

	// frames holds pairs of (normal, highlighted) tile indices
	public static void drawPortrait(Graphics g, int progress, int highlight, int x, int y, byte[] frames, int sheetId, int stepX, int stepY, int tileX, int tileY, int index) {
		spriteGraphics.setColor(spriteBgColor);
		spriteGraphics.fillRect(0, 0, spriteWidth, spriteHeight);
		TileSheet sheet = Resources.getTileSheet(sheetId);

		for(int count = frames.length / 2; index < count; index++) {
			if (index == highlight) {
				sheet.drawTileIndexed(spriteGraphics, frames[(index << 1) + 1], tileX, tileY);
			} else {
				sheet.drawTileIndexed(spriteGraphics, frames[index << 1], tileX, tileY);
			}

			tileX += stepX;
			tileY += stepY;
		}

		// Partial reveal: progress / stepsPerLevel picks the height. Progress 3 with 2 steps per
		// level uses levelHeights[1] = 25, so the sprite shows rows y + 11 to y + 36, the side
		// pieces are 11 + 25 - 15 = 21 rows tall, and the bottom piece sits at y + 36.
		if (progress < revealLength()) {
			byte visible = levelHeights[progress / stepsPerLevel];
			g.setClip(0, y + spriteDrawY, DeviceConfig.width, visible);
			g.drawImage(spriteImage, x + spriteDrawX, y + spriteDrawY, 0);
			g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
			Resources.getTileSheet(Resources.PORTRAIT_FRAME).drawTile(g, x, y);
			Resources.getTileSheet(Resources.PORTRAIT_LEFT).drawTileRegion(g, x + 12, y + 15, 0, 0, 100, spriteDrawY + visible - 15);
			Resources.getTileSheet(Resources.PORTRAIT_RIGHT).drawTileRegion(g, x + 84, y + 15, 0, 0, 100, spriteDrawY + visible - 15);
			Resources.getTileSheet(Resources.PORTRAIT_BOTTOM).drawTile(g, x + 1, y + spriteDrawY + visible);
		} else {
			// From revealLength onward, the portrait and its side pieces are drawn whole, with the
			// bottom piece at its fixed place, y + 100.
			g.drawImage(spriteImage, x + spriteDrawX, y + spriteDrawY, 0);
			Resources.getTileSheet(Resources.PORTRAIT_FRAME).drawTile(g, x, y);
			Resources.getTileSheet(Resources.PORTRAIT_LEFT).drawTile(g, x + 12, y + 15);
			Resources.getTileSheet(Resources.PORTRAIT_RIGHT).drawTile(g, x + 84, y + 15);
			Resources.getTileSheet(Resources.PORTRAIT_BOTTOM).drawTile(g, x + 1, y + 100);
		}

	}

	// layers holds triples of (color, inset x, inset y)
	private static void drawNestedRects(Graphics g, int x, int y, int width, int height, int[] layers) {
		// Each layer fills a rectangle shrunk on both sides by its insets, drawn in order so later
		// layers cover earlier ones. With width 100 and inset 3, the rectangle starts at x + 3 and
		// is 94 wide.
		if (layers != null) {
			saveState(g);
			int length = layers.length;

			for(int i = 0; i < length; i += 3) {
				int rectX = x + layers[i + 1];
				int rectY = y + layers[i + 2];
				int rectWidth = width - 2 * layers[i + 1];
				int rectHeight = height - 2 * layers[i + 2];
				int color = layers[i];
				// Colours of zero or below are skipped.
				if (color > 0) {
					fillBox(g, rectX, rectY, rectWidth, rectHeight, color);
				}
			}

			restoreState(g);
		}

	}

	// sides: left, right, top, bottom line patterns of (color, inset x, inset y)
	private static void drawBorder(Graphics g, int x, int y, int width, int height, int[][] sides, TileSheet corners, int style) {
		// Left and right lines start below the top corner, and top and bottom lines start after
		// the left corner, so the corner tiles drawn last cover the line ends.
		saveState(g);
		int cornerWidth = 0;
		int cornerHeight = 0;
		if (corners != null) {
			cornerWidth = corners.getTileWidth();
			cornerHeight = corners.getTileHeight();
		}

		int sideCount = sides.length;

		for(int side = 0; side < sideCount; ++side) {
			int[] pattern = sides[side];
			if (pattern != null) {
				for(int i = 0; i < pattern.length; i += 3) {
					int lineX = 0;
					int lineY = 0;
					int lineWidth = 0;
					int lineHeight = 0;
					switch (side) {
						case 0:
						case 1:
							lineX = x + pattern[i + 1];
							lineY = y + cornerHeight + pattern[i + 2];
							lineWidth = width - (pattern[i + 1] << 1);
							// The + binds before <<, so a vertical line loses twice (cornerHeight
							// + inset). With a height of 60, corners of 6 and inset 0, it runs
							// from y + 6 with a length of 48.
							lineHeight = height - (cornerHeight + pattern[i + 2] << 1);
							break;
						case 2:
						case 3:
							lineX = x + cornerWidth + pattern[i + 1];
							lineY = y + pattern[i + 2];
							lineWidth = width - (cornerWidth + pattern[i + 1] << 1);
							lineHeight = height - (pattern[i + 2] << 1);
					}

					int color = pattern[i];
					// A negative colour, as in the -1 entries of the bar patterns, draws no line.
					if (side >= 0 && color >= 0) {
						g.setColor(color);
						switch (side) {
							case 0:
								g.drawLine(lineX, lineY, lineX, lineY + lineHeight);
								break;
							case 1:
								// Right and bottom lines sit one pixel inside the far edge; with x
								// 0, width 100 and inset 2, the right line is at 97.
								g.drawLine(lineX + lineWidth - 1, lineY, lineX + lineWidth - 1, lineY + lineHeight);
								break;
							case 2:
								g.drawLine(lineX, lineY, lineX + lineWidth, lineY);
								break;
							case 3:
								g.drawLine(lineX, lineY + lineHeight - 1, lineX + lineWidth, lineY + lineHeight - 1);
						}
					}
				}
			}
		}

		// Corner frames 0 to 3 are top-left, top-right, bottom-left and bottom-right, whatever
		// style is passed.
		if (corners != null) {
			switch (style) {
				case 0:
				default:
					corners.drawTileIndexed(g, 0, x, y);
					corners.drawTileIndexed(g, 1, x + width - cornerWidth, y);
					corners.drawTileIndexed(g, 2, x, y + height - cornerHeight);
					corners.drawTileIndexed(g, 3, x + width - cornerWidth, y + height - cornerHeight);
			}
		}

		restoreState(g);
	}

	/**
	 * x and y are view coordinates, which drawWrappedTile maps into the ring buffer.
	 */
	public static void drawTileToBuffer(int sheetId, int x, int y, int frame) {
		drawWrappedTile(Resources.getTileSheet(sheetId), frame, x, y);
	}

	// Draws a tile into the wrap-around buffer, split where it crosses the scroll position
	private static void drawWrappedTile(TileSheet sheet, int frame, int x, int y) {
		// Splits the tile at scrollX and scrollY into up to four parts. With a width of 240,
		// scrollX 100 and a 16-wide tile at x 90, the first part covers view columns 90 to 99 and
		// lands at buffer column 230, and the second covers 100 to 105 with srcX 10 and lands at
		// buffer column 0.
		int tileWidth = sheet.getTileWidth();
		int tileHeight = sheet.getTileHeight();
		clipBox[0] = Math.max(x, 0);
		clipBox[1] = Math.max(y, 0);
		clipBox[2] = Math.min(x + tileWidth, scrollX);
		clipBox[3] = Math.min(y + tileHeight, scrollY);
		int partWidth = clipBox[2] - clipBox[0];
		int partHeight = clipBox[3] - clipBox[1];
		// A part with no width or height is skipped; this also drops anything outside 0 to the
		// buffer size.
		if (partWidth > 0 && partHeight > 0) {
			int srcX = clipBox[0] - x;
			int srcY = clipBox[1] - y;
			// The destination passed is the buffer position of the whole tile's origin (part
			// position minus srcX and srcY), together with the part's source rectangle.
			sheet.drawClippedRegion(bufferGraphics, frame, clipBox[0] + bufferWidth - scrollX - srcX, clipBox[1] + bufferHeight - scrollY - srcY, srcX, srcY, partWidth, partHeight);
		}

		clipBox[0] = Math.max(x, scrollX);
		clipBox[1] = Math.max(y, 0);
		clipBox[2] = Math.min(x + tileWidth, bufferWidth);
		clipBox[3] = Math.min(y + tileHeight, scrollY);
		partWidth = clipBox[2] - clipBox[0];
		partHeight = clipBox[3] - clipBox[1];
		if (partWidth > 0 && partHeight > 0) {
			int srcX = clipBox[0] - x;
			int srcY = clipBox[1] - y;
			sheet.drawClippedRegion(bufferGraphics, frame, clipBox[0] - scrollX - srcX, clipBox[1] + bufferHeight - scrollY - srcY, srcX, srcY, partWidth, partHeight);
		}

		clipBox[0] = Math.max(x, 0);
		clipBox[1] = Math.max(y, scrollY);
		clipBox[2] = Math.min(x + tileWidth, scrollX);
		clipBox[3] = Math.min(y + tileHeight, bufferHeight);
		partWidth = clipBox[2] - clipBox[0];
		partHeight = clipBox[3] - clipBox[1];
		if (partWidth > 0 && partHeight > 0) {
			int srcX = clipBox[0] - x;
			int srcY = clipBox[1] - y;
			sheet.drawClippedRegion(bufferGraphics, frame, clipBox[0] + bufferWidth - scrollX - srcX, clipBox[1] - scrollY - srcY, srcX, srcY, partWidth, partHeight);
		}

		clipBox[0] = Math.max(x, scrollX);
		clipBox[1] = Math.max(y, scrollY);
		clipBox[2] = Math.min(x + tileWidth, bufferWidth);
		clipBox[3] = Math.min(y + tileHeight, bufferHeight);
		partWidth = clipBox[2] - clipBox[0];
		partHeight = clipBox[3] - clipBox[1];
		if (partWidth > 0 && partHeight > 0) {
			int srcX = clipBox[0] - x;
			int srcY = clipBox[1] - y;
			sheet.drawClippedRegion(bufferGraphics, frame, clipBox[0] - scrollX - srcX, clipBox[1] - scrollY - srcY, srcX, srcY, partWidth, partHeight);
		}

	}

	// Draws one row (horizontal) or one column of 16x16 map tiles; empty tiles are filled black
	public static void drawMapLine(TileSheet sheet, boolean horizontal, byte[] map, int x, int y, int mapWidth, int from, int to, int fixed) {
		int fixedOffset = fixed << 4;

		while(from < to) {
			int index;
			int tileX;
			int tileY;
			if (horizontal) {
				index = fixed * mapWidth + from;
				tileX = x + (from << 4);
				tileY = y + fixedOffset;
			} else {
				index = from * mapWidth + fixed;
				tileX = x + fixedOffset;
				tileY = y + (from << 4);
			}

			byte tile = map[index];
			// Bytes are signed, so values above 127 also count as empty. Empty tiles get black
			// fills split the same four ways, which overwrites what the buffer held there.
			if (tile > 0) {
				drawWrappedTile(sheet, tile, tileX, tileY);
			} else {
				bufferGraphics.setColor(0);
				clipBox[0] = Math.max(tileX, 0);
				clipBox[1] = Math.max(tileY, 0);
				clipBox[2] = Math.min(tileX + 16, scrollX);
				clipBox[3] = Math.min(tileY + 16, scrollY);
				int partWidth = clipBox[2] - clipBox[0];
				int partHeight = clipBox[3] - clipBox[1];
				if (partWidth > 0 && partHeight > 0) {
					bufferGraphics.fillRect(clipBox[0] + bufferWidth - scrollX, clipBox[1] + bufferHeight - scrollY, partWidth, partHeight);
				}

				clipBox[0] = Math.max(tileX, scrollX);
				clipBox[1] = Math.max(tileY, 0);
				clipBox[2] = Math.min(tileX + 16, bufferWidth);
				clipBox[3] = Math.min(tileY + 16, scrollY);
				partWidth = clipBox[2] - clipBox[0];
				partHeight = clipBox[3] - clipBox[1];
				if (partWidth > 0 && partHeight > 0) {
					bufferGraphics.fillRect(clipBox[0] - scrollX, clipBox[1] + bufferHeight - scrollY, partWidth, partHeight);
				}

				clipBox[0] = Math.max(tileX, 0);
				clipBox[1] = Math.max(tileY, scrollY);
				clipBox[2] = Math.min(tileX + 16, scrollX);
				clipBox[3] = Math.min(tileY + 16, bufferHeight);
				partWidth = clipBox[2] - clipBox[0];
				partHeight = clipBox[3] - clipBox[1];
				if (partWidth > 0 && partHeight > 0) {
					bufferGraphics.fillRect(clipBox[0] + bufferWidth - scrollX, clipBox[1] - scrollY, partWidth, partHeight);
				}

				clipBox[0] = Math.max(tileX, scrollX);
				clipBox[1] = Math.max(tileY, scrollY);
				clipBox[2] = Math.min(tileX + 16, bufferWidth);
				clipBox[3] = Math.min(tileY + 16, bufferHeight);
				partWidth = clipBox[2] - clipBox[0];
				partHeight = clipBox[3] - clipBox[1];
				if (partWidth > 0 && partHeight > 0) {
					bufferGraphics.fillRect(clipBox[0] - scrollX, clipBox[1] - scrollY, partWidth, partHeight);
				}
			}

			++from;
		}

	}

	/**
	 * Draws columns startCol to endCol - 1 and rows startRow to endRow - 1. Unlike drawMapLine, it
	 * skips empty tiles entirely, leaving existing buffer pixels beneath them.
	 */
	public static void drawMapArea(TileSheet sheet, byte[] map, int x, int y, int mapWidth, int startCol, int startRow, int endCol, int endRow) {
		int startOffset = startCol << 4;
		int tileY = y + (startRow << 4);

		for(; startRow < endRow; ++startRow) {
			int tileX = x + startOffset;
			int rowIndex = startRow * mapWidth;

			for(int col = startCol; col < endCol; ++col) {
				byte tile = map[rowIndex + col];
				if (tile > 0) {
					drawWrappedTile(sheet, tile, tileX, tileY);
				}

				tileX += 16;
			}

			tileY += 16;
		}

	}

	/**
	 * Characters 33 to 255 map to FONT frame ch - 33, shifted down by (fontHeight - 16) / 2.
	 * Without the sheet it falls back to the device font and still returns true. Space, control
	 * characters and characters from 256 up return false and draw nothing here.
	 */
	public static final boolean drawGlyph(char ch, Graphics g, int x, int y, boolean outline) {
		boolean drawn;
		if (ch >= 33 && ch <= 255) {
			TileSheet font = Resources.getTileSheet(Resources.FONT);
			if (font != null) {
				font.drawTileIndexed(g, ch - 33, x, y + (DeviceConfig.fontHeight - 16) / 2);
				drawn = true;
			} else {
				drawOutlinedChar(g, ch, x, y, outline);
				drawn = true;
			}
		} else {
			drawn = false;
		}

		return drawn;
	}

	/**
	 * Drops both references; createBuffer builds a new buffer on its next call.
	 */
	public static void releaseBuffer() {
		bufferImage = null;
		bufferGraphics = null;
	}

	public static void drawPanelBorder(Graphics g, int x, int y, int width, int height) {
		drawNestedRects(g, x, y, width, height, panelBorder);
	}

	/**
	 * Style 0 uses the dark patterns and 1 the bar patterns, each with its own corner sheet.
	 */
	public static void drawStyledFrame(Graphics g, int x, int y, int width, int height, int style) {
		TileSheet corners = null;
		switch (style) {
			case 0:
				layerPatterns[0] = darkFrame;
				layerPatterns[1] = darkFrame;
				layerPatterns[2] = lightFrame;
				layerPatterns[3] = lightFrame;
				corners = Resources.getTileSheet(Resources.DARK_CORNERS);
				break;
			case 1:
				layerPatterns[0] = barFrameB;
				layerPatterns[1] = barFrameB;
				layerPatterns[2] = barFrameA;
				layerPatterns[3] = barFrameA;
				corners = Resources.getTileSheet(Resources.BAR_CORNERS);
				break;
			default:
				break;
		}

		drawBorder(g, x, y, width, height, layerPatterns, corners, style);
	}

	/**
	 * Draws a 4-pixel track, then a thumb sized visible / total of the height at first / total.
	 * With a height of 100, total 19, first 13 and visible 6, the thumb starts at 68 with a height
	 * of 31, ending at 99, one pixel short, so it is stretched to 32 to reach the bottom.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int height, int first, int visible, int total) {
		g.setColor(barTopColors[0]);
		g.fillRect(x, y, 1, height);
		g.setColor(barTopColors[1]);
		g.fillRect(x + 1, y, 2, height);
		g.setColor(barTopColors[2]);
		g.fillRect(x + 3, y, 1, height);
		int thumbY = first * height / total;
		int thumbHeight = visible * height / total;
		if (Math.abs(thumbY + thumbHeight - height) < 2) {
			thumbHeight = height - thumbY;
		}

		g.setColor(barBottomColors[0]);
		g.fillRect(x, y + thumbY, 1, thumbHeight);
		g.setColor(barBottomColors[1]);
		g.fillRect(x + 1, y + thumbY, 2, thumbHeight);
		g.setColor(barBottomColors[2]);
		g.fillRect(x + 3, y + thumbY, 1, thumbHeight);
	}

	/**
	 * Needs bufferGraphics, so createBuffer must have run first.
	 */
	public static void resetBuffer() {
		scrollX = 0;
		scrollY = 0;
		bufferGraphics.setColor(0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * In debug mode, translates to the viewport's top-left corner; endViewport undoes this.
	 */
	public static void beginViewport(Graphics g) {
		if (DeviceConfig.debugMode) {
			g.translate(DeviceConfig.left, DeviceConfig.top);
		}

	}

	/**
	 * Draws the four menu frame pairs in a column 23 pixels apart, starting at 16, 4 inside the
	 * sprite.
	 */
	public static void drawMenuPortrait(Graphics g, int progress, int highlight, int x, int y) {
		drawPortrait(g, progress, highlight, x, y, menuPortraitFrames, Resources.MENU_TILES, 0, 23, 16, 4, 0);
	}

	/**
	 * Style 3 uses panelFrameB and every other style panelFrameA, inset by one pixel on each side.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
		int[] layers;
		switch (style) {
			case 3:
				layers = panelFrameB;
				break;
			default:
				layers = panelFrameA;
				break;
		}

		drawNestedRects(g, x + 1, y + 1, width - 2, height - 2, layers);
	}

	/**
	 * Needs 70 * 90 * 2 = 12600 bytes by the same estimate; when short, it purges resources, runs
	 * the collector and waits one second. The new image is filled with the portrait background
	 * colour.
	 */
	public static void createSpriteBuffer() {
		if (spriteImage == null) {
			if (Runtime.getRuntime().freeMemory() < spriteWidth * spriteHeight << 1) {
				Resources.purge(true);
				System.gc();

				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}

			spriteImage = Image.createImage(spriteWidth, spriteHeight);
			spriteGraphics = spriteImage.getGraphics();
			spriteGraphics.setFont(DeviceConfig.font);
			spriteGraphics.setColor(spriteBgColor);
			spriteGraphics.fillRect(0, 0, spriteWidth, spriteHeight);
		}

	}

	/**
	 * Removes the viewport translation, then paints black over everything left of left, right of
	 * right, above top and below bottom.
	 */
	public static void endViewport(Graphics g) {
		if (DeviceConfig.debugMode) {
			g.translate(-DeviceConfig.left, -DeviceConfig.top);
			g.setClip(0, 0, DeviceConfig.canvasWidth, DeviceConfig.canvasHeight);
			g.setColor(0);
			g.fillRect(0, 0, DeviceConfig.left, DeviceConfig.canvasHeight);
			g.fillRect(DeviceConfig.right, 0, DeviceConfig.canvasWidth, DeviceConfig.canvasHeight);
			g.fillRect(0, 0, DeviceConfig.canvasWidth, DeviceConfig.top);
			g.fillRect(0, DeviceConfig.bottom, DeviceConfig.canvasWidth, DeviceConfig.canvasHeight);
		}

	}

	/**
	 * Fills a band 26 pixels tall at 5, 3 from g's origin, then puts the two corner tiles at the
	 * top edge.
	 */
	public static void drawTitleBar(Graphics g, int x, int y, int width, int height) {
		drawNestedRects(g, 5, 3, width - 10, 26, titleFrame);
		TileSheet corners = Resources.getTileSheet(Resources.TITLE_CORNERS);
		corners.drawTileIndexed(g, 0, 0, 0);
		corners.drawTileIndexed(g, 1, width - corners.getTileWidth(), 0);
	}

	/**
	 * Style 0 uses button patterns, 1 bar patterns and 2 dark patterns, with the default corner
	 * layout in every case.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
		TileSheet corners = null;
		switch (style) {
			case 0:
				layerPatterns[0] = buttonFrameB;
				layerPatterns[1] = buttonFrameB;
				layerPatterns[2] = buttonFrameA;
				layerPatterns[3] = buttonFrameA;
				corners = Resources.getTileSheet(Resources.BUTTON_CORNERS);
				break;
			case 1:
				layerPatterns[0] = barFrameB;
				layerPatterns[1] = barFrameB;
				layerPatterns[2] = barFrameA;
				layerPatterns[3] = barFrameA;
				corners = Resources.getTileSheet(Resources.BAR_CORNERS);
				break;
			case 2:
				layerPatterns[0] = darkFrame;
				layerPatterns[1] = darkFrame;
				layerPatterns[2] = lightFrame;
				layerPatterns[3] = lightFrame;
				corners = Resources.getTileSheet(Resources.DARK_CORNERS);
				break;
			default:
				break;
		}

		drawBorder(g, x, y, width, height, layerPatterns, corners, 0);
	}

	/**
	 * Total progress steps before a portrait is drawn whole: 2 * 3 = 6.
	 */
	public static int revealLength() {
		return stepsPerLevel * levelHeights.length;
	}

	/**
	 * Records the colour and clip into the single shared slot.
	 */
	private static void saveState(Graphics g) {
		savedColor = g.getColor();
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
	}

	/**
	 * Drops the sprite image and runs the collector; drawPortrait needs createSpriteBuffer again
	 * afterwards.
	 */
	public static void releaseSpriteBuffer() {
		spriteImage = null;
		spriteGraphics = null;
		System.gc();
	}

	/**
	 * Restores whatever the most recent saveState recorded.
	 */
	private static void restoreState(Graphics g) {
		g.setColor(savedColor);
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

}
