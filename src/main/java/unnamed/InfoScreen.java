/*
 * Menu screen with four set entries whose header shows the current description's name in
 * parentheses and whose subtitle shows its score entry's name and formatted score. Choosing an
 * entry sets RaceScreen.soloMode from its position. Items 2 and 39 also copy the description name
 * into the title of another list held by the owner. With TitleScreen.extraOption on, the third
 * entry is enabled only when a score entry exists, which setActive checks each time the screen
 * becomes active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class InfoScreen extends ItemList {

    private boolean unlocked;
    private String label;

    public InfoScreen() {
        super(3, TitleScreen.extraOption ? 5 : 4, true);
        int idx = 0;
        setItem(idx++, 2, 28);
        setItem(idx++, 39, 28);
        setItem(idx++, 17, 20);
        setItem(idx++, 12, -2);
        // Leaves one small-font line plus a pixel above the list, where paint draws label.
        extraGap = ListView.smallFont.getHeight() + 1;
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        // Draws only when the clip span is nonempty, limits the label to that horizontal span,
        // then restores the caller's clip.
        if (clipLeft < clipRight) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(clipLeft, 0, Math.max(0, clipRight - clipLeft), owner.height);
            graphics.setColor(ListView.lineColor);
            graphics.setFont(ListView.smallFont);
            graphics.drawString(label, owner.width >> 1, listTop - ListView.smallFont.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public boolean start(GameCanvas canvas) {
        Description description = GameData.instance.getDescription();
        ScoreEntry entry = description.entry;
        // label is built only here, so paint relies on start having run.
        label = (new StringBuffer()).append("(").append(description.name).append(")").toString();
        String name = entry.name;
        String levelName = GameData.formatTime(entry.score);
        subtitle = (new StringBuffer()).append(name).append(" - ").append(levelName).toString();
        super.start(canvas);
        return true;
    }

    public void activate(int index) {
        // Position 1 turns soloMode on; any other position turns it off.
        RaceScreen.soloMode = index == 1;
        // Item 2 titles list 14 and item 39 titles list 25 in the owner before the parent handles
        // the choice.
        if (super.itemIds[index] == 2 || super.itemIds[index] == 39) {
            Description description = GameData.instance.getDescription();
            if (super.itemIds[index] == 2) {
                ((ItemList) owner.getItem(14)).title = description.name;
            }
            if (super.itemIds[index] == 39) {
                ((ItemList) owner.getItem(25)).title = description.name;
            }
        }
        super.activate(index);
    }

    public void setActive(boolean active) {
        if (active) {
            ScoreEntry entry = GameData.instance.getDescription().entry;
            // unlocked is refreshed only on activation, from whether a score entry exists.
            unlocked = entry != null;
        }
        super.setActive(active);
    }

    public boolean isEnabled(int index) {
        if (!TitleScreen.extraOption) {
            return true;
        }
        // With extraOption on, only position 2 depends on unlocked.
        if (index == 2) {
            return unlocked;
        }
        return true;
    }
}
