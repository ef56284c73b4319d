/*
 * Shows the locales as frames of one image, lets the player step through them and applies the
 * chosen one. start maps the saved LOCALE setting to a menu position and builds the sprite if
 * needed. update moves selectedIndex one entry per key press with wrap-around and calls
 * applyLocale on select. paint draws every entry, or, on screens under 200 pixels tall, a
 * three-entry window around the selection. Menu positions and locale indices differ, so forwardMap
 * and reverseMap translate between them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Language selection menu.
 * Displays the available locales,
 * allows up/down navigation and applies the selected language.
 */
public class LanguageMenu implements Stage {
    public TiledSprite menu;            // locale entries sprite grid
    public int itemSpacing;
    public boolean opaque;
    public GameCanvas canvas;
    public int selectedIndex;
    public boolean narrowScreen;        // true for <200px height displays
    /**
     * Set when the selection changes and cleared only when update gets key 0, so a held key moves
     * one entry rather than one per frame.
     */
    public boolean moving;
    public TiledSprite upArrow;
    public TiledSprite downArrow;

    private String prefName;
    private Image menuImage;
    private TiledSprite backdrop;

    // Menu position to locale index, and locale index back to menu position
    private static final byte[] forwardMap = {
        0, 2, 3, 1, 4
    };
    /**
     * Inverse of forwardMap: locale 2 sits at position 1, and forwardMap[1] gives 2 back.
     */
    private static final byte[] reverseMap = {
        0, 3, 1, 2, 4
    };

    public LanguageMenu(String prefName, Image menuImage, TiledSprite backdrop, boolean opaque) {
        this.prefName = prefName;
        this.menuImage = menuImage;
        this.backdrop = backdrop;
        this.opaque = opaque;
    }

    public void paint(Graphics g) {
        if (!opaque) {
            g.setColor(0xFF676767);
            g.fillRect(0, 0, canvas.width, canvas.height);
        }

        // After stop the sprite is gone, so only the background is drawn until start rebuilds it.
        if (menu == null) {
            return;
        }

        if (backdrop != null) {
            backdrop.paint2(g);
        }

        g.setClip(0, 5, canvas.width, canvas.height - 10);
        // The narrow window draws positions selectedIndex - 1 to selectedIndex + 1. With
        // selectedIndex 0 that is -1, 0, 1, and wrapIndex shows the last entry at -1.
        int firstItem = narrowScreen ? selectedIndex - 1 : 0;
        int lastItem = narrowScreen ? firstItem + 3 : menu.getFrameCount();
        int yPos = (canvas.height - (narrowScreen ? 3 * itemSpacing : 5 * itemSpacing)) >> 1;

        yPos += 3;

        for (int i = firstItem; i < lastItem; i++) {
            int frameIndex = wrapIndex(i);
            // Subtraction binds before the shift, giving (width - menu.getHeight()) / 2.
            int xPos = canvas.width - menu.getHeight() >> 1;
            menu.setFrame(frameIndex);
            menu.setPosition(xPos, yPos);
            menu.paint2(g);

            // Draw selection corners around selected item
            if (i == selectedIndex) {
                // Eight 8-by-2 yellow strips draw corner brackets around a fixed 50-by-28 box,
                // whatever the sprite's size.
                g.setColor(0xFFFFFF00);
                g.fillRect(xPos - 1, yPos - 2, 8, 2);
                g.fillRect(xPos - 2, yPos - 1, 2, 8);
                g.fillRect(xPos - 1, yPos + 28, 8, 2);
                g.fillRect(xPos - 2, yPos + 28 - 8 + 1, 2, 8);
                g.fillRect(xPos + 50 - 8 + 1, yPos - 2, 8, 2);
                g.fillRect(xPos + 50, yPos - 1, 2, 8);
                g.fillRect(xPos + 50 - 8 + 1, yPos + 28, 8, 2);
                g.fillRect(xPos + 50, yPos + 28 - 8 + 1, 2, 8);
            }
            yPos += itemSpacing;
        }

        g.setClip(0, 0, canvas.width, canvas.height);
        if (upArrow != null && upArrow.isVisible()) {
            upArrow.paint2(g);
        }
        if (downArrow != null && downArrow.isVisible()) {
            downArrow.paint2(g);
        }
    }

    private final int wrapIndex(int index) {
        int count = menu.getFrameCount();
        // Only one step out of range is handled: -1 becomes count - 1, and anything at or past
        // count becomes 0.
        if (index < 0) index += count;
        if (index >= count) index = 0;
        return index;
    }

    /** Save the selected locale to preferences and reload language data */
    public void applyLocale() {
        // Translates the menu position to a locale index before its key name is stored, saved and
        // used to reload strings.
        byte localeIdx = forwardMap[selectedIndex];
        canvas.setString("LOCALE", ItemNames.keyNames[localeIdx]);
        canvas.saveSettings();
        ItemNames.loadStrings(prefName, ItemNames.keyNames[localeIdx]);
        canvas.navigateTo(-2);
    }

    public void update(int key) {
        int oldSelected = selectedIndex;
        if (!moving) {
            if (key == 2) selectedIndex--;
            if (key == 64) selectedIndex++;
            if (key == 256) applyLocale();
        } else if (key == 0) {
            moving = false;
        }

        if (selectedIndex != oldSelected) {
            moving = true;
            if (selectedIndex < 0) {
                selectedIndex = ItemNames.keyNames.length - 1;
            }
            if (selectedIndex >= ItemNames.keyNames.length) {
                selectedIndex = 0;
            }
        }
    }

    public void setActive(boolean active) {
    }

    public int getStatus() {
        return opaque ? 1 : 0;
    }

    public boolean start(GameCanvas c) {
        canvas = c;
        String currentLocale = canvas.getString("LOCALE");
        // keyNames must exist for the lookup and wrap-around, so strings are loaded without a
        // locale the first time.
        if (ItemNames.keyNames == null) {
            ItemNames.loadStrings(prefName, null);
        }
        if (currentLocale != null) {
            for (int i = 0; i < ItemNames.keyNames.length; i++) {
                if (currentLocale.equals(ItemNames.keyNames[i])) {
                    // An unknown saved locale leaves selectedIndex unchanged.
                    selectedIndex = reverseMap[i];
                    break;
                }
            }
        }

        if (menu == null) {
            // Each frame is a fifth of the image's height.
            menu = new TiledSprite(menuImage, menuImage.getWidth(), menuImage.getHeight() / 5);
            narrowScreen = c.height < 200;
            itemSpacing = menu.getWidth() + 5; // TiledSprite keeps width and height crossed
        }
        if (upArrow != null) {
            upArrow.setAnchor(upArrow.getWidth() >> 1, 0);
            upArrow.setPosition2(canvas.width >> 1, 2);
            upArrow.setVisible(narrowScreen);
        }
        if (downArrow != null) {
            downArrow.setAnchor(downArrow.getWidth() >> 1, downArrow.getHeight());
            downArrow.setPosition2(canvas.width >> 1, canvas.height - 2);
            downArrow.setVisible(narrowScreen);
        }
        return true;
    }

    public void stop() {
        menu = null;
    }
}
