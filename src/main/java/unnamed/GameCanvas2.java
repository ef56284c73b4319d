/*
 * Adapts a full-screen MIDP canvas to a Screen object. paint draws the screen either directly or
 * through a shared off-screen image, then overlays two soft-key labels along the bottom edge. The
 * two soft-key codes go to the screen's soft-key callbacks. Every other key also sets bits in a
 * pressed/released mask that a game loop polls with getKeyStates. The view size is the canvas
 * size, or a fixed size when fixedSize is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MIDP SCREEN AND INPUT HANDLING LAYER
public class GameCanvas2 extends Canvas implements GameView {

    // CUSTOM WIDGET FRAMEWORK FOR SCREEN RENDERING
    public Screen screen;

    // KEY STATE TRACKING BETWEEN EVENTS
    private int pressedKeys;
    private int releasedKeys;

    // EXTENDED KEYCODE MAPPING
    private boolean extendedKeys;

    // DOUBLE BUFFERING AND RENDER TARGET
    private static Image backBuffer;
    /**
     * Both buffer fields are static, so all instances share one off-screen image; a null
     * backBuffer means paint draws straight to the screen.
     */
    private static Graphics backGraphics;
    public boolean fixedSize;
    public boolean forceBuffer;
    private int fixedWidth;
    private int fixedHeight;

    // SOFT KEY CODES
    private int leftSoftKey;
    private int rightSoftKey;
    public boolean catchRepaintErrors;

    // LABEL RENDERING
    public int leftLabelX;
    public int rightLabelX;
    public String rightLabel;
    public String leftLabel;
    public boolean hideLabels;

    // LABEL STYLING
    public int labelColor;
    public static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // CONSTRUCTION / INITIALIZATION
    public GameCanvas2() {
        leftSoftKey = -1;
        rightSoftKey = -4;
        labelColor = -1;
        // VARIOUS INITIAL SETTINGS
        setFullScreenMode(true);
        initBuffers();
    }

    // INITIALIZE BACK-BUFFER IMAGES
    private void initBuffers() {
        leftLabelX = 5;
        // rightLabelX is measured only here, so it follows later size changes only if initBuffers
        // runs again.
        rightLabelX = getViewWidth() - 5;

        // ONLY IF THE PLATFORM DOES NOT DOUBLE BUFFER OR A BUFFER IS FORCED
        if (!isDoubleBuffered() || forceBuffer) {
            backBuffer = Image.createImage(getViewWidth(), getViewHeight());
            backGraphics = backBuffer.getGraphics();
        }
    }

    // SET THE RECIPIENT OF INPUT EVENTS
    public void setListener(Screen screen) {
        this.screen = screen;
    }

    // COPY THE IMAGE BUFFER ONTO THE SCREEN
    public void paint(Graphics graphics) {
        // fixedSize clips drawing to the fixed dimensions.
        if (fixedSize)
            graphics.setClip(0, 0, fixedWidth, fixedHeight);
        // In both branches labels are drawn after the screen so they overlay it; in the buffered
        // branch they go on the real Graphics, not into backBuffer.
        if (backBuffer == null) {
            screen.paint(graphics);
            if (!hideLabels)
                drawLabels(graphics);
        } else {
            // The clip is reset to the whole image each frame, so a clip left by the previous
            // screen.paint does not carry over.
            backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            screen.paint(backGraphics);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!hideLabels)
                drawLabels(graphics);
        }
    }

    // DRAW THE LABEL TEXT
    public void drawLabels(Graphics graphics) {
        graphics.setColor(labelColor);
        graphics.setFont(labelFont);
        if (leftLabel != null)
            graphics.drawString(leftLabel, leftLabelX, getViewHeight() - 2, Graphics.BASELINE | Graphics.LEFT);
        if (rightLabel != null)
            graphics.drawString(rightLabel, rightLabelX, getViewHeight() - 2, Graphics.BASELINE | Graphics.RIGHT);
    }

    // RETURN KEY STATE AND CLEAR RELEASED KEYS
    public final int getKeyStates() {
        // A key pressed and released between two polls has its bit in both masks, so this call
        // still returns it, then clears it so the next call does not.
        int i = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        return i;
    }

    // REPAINT AND WAIT FOR IT TO COMPLETE
    public void repaintNow() {
        if (!catchRepaintErrors) {
            repaint();
            serviceRepaints();
        } else {
            try {
                repaint();
                serviceRepaints();
            } catch (Throwable _ex) {
            }
        }
    }

    // TRANSLATE EXTENDED KEYCODE
    public final int getGameAction(int keyCode) {
        // Extended mode maps digits, star and pound to fixed masks; diagonal digits combine
        // neighbours, e.g. NUM3 gives 34 = 32|2, the values of NUM6 and NUM2. Other keys become 1
        // shifted by the MIDP game action, so a key with action 0 gives 1.
        if (extendedKeys) {
            switch (keyCode) {
                case KEY_POUND:
                    return 0x800;

                case KEY_STAR:
                    return 0x200;

                case KEY_NUM0:
                    return 0x400;

                case KEY_NUM1:
                    return 6;

                case KEY_NUM2:
                    return 2;

                case KEY_NUM3:
                    return 34;

                case KEY_NUM4:
                    return 4;

                case KEY_NUM5:
                    return 256;

                case KEY_NUM6:
                    return 32;

                case KEY_NUM7:
                    return 68;

                case KEY_NUM8:
                    return 64;

                case KEY_NUM9:
                    return 96;
            }
            return 1 << super.getGameAction(keyCode);
        } else {
            return 1 << super.getGameAction(keyCode);
        }
    }

    // PROCESS DOWN-KEYS
    public void keyPressed(int keyCode) {
        if (keyCode == leftSoftKey) {
            // Soft keys return early: they set no bit in pressedKeys and skip onKeyPressed.
            screen.onSoftKeyPressed(0xf000);
            return;
        }
        if (keyCode == rightSoftKey) {
            screen.onSoftKeyPressed(0xf001);
            return;
        }
        try {
            // The platform getGameAction throws IllegalArgumentException for an invalid key code;
            // the key then sets no bit but still reaches onKeyPressed.
            int i = getGameAction(keyCode);
            pressedKeys |= i;
        } catch (IllegalArgumentException _ex) {
        }
        screen.onKeyPressed(keyCode);
    }

    // PROCESS UP-KEYS
    public void keyReleased(int keyCode) {
        if (keyCode == leftSoftKey) {
            screen.onSoftKeyReleased(0xf000);
            return;
        }
        if (keyCode == rightSoftKey) {
            screen.onSoftKeyReleased(0xf001);
            return;
        }

        try {
            // As in keyPressed, an invalid key code adds no released bit but is still forwarded.
            int i = getGameAction(keyCode);
            releasedKeys |= i;
        } catch (IllegalArgumentException _ex) {
        }
        screen.onKeyReleased(keyCode);
    }

    public Canvas getCanvas() {
        return this;
    }

    // NOTIFY SCREEN THAT THE CANVAS WAS HIDDEN
    public void hideNotify() {
        // screen is null until setListener is called, and visibility events can arrive before
        // that; code 1 is sent on hide and 2 on show.
        if (screen != null)
            screen.onVisibilityChanged(1);
    }

    // NOTIFY SCREEN THAT THE CANVAS WAS SHOWN
    public void showNotify() {
        if (screen != null)
            screen.onVisibilityChanged(2);
    }

    public void clearKeys() {
        releasedKeys = 0;
        pressedKeys = 0;
    }

    public void setExtendedKeys(boolean flag) {
        extendedKeys = true;
    }

    public int getViewWidth() {
        return fixedSize ? fixedWidth : getWidth();
    }

    public int getViewHeight() {
        return fixedSize ? fixedHeight : getHeight();
    }

    public void forceBackBuffer() {
        // Setting the flag first makes initBuffers build an image even on a double-buffered
        // platform, sized to the current view and replacing the shared one.
        forceBuffer = true;
        initBuffers();
    }

    public int getSoftKeyHeight() {
        // Label font height plus a 4-pixel margin.
        return labelFont.getHeight() + 4;
    }

    public void setLeftLabel(String s) {
        leftLabel = s;
    }

    public void setRightLabel(String s) {
        rightLabel = s;
    }

    public void setLabelsHidden(boolean flag) {
        hideLabels = flag;
    }

}
