/*
 * Draws a panel of text with an optional centred title, scrolling it when it is taller than its
 * bounds. setText wraps a string into lines that fit the width and then calls layout. layout
 * either centres title and lines in the bounds or reserves room for up and down arrows and a
 * scrolling view. update moves a target offset by one line per key code, and each paint eases the
 * drawn offset toward that target before drawing the title, an optional translucent backdrop, the
 * clipped lines and the arrows. Scroll offsets are fixed point with 10 fraction bits. setBounds
 * must run before start, because start wraps text to width and lays out against the bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BaseScreen implements Stage {
	public GameCanvas screen;
	private static int titleColor;
	public static int bodyColor;
	public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int gap;
	public boolean fixedHeight;
	public int x;
	public int y;
	public int width;
	public int height;
	public int textId;
	public String title;
	public int titleId;
	public String titleText;
	private Vector lines;
	private int textTop;
	private int contentHeight;
	private int contentTop;
	private int viewHeight;
	private int titleHeight;
	private int lineHeight;
	private int scrollStep;
	private int scrollOffset;
	private int targetOffset;
	private boolean fitsAll;
	public boolean scrolling;
	public int scrollHold;
	public TiledSprite upArrow;
	public TiledSprite downArrow;
	public boolean wrapText;
	public int shadowColor;
	/**
	 * Shared by every instance and sized once, on the first start, to two screen widths: paint
	 * fills it with the backdrop colour and draws it as two-pixel-high strips.
	 */
	public static int[] lineBuffer;
	private int maxLineWidth;
	/**
	 * Multiplies the title font height in layout, so a larger scale pushes the body text further
	 * down.
	 */
	public static int titleScale;
	static {
		BaseScreen.titleColor = -18;
		BaseScreen.bodyColor = -14848;
		BaseScreen.gap = 2;
		BaseScreen.titleScale = 1;
	}
	public BaseScreen(final int n, final int n2, final boolean wrapText, final boolean fixedHeight) {
		super();
		textId = n2;
		titleId = n;
		this.fixedHeight = fixedHeight;
		this.wrapText = wrapText;
		lines = new Vector(20);
	}
	public void setBounds(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	private final boolean hasTitle() {
		return titleId != ItemNames.NONE || titleText != null;
	}
	/**
	 * Worked example: title font 16, gap 2, five body lines of 12 give 18 + 60 = 78. With height
	 * 100 everything fits and the block starts 11 pixels below y. With height 60 it does not fit;
	 * with 8-pixel arrows the view is 60 - 18 - 16 - 4 = 22, trimmed to one 12-pixel line.
	 */
	private final void layout() {
		titleHeight = titleFont.getHeight() * titleScale;
		lineHeight = bodyFont.getHeight();
		// scroll offsets are kept in fixed point with 10 fraction bits
		scrollStep = lineHeight << 10;
		int n = 0;
		int n2 = 0;
		if (hasTitle()) {
			n2 = titleHeight + BaseScreen.gap;
		}
		n += n2;
		contentHeight = 0;
		final int size = lines.size();
		contentHeight = lineHeight * size;
		n += contentHeight;
		if (n <= height) {
			fitsAll = true;
			textTop = y + (height - n >> 1);
			contentTop = textTop + n2;
			viewHeight = contentHeight;
		} else {
			fitsAll = false;
			textTop = y;
			// The arrows are read here whenever the text overflows, so upArrow and downArrow must
			// be set before any text that overflows.
			contentTop = textTop + n2 + upArrow.getHeight() + BaseScreen.gap;
			viewHeight = height - n2 - 2 * downArrow.getHeight() - 2 * BaseScreen.gap;
			// The view height is trimmed to a whole number of lines.
			viewHeight -= viewHeight % lineHeight;
		}
		// Any new text or layout starts scrolled to the top.
		scrollOffset = 0;
		targetOffset = scrollOffset;
	}
	public void paint(final Graphics graphics) {
		if (hasTitle()) {
			final String s = (titleId != ItemNames.NONE) ? ItemNames.getString(titleId) : titleText;
			graphics.setColor(BaseScreen.titleColor);
			graphics.setFont(titleFont);
			graphics.drawString(s, screen.screenWidth >> 1, textTop, Graphics.TOP | Graphics.HCENTER);
		}
		if (lines == null) {
			return;
		}
		final int size = lines.size();
		boolean showUp = false;
		boolean showDown = false;
		if (!fitsAll) {
			showUp = true;
			showDown = true;
			// An offset of zero shows the first line; the target is clamped there and the up arrow
			// is hidden once the top is reached.
			if (targetOffset >= 0) {
				targetOffset = 0;
				showUp = false;
			}
			// Shift binds looser than minus, so this is (viewHeight - contentHeight) << 10. With
			// 12 visible out of 60 it is -48 << 10 = -49152, and at that offset the last line sits
			// at the bottom of the view.
			final int minOffset = viewHeight - contentHeight << 10;
			if (targetOffset <= minOffset) {
				targetOffset = minOffset;
				showDown = false;
			}
			targetOffset = Math.max(minOffset, Math.min(0, targetOffset));
			// ease the visible offset towards the target
			int step = targetOffset - scrollOffset;
			// The gap is halved each frame while it exceeds 2 fixed-point units, then closed one
			// unit at a time. From 0 to -12288 the first steps are -6144, -3072 and so on.
			if (Math.abs(step) > 2) {
				step /= 2;
			} else {
				if (step < 0) {
					step = -1;
				}
				if (step > 0) {
					step = 1;
				}
			}
			scrollOffset += step;
		}
		// Adding 512 before the shift rounds the fixed-point offset to the nearest pixel.
		final int offset = scrollOffset + 512 >> 10;
		final int textX = wrapText ? screen.screenWidth >> 1 : x;
		final int anchor = Graphics.TOP | (wrapText ? Graphics.HCENTER : Graphics.LEFT);
		// The backdrop spans the widest wrapped line plus padding and is centred on screen. The
		// colour is rewritten with alpha 0x80, so drawRGB blends it at about half strength on this
		// and every later paint.
		if (shadowColor != 0) {
			graphics.setColor(shadowColor);
			final int top = contentTop;
			final int bottom = contentTop + viewHeight;
			final int left = screen.screenWidth - maxLineWidth >> 1;
			final int right = left + maxLineWidth;
			shadowColor &= 0xffffff;
			shadowColor |= 0x80000000;
			final int length = BaseScreen.lineBuffer.length;
			for (int j = 0; j < length; ++j) {
				BaseScreen.lineBuffer[j] = shadowColor;
			}
			for (int k = top; k < bottom; k += 2) {
				graphics.drawRGB(BaseScreen.lineBuffer, 0, length >> 1, left, k, right - left, 2, true);
			}
		}
		graphics.setClip(0, contentTop, screen.screenWidth, viewHeight);
		graphics.setFont(bodyFont);
		graphics.setColor(BaseScreen.bodyColor);
		int lineY = contentTop;
		for (int i = 0; i < size; ++i) {
			final int lineHeight = this.lineHeight;
			final int drawY = lineY + offset;
			// Lines scrolled outside the view are skipped; the clip set above trims any partly
			// visible line.
			if (drawY > 0 && drawY < contentTop + viewHeight) {
				final String s2 = (String)lines.elementAt(i);
				if (s2 != null) {
					graphics.drawString(s2, textX, drawY, anchor);
				}
			}
			lineY += lineHeight;
		}
		// The clip is restored to the full screen so the arrows, which lie outside the text view,
		// can be drawn.
		graphics.setClip(0, 0, screen.screenWidth, screen.screenHeight);
		if (showUp) {
			upArrow.setPosition2(screen.screenWidth >> 1, contentTop - BaseScreen.gap);
			upArrow.paint2(graphics);
		}
		if (showDown) {
			downArrow.setPosition2(screen.screenWidth >> 1, contentTop + viewHeight + BaseScreen.gap);
			downArrow.paint2(graphics);
		}
	}
	/**
	 * Code 2 moves the view one line toward the start, 64 one line toward the end, and 256 hands
	 * control to the owning canvas with -2. A held key steps again only after four calls: the step
	 * sets scrollHold to 4, and the counter reaches 0 on the fourth call. A call with code 0 ends
	 * the hold at once.
	 */
	public void update(final int n) {
		if (!scrolling) {
			if (n == 2) {
				targetOffset += scrollStep;
				scrolling = true;
			}
			if (n == 64) {
				targetOffset -= scrollStep;
				scrolling = true;
			}
			if (n == 256) {
				screen.navigateTo(-2);
				scrolling = false;
				return;
			}
			if (scrolling) {
				scrollHold = 4;
			}
		}
		if (n == 0 || --scrollHold <= 0) {
			scrolling = false;
		}
	}
	/**
	 * Takes the text from textId when it is set and from the title field otherwise. The up arrow
	 * is anchored at its bottom centre and the down arrow at its top centre, so both sit just
	 * outside the view in paint.
	 */
	public boolean start(final GameCanvas screen) {
		this.screen = screen;
		if (textId != ItemNames.NONE) {
			setText(ItemNames.getString(textId));
		} else {
			setText(title);
		}
		if (upArrow != null) {
			upArrow.setAnchor(upArrow.getWidth() >> 1, upArrow.getHeight());
		}
		if (downArrow != null) {
			downArrow.setAnchor(downArrow.getWidth() >> 1, 0);
		}
		if (BaseScreen.lineBuffer == null) {
			BaseScreen.lineBuffer = new int[screen.screenWidth << 1];
		}
		return true;
	}
	public void stop() {
		lines.removeAllElements();
	}
	public void setActive(final boolean b) {
	}
	/**
	 * Reports 1 for panels built with fixedHeight and 0 otherwise.
	 */
	public int getStatus() {
		return (fixedHeight ? 1 : 0);
	}
	// returns the start of the next line, or -1 when the text is used up
	private final int wrapLine(int start, final String s, final Font font, final int maxWidth) {
		int i = start;
		final int length = s.length();
		if (start >= length) {
			return -1;
		}
		final int lineStart = start;
		// Characters above a space extend the current word. A space followed by '!', '?' or ':' is
		// stepped over, so that punctuation stays with the word before it.
		while (true) {
			if (i < length) {
				if (s.charAt(i) > ' ') {
					++i;
					continue;
				}
				if (i < length - 1) {
					final char next = s.charAt(i + 1);
					if (next == '!' || next == '?' || next == ':') {
						i += 2;
						continue;
					}
				}
			}
			final int stringWidth = font.stringWidth(s.substring(lineStart, i));
			// When even the first word is wider than maxWidth, it is cut back one character at a
			// time until it fits, so an overlong word still yields a line.
			if (start == lineStart && stringWidth > maxWidth) {
				do {
					--i;
				} while (font.stringWidth(s.substring(lineStart, i)) > maxWidth);
				start = i;
				break;
			}
			if (stringWidth <= maxWidth) {
				start = i;
			}
			// The line ends at the first word that would overflow, at the end of the text or at a
			// newline. start then keeps the end of the last word that fit.
			if (stringWidth > maxWidth || i >= length || s.charAt(i) == '\n') {
				break;
			}
			++i;
		}
		// Skips the separator after the line so the next line does not begin with it.
		if (start < length) {
			++start;
		}
		return start;
	}
	/**
	 * Lines are stored trimmed. maxLineWidth is measured only when a backdrop colour is set and
	 * then gets 10 pixels of padding.
	 */
	public final void setText(final String s) {
		lines.removeAllElements();
		if (s == null) {
			return;
		}
		int beginIndex = 0;
		maxLineWidth = 0;
		while (beginIndex >= 0) {
			final int wrapLine;
			if ((wrapLine = wrapLine(beginIndex, s, bodyFont, width)) < 0) {
				break;
			}
			final String trim = s.substring(beginIndex, wrapLine).trim();
			if (shadowColor != 0) {
				final int stringWidth = bodyFont.stringWidth(trim);
				if (stringWidth > maxLineWidth) {
					maxLineWidth = stringWidth;
				}
			}
			lines.addElement(trim);
			beginIndex = wrapLine;
		}
		maxLineWidth += 10;
		layout();
	}
}
