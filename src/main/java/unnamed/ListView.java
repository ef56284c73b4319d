/*
 * Draws a titled list of text rows and moves its selection from key codes, that list being either
 * centred or scrolling. Subclasses supply the labels, enablement, activation and value adjustment.
 * start must run before paint and update: it stores the owning canvas, creates one TextLabel per
 * item and computes the title position, the list bounds and the scroll mode. setActive resets
 * scroll and selection and arms an opening animation, in which paint widens a clip window from the
 * centre each frame. selectItem arms the reverse, narrowing animation; when it runs out, paint
 * passes the pending index to the owner's navigateTo. The static colours, fonts and animation
 * settings are shared by every list.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for animated, scrollable menus; rows are laid out in start and drawn clipped and
 * translated by the scroll position in paint.
 */
public abstract class ListView implements Stage
{
	/**
	 * Canvas supplying screen size, soft key view and navigation; assigned in start, so paint,
	 * selectItem and setAvailHeight need start to have run.
	 */
	public GameCanvas owner;
	/**
	 * Colours for the title and selected row, for normal rows, separators and arrows, and for rows
	 * whose isEnabled is false; setColors replaces all three together.
	 */
	public static int selectedColor = 0xFFFF00;
	public static int lineColor = 0x999900;
	public static int disabledColor = 0x555555;
	/**
	 * Fonts are created by the first constructor call that finds them null and are then reused by
	 * all lists.
	 */
	public static Font largeFont = null;
	public static Font normalFont = null;
	public static Font smallFont = null;
	public String title;
	public String subtitle;
	public int titleId;
	public int subtitleId = ItemNames.NONE;
	public boolean opaque;
	public int itemCount;
	public int selected;
	/**
	 * Row pitch in pixels; row positions, the list height in scrolling mode and the scroll limit
	 * are all whole multiples of it.
	 */
	public int lineHeight;
	public int margin = 10;
	/**
	 * Key state seen by the previous update; keys act only when this state changes, so a held key
	 * acts once.
	 */
	public int lastKey;
	public int titleY;
	/**
	 * Pixel offset of the row block, eased toward the selected row in each paint call and clamped
	 * between 0 and the scroll limit.
	 */
	private int scrollPos;
	private int contentHeight;
	public int listTop;
	public int listBottom;
	private int listHeight;
	/**
	 * Half the visible list height, subtracted so that the selected row's target scroll puts it
	 * mid-window.
	 */
	private int listPadding;
	/**
	 * Zero means not set yet, and start then derives it from the canvas height.
	 */
	private int availHeight;
	public int titleBlockHeight;
	private boolean scrollable;
	public int extraGap;
	public Widget[] rows;
	public Widget overlay;
	public Image background;
	/**
	 * Set by setActive(false); paint then draws only the clear and the background.
	 */
	public boolean hidden;
	public static boolean animate = true;
	public static int animSteps = 7;
	/**
	 * Frames left in the current animation; animDirection is 1 while opening, -1 while closing or
	 * after a close, and 0 before any animation.
	 */
	public int animRemaining;
	public int animDirection;
	public int clipLeft;
	public int clipRight;
	/**
	 * Index handed to owner.navigateTo once the closing animation has finished.
	 */
	public int pendingIndex;
	/**
	 * Row to reselect when the list is shown again; -1 means none.
	 */
	public int savedIndex = -1;
	/**
	 * Added to every row's y in start and subtracted again when the selected row's position is
	 * computed.
	 */
	public static int topOffset = 0;
	public static int subtitleSpacing = 1;

	/**
	 * Only fonts, line height and flags are set here; rows and layout wait for start, which needs
	 * the owner.
	 */
	public ListView(int titleId, int itemCount, boolean opaque)
	{
		if (ListView.largeFont == null)
		{
			ListView.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		if (ListView.normalFont == null)
		{
			ListView.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		if (ListView.smallFont == null)
		{
			ListView.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}

		this.lineHeight = ListView.normalFont.getHeight();
		this.itemCount = itemCount;
		this.titleId = titleId;
		this.opaque = opaque;
	}

	/**
	 * Ignored while frames remain or a close is already under way, so a second selection cannot
	 * replace pendingIndex.
	 */
	public void selectItem(int index)
	{
		if (ListView.animate && (this.animRemaining > 0 || this.animDirection < 0))
		{
			return;
		}

		this.owner.getView().setLeftLabel(null);
		this.owner.getView().setRightLabel(null);

		// With the default 7 steps, paint draws 8 narrowing frames (animRemaining 7 down to 0) and
		// navigates on the following call.
		if (ListView.animate)
		{
			this.pendingIndex = index;
			this.animRemaining = ListView.animSteps;
			this.animDirection = -1;
		}
		else
		{
			this.owner.navigateTo(index);
		}
	}

	public static void setColors(int selectedColor, int lineColor, int disabledColor)
	{
		ListView.selectedColor = selectedColor;
		ListView.lineColor = lineColor;
		ListView.disabledColor = disabledColor;
	}

	// Height available to the list, minus the soft key bar
	public void setAvailHeight(int height)
	{
		// Needs owner to be set, since the soft key height comes from its view.
		this.availHeight = height - owner.getView().getSoftKeyHeight();
	}

	public void activateSelected()
	{
		// Same lock as selectItem, so no activation happens during an animation or after a close
		// has begun.
		if (ListView.animate && (this.animRemaining > 0 || this.animDirection < 0))
		{
			return;
		}

		this.activate(this.selected);
	}

	public abstract String getLabel(int index);

	public abstract void activate(int index);

	/**
	 * update calls this with -1 for key code 4 and 1 for key code 32; the base list ignores it.
	 */
	public void adjust(int index, int mode)
	{
	}

	public boolean isEnabled(int index)
	{
		return true;
	}

	public final int getItemCount()
	{
		return this.itemCount;
	}

	public void paint(Graphics graphics)
	{
		// Lists that are not opaque clear the current clip area to black first.
		if (!this.opaque)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		}

		if (this.background != null)
		{
			graphics.drawImage(this.background, this.owner.width >> 1, this.owner.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (this.hidden)
		{
			return;
		}

		if (this.overlay != null)
		{
			this.overlay.paint2(graphics);
		}

		// The closing animation has passed its last frame, so control passes to the owner instead
		// of drawing.
		if (ListView.animate && this.animRemaining < 0 && this.animDirection < 0)
		{
			this.owner.navigateTo(this.pendingIndex);
		}
		else
		{
			// Saved because both the animation clip and the list clip change it; restored at the
			// end.
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipWidth = graphics.getClipWidth();
			int oldClipHeight = graphics.getClipHeight();
			int screenWidth = this.owner.width;

			if (ListView.animate && this.animRemaining >= 0 && this.animDirection != 0)
			{
				// The half-width from centre to margin is split into animSteps parts in fixed
				// point with 10 fractional bits. Example: width 240, margin 10, 7 steps gives
				// clipOffset (110 << 10) / 7 = 16091; with 3 frames left a closing list spans 120
				// ± (3 * 16091 >> 10) = 120 ± 47, i.e. x 73 to 167.
				int scaleFactor = 10;
				int centerX = screenWidth >> 1;
				int clipOffset = (centerX - this.margin << scaleFactor) / ListView.animSteps;

				if (this.animDirection < 0)
				{
					this.clipLeft = centerX - (this.animRemaining * clipOffset >> scaleFactor);
					this.clipRight = centerX + (this.animRemaining * clipOffset >> scaleFactor);
				}
				else
				{
					this.clipLeft = centerX - ((ListView.animSteps - this.animRemaining) * clipOffset >> scaleFactor);
					this.clipRight = centerX + ((ListView.animSteps - this.animRemaining) * clipOffset >> scaleFactor);
				}

				graphics.setClip(this.clipLeft, 0, Math.max(0, this.clipRight - this.clipLeft), this.owner.height);
				// The animation advances once per painted frame, not per update call.
				this.animRemaining--;
			}
			else
			{
				this.clipLeft = this.margin;
				this.clipRight = screenWidth - this.margin;
			}

			// Nothing is drawn while the window has zero width, as on the first opening frame and
			// the last closing frame.
			if (this.clipLeft < this.clipRight)
			{
				graphics.setColor(ListView.lineColor);
				graphics.drawLine(this.margin, this.listTop - 1, screenWidth - this.margin, this.listTop - 1);
				graphics.drawLine(this.margin, this.listBottom + 1, screenWidth - this.margin, this.listBottom + 1);

				if (this.titleId != ItemNames.NONE || this.title != null)
				{
					String title = this.title != null ? this.title : ItemNames.getString(this.titleId);

					// Falls back to normalFont when the title in largeFont is not narrower than
					// the screen width minus 5.
					graphics.setFont(ListView.largeFont.stringWidth(title) < screenWidth - 5 ? ListView.largeFont : ListView.normalFont);
					graphics.setColor(ListView.selectedColor);
					graphics.drawString(title, screenWidth >> 1, this.titleY, Graphics.TOP | Graphics.HCENTER);

					if (this.subtitleId != ItemNames.NONE || this.subtitle != null)
					{
						graphics.setColor(ListView.lineColor);
						graphics.setFont(ListView.smallFont);

						int subTitleY = this.titleY + ListView.largeFont.getHeight() * subtitleSpacing + 1;

						if (this.subtitle == null)
						{
							graphics.drawString(ItemNames.getString(this.subtitleId), screenWidth >> 1, subTitleY, Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							graphics.drawString(this.subtitle, screenWidth >> 1, subTitleY, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}

				int selectionY = 0;

				// Labels are refreshed from getLabel every frame, so a value changed by adjust
				// shows on the next paint; rows must be TextLabel instances.
				for (int index = 0; index < this.itemCount; index++)
				{
					TextLabel row = (TextLabel)this.rows[index];
					int color = ListView.lineColor;

					if (!this.isEnabled(index))
					{
						color = ListView.disabledColor;
					}

					if (index == this.selected)
					{
						row.setText(this.getLabel(index), ListView.selectedColor, ListView.normalFont, Graphics.TOP | Graphics.HCENTER);
						// Target scroll that centres this row: with scrolling rows at index *
						// lineHeight, lineHeight 16 and padding 48, row 5 gives 80 + 8 - 48 = 40.
						selectionY = row.getY() - ListView.topOffset + (this.lineHeight >> 1) - this.listPadding;
					}
					else
					{
						row.setText(this.getLabel(index), color, ListView.normalFont, Graphics.TOP | Graphics.HCENTER);
					}
				}

				if (this.scrollable)
				{
					int scrollDiff = selectionY - this.scrollPos;

					// Moves a quarter of the gap per frame when it exceeds 4 pixels, otherwise one
					// pixel; a gap of 40 closes in steps of 10, 7, 5, 4 and so on.
					if (Math.abs(scrollDiff) > 4)
					{
						scrollDiff /= 4;
					}
					else
					{
						if (scrollDiff < 0)
						{
							scrollDiff = -1;
						}

						if (scrollDiff > 0)
						{
							scrollDiff = 1;
						}
					}

					this.scrollPos += scrollDiff;

					// Scroll limit: content height minus the full window, rounded down to whole
					// lines. With 12 rows of 16, content is 200; a 96-pixel window gives 104,
					// rounded down to 96.
					int maxScrollPos = this.contentHeight - (this.listPadding << 1);
					int scrollRange = maxScrollPos - maxScrollPos % this.lineHeight;

					this.scrollPos = Math.max(0, Math.min(scrollRange, this.scrollPos));
					graphics.setColor(ListView.lineColor);

					int arrowSize;
					int lineY;
					int stepY;
					int centerX;

					// Up arrow above the list while scrolled down: three lines of 7, 5 and 3
					// pixels, narrowing upward.
					if (this.scrollPos > 0)
					{
						arrowSize = 3;
						stepY = -1;
						lineY = this.listTop - 2;
						centerX = this.owner.width >> 1;

						for (int arrowLine = 0; arrowLine < 3; arrowLine++)
						{
							graphics.drawLine(centerX - arrowSize, lineY, centerX + arrowSize, lineY);
							arrowSize--;
							lineY += stepY;
						}
					}

					// Down arrow below the list while more rows lie beyond the window.
					if (this.scrollPos < scrollRange)
					{
						arrowSize = 3;
						stepY = 1;
						lineY = this.listBottom + 2;
						centerX = this.owner.width >> 1;

						for (int arrowLine = 0; arrowLine < 3; arrowLine++)
						{
							graphics.drawLine(centerX - arrowSize, lineY, centerX + arrowSize, lineY);
							arrowSize--;
							lineY += stepY;
						}
					}
				}

				// Intersects with any animation clip already set, so rows stay inside both.
				graphics.clipRect(0, this.listTop, screenWidth, this.listHeight);

				// Cancels the existing translation and moves the origin to the list top minus the
				// scroll, so rows placed from 0 in start scroll as one block; undone after
				// drawing.
				int translateX = -graphics.getTranslateX();
				int translateY = this.listTop - graphics.getTranslateY() - this.scrollPos;

				graphics.translate(translateX, translateY);

				for (int index = 0; index < this.itemCount; index++)
				{
					this.rows[index].paint2(graphics);
				}

				graphics.translate(-translateX, -translateY);
			}

			graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	/**
	 * Steps in direction, clamped to the ends, until an enabled row is found; if it reaches the
	 * end without one, the old selection is restored. Example: five rows with 2 and 3 disabled,
	 * moving down from 1 lands on 4.
	 */
	public void moveSelection(int direction)
	{
		int originalSelected = this.selected;
		int lastItem = this.getItemCount() - 1;

		do
		{
			this.selected = Math.min(Math.max(0, this.selected + direction), lastItem);

			if (this.isEnabled(this.selected))
			{
				return;
			}
		}
		while ((this.selected != 0 || direction >= 0) && (this.selected != lastItem || direction <= 0));

		this.selected = originalSelected;
	}

	public void update(int keys)
	{
		// Input is ignored while animation frames remain.
		if (ListView.animate && this.animRemaining > 0)
		{
			return;
		}

		if (this.lastKey != keys)
		{
			this.lastKey = keys;

			// Codes are compared with ==, so only a single key acts: 2 moves up, 64 down, 256
			// activates an enabled row, 4 and 32 adjust.
			if (keys == 2)
			{
				this.moveSelection(-1);
			}

			if (keys == 64)
			{
				this.moveSelection(1);
			}

			// selected stays -1 when no row is enabled, and then activation and adjustment are
			// skipped.
			if (this.selected >= 0)
			{
				if (keys == 256 && this.isEnabled(this.selected))
				{
					this.activate(this.selected);
				}

				if (keys == 4)
				{
					this.adjust(this.selected, -1);
				}

				if (keys == 32)
				{
					this.adjust(this.selected, 1);
				}
			}
		}
	}

	public boolean start(GameCanvas owner)
	{
		this.owner = owner;

		if (this.availHeight == 0)
		{
			this.setAvailHeight(owner.height);
		}

		// Rows are created only once; later calls keep them and only redo the layout.
		if (this.rows == null)
		{
			this.rows = new Widget[this.itemCount];

			for (int index = 0; index < this.itemCount; index++)
			{
				this.rows[index] = new TextLabel("", ListView.lineColor, ListView.normalFont, owner.width, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// Each row takes one line, plus half a line of padding at the bottom.
		this.contentHeight = this.itemCount * this.lineHeight + (this.lineHeight >> 1);

		int totalContentHeight = this.contentHeight;

		this.titleBlockHeight = 0;

		int softKeyHeight = owner.getView().getSoftKeyHeight();

		if (this.titleId != ItemNames.NONE || this.title != null)
		{
			// Title block: one and a quarter lines, extraGap and half the soft key height; a
			// subtitle adds the small font height plus 3.
			this.titleBlockHeight = this.lineHeight + (this.lineHeight >> 2) + this.extraGap + (softKeyHeight >> 1);

			if (this.subtitleId != ItemNames.NONE || this.subtitle != null)
			{
				this.titleBlockHeight += ListView.smallFont.getHeight() + 3;
			}

			totalContentHeight += this.titleBlockHeight;
		}

		int totalHeightWithMargin = totalContentHeight + (this.lineHeight >> 1);

		// The list fits, so the block is centred. Example: availHeight 300, soft keys 20,
		// lineHeight 16, 5 items, titled: content 88, title block 30, total with margin 126,
		// titleY (300 - 126 + 10) >> 1 = 92, list 122 to 210.
		if (totalHeightWithMargin < this.availHeight)
		{
			this.titleY = (this.availHeight - totalHeightWithMargin + (softKeyHeight >> 1)) >> 1;
			this.listTop = this.titleY + this.titleBlockHeight;
			this.listBottom = this.listTop + this.contentHeight;
			this.listHeight = this.listBottom - this.listTop;
			this.scrollable = false;
		}
		else
		{
			// The list is too tall: the title goes to the top and the window is cut to whole
			// lines. Example: availHeight 200, title block 30, soft keys 20: top 20, bottom 192,
			// height 172 trimmed to 160, bottom 180.
			this.titleY = 0;
			this.listTop = this.titleBlockHeight - (softKeyHeight >> 1);
			this.listBottom = this.availHeight - (this.lineHeight >> 1);
			this.listHeight = this.listBottom - this.listTop;
			this.listHeight -= this.listHeight % this.lineHeight;
			this.listBottom = this.listTop + this.listHeight;
			this.scrollable = true;
		}

		this.listPadding = this.listHeight >> 1;

		// A centred list starts a quarter line down; a scrolling list starts at 0, so scroll 0
		// shows the first row flush.
		int rowY = this.scrollable ? 0 : this.lineHeight >> 2;

		rowY += ListView.topOffset;

		int centerX = owner.width >> 1;

		for (int index = 0; index < this.itemCount; index++)
		{
			this.rows[index].setPosition(centerX, rowY);
			rowY += this.lineHeight;
		}

		return true;
	}

	public void stop()
	{
	}

	public void setActive(boolean active)
	{
		// Hiding only sets hidden; showing also resets scroll and selection and starts the opening
		// animation.
		this.hidden = !active;

		if (active)
		{
			this.scrollPos = 0;

			if (this.savedIndex > -1 && this.isEnabled(this.savedIndex))
			{
				this.selected = this.savedIndex;
			}
			else
			{
				// Starting from -1 makes moveSelection(1) test row 0 first and select the first
				// enabled row.
				this.selected = -1;

				this.moveSelection(1);
			}

			// The next nonzero key state then counts as a fresh press.
			this.lastKey = 0;

			if (ListView.animate)
			{
				this.animDirection = 1;
				this.animRemaining = ListView.animSteps;
			}
		}
	}

	public int getStatus()
	{
		// 1 for opaque lists, 0 otherwise.
		return this.opaque ? 1 : 0;
	}
}
