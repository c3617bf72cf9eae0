import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Class that models a bitmap font.
 */
public final class BitmapFont {
	/**
	 * Font height for each character in this font.
	 */
	public int lineHeight;

	/**
	 * Gap between lines.
	 */
	private int lineGap;

	/**
	 * Space between characters.
	 */
	public int charSpacing;

	/**
	 * Width of the space character.
	 */
	private int spaceWidth;

	/**
	 * Array that describes the mapping of characters to character indices.
	 */
	private char[] charMap;

	/**
	 * Array that describes the offset of each character from the beginning
	 * of the image (stored in pixels).
	 */
	private int[] charOffsets;

	/**
	 * Width of each character in pixels.
	 */
	private int[] charWidths;

	/**
	 * Frame index of this font within the image strip.
	 */
	private int imageIndex;

	/**
	 * The concrete image strip instance for this font.
	 */
	private ImageStrip sheet;

	/**
	 * Index of the wrap character, set when measureLine() is called.
	 */
	private int wrapIndex;

	/**
	 * Creates a new <b>BitmapFont</b> using the specified <b>InputStream</b>, for
	 * reading the font metrics, and the specified ImageStrip, for the font image.
	 * @param is The InputStream to read the font data from.
	 * @param sheet The ImageStrip to draw the font with.
	 * @param imageIndex The index for the sheet ImageStrip referring to the font.
	 * @throws IOException If an I/O error occurs.
	 */
	public BitmapFont(final InputStream is, final ImageStrip sheet, final int imageIndex) throws IOException {
		this.sheet = sheet;
		this.imageIndex = imageIndex;
		final DataInputStream dis = new DataInputStream(is);
		// The font data is a header (height, gap, spacing, space width, glyph count), then that
		// many chars, then one width byte per glyph.
		lineHeight = dis.readUnsignedByte();
		lineGap = dis.readByte();
		charSpacing = dis.readByte();
		spaceWidth = dis.readUnsignedByte();
		final int numChars = dis.readUnsignedShort();

		charMap = new char[numChars];
		charOffsets = new int[numChars];
		charWidths = new int[numChars];

		for (int i = 0; i < numChars; i++) {
			charMap[i] = dis.readChar();
		}

		int sumWidths = 0;
		for (int i = 0; i < numChars; i++) {
			charWidths[i] = dis.readUnsignedByte();
			// Glyphs are packed left to right, so offsets are running sums. For example, widths 3,
			// 5, 4 give offsets 0, 3, 8.
			charOffsets[i] = sumWidths;
			sumWidths += charWidths[i];
		}
	}

	/**
	 * Formats a StringBuffer with the specified arguments. The StringBuffer
	 * should contain '&#123;0&#125;' style arguments to be replaced.
	 * @param text The StringBuffer to format.
	 * @param args Arguments to replace in the StringBuffer.
	 * @return The StringBuffer with the replacements applied.
	 */
	public static final StringBuffer format(final StringBuffer text, final StringBuffer args[]) {
		// The caller's buffer is left unchanged, and a copy is returned.
		final StringBuffer sb = new StringBuffer(text.toString());
		for (int i = 0; i < args.length; i++) {
			final int len = sb.length();
			for (int j = 0; j < len; j++) {
				boolean replaced = false;
				// Only single-digit placeholders {0} to {9} are recognised. Each argument replaces
				// only the first matching placeholder. The non-digit inside braces that
				// Integer.parseInt rejects throws NumberFormatException.
				if (sb.charAt(j) == '{' && j + 2 < len && sb.charAt(j + 2) == '}') {
					final int id = Integer.parseInt("" + sb.charAt(j + 1));
					if (id == i) {
						for (int k = 0; k < 3; k++)
							sb.deleteCharAt(j);
						sb.insert(j, args[i]);
						replaced = true;
					}
				}
				if (replaced) {
					break;
				}
			}
		}
		return sb;
	}

	/**
	 * Draws text using this BitmapFont.
	 * @param text The text to draw, as a StringBuffer.
	 * @param shadow Whether to draw the shadow of the string.
	 * @param x X coordinate to draw the text at.
	 * @param y Y coordinate to draw the text at.
	 * @param anchor Text alignment anchor.
	 * @param g The graphics object to render with.
	 */
	public final void drawText(final StringBuffer text, final boolean shadow, int x, int y, final int anchor, final Graphics g) {
		final int fullX = x;
		// This resets the line cursor that measureLine advances while centred text is being drawn.
		wrapIndex = 0;
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureWidth(text, shadow);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureLine(text, shadow, 0) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= measureHeight(text);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= measureHeight(text) / 2;
		}
		int penX = x, penY = y;
		final int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			final char ch = text.charAt(i);
			switch (ch) {
			case ' ':
				penX += spaceWidth + charSpacing;
				break;
			case '\n':
				if ((anchor & Graphics.HCENTER) != 0) {
					// For centred text each line is re-centred. The previous measureLine left
					// wrapIndex just past the newline, which is where the next line starts.
					penX = x = fullX - measureLine(text, shadow, wrapIndex) / 2;
				}
				penX = x;
				penY += lineHeight + lineGap;
				break;
			default:
				final int charIndex = glyphIndex(ch);
				drawGlyph(penX, penY, charIndex, g);
				if (shadow) {
					// The shadow is the same glyph drawn again one pixel to the right, so each
					// glyph advances one extra pixel.
					drawGlyph(penX + 1, penY, charIndex, g);
					penX += charWidths[charIndex] + charSpacing + 1;
				} else {
					penX += charWidths[charIndex] + charSpacing;
				}
				break;
			}
		}
	}

	/**
	 * Draws a single character using this BitmapFont.
	 * @param ch The character to draw.
	 * @param x X coordinate of where to draw the character at.
	 * @param y Y coordinate of where to draw the character at.
	 * @return The width of the character drawn, in pixels.
	 */
	public final int drawChar(final char ch, final int x, final int y, final Graphics g) {
		if (ch == ' ') {
			return spaceWidth;
		}
		final int index = glyphIndex(ch);
		drawGlyph(x, y, index, g);
		return charWidths[index];
	}

	/**
	 * Draws a glyph. Draws the correct frame from the image using clipping and draws
	 * using drawImage().
	 * @param x X coordinate of where to draw the glyph at.
	 * @param y Y coordinate of where to draw the glyph at.
	 * @param charIndex The glyph index.
	 * @param g The graphics object to render with.
	 */
	private void drawGlyph(final int x, final int y, final int charIndex, final Graphics g) {
		sheet.currentFrame = imageIndex;
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		final int frameWidth = sheet.getFrameWidth();
		// The glyph strip wraps into rows of frame width. For example, offset 130 in a 100-pixel
		// frame is x 30 on row 1, so the y shift is one line height.
		final int glyphX = charOffsets[charIndex] % frameWidth;
		final int glyphY = charOffsets[charIndex] / frameWidth * lineHeight;
		g.clipRect(x, y, charWidths[charIndex], lineHeight);
		sheet.draw(x - glyphX, y - glyphY, g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Measures the width of a string of text. If the string is composed of
	 * multiple lines, this method will measure the widest line's length.
	 * @param text The text to measure.
	 * @param shadow Whether the string should be drawn with a shadow.
	 * @return The with of the widest line in pixels.
	 */
	public final int measureWidth(final StringBuffer text, final boolean shadow) {
		int lineWidth = 0;
		int maxWidth = 0;
		final int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			final char ch = text.charAt(i);
			switch (ch) {
			case ' ':
				lineWidth += spaceWidth + charSpacing;
				break;
			case '\n':
				maxWidth = Math.max(maxWidth, lineWidth);
				lineWidth = 0;
				break;
			default:
				final int charIndex = glyphIndex(ch);
				lineWidth += charWidths[charIndex] + charSpacing;
				if(shadow) {
					lineWidth += 1;
				}
				break;
			}
		}
		return Math.max(lineWidth, maxWidth);
	}

	/**
	 * Measures the width of a character.
	 * @param ch The character to measure.
	 * @param shadow Whether to measure if the character is drawn with a shadow.
	 * @return The measured width.
	 */
	public final int charWidth(final char ch, final boolean shadow) {
		switch (ch) {
		case ' ':
			return spaceWidth + charSpacing;
		case '\n':
			return 0;
		default:
			final int charIndex = glyphIndex(ch);
			int width = charWidths[charIndex] + charSpacing;
			if (shadow) {
				width++;
			}
			return width;
		}
	}

	/**
	 * Measures the length of a line inside a text string.
	 * @param text The text to measure.
	 * @param shadow Whether the text is drawn with a shadow.
	 * @param startIndex The start index for the measure.
	 * @return The measured length.
	 */
	private int measureLine(final StringBuffer text, final boolean shadow, final int startIndex) {
		int width = 0;
		final int textLength = text.length();
		for (int i = startIndex; i < textLength; i++) {
			// This leaves wrapIndex at the last character examined, and the increment after the
			// loop moves it to the start of the next line.
			wrapIndex = i;
			final char ch = text.charAt(i);
			switch (ch) {
			case '\n':
				// This stops at the first newline. Its width is not counted.
				i = textLength;
				break;
			case ' ':
				width += spaceWidth + charSpacing;
				break;
			default:
				final int charIndex = glyphIndex(ch);
				width += charWidths[charIndex] + charSpacing;
				if(shadow) {
					width += 1;
				}
				break;
			}
		}
		wrapIndex++;
		return width;
	}

	/**
	 * Measures the height of a multiple line string by counting the new line characters.
	 * @param text The text to measure.
	 * @return The measured height, in pixels.
	 */
	public final int measureHeight(final StringBuffer text) {
		int height = 0;
		// Empty text measures 0. Otherwise the height is the number of lines times height plus
		// gap. For example, "a\nb" gives two lines.
		if ((height = text.length()) == 0) {
			return height;
		}
		final int lineHeight = getLineHeight();
		height = lineHeight; 
		for (int i =0; i < text.length(); i++) {
			if(text.charAt(i) == '\n') {
				height += lineHeight;
			}
		}
		return height;
	}

	/**
	 * Retrieves the height of this font.
	 * @return The line height.
	 */
	public final int getLineHeight() {
		return lineHeight + lineGap;
	}

	/**
	 * Breaks a sentence into multiple sub-sentences separated by newline characters.
	 * Words in the sentence will be wrapped by white spaces, and newline characters
	 * already in the sentence will be respected. Each line of output will be not
	 * be longer than the maxWidth defined in pixels. Hyphens are not added to
	 * broken words.
	 * @param sb The StringBuffer to perform word wrap on.
	 * @param maxWidth The maximum line width.
	 * @return The resulting line count.
	 */
	public final int wrapText(final StringBuffer sb, final int maxWidth) {
		int lines = 1;
		int length = sb.length();
		int lastBreakIndex = 0;
		int wordWidth = 0;
		int curWidth = 0;
		// wordWidth is the pending width since the last break point, and curWidth holds the
		// line's words so far, each with the space after it. A break is decided when a space or
		// newline ends the word; a word that starts its line stays there, however wide.
		final int space = spaceWidth + charSpacing;
		for (int i = 0; i < length; i++) {
			final char ch = sb.charAt(i);
			switch (ch) {
			case ' ':
				if (curWidth > 0 && curWidth + wordWidth > maxWidth) {
					lines++;
					// Inserting the newline before position i shifts the rest of the text, so i
					// and length are bumped to stay on the same character.
					i++;
					length++;
					sb.insert(lastBreakIndex, '\n');
					curWidth = wordWidth + space;
					// The space before the break point is dropped so that the new line does not
					// end with a trailing space.
					if (lastBreakIndex > 0 && sb.charAt(lastBreakIndex - 1) == ' ') {
						sb.deleteCharAt(lastBreakIndex - 1);
						length--;
						i--;
					}
					wordWidth = 0;
				} else {
					curWidth += wordWidth + space;
					wordWidth = 0;
				}
				lastBreakIndex = i + 1;
				break;
			case '\n':
				lines++;
				if (curWidth > 0 && curWidth + wordWidth > maxWidth) {
					lines++;
					i++;
					length++;
					sb.insert(lastBreakIndex, '\n');
					if (lastBreakIndex > 0 && sb.charAt(lastBreakIndex - 1) == ' ') {
						sb.deleteCharAt(lastBreakIndex - 1);
						length--;
						i--;
					}
				}
				curWidth = 0;
				wordWidth = 0;
				lastBreakIndex = i + 1;
				break;
			default:
				final int charIndex = glyphIndex(ch);
				wordWidth += charWidths[charIndex] + charSpacing;
				break;
			}
		}
		// The final word has no closing space or newline, so it is checked here.
		if (curWidth > 0 && curWidth + wordWidth > maxWidth) {
			lines++;
			sb.insert(lastBreakIndex, '\n');
			if (lastBreakIndex > 0 && sb.charAt(lastBreakIndex - 1) == ' ') {
				sb.deleteCharAt(lastBreakIndex - 1);
			}
		}
		return lines;
	}

	/**
	 * Converts a character to its corresponding glyph index.
	 * @param ch The character.
	 * @return The glyph index.
	 */
	private int glyphIndex(final char ch) {
		// Lookups are upper-cased, so one glyph serves both cases. '?' is excluded from the
		// conversion.
		final char c = ch != '?' ? Character.toUpperCase(ch) : ch;
		int high = charMap.length;
		int low = -1;
		// This is a binary search, so charMap must be sorted ascending by char value.
		while (high - low > 1) {
			final int mid = (high + low) / 2;
			if (charMap[mid] > c) {
				high = mid;
			} else {
				low = mid;
			}
		}
		if (low != -1 && charMap[low] == c) {
			return low;
		}
		// An unknown character falls back to the glyph for char 9633, so that glyph must be in the
		// map.
		return glyphIndex((char) 9633);
	}
}
