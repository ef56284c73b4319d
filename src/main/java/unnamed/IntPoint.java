/*
 * Mutable integer x/y pair; ZERO is one shared instance whose fields stay writable.
 */
package unnamed;

public class IntPoint
{
    public int x;
    public int y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static final IntPoint ZERO = new IntPoint(0, 0);
}
