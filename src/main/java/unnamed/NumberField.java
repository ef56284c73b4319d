/*
 * Draws a number as a row of digit frames cut from an image eleven cells wide. setValue splits the
 * value into stored digits, and paint2 draws them from the most significant digit, moving one cell
 * right each time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberField extends TiledSprite {
    private boolean zeroPadded;
    private int value;
    private int digitCount;
    private int[] digits;
    /**
     * Indexed by digitCount in setValue, so digitCount may be at most 8.
     */
    private static final int[] powersOfTen;
    static {
        powersOfTen = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
    }
    
    public NumberField(final Image image, final int digitCount, final boolean zeroPadded) {
        super(image, image.getWidth() / 11, image.getHeight());
        this.zeroPadded = zeroPadded;
        this.digitCount = digitCount;
        digits = new int[digitCount];
    }
    
    public void setValue(final int value) {
        this.value = value;
        // Clamps to the largest number that fits: with 3 digits, 1234 shows as 999. digits[0]
        // holds the least significant digit.
        int x = Math.min(NumberField.powersOfTen[digitCount] - 1, value);
        for (int i = digitCount - 1; i >= 0; --i) {
            final int digit = x / NumberField.powersOfTen[i];
            x -= digit * NumberField.powersOfTen[i];
            digits[i] = digit;
        }
    }
    
    public final int getValue() {
        return value;
    }
    
    public void paint2(final Graphics g) {
        final int x = getX();
        final int y = getY();
        int tx = x;
        // Leading zeros are drawn only when zeroPadded is false; when true they stay blank until
        // the first non-zero digit. For 42 in four cells the frames are 0, 0, 5, 3 with zeroPadded
        // true and 1, 1, 5, 3 with it false.
        boolean tz = !zeroPadded;
        for (int i = digitCount - 1; i >= 0; --i) {
            int digit = digits[i];
            // Frame 0 is blank; digit frames start at 1.
            if (digit > 0 || tz) {
                ++digit;
                tz = true;
            }
            setFrame(digit);
            super.paint2(g);
            tx += super.cellWidth;
            setPosition(tx, y);
        }
        setPosition(x, y);
    }
}
