/*
 * Draws a status panel made of two bar sprites, three number fields and a horizontal value bar,
 * and redraws only what was marked. After each paint every child is hidden, so a child is drawn
 * next time only if setDigit, resetDigits or setDirty made it visible again. setDirty also sets
 * flags that make paint clear the background under the bars first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// HEAD UP DISPLAY PANEL WIDGET
public class Hud extends Panel {

    public TiledSprite mainBar;
    public TiledSprite boostBar;
    private static final int[] barOffsets = {
            25, 39, 53
    };
    public NumberField digits[];
    public int screenWidth;
    private int value;
    private boolean leftDirty;
    private boolean rightDirty;
    private static final int[] colors = {
            -15884496, -7815670, -3614713, -467188
    };
    public boolean noBoost;

    public Hud(int i, int j) {
        digits = new NumberField[3];
        screenWidth = i;
        Image image = ImageCache.getImage("hud");
        Image image1 = ImageCache.getImage("boost");
        Image image2 = ImageCache.getImage("digits");

        mainBar = new TiledSprite(image);
        boostBar = new TiledSprite(image1);
        mainBar.setPosition((i - mainBar.getHeight()) / 2, j - mainBar.getWidth());
        boostBar.setPosition((i - boostBar.getHeight()) / 2, 0);

        digits[0] = new NumberField(image2, 2, false);
        add(digits[0]);
        digits[1] = new NumberField(image2, 2, false);
        add(digits[1]);
        digits[2] = new NumberField(image2, 3, false);
        add(digits[2]);
        // The fields sit 25, 39 and 53 pixels right of the main bar's x and 6 below its y.
        for (int k = 0; k < 3; k++)
            digits[k].setPosition(mainBar.getX() + barOffsets[k],
                    mainBar.getY() + 6);

        add(mainBar);
        add(boostBar);
    }

    public final void setDigit(int i, int j) {
        // An unchanged value leaves the field hidden, so it is not redrawn.
        if (i != digits[j].getValue()) {
            digits[j].setValue(i);
            digits[j].setVisible(true);
        }
    }

    public void resetDigits() {
        for (int i = 0; i < 3; i++) {
            digits[i].setValue(0);
            digits[i].setVisible(true);
        }
    }

    public final void setDirty(boolean flag) {
        if (!flag) {
            for (int i = 0; i < super.count; i++)
                super.children[i].setVisible(true);

            leftDirty = true;
        } else {
            boostBar.setVisible(true);
            rightDirty = true;
        }
    }

    public final void setValue(int i, boolean flag) {
        if (!flag) {
            int j = i - value;
            // Without flag the value moves half the remaining gap on each call: from 0 toward 100
            // it goes 50, 75, 87.
            value += j >> 1;
        } else {
            value = i;
        }
    }

    public void paint(Graphics g, int i, int j) {
        boolean flag = false;
        if (leftDirty || rightDirty) {
            g.setColor(GameData.backgroundColor());
            g.fillRect(0, 0, screenWidth, boostBar.getWidth());
            if (leftDirty) {
                g.setColor(0);
                g.fillRect(0, mainBar.getY(), screenWidth,
                        mainBar.getWidth());
                leftDirty = false;
                // The 7 by 9 black box is drawn only on frames that repainted the main bar, after
                // the children, and only when noBoost is false.
                flag = !noBoost;
            }
            rightDirty = false;
        }
        super.paint(g, i, j);
        if (flag) {
            g.setColor(0);
            g.fillRect(mainBar.getHeight() - 12 + mainBar.getX(), mainBar.getY() + 5, 7, 9);
        }
        for (int k = 0; k < super.count; k++)
            super.children[k].setVisible(false);

        byte byte0 = 99;
        int l = boostBar.getX() + 59;
        int i1 = boostBar.getY() + 5;
        g.setColor(-15987700);
        int j1 = byte0;
        g.drawLine(l, i1, l + j1, i1);
        g.drawLine(l, i1 + 1, l + j1, i1 + 1);
        if (value > 0) {
            g.setColor(colors[value / 251]);
            int k1 = value / 10;
            if (k1 > 0)
                k1--;
            g.drawLine(l, i1, l + k1, i1);
            g.drawLine(l, i1 + 1, l + k1, i1 + 1);
        }
    }

}
