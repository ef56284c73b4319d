/*
 * Holds a segment from an origin toward a target as its fixed-point length and unit left normal,
 * recomputed whenever the target is set.
 */
package unnamed;

public class Vertex
{
    public int originX;
    public int originY;
    public int distance;
    public int normalX;
    public int normalY;

    public void setSegment(int ox, int oy, int tx, int ty)
    {
        originX = ox;
        originY = oy;
        setTarget(tx, ty);
    }

    public void copyFrom(Vertex other)
    {
        originX = other.originX;
        originY = other.originY;
        normalX = other.normalX;
        normalY = other.normalY;
        distance = other.distance;
    }

    public final void setTarget(int targetX, int targetY)
    {
        int dx = targetX - originX;
        int dy = targetY - originY;
        distance = FixedMath.lengthFixed(dx, dy);
        // A zero length is stored as 1 and the normal is taken from the raw zero delta, so
        // invLengthFixed is never called with a zero length.
        if (distance == 0) {
            distance = 1;
            normalX = -dy;
            normalY = dx;
        } else {
            int invLen = FixedMath.invLengthFixed(dx, dy);
            // Left normal (-dy, dx) scaled by 1/length; e.g. dx 1024, dy 0 gives length 1024,
            // invLen 1024 and normal (0, 1024).
            normalX = -FixedMath.mulFixed(dy, invLen); // left normal
            normalY =  FixedMath.mulFixed(dx, invLen);
        }
    }
}
