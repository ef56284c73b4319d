/*
 * Menu list for the high-score area that also shows and changes the currently selected stage. Once
 * its list animation has settled, paint draws the stage name under the list in a color reflecting
 * whether the stage is unlocked and done, plus prev/next arrows where more stages exist.
 * Left/right adjustment moves the stage index in GameData and re-locks entry 1 when that stage has
 * no records. Activating item id 2 either shows a tooltip naming the prerequisite stages still
 * missing or proceeds and flags a first run when no "HSLAST" name is stored. Leaving toward
 * pending index 13 persists the stage in setting 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreMenuItem extends ItemList
{
    /**
     * Mirrors the last setActive call; while false only the background is painted.
     */
    private boolean shown;
    public TimedSprite prevArrow;
    public TimedSprite nextArrow;

    /**
     * Set when an item-2 activation finds no stored "HSLAST" name.
     */
    public static boolean firstRunPending;

    public HighScoreMenuItem(int titleId, int itemCount)
    {
        super(titleId, itemCount, true);
    }

    public void paint(Graphics g)
    {
        TitleScreen.drawBackground(g);
        if (shown) {
            super.paint(g);

            // The stage line appears only after animRemaining has gone negative with a positive
            // animDirection, or at once when ListView animation is off.
            if (animRemaining < 0 && animDirection > 0 || !ListView.animate) {
                GameData data = GameData.instance;
                int stage = data.getSelectedIndex();

                // Grey when the stage flag is not set; with the flag, gold once the stage is done
                // and light yellow otherwise.
                int color1 = 0xff909090;
                TitleScreen caller = (TitleScreen) owner;
                if (caller.hasFlag(stage)) {
                    if (caller.isStageDone(stage)) {
                        color1 = 0xffffc600;
                    } else {
                        color1 = 0xffffff40;
                    }
                }
                g.setColor(color1);
                g.setFont(ListView.normalFont);

                int xCursor = owner.screenWidth >> 1;
                // Baseline sits one and a half line heights below the list.
                int y = listBottom + lineHeight + (lineHeight >> 1);
                String name = data.getName(stage);
                g.drawString(name, xCursor, y, Graphics.BASELINE | Graphics.HCENTER);

                int w = ListView.normalFont.stringWidth(name);
                // Each arrow is offset by half of (name width + arrow width); with prevArrow
                // anchored at its right edge and nextArrow at its left, both land just outside the
                // centered name. Arrows appear only when a stage exists in that direction.
                if (stage > 0) {
                    prevArrow.setPosition2(xCursor - ((w + prevArrow.getWidth()) >> 1), y);
                    prevArrow.paint2(g);
                }
                if (stage < data.getCount() - 1) {
                    nextArrow.setPosition2(xCursor + ((w + nextArrow.getWidth()) >> 1), y);
                    nextArrow.paint2(g);
                }
            }
        }
    }

    public void activate(int index)
    {
        ItemList playMenu = (ItemList) owner.getItem(13);
        GameData data = GameData.instance;

        Description d = data.getDescription();
        // Before any branch, the play menu's subtitle shows the stage name and its NEW_PLAY entry
        // is locked when the description has no records.
        playMenu.subtitle = '(' + d.name + ')';
        d.refresh();
        playMenu.locked[TitleScreen.NEW_PLAY] = (d.records.getCount() == 0);

        if (itemIds[index] == 2) {
            TitleScreen parent = (TitleScreen) owner;
            int stage = data.getSelectedIndex();
            ItemList raceEndMenu = (ItemList) owner.getItem(14);
            raceEndMenu.title = d.name;
            if (!parent.hasFlag(stage)) {
                // Bit i of the setting-3 mask and of cheatFlags[stage] refer to stage i; the loop
                // lists stages required but absent from the mask. Example: require 0b101 with mask
                // 0b001 lists only stage 2.
                int mask = parent.getSetting(3);

                // show message about required stages
                StringBuffer buffer = new StringBuffer(40);
                buffer.append(ItemNames.getString(48));
                buffer.append('\n');

                int require = GameData.cheatFlags[stage];
                for (int i = 0; i < data.getCount(); i++) {
                    if ((require & 1) != 0) {
                        if ((mask & 1) == 0) {
                            buffer.append('\n');
                            buffer.append(data.getName(i));
                        }
                    }
                    require >>= 1;
                    mask >>= 1;
                }
                TitleScreen.setTooltip(54, ItemNames.NONE, null, buffer.toString());

                // A locked stage selects item 24 instead of activating the entry.
                selectItem(24);
            } else {
                super.activate(index);

                // first high score run
                if (owner.getString("HSLAST") == null) {
                    HighScoreMenuItem.firstRunPending = true;
                }
            }
        } else if (itemIds[index] == 6) {
            String about = ItemNames.getString(31);
            // The last '#' in string 31 is replaced by the version and written back into the
            // string table, so later activations find the substituted text.
            int n = about.lastIndexOf('#');
            if (n >= 0) {
                StringBuffer buffer = new StringBuffer(about.length() + 6);
                buffer.append(about.substring(0, n));
                buffer.append(TitleScreen.version);
                buffer.append(about.substring(n + 1));
                ItemNames.setString(31, buffer.toString());
            }
            super.activate(index);
        } else {
            super.activate(index);
        }
    }

    public void adjust(int keyCode, int direction)
    {
        GameData data = GameData.instance;

        // Direction is clamped to [0, count - 1]; direction 0, as passed from setActive, changes
        // nothing and only re-validates.
        if (direction < 0) {
            data.setSelectedIndex(Math.max(0, data.getSelectedIndex() - 1));
        }
        if (direction > 0) {
            data.setSelectedIndex(Math.min(data.getCount() - 1, data.getSelectedIndex() + 1));
        }

        Description d = data.getDescription();
        d.refresh();
        // If the current selection became locked, selected is cleared to -1 and moveSelection(1)
        // picks the next enabled entry.
        locked[1] = (d.records.getCount() == 0);
        if (!isEnabled(super.selected)) {
            super.selected = -1;
            moveSelection(1);
        }
    }

    public boolean start(GameCanvas parent)
    {
        // Arrow sprites are built only on the first start and reused afterwards. The arrow image
        // holds four frames side by side, prev using frames 0 and 1 and next 2 and 3; the vertical
        // anchor is the font baseline so they line up with the BASELINE-drawn name.
        if (prevArrow == null) {
            int[] prevFrames = new int[] { 0, 1 };
            int[] nextFrames = new int[] { 2, 3 };
            int align = normalFont.getBaselinePosition();

            Image img = ImageCache.getImage("arrow");
            prevArrow = new TimedSprite(img, img.getWidth() >> 2, img.getHeight(), 5);
            prevArrow.setFrameOrder(prevFrames);
            prevArrow.setAnchor(prevArrow.getWidth(), align);

            nextArrow = new TimedSprite(img, img.getWidth() >> 2, img.getHeight(), 5);
            nextArrow.setFrameOrder(nextFrames);
            nextArrow.setAnchor(0, align);
        }

        this.owner = parent;
        // One font line is kept free below the list for the stage name.
        setAvailHeight(parent.screenHeight - normalFont.getHeight());
        return super.start(parent);
    }

    public void stop()
    {
        super.stop();
    }

    public void setActive(boolean active)
    {
        shown = active;
        super.setActive(active);
        // The stage is saved only when leaving toward pending index 13.
        if (!active && super.pendingIndex == 13) {
            owner.setSetting(4, GameData.instance.getSelectedIndex());
            owner.saveSettings();
        }
        if (!active) { // leaving menu
            // Leaving stores the selection in savedIndex; entering clears solo mode and re-runs
            // validation through adjust.
            super.savedIndex = super.selected;
        } else {
            RaceScreen.soloMode = false;
            adjust(0, 0); // perform validation
        }
    }

    public int getStatus() {
        return 0;
    }
}
