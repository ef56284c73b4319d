/*
 * Turns a tile map into one left-to-right chain of collision segments and resolves bodies against
 * it. The constructor gathers each column's tile corner points, sorts them and chains on those
 * whose x keeps rising. shiftPoints derives an offset copy with rejoined corners. collide and
 * heightAt find a segment by x through searchSegment. The point arrays are static, so each new
 * track overwrites the previous one's points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Track collision path built from the corner points of the tiles.
 * Two representations: primaryPoints (actual track) and secondaryPoints
 * (a copy shifted by a radius).
 * Handles collision detection and response for physics bodies.
 */
public class TrackPath extends Widget {
    private int pointCount;

    private static IntPoint[] scratch;
    private static Vertex[] primaryPoints;
    private static Vertex[] secondaryPoints;

    public TrackPath(int cols, int rows, int tileW, int tileH, byte[] grid, byte[][] segments, boolean highRes) {
        this.width = cols * tileW;
        this.height = rows * tileH;
        if (scratch == null) {
            scratch = new IntPoint[40];
            for (int i = 0; i < scratch.length; i++) {
                scratch[i] = new IntPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        int k = scratch.length;
        // With highRes each coordinate is shifted left 10 bits, so one pixel becomes 1024 units.
        int shift = highRes ? 10 : 0;

        if (primaryPoints == null) {
            primaryPoints = new Vertex[528];
            secondaryPoints = new Vertex[528];
            for (int i = 0; i < primaryPoints.length; i++) {
                primaryPoints[i] = new Vertex();
                secondaryPoints[i] = new Vertex();
            }
        }

        pointCount = 0;
        // The first segment starts one tile left of the map, and while prevY is still 0 it takes
        // the first kept point's height, so the path begins flat.
        int prevX = -tileW;
        int prevY = 0;

        for (int col = 0; col < cols; col++) {
            int originX = col * tileW;
            int vertexCount = 0;

            // Collect all corner points from tiles in this column
            for (int row = 0; row < rows; row++) {
                // Grid value 0 is an empty tile; value v uses segments[v - 1], x,y byte pairs
                // relative to the tile's top-left corner.
                int tileIdx = grid[row * cols + col] - 1;
                if (tileIdx < 0) {
                    continue;
                }
                byte[] corners = segments[tileIdx];
                int cornerLen = corners.length;
                int originY = row * tileH;
                for (int ci = 0; ci < cornerLen; ci += 2) {
                    scratch[vertexCount].x = originX + corners[ci];
                    scratch[vertexCount].y = originY + corners[ci + 1];
                    vertexCount++;
                }
            }

            sortByXY(scratch, vertexCount);

            // Extract left-to-right envelope (monotonically increasing x)
            int maxX = Integer.MIN_VALUE;
            for (int i = 0; i < vertexCount; i++) {
                IntPoint pt = scratch[i];
                // Within a column a point is kept only if its x exceeds every earlier one, so of
                // equal x the smallest y wins: sorted (8,5), (8,20), (16,12) keeps (8,5) and
                // (16,12).
                if (pt.x > maxX) {
                    maxX = pt.x;
                    if (prevY == 0) {
                        prevY = pt.y;
                    }
                    primaryPoints[pointCount].setSegment(
                        prevX << shift, prevY << shift,
                        pt.x << shift, pt.y << shift);
                    prevX = pt.x;
                    prevY = pt.y;
                    pointCount++;
                }
            }
        }

        // Extend the last vertex past the end of the track
        primaryPoints[pointCount - 1].originX += (tileW << shift) << 1;
        // Together with moving the last point two tiles further right, this re-aims the previous
        // segment at the moved point; both need at least two points.
        primaryPoints[pointCount - 2].setTarget(
            primaryPoints[pointCount - 1].originX, primaryPoints[pointCount - 1].originY);

        // Clearing the static array lets System.gc reclaim it; the null check above rebuilds it
        // next time.
        scratch = null;
        System.gc();
    }

    /** Sort by X (primary) and Y (secondary) */
    private void sortByXY(IntPoint[] pts, int count) {
        // Sort by X
        for (int i = count - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (pts[i].x < pts[j].x) {
                    IntPoint tmp = pts[i];
                    pts[i] = pts[j];
                    pts[j] = tmp;
                }
            }
        }
        // Sort by Y among equal X
        for (int i = count - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (pts[i].x == pts[j].x && pts[i].y < pts[j].y) {
                    IntPoint tmp = pts[i];
                    pts[i] = pts[j];
                    pts[j] = tmp;
                }
            }
        }
    }

    /**
     * Build the shifted copy of the collision vertices.
     * Each vertex is moved by 'radius' fixed-point units along the segment's (dx, dy) vector.
     */
    public void shiftPoints(int radius) {
        // Each secondary point starts as a copy of the primary one, its origin moved by -radius
        // times (normalX, normalY) through FixedMath.mulFixed.
        int count = pointCount;
        for (int i = 0; i < count; i++) {
            Vertex inner = secondaryPoints[i];
            inner.copyFrom(primaryPoints[i]);
            int shiftX = FixedMath.mulFixed(radius, inner.normalX);
            int shiftY = FixedMath.mulFixed(radius, inner.normalY);
            inner.originX -= shiftX;
            inner.originY -= shiftY;
        }
        // Join adjacent segments at corners
        for (int i = count - 2; i > 0; i--) {
            // The loop runs downward, so next has already been moved when center is aimed at it;
            // the first and last points keep their plain offset.
            Vertex center = secondaryPoints[i];
            Vertex prev = secondaryPoints[i - 1];
            Vertex next = secondaryPoints[i + 1];
            blend(center, prev);
            center.setTarget(next.originX, next.originY);
        }
    }

    /** Move center to the intersection of the lines through both segments */
    public final boolean blend(Vertex center, Vertex prev) {
        // Slopes are -normalX / normalY; a zero normalY is a vertical line, so false is returned
        // and center stays put.
        int dy1 = prev.normalY;
        int dx1 = -prev.normalX;
        int dy2 = center.normalY;
        int dx2 = -center.normalX;
        if (dy1 == 0) {
            return false;
        }
        if (dy2 == 0) {
            return false;
        }
        int slope1 = FixedMath.divFixed(dx1, dy1);
        int slope2 = FixedMath.divFixed(dx2, dy2);
        // Parallel lines never cross, so center moves halfway toward prev's origin instead.
        if (slope1 == slope2) {
            center.originX += prev.originX - center.originX >> 1;
            center.originY += prev.originY - center.originY >> 1;
            return true;
        }
        // With lines y = slope*x + intercept, x = (intercept2 - intercept1) / (slope1 - slope2).
        // Example: prev on y = 0 and center with slope 1 through (2, 1) give intercept2 = -1 and x
        // = 1, so center moves to (1, 0).
        int intercept1 = prev.originY - FixedMath.mulFixed(prev.originX, slope1);
        int numer = center.originY - FixedMath.mulFixed(center.originX, slope2) - intercept1;
        int denom = slope1 - slope2;
        int x = FixedMath.divFixed(numer, denom);
        int y = FixedMath.mulFixed(slope1, x) + intercept1;
        center.originX = x;
        center.originY = y;
        return true;
    }

    /**
     * Collide a physics body against track vertices.
     * Returns penetration depth, 0 for no collision.
     * On collision, writes edge normal to 'normal' param.
     *
     * @param normal     output: edge normal vector of the segment hit
     * @param dampShift  right shift applied to the movement along the normal
     * @param pushScale  fixed-point scale of the push-out (1024 = full)
     */
    public final int collide(PhysicsBody body, IntPoint normal, int dampShift, int pushScale) {
        Vertex[] points = body.kind != 0 && secondaryPoints != null ? secondaryPoints : primaryPoints;
        long result;
        int startX, endX;
        // The scan spans the x range swept since the previous position, 1024 units further back
        // and 2048 further ahead.
        if (body.x < body.prevX) {
            startX = body.x - 1024;
            endX = body.prevX + 2048;
        } else {
            startX = body.prevX - 1024;
            endX = body.x + 2048;
        }
        int segIdx = searchSegment(points, startX, 0);
        if (segIdx < 0) {
            segIdx = 0;
        }
        if (segIdx > points.length - 2) {
            segIdx = points.length - 2;
        }
        Vertex curr = points[segIdx];
        long slope = -curr.normalX;
        long intercept = curr.normalY;
        if (intercept == 0L) {
            result = curr.originY;
        } else {
            // Extends the line of the segment found at startX to body.x; if its y exceeds body.y
            // the body counts as clear and 0 is returned at once.
            result = curr.originY + slope * (body.x - curr.originX) / intercept;
        }
        if (result > body.y) {
            return 0;
        }

        long minAbsDist = Integer.MAX_VALUE;
        Vertex hitSeg = null;
        int hitSegIdx = 0;
        long maxKillDepth = Integer.MIN_VALUE;
        int limit = pointCount - 1;
        long currX;

        do {
            Vertex v = points[segIdx];
            long segLen = v.distance;
            currX = v.originX;
            long currY = v.originY;
            long relX = body.x - currX;
            long relY = body.y - currY;
            long nx = v.normalX;
            long ny = v.normalY;
            // Projection onto the running direction (normalY, -normalX). At or below 0 the start
            // point is nearest, and at or past distance the next point is. Otherwise the
            // perpendicular along (normalX, normalY) is used. All are compared as squared lengths,
            // with later ties winning.
            long normalComp = relX * ny + relY * -nx >> 10;
            long absDist;
            if (normalComp <= 0L) {
                absDist = relX * relX + relY * relY >> 10;
            } else if (normalComp >= segLen) {
                absDist = FixedMath.lengthSquaredFixed(body.x - points[segIdx + 1].originX, body.y - points[segIdx + 1].originY);
            } else {
                long perp = relX * nx + relY * ny >> 10;
                absDist = perp * perp >> 10;
            }
            if (absDist <= minAbsDist) {
                minAbsDist = absDist;
                hitSeg = v;
                hitSegIdx = segIdx;
            }
            // Largest start y among scanned points, so a body on the negative side of the nearest
            // segment counts only if its y is at least 1024 units greater.
            if (currY > maxKillDepth) {
                maxKillDepth = currY;
            }
            segIdx++;
        } while (currX <= endX && segIdx < limit);

        if (hitSeg == null) {
            return 0;
        }

        long segLen = hitSeg.distance;
        long segX = hitSeg.originX;
        long segY = hitSeg.originY;
        long relX = body.x - segX;
        long relY = body.y - segY;
        long nx = hitSeg.normalX;
        long ny = hitSeg.normalY;
        long perpDist = relX * nx + relY * ny >> 10;
        if (perpDist < 0L && body.y - maxKillDepth < 1024L) {
            return 0;
        }

        long normalComp = relX * ny + relY * -nx >> 10;
        // Beyond an end the body snaps onto that end point. Inside the segment it is pushed back
        // by perpDist along (normalX, normalY), scaled by pushScale / 1024 (512 halves it), and
        // only here is the returned depth scaled.
        if (normalComp <= 0L) {
            body.x = hitSeg.originX;
            body.y = hitSeg.originY;
        } else if (normalComp >= segLen) {
            body.x = points[hitSegIdx + 1].originX;
            body.y = points[hitSegIdx + 1].originY;
        } else {
            if (pushScale != 1024) {
                perpDist = perpDist * pushScale >> 10;
            }
            body.x = (int) (body.x - (nx * perpDist >> 10));
            body.y = (int) (body.y - (ny * perpDist >> 10));
        }

        normal.x = hitSeg.normalY;
        normal.y = -hitSeg.normalX;

        int pdx = body.x - body.prevX;
        int pdy = body.y - body.prevY;
        // The output vector is (normalY, -normalX). The motion since prevX/prevY is projected onto
        // it, shifted right by dampShift, multiplied by perpDist and taken off the position.
        int dp = (int) ((normal.x * pdx + normal.y * pdy >> 10 >> dampShift) * perpDist) >> 10;
        body.x -= normal.x * dp >> 10;
        body.y -= normal.y * dp >> 10;
        return (int) perpDist;
    }

    /** Binary search for segment index containing x position */
    private final int searchSegment(Vertex[] points, int x, int lo) {
        // Bisects [lo, pointCount - 2] and returns mid once x lies in [points[mid].originX,
        // points[mid + 1].originX), else the last mid when lo meets hi. Example: origins 0, 100,
        // 200, 300 with x = 150 return 1 on the first probe.
        int hi = pointCount - 2;
        while (true) {
            int mid = (hi + lo) >> 1;
            int ptX = points[mid].originX;
            int nextX = points[mid + 1].originX;
            if (x < ptX) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
            if (x >= ptX && x < nextX) {
                return mid;
            }
            if (lo >= hi) {
                return mid;
            }
        }
    }

    /** Y position at given X on primary/secondary path (fixed-point) */
    public final int heightAt(int x, boolean outer) {
        Vertex[] points = outer ? secondaryPoints : primaryPoints;
        int segIdx = searchSegment(points, x, 0);
        if (segIdx < 0) {
            segIdx = 0;
        }
        if (segIdx > pointCount - 2) {
            segIdx = pointCount - 2;
        }
        Vertex v = points[segIdx];
        int intercept = -v.normalX;
        int slope = v.normalY;
        if (slope == 0) {
            return v.originY;
        }
        return v.originY + intercept * (x - v.originX) / slope;
    }

    // Nothing to draw
    public final void paint2(Graphics g) {
    }
}
