/*
 * Shows the quit dialog from string ids 82 and 81 only when RaceScreen.soloMode is false and
 * either a cheat is active or RecordList reports no space; otherwise activation goes straight to
 * screen 2. closing is raised before that decision, so paint draws nothing unless the dialog is
 * actually shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class QuitScreen extends BaseScreen {
    private boolean closing;

    public QuitScreen() {
        super(82, 81, true, true);
    }

    public void paint(Graphics g) {
        if (!closing) {
            super.paint(g);
        }
    }

    private void navigateBack() {
        // Skipped if screen 2 is already present.
        if (!screen.hasScreen(2)) {
            screen.navigateTo(2);
        }
    }

    public void update(int key) {
        if (!scrolling && (key & 0x100) != 0) {
            navigateBack();
        }
        super.update(key);
    }

    public void setActive(boolean start) {
        closing = true;
        if (start) {
            boolean eligibleForList = !RaceScreen.soloMode
                    && (TitleScreen.cheatActive || !RecordList.hasSpaceAvailable());
            if (eligibleForList) {
                super.setActive(true);
                screen.getView().setLeftLabel(ItemNames.getString(55));
                screen.getView().setRightLabel(ItemNames.getString(12));
                closing = false;
            } else {
                navigateBack();
            }
        } else {
            super.setActive(start);
        }
    }
}
