/*
 * Eight-slot name entry whose letters are chosen on a rotating wheel. The wheel is a polyline path
 * loaded from a resource; each charset letter sits at a fixed step along it, offset by the wheel
 * position, which eases toward destOffset on every paint. Buttons rotate the wheel or move the
 * cursor, and each accepted press writes the wheel's letter into the cursor slot, then blocks
 * further input until release or a short countdown. Entering the screen restores the previous
 * "HSLAST" name and leaving saves the edited name back, with underscores turned into spaces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreNameEntry implements Stage
{
    /**
     * '_' marks an empty slot; alignToLetter looks slot characters up here by lastIndexOf.
     */
    private static final String CHARSET = "_9876543210ZYXWVUTSRQPONMLKJIHGFEDCBA";
    private static final int CHARSET_LEN = CHARSET.length();

    private GameCanvas gameContext;

    /**
     * Path samples are in pixels; lengths holds each segment's length in fixed point, and
     * totalLength their sum.
     */
    private int[] pathX;
    private int[] pathY;
    private int[] lengths;
    private int totalLength;

    /**
     * These positions are fixed point with 10 fractional bits.
     */
    private int originX;
    private int originY;
    private int lineY;
    private int wheelX;
    private int wheelY;
    private TimedSprite hsArrow;
    private PhysicsBody point = new PhysicsBody();

    /**
     * offset is the drawn wheel position and destOffset its target, both in fixed path distance;
     * step is the distance between neighbouring letters.
     */
    private int offset;
    private int destOffset;
    private int step;

    private Font font;
    private Font smallFont;
    private int w;
    private int h;
    private char[] name;
    private int blink;
    /**
     * Cursor slot, kept in 0..7.
     */
    private int cur;
    /**
     * Set by an accepted press; cleared on release or when delay counts down.
     */
    private boolean handled = false;
    private TimedSprite upDownArrow;
    private TimedSprite leftArrow;
    private TimedSprite rightArrow;
    private TimedSprite downArrow;
    private int label;
    private boolean active;
    private int delay;

    public HighScoreNameEntry(int w, int h) {
        label = 10;
        this.w = w;
        this.h = h;
        // Every slot starts as '_', meaning blank.
        name = new char[8];
        for (int i = 0; i < name.length; i++) {
            name[i] = '_';
        }
    }

    public boolean start(GameCanvas parent) {
        gameContext = parent;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // fixed-point positions scaled from the screen size
        originX = 814 * parent.screenWidth;
        originY = 600 * parent.screenHeight;
        lineY = 736 * parent.screenHeight;
        wheelX = originX - 140 * 1024;
        wheelY = originY - 130 * 1024;

        // Multiplication binds before the shift, so these are plain pixel positions.
        int x = 747 * parent.screenWidth >> 10;
        int y = 563 * parent.screenHeight >> 10;
        cur = 0;

        // Sprites and the path are created only on the first start; a load failure leaves the path
        // and step unset.
        if (upDownArrow == null) {
            Image img = ImageCache.getImage("hsarrow");
            hsArrow = new TimedSprite(img, img.getWidth(), img.getHeight() / 3, 2);
            hsArrow.setAnchor(hsArrow.getWidth(), hsArrow.getHeight());
            hsArrow.setPosition2(x, y);

            try {
                loadPath("/cross/res/hs.bin");
                // The charset has 37 characters, so step is the path length split into 37 equal
                // gaps.
                step = totalLength / CHARSET_LEN;
            } catch (IOException ioe) {}

            img = ImageCache.getImage("arrowud");
            int w = img.getWidth();
            // The up/down image stacks four frames vertically; the up arrow is anchored
            // bottom-center and the down arrow top-center so they sit above and below a letter.
            int h = img.getHeight() / 4;
            upDownArrow = new TimedSprite(img, w, h, 5);
            upDownArrow.setFrameOrder(new int[] { 0, 1 });
            upDownArrow.setAnchor(w >> 1, h);
            downArrow = new TimedSprite(img, w, h, 5);
            downArrow.setFrameOrder(new int[] { 2, 3 });
            downArrow.setAnchor(w >> 1, 0);

            img = ImageCache.getImage("arrow");
            w = img.getWidth() / 4;
            h = img.getHeight();
            leftArrow = new TimedSprite(img, w, h, 5);
            leftArrow.setFrameOrder(new int[] { 0, 1 });
            leftArrow.setAnchor(w, h >> 1);
            rightArrow = new TimedSprite(img, w, h, 5);
            rightArrow.setFrameOrder(new int[] { 2, 3 });
            rightArrow.setAnchor(0, h >> 1);
        }

        return true;
    }

    private final void loadPath(String filename) throws IOException
    {
        InputStream in = getClass().getResourceAsStream(filename);
        if (in == null) {
            throw new IOException("file not found: " + filename);
        }
        // skip header
        in.read();
        in.read();
        in.read();
        DataInputStream data = new DataInputStream(in);
        data.readShort();
        data.readShort();
        data.readByte();
        int sampleCount = data.readByte();
        pathX = new int[sampleCount];
        pathY = new int[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            pathX[i] = data.readShort();
            pathY[i] = data.readShort();
        }
        data.close();
        lengths = new int[sampleCount - 1];
        for (int i = 0; i < sampleCount - 1; i++) {
            int dx = pathX[i + 1] - pathX[i];
            int dy = pathY[i + 1] - pathY[i];
            // Squared pixel length is raised to fixed before the root; e.g. dx 3, dy 4: 25 << 10 =
            // 25600, root 160, returned as 5120 (5.0).
            lengths[i] = FixedMath.sqrtFixed((dx * dx + dy * dy) << 10);
            totalLength += lengths[i];
        }
    }

    public void positionAlong(int distance, PhysicsBody body)
    {
        // Java's % keeps the sign, so negatives are brought back into [0, totalLength).
        distance %= totalLength;
        if (distance < 0)
            distance += totalLength;

        // find line segment with matching length
        int segment = 0;
        // Walks segments until the running sum reaches the distance, stopping at the last segment.
        int sum = lengths[0];
        while (sum < distance && segment < lengths.length - 1) {
            segment++;
            sum += lengths[segment];
        }

        // subtract from segment length
        distance = lengths[segment] - (sum - distance);
        int fraction = FixedMath.divFixed(distance, lengths[segment]);

        int x0 = pathX[segment];
        int y0 = pathY[segment];
        int x1 = pathX[segment + 1];
        int y1 = pathY[segment + 1];
        // Results are fixed point: the start pixel shifted up plus the pixel delta times the
        // fraction.
        body.x = (x0 << 10) + (x1 - x0) * fraction;
        body.y = (y0 << 10) + (y1 - y0) * fraction;
    }

    private char getLetter(int index) {
        index %= CHARSET_LEN;
        // Wraps negatives, e.g. -1 maps to index 36, 'A'.
        if (index < 0) index += CHARSET_LEN;
        return CHARSET.charAt(index);
    }

    public void paint(Graphics g)
    {
        TitleScreen.drawBackground(g);

        final int lineHeight = smallFont.getHeight();
        final int charWidth = smallFont.charWidth('W') + 1;

        g.setColor(0xffffffee);
        int MARGIN_LEFT = 10;
        int MARGIN_TOP = 5;
        int PADDING = 30;

        g.setFont(font);
        g.setColor(0xffffc600);
        g.drawString(ItemNames.getString(label), MARGIN_LEFT, MARGIN_TOP, Graphics.TOP | Graphics.LEFT);

        // Name row starts after one character width plus the left arrow; the left arrow shows only
        // when cur > 0, the right only when cur < 7.
        int x = charWidth + leftArrow.getWidth() + 4;
        int y = PADDING + lineHeight * 2;
        if (cur > 0) {
            leftArrow.setPosition2(x - (charWidth >> 1) - 2, y + (lineHeight >> 1) - 1);
            leftArrow.paint2(g);
        }
        if (cur < 7) {
            rightArrow.setPosition2(x + charWidth * 8 - 2, y + (lineHeight >> 1) - 1);
            rightArrow.paint2(g);
        }
        g.setFont(smallFont);
        for (int i = 0; i < 8; i++) {
            char c = name[i];
            int xx = x + charWidth * i;
            if (i == cur) {
                // blink cycles 10 down to 1 in update. The current letter shows only while blink
                // is below 5.
                if (blink < 5) {
                    g.drawChar(c, xx, y, Graphics.TOP | Graphics.HCENTER);
                }
                upDownArrow.setPosition2(xx, y - 2);
                downArrow.setPosition2(xx, y + lineHeight + 1);
                upDownArrow.paint2(g);
                downArrow.paint2(g);
            } else {
                g.drawChar(c, xx, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setFont(font);
        int dist = destOffset - offset;
        // Each paint closes a quarter of the gap, so the wheel eases in at the paint rate; a
        // positive gap under 4 units is never closed.
        offset += dist >> 2;
        for (int i = 0; i < CHARSET_LEN; i++) {
            char c = getLetter(i);
            // Letter i sits (i - 7) steps behind offset; once offset equals index * step, letter
            // index lands at 7 * step, so the chosen letter always rests at the same point on the
            // path.
            int pos = (offset % totalLength) - (i - 7) * step;
            positionAlong(pos, point);
            int color = 0x000875b9;
            // Letters at or below lineY get the darker base color.
            if (point.y >= lineY) {
                color = 0x00093c5b;
            }
            g.setColor(color);
            int dx = point.x + wheelX;
            int dy = point.y + wheelY;
            int x1 = dx >> 10;
            int y1 = dy >> 10;
            dx -= originX;
            dy -= originY;

            // Pixel distance from the origin brightens the letter: val = 255 - 3 * distance is
            // added to each channel of the base color, capped at 255; e.g. 20 px gives +195, and
            // letters beyond 85 px are not drawn.
            int dist2 = FixedMath.approxLength(dx, dy) >> 10;
            int val = Math.max(0, 255 - 3*dist2);
            if (val > 0) {
                color = (Math.min(255, g.getRedComponent() + val) << 16)
                            | (Math.min(255, g.getGreenComponent() + val) << 8)
                                | Math.min(255, g.getBlueComponent() + val);
                g.setColor(color);
                g.drawChar(c, x1, y1+5, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        g.setFont(Font.getDefaultFont());

        hsArrow.paint2(g);
    }

    public void update(int buttonCode)
    {
        if (!handled) {
            if (buttonCode == 2) { // next letter
                destOffset += step;
                handled = true;
            }
            if (buttonCode == 64) { // previous letter
                destOffset -= step;
                handled = true;
            }
            if (buttonCode == 256) {
                moveRight();
                handled = true;
            }
            if (buttonCode == 4) { // cursor left
                cur = Math.max(0, cur - 1);
                alignToLetter();
                handled = true;
            }
            if (buttonCode == 32) { // cursor right
                cur = Math.min(7, cur + 1);
                alignToLetter();
                handled = true;
            }
            // After any accepted press the letter under the wheel is stored in the cursor slot;
            // for cursor moves alignToLetter has just pointed destOffset at that slot's own
            // letter, so it is rewritten unchanged.
            if (handled) {
                delay = 4;
                int id = destOffset / step;
                char c = getLetter(id);
                name[cur] = c;
            }
        }
        // Releasing (code 0) re-enables input at once; a held button is accepted again after four
        // updates.
        if (buttonCode == 0 || --delay <= 0) {
            handled = false;
        }
        blink--;
        if (blink <= 0) blink = 10;
    }

    public void moveRight() {
        if (active) {
            // Ignored unless the screen is active.
            cur = Math.min(7, cur + 1);
            alignToLetter();
        }
    }

    public void stop() {}

    public void setActive(boolean active)
    {
        if (!active) { // leaving high score entry
            this.active = false;

            // Underscores become spaces, and count tallies the non-blank slots; an all-blank name
            // is saved as string 26 instead.
            int count = 0;
            for (int i = 0; i < name.length; i++) {
                if (name[i] == '_') {
                    name[i] = ' ';
                }
                if (name[i] != ' ') count++;
            }
            String highscore = (count > 0) ? new String(name) : ItemNames.getString(26);
            gameContext.setString("HSLAST", highscore);

            gameContext.saveSettings();
        } else { // entering high score
            String last = gameContext.getString("HSLAST");
            if (last != null) {
                // Copies the saved name slot by slot, spaces back to '_'; slots beyond its length
                // keep their current characters.
                for (int i = 0; i < last.length(); i++) {
                    char c = last.charAt(i);
                    if (c == ' ') c = '_';
                    name[i] = c;
                }
            }
            // Resetting offset makes the wheel spin from zero to the restored letter.
            offset = 0;
            alignToLetter();
            this.active = true;
        }
    }

    private void alignToLetter()
    {
        // A character not in the charset gives -1, so destOffset becomes -step and getLetter wraps
        // it to 'A'.
        int index = CHARSET.lastIndexOf(name[cur]);
        destOffset = index * step;
    }

    public int getStatus() {
        return 0;
    }
}
