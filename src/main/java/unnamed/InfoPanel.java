package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal dialog showing race results or level information.
 * Displays rank medal, time, unlocked levels
 * and the requirements still missing for the current level.
 */
public class InfoPanel extends BaseScreen {
    public TimedSprite[] sprites;
    private int level;
    private StringBuffer text = new StringBuffer(100);

    // Animation frames for rank medal
    private static final int[] FRAME_ORDER = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 1, 2
    };

    public InfoPanel() {
        // Both title arguments take ItemNames.NONE; the text actually shown is built later by
        // buildText and assigned to title.
        super(ItemNames.NONE, ItemNames.NONE, true, true);
    }

    /**
     * Build the display text for the results panel.
     * @param screen  title screen (for flag checking)
     * @param rank    player's rank (1 to 3 shows a medal)
     * @param desc    level description
     * @param time    finish time
     * @param pass    true if level completed
     * @param skip    flags to skip for unlock check
     * @param flags   flags required for unlock
     * @param stats   player's performance stats
     */
    public void buildText(TitleScreen screen, int rank, Description desc,
                          int time, boolean pass, int skip, int flags, Stats stats) {
        // The rank is stored so paint can pick the medal sprite; only ranks 1 to 3 map to an entry
        // in sprites.
        level = rank;

        // The buffer is reused between calls, so it is cleared first to avoid appending to the
        // previous result.
        text.delete(0, text.length());
        text.append(desc.name);
        text.append('\n');

        if (rank > 0 && rank < 4) {
            text.append('\n');
            // String ids 66, 67 and 68 hold the texts for ranks 1, 2 and 3.
            text.append(ItemNames.getString(66 + (rank - 1)));
            text.append(ItemNames.getString(53));
        }
        text.append('\n');
        text.append(ItemNames.getString(22));
        text.append(' ');
        text.append(GameData.formatTime(time));

        if (pass) {
            text.append('\n');
            text.append(ItemNames.getString(71));

            // Show newly unlocked levels
            text.append('\n');
            text.append(ItemNames.getString(52));
            int total = GameData.instance.getCount();
            int newLevels = 0;
            boolean hasAchievement = false;
            StringBuffer names = new StringBuffer(20);
            for (int i = 0; i < total; i++) {
                // A level counts as newly unlocked when it matches the required flags but not the
                // skip flags.
                if (!screen.matchesFlag(i, skip) && screen.matchesFlag(i, flags)) {
                    names.append(GameData.instance.getLevel(i).name);
                    names.append('\n');
                    // A stage flag of exactly 1 adds the extra prefix (string 70) ahead of the
                    // unlock heading.
                    if (GameData.stageFlags[i] == 1) {
                        hasAchievement = true;
                    }
                    newLevels++;
                }
            }
            if (newLevels > 0) {
                text.append('\n');
                text.append('\n');
                if (hasAchievement) {
                    text.append(ItemNames.getString(70));
                    text.append(' ');
                }
                text.append(ItemNames.getString(
                    newLevels == 1 ? 65 : 69));
                text.append('\n');
                text.append(names);
                text.append(ItemNames.getString(51));
            }
        } else {
            int levelIdx = GameData.instance.getSelectedIndex();
            // The last level and levels already finished show no missing requirements.
            if (!screen.isStageDone(levelIdx)
                && levelIdx < GameData.instance.getCount() - 1) {
                // For unfinished levels, show the requirements still missing
                text.append('\n');
                text.append('\n');
                text.append(ItemNames.getString(78));

                for (int s = 0; s < 9; s++) {
                    int best = GameData.stageScores[levelIdx][s];
                    // Slot 8 holds a best time, where lower is better; slots 0 to 7 hold counts,
                    // where higher is needed.
                    if (s == 8) {
                        if (time > best) {
                            text.append('\n');
                            text.append(ItemNames.getString(50));
                            text.append(' ');
                            text.append(GameData.formatTime(best));
                        }
                    } else if (best > 0 && stats.totals[s] < best) {
                        text.append('\n');
                        // Shows how many are still missing; for example, best 5 with 3 reached
                        // gives "2x".
                        text.append(Integer.toString(best - stats.totals[s]));
                        text.append('x');
                        text.append(' ');
                        text.append(ItemNames.getString(GameData.statNames[s]));
                    }
                }
            }
        }
        title = text.toString();
    }

    public void paint(Graphics g) {
        TitleScreen.drawBackground(g);
        if (level > 0 && level < 4) {
            sprites[level - 1].paint2(g);
        }
        super.paint(g);
    }

    public void update(int key) {
        // Bit 0x100 closes the panel; any other key goes to the base screen.
        if ((key & 0x100) != 0) {
            screen.navigateTo(-2);
        } else {
            super.update(key);
        }
    }

    public boolean start(GameCanvas canvas) {
        super.screen = canvas;
        // The sprites are built only once and reused on later inits.
        if (sprites == null) {
            Image trophy = ImageCache.getImage("platz1");
            Image silver = ImageCache.getImage("platz2");
            Image bronze = ImageCache.getImage("platz3");
            sprites = new TimedSprite[3];
            // Each medal image stacks four frames vertically, so a frame is a quarter of the image
            // height.
            sprites[0] = new TimedSprite(trophy, trophy.getWidth(), trophy.getHeight() >> 2, 1);
            sprites[1] = new TimedSprite(silver, silver.getWidth(), silver.getHeight() >> 2, 1);
            sprites[2] = new TimedSprite(bronze, bronze.getWidth(), bronze.getHeight() >> 2, 1);
            for (int i = 0; i < 3; i++) {
                // Every medal holds frame 3 for 14 ticks and then plays frames 0 to 2.
                sprites[i].setFrameOrder(FRAME_ORDER);
                sprites[i].setAnchor(5, 5);
            }
        }
        return super.start(canvas);
    }

    public int getStatus() {
        return 0;
    }
}
