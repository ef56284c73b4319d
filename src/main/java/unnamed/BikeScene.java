/*
 * Simulates a ten-point body with Verlet integration in fixed point, where 1024 is one pixel, and
 * hangs four display parts off pairs of its points. start builds the points from INITIAL_POINTS
 * and measures each link's rest length. update integrates every point, averages the centroid and
 * drives any active pose. solveConstraints hands points to the RaceScreen listener for collisions,
 * then enforces the angle rows in jointData and the length rows in linkData. reset and setState
 * switch shared table entries between points 8 and 9 pinned onto points 3 and 5 and those points
 * posed from POSE_TABLE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BikeScene extends Widget {

    /**
     * Added to each point's vertical force in update, in 1024-per-pixel units, before the damping
     * scale.
     */
    private int gravity;
    /**
     * Multiplier in 1024 units on the per-step force terms; start sets 2560, so each force counts
     * 2.5 times.
     */
    private int damping;
    /**
     * Lower bound on every point's x after integration; start sets it to 0.
     */
    private int floorX;
    private int maxY;
    private int minY;
    private int gridSize;

    /**
     * Average position of the points whose state is nonzero, recomputed by each update, which
     * first saves the previous average in prevX/prevY.
     */
    public PhysicsBody centroid;
    /**
     * Indexed the same way as INITIAL_POINTS, linkData, jointData and WHEEL_INDEX.
     */
    public PhysicsBody[] joints;

    public PhysicsBody rearHub;
    public PhysicsBody frontHub;
    public PhysicsBody seatHub;
    public PhysicsBody pedalHub;
    public PhysicsBody forkBase;
    public PhysicsBody handleLeft;
    public PhysicsBody handleRight;
    public PhysicsBody crankHub;
    public PhysicsBody wheelTop;
    public PhysicsBody rearFrame;
    public PhysicsBody frontFrame;
    // The names the race uses: frontHub and rearHub are the two wheels (joints 0 and 1), seat
    // carries the head sprite, the rider crashes when seat, head, knee, ankle or elbow touches
    // the ground, root and camera are the centroid, and smoke leaves from the back of the bike
    // (exhaustBase toward exhaustTip).
    public PhysicsBody seat, head, knee, ankle, elbow, root, camera, exhaustBase, exhaustTip;

    /**
     * Rows of three: x and y in pixels, shifted left by 10 at start, and the point's hitCount,
     * which sets that point's share of every link correction.
     */
    public static final int[] INITIAL_POINTS = {
            11,  48,  512,
            50,  50,  512,
            30,  20,  1024,
            30,  46,  512,
            16,  19,  1800,
            41,  27,  1600,
            25,  26,  800,
            34,  12,  1024,
            30,  46,  512,
            41,  27,  512,
    };

    /**
     * Active pose, -1 when none; each pose from 0 to 3 owns five POSE_TABLE rows, and 4 is
     * accepted by setState but never animated.
     */
    public int pose;
    /**
     * Set to pose + 4 when a pose animation has played forward and back.
     */
    public int cycleIndex;
    /**
     * +1 while a pose plays forward, negative while it plays back, 0 after reset; stepCount moves
     * by it each update.
     */
    private int holdFrames;
    /**
     * Frames into the current pose; row choice clamps it to 4, so the fifth row is held until the
     * limit.
     */
    private int stepCount;

    /**
     * Points moved by poses, in the order of the x,y pairs in each POSE_TABLE row.
     */
    private static final int[] WHEEL_INDEX = {8, 6, 7, 9};
    /**
     * Per pose, the stepCount at which playback turns back.
     */
    private static final int[] WHEEL_LIMIT = {8, 10, 12, 14};

    /**
     * Row pose * 5 + step holds four x,y targets for the WHEEL_INDEX points; the constructor turns
     * every value into fixed point relative to the first initial point.
     */
    private static final int[][] POSE_TABLE = {
            {30, 46, 25, 25, 33, 12, 42, 20},
            {30, 46, 25, 24, 32, 11, 42, 12},
            {30, 46, 25, 23, 31, 10, 39, 4},
            {30, 46, 25, 23, 29, 9, 34, 0},
            {30, 46, 26, 22, 27, 9, 27, -2},
            {30, 46, 25, 26, 34, 12, 41, 27},
            {36, 39, 24, 21, 27, 9, 40, 16},
            {39, 34, 22, 22, 16, 10, 28, 0},
            {41, 30, 21, 24, 10, 14, 6, 0},
            {42, 27, 21, 25, 5, 24, -11, 22},
            {30, 46, 25, 26, 34, 12, 41, 27},
            {35, 33, 24, 13, 40, 10, 41, 27},
            {39, 25, 26, 10, 43, 11, 41, 27},
            {48, 24, 27, 18, 41, 9, 41, 27},
            {56, 23, 33, 25, 39, 10, 41, 27},
            {30, 46, 25, 26, 34, 12, 41, 27},
            {13, 29, 23, 9, 36, 11, 41, 27},
            {6, 10, 27, 2, 37, 11, 41, 27},
            {8, -5, 30, -1, 38, 11, 41, 27},
            {32, -22, 33, -2, 38, 11, 41, 27},
    };

    /**
     * Shared scratch row of eight ints that applyPose fills through placeAlong.
     */
    private static int[] tmpBuffer;

    /**
     * Points handed to listener.onCollision; reset clears 6, 8 and 9 and setState sets them again.
     */
    private final boolean[] enabledJoints = {true, true, true, true, false, false, false, true, false, false};

    /**
     * Rows of five: from point, to point, stiffness (512 or 1024), mode, rest length. Mode 1024 is
     * a rigid link, -1024 makes the from point copy the to point, 0 switches the row off, and any
     * other value is a spring that also damps relative speed by mode/1024. start fills the rest
     * length from the initial distance.
     */
    public final int[] linkData = {
            0, 4, 512, 90, 0,
            0, 2, 512, 90, 0,
            0, 3, 1024, 1024, 0,
            1, 2, 512, 90, 0,
            1, 5, 512, 180, 0,
            1, 3, 1024, 1024, 0,
            2, 3, 1024, 1024, 0,
            2, 4, 1024, 1024, 0,
            3, 4, 1024, 1024, 0,
            2, 5, 1024, 1024, 0,
            3, 5, 1024, 1024, 0,
            3, 6, 1024, 1024, 0,
            6, 7, 1024, 1024, 0,
            5, 6, 1024, 90, 0,
            5, 0, 1024, 1024, 0,
            0, 1, 512, 1024, 0,
            8, 3, 1024, -1024, 0,
            9, 5, 1024, -1024, 0,
            7, 5, 512, 90, 0,
            7, 8, 512, 1024, 0,
    };

    /**
     * Rows of five: points a, b, c, a limit and an enable flag. An enabled row keeps a at least
     * limit on the normal side of the line from b to c; the last row's -12000 lets a sit about
     * 11.7 pixels past it.
     */
    public final int[] jointData = {
            2, 4, 0, 0, 1024,
            5, 3, 1, 0, 1024,
            4, 3, 2, 0, 1024,
            3, 2, 0, 0, 1024,
            3, 5, 6, 0, 1024,
            4, 5, 6, -12000, 1024,
    };

    /**
     * Triangle fill colors; remapColors swaps each for the REPLACE_COLORS entry at the same index
     * when rider is set.
     */
    public static final int[] MODE_COLORS = {
            0xBBCCDD, 0x336699, 0x2E2C25, 0x0C338B,
            0xB8CED6, 0x882222,
    };

    public static final int[] REPLACE_COLORS = {
            0xADC3C8, 0xB0CFD5, 0x8B9FA3,
            0xB0CFD5, 0x9CB8BE, 0x9CB8BE,
    };

    /**
     * Outline points as x,y pairs in pixels, rotated in place by the constructor and then placed
     * by a mesh along a pair of points.
     */
    public final int[] frontTable = {
            0, 7, 12, 6, 22, 9, 33, 6,
            36, 3, 37, 7, 45, 7, 53, 11,
            45, 9, 38, 11, 33, 15, 28, 23,
            22, 22, 19, 14, 10, 9, 10, 12,
    };

    public final int[] rearTable = {
            25, 11, 27, 11, 33, 18, 40, 19,
            40, 21, 32, 20, 24, 13,
    };

    public final int[] leftTable = {
            25, 12, 28, 12, 29, 14, 27, 26,
            23, 25,
    };

    public final int[] rightTable = {
            24, 24, 27, 24, 32, 33, 26, 44,
            28, 46, 23, 45, 28, 33, 23, 26,
    };

    public final int[] forkTable = {
            19, 14, 9, 12,
    };

    /**
     * Triangles as three vertex indices into frontTable plus a fill color.
     */
    public final int[] frontTrack = {
            0, 1, 2, MODE_COLORS[1],
            0, 2, 14, MODE_COLORS[1],
            2, 13, 14, MODE_COLORS[1],
            2, 3, 13, MODE_COLORS[1],
            5, 6, 9, MODE_COLORS[1],
            6, 8, 9, MODE_COLORS[1],
            6, 7, 8, MODE_COLORS[1],
            5, 9, 10, MODE_COLORS[1],
            3, 4, 5, MODE_COLORS[0],
            3, 5, 13, MODE_COLORS[0],
            5, 10, 13, MODE_COLORS[0],
            10, 11, 12, MODE_COLORS[2],
            10, 12, 13, MODE_COLORS[2],
            13, 15, 14, MODE_COLORS[2],
    };

    public final int[] seatTrack = {
            0, 1, 6, MODE_COLORS[3],
            1, 2, 5, MODE_COLORS[3],
            1, 5, 6, MODE_COLORS[3],
            2, 3, 5, MODE_COLORS[3],
            3, 4, 5, MODE_COLORS[3],
    };

    public final int[] chainTrack = {
            0, 1, 2, MODE_COLORS[4],
            2, 3, 4, MODE_COLORS[4],
            0, 2, 4, MODE_COLORS[4],
    };

    public final int[] pedalTrack = {
            0, 1, 7, MODE_COLORS[3],
            1, 2, 7, MODE_COLORS[3],
            2, 6, 7, MODE_COLORS[3],
            2, 3, 6, MODE_COLORS[3],
            3, 5, 6, MODE_COLORS[3],
            3, 4, 5, MODE_COLORS[3],
    };

    /**
     * False until the first start builds points and parts; later starts only put points back.
     */
    private boolean initialized;
    /**
     * Stops registerSprites from adding the parts to a panel more than once.
     */
    public boolean addedToScene;

    public Widget frontPart;
    public Widget rearPart;
    public Widget seatPart;
    public Widget pedalPart;

    public boolean rider;
    public RaceScreen listener;

    private static boolean tablesReady;

    private boolean useBikeFile;

    /**
     * Outline tables are per instance, so each instance rotates its own, but POSE_TABLE is static,
     * so its conversion below runs for the first instance only.
     */
    public BikeScene(boolean rider, boolean useBikeFile) {
        rotateArray(frontTable, -12, 4, -350, 962);
        rotateArray(forkTable, -12, 4, -256, 989);
        rotateArray(rearTable, -25, -10, -512, 886);
        // With sin -1024 and cos 0, (x, y) becomes (y, -x): leftTable's first pair (25, 12) shifts
        // to (-1, 3) and ends at (3, 1).
        rotateArray(leftTable, -26, -9, -1024, 0);
        rotateArray(rightTable, -25, -25, -1014, 142);
        this.rider = rider;
        this.useBikeFile = useBikeFile;
        if (rider) {
            remapColors(frontTrack);
            remapColors(chainTrack);
            remapColors(seatTrack);
            remapColors(pedalTrack);
        }

        // Pose coordinates become fixed point, relative to the first initial point
        if (!tablesReady) {
            tmpBuffer = new int[POSE_TABLE[0].length];
            int idx = 0;
            int rows = POSE_TABLE.length;
            for (int row = 0; row < rows; row++) {
                int pairs = POSE_TABLE[row].length >> 1;
                int col = 0;
                int pair = 0;
                while (pair < pairs) {
                    // Example: the first row's first pair (30, 46) becomes (19 << 10, -2 << 10),
                    // that is (19456, -2048).
                    POSE_TABLE[row][col] -= INITIAL_POINTS[0];
                    POSE_TABLE[row][col] <<= 10;
                    POSE_TABLE[row][col + 1] -= INITIAL_POINTS[1];
                    POSE_TABLE[row][col + 1] <<= 10;
                    pair++;
                    col += 2;
                }
            }
            tablesReady = true;
        }
    }

    /**
     * Values above 256 are colors, since vertex indices stay below 16; a color with no match in
     * MODE_COLORS is left unchanged.
     */
    private void remapColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] > 256) {
                for (int k = 0; k < 6; k++) {
                    if (colors[i] == MODE_COLORS[k]) {
                        colors[i] = REPLACE_COLORS[k];
                    }
                }
            }
        }
    }

    /**
     * The parts are built by start, so this needs start to have run.
     */
    public void setVisible(boolean visible) {
        frontPart.setVisible(visible);
        seatPart.setVisible(visible);
        pedalPart.setVisible(visible);
        rearPart.setVisible(visible);
        super.setVisible(visible);
    }

    public final PhysicsBody getPoint(int index) {
        return joints[index];
    }

    /**
     * The second argument is not read. Later calls keep the gravity, grid size and listener from
     * the first call and only move points back to INITIAL_POINTS with zero velocity.
     */
    public void start(int gravityValue, int unused, int gridSizeValue, Panel panel, RaceScreen listener) {
        // On the first call the named points are still null, so reset leaves point states as
        // PhysicsBody set them.
        reset();
        if (!initialized) {
            floorX = 0;
            maxY = Integer.MIN_VALUE;
            minY = Integer.MAX_VALUE;
            gridSize = gridSizeValue;
            this.gravity = gravityValue;
            this.listener = listener;

            damping = 2560;

            int offset = 0;
            int count = INITIAL_POINTS.length / 3;
            joints = new PhysicsBody[count];
            int index = 0;
            while (index < count) {
                PhysicsBody point = new PhysicsBody(1, INITIAL_POINTS[offset] << 10, INITIAL_POINTS[offset + 1] << 10, 0);
                point.hitCount = INITIAL_POINTS[offset + 2];
                if (index == 0) point.kind = 0x2400;
                if (index == 1) point.kind = 0x2400;
                joints[index] = point;
                index++;
                offset += 3;
            }

            centroid = new PhysicsBody();

            int linkOffset = 0;
            int linkCount = linkData.length / 5;
            int linkIdx = 0;
            while (linkIdx < linkCount) {
                PhysicsBody from = joints[linkData[linkOffset]];
                PhysicsBody to = joints[linkData[linkOffset + 1]];
                // Example: link 15 joins (11, 48) and (50, 50), so its rest length is about 39
                // pixels in fixed point.
                int restLen = FixedMath.lengthFixed(to.x - from.x, to.y - from.y);
                linkData[linkOffset + 4] = restLen;
                linkIdx++;
                linkOffset += 5;
            }

            seatHub = joints[0];
            frontHub = joints[0];
            forkBase = joints[2];
            rearHub = joints[1];
            pedalHub = joints[5];
            handleLeft = joints[7];
            handleRight = joints[8];
            crankHub = joints[6];
            wheelTop = joints[9];
            // rearFrame and frontFrame are the same objects as exhaustBase and pedalHub.
            rearFrame = joints[4];
            frontFrame = joints[5];
            seat = joints[7];
            head = joints[2];
            knee = joints[6];
            ankle = joints[8];
            elbow = joints[9];
            root = camera = centroid;
            exhaustBase = joints[4];
            exhaustTip = joints[5];

            // One integration step also fills centroid before the parts are created.
            update();

            frontPart = new TriangleMesh(frontTable, frontTrack, rearFrame, frontFrame);
            rearPart = new TriangleMesh(leftTable, chainTrack, joints[7], joints[6]);
            seatPart = new TriangleMesh(rearTable, seatTrack, joints[7], joints[9]);
            pedalPart = new TriangleMesh(rightTable, pedalTrack, joints[6], joints[8]);
            // Unless both rider and useBikeFile are set, the front mesh is replaced by a tile
            // layer from bike.bin, which gets 1 when rider is set and 0 otherwise.
            if (!rider || !useBikeFile) {
                frontPart = new TileLayer("/cross/res/bike.bin", 48, 22, rider ? 1 : 0, rearFrame, frontFrame);
            }
            frontPart.setPosition(0, -10000);
            rearPart.setPosition(0, -10000);
            seatPart.setPosition(0, -10000);
            pedalPart.setPosition(0, -10000);
            registerSprites(panel);

            initialized = true;
        } else {
            int offset = 0;
            int count = INITIAL_POINTS.length / 3;
            int index = 0;
            while (index < count) {
                PhysicsBody point = joints[index];
                // Setting prevX/prevY equal to x/y clears the step velocity as well as the
                // velocity fields.
                point.x = INITIAL_POINTS[offset] << 10;
                point.y = INITIAL_POINTS[offset + 1] << 10;
                point.prevX = point.x;
                point.prevY = point.y;
                point.velocityX = 0;
                point.velocityY = 0;
                index++;
                offset += 3;
            }
            registerSprites(panel);
        }
    }

    private void registerSprites(Panel panel) {
        if (!addedToScene) {
            panel.add(seatPart);
            panel.add(pedalPart);
            panel.add(rearPart);
            panel.add(frontPart);
            addedToScene = true;
        }
    }

    /**
     * Moving prevX/prevY by the same amount keeps each point's step velocity, x - prevX,
     * unchanged.
     */
    public void shift(int dx, int dy) {
        int length = joints.length;
        for (int idx = 0; idx < length; idx++) {
            PhysicsBody joint = joints[idx];
            joint.x += dx;
            joint.y += dy;
            joint.prevX += dx;
            joint.prevY += dy;
        }
    }

    /**
     * Overwrites the rest length of link 13 (points 5 and 6), so the link pulls those points
     * toward the new distance, and the value start measured is lost.
     */
    public void setLean(int lean) {
        linkData[69] = lean;
    }

    /**
     * Each pair is shifted by (dx, dy) first and then rotated, with sin and cos in 1024 units.
     */
    private static final void rotateArray(int[] points, int dx, int dy, int sin, int cos) {
        int length = points.length;
        for (int idx = 0; idx < length; idx += 2) {
            int x = points[idx] + dx;
            int y = points[idx + 1] + dy;
            points[idx] = x * cos - y * sin >> 10;
            points[idx + 1] = x * sin + y * cos >> 10;
        }
    }

    /**
     * dst needs at least src.length entries. Table x runs along from-to and the origin lands on
     * from: if to is straight below from, cosA is 0 and sinA near 1024, so table point (1024, 0)
     * lands one pixel below from.
     */
    public static final void placeAlong(int[] src, int[] dst, PhysicsBody from, PhysicsBody to) {
        System.arraycopy(src, 0, dst, 0, src.length);
        int originX = from.x;
        int originY = from.y;
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        int inv = FixedMath.invApproxLength(dx, dy);
        int cosA = dx * inv >> 10;
        int sinA = dy * inv >> 10;
        int length = src.length;
        for (int idx = 0; idx < length; idx += 2) {
            int x = dst[idx];
            int y = dst[idx + 1];
            dst[idx] = (x * cosA - y * sinA >> 10) + originX;
            dst[idx + 1] = (x * sinA + y * cosA >> 10) + originY;
        }
    }

    /**
     * Verlet step: each point keeps its last motion x - prevX and adds its force times damping.
     * Example: hitCount 512, velocityY 2048 and gravity 0 give frame 1024, so y moves 2560, which
     * is 2.5 pixels, beyond its carried motion.
     */
    public void update() {
        int length = joints.length;
        centroid.prevX = centroid.x;
        centroid.prevY = centroid.y;
        centroid.x = 0;
        centroid.y = 0;
        int count = 0;
        for (int idx = 0; idx < length; idx++) {
            PhysicsBody joint = joints[idx];
            joint.rotation = joint.velocityX * joint.hitCount >> 10;
            joint.frame = (joint.velocityY * joint.hitCount >> 10) + gravity;
            int oldX = joint.x;
            int oldY = joint.y;
            joint.x += joint.x - joint.prevX + (joint.rotation * damping >> 10);
            joint.y += joint.y - joint.prevY + (joint.frame * damping >> 10);
            joint.prevX = oldX;
            joint.prevY = oldY;
            // Only x is bounded here.
            if (joint.x < floorX) joint.x = floorX;
            if (joint.state != 0) {
                centroid.x += joint.x;
                centroid.y += joint.y;
                count++;
            }
        }
        // setState drops points 6 to 9 from this average, and reset adds them back.
        centroid.x /= count;
        centroid.y /= count;
        // Pose targets are applied after integration, so posed points end the step moved halfway
        // toward their targets.
        applyPose();
    }

    /**
     * Collisions run first, then angle rows, then length rows, so links have the last say on
     * positions in each call; listener must have been set by start.
     */
    public void solveConstraints() {
        int length = joints.length;
        for (int idx = 0; idx < length; idx++) {
            if (enabledJoints[idx]) {
                PhysicsBody joint = joints[idx];
                listener.onCollision(joint, this);
            }
        }
        int offset = 0;
        int jointCount = jointData.length / 5;
        int jointIdx = 0;
        while (jointIdx < jointCount) {
            if (jointData[offset + 4] != 0) {
                PhysicsBody pa = joints[jointData[offset]];
                PhysicsBody pb = joints[jointData[offset + 1]];
                PhysicsBody pc = joints[jointData[offset + 2]];
                int limit = jointData[offset + 3];
                int dx = pc.x - pb.x;
                int dy = pc.y - pb.y;
                int invLen = FixedMath.invApproxLength(dx, dy);
                int ux = dx * invLen >> 10;
                int uy = dy * invLen >> 10;
                // n is u turned a quarter turn, so dot is the signed distance of a from the line
                // through b and c.
                int nx = uy;
                int ny = -ux;
                int px = pa.x - pb.x;
                int py = pa.y - pb.y;
                int dot = px * nx + py * ny >> 10;
                if (dot < limit) {
                    int proj = ux * px + uy * py >> 10;
                    int projX = proj * ux >> 10;
                    int projY = proj * uy >> 10;
                    // strength is how far along b-to-c point a projects, clamped to 0..1024, and
                    // splits the correction between c and b. Example: a at the midpoint gives 512,
                    // so b and c each move a quarter of (dot - limit) and a moves half of it the
                    // other way.
                    int strength = proj * invLen >> 10;
                    if (strength > 1024) strength = 1024;
                    if (strength < 0) strength = 0;
                    int cx = (dot - limit) * nx >> 10;
                    int cy = (dot - limit) * ny >> 10;
                    int hx = cx >> 1;
                    int hy = cy >> 1;
                    pc.x += hx * strength >> 10;
                    pc.y += hy * strength >> 10;
                    int rest = 1024 - strength;
                    pb.x += hx * rest >> 10;
                    pb.y += hy * rest >> 10;
                    pa.x -= hx;
                    pa.y -= hy;
                }
            }
            jointIdx++;
            offset += 5;
        }
        int linkOffset = 0;
        int linkCount = linkData.length / 5;
        int linkIdx = 0;
        while (linkIdx < linkCount) {
            PhysicsBody pa = joints[linkData[linkOffset]];
            PhysicsBody pb = joints[linkData[linkOffset + 1]];
            int stiffness = linkData[linkOffset + 2];
            int mode = linkData[linkOffset + 3];
            int restLen = linkData[linkOffset + 4];
            int dx = pb.x - pa.x;
            int dy = pb.y - pa.y;
            int dist = FixedMath.approxLength(dx, dy);
            if (mode == 1024) {
                // Unequal hitCounts: the whole stretch is corrected (half at stiffness 512) and
                // split by hitCount. Example: link 6 joins point 2 (1024) and point 3 (512), so
                // point 2 covers two thirds and point 3 one third.
                if (pa.hitCount != pb.hitCount) {
                    int impulse = ((dist - restLen) << 10) / ((dist * (pa.hitCount + pb.hitCount)) >> 10);
                    if (stiffness == 512) impulse >>= 1;
                    int share1 = impulse * pa.hitCount >> 10;
                    pa.x += dx * share1 >> 10;
                    pa.y += dy * share1 >> 10;
                    int share2 = impulse * pb.hitCount >> 10;
                    pb.x -= dx * share2 >> 10;
                    pb.y -= dy * share2 >> 10;
                } else {
                    // Equal hitCounts: at stiffness 1024 each end moves half the stretch; at 512
                    // the extra halving leaves an eighth per end, a quarter in all.
                    int impulse = (((dist - restLen) * stiffness) / dist) >> 1;
                    if (stiffness == 512) impulse >>= 1;
                    int share1 = dx * impulse >> 10;
                    int share2 = dy * impulse >> 10;
                    pa.x += share1;
                    pa.y += share2;
                    pb.x -= share1;
                    pb.y -= share2;
                }
            } else if (mode == -1024) {
                // The from point takes the to point's state through copyFrom, pinning it there.
                pa.copyFrom(pb);
            } else if (mode != 0) {
                // Removes stiffness/1024 of the stretch, split by hitCount: link 0 (points 0 and
                // 4, hitCounts 512 and 1800, stiffness 512) removes half, point 0 moving about
                // 0.11 of it and point 4 about 0.39.
                int impulse = ((dist - restLen) * stiffness) / ((dist * (pa.hitCount + pb.hitCount)) >> 10);
                int share1 = pa.hitCount * impulse >> 10;
                pa.x += dx * share1 >> 10;
                pa.y += dy * share1 >> 10;
                int share2 = pb.hitCount * impulse >> 10;
                pb.x -= dx * share2 >> 10;
                pb.y -= dy * share2 >> 10;
                int vaX = pa.x - pa.prevX;
                int vaY = pa.y - pa.prevY;
                int vbX = pb.x - pb.prevX;
                int vbY = pb.y - pb.prevY;
                int relX = vbX - vaX;
                int relY = vbY - vaY;
                // scale is 1/dist in 1024 units, so force is the relative speed along the link
                // times mode/1024. Adding it to a and taking it from b slows the stretching; at
                // mode 90 each end shifts by about 9% of that speed.
                int scale = 1048576 / dist;
                int force = ((((dx * relX + dy * relY) >> 10) * mode) >> 10) * scale >> 10;
                int fx = (dx * force >> 10) * scale >> 10;
                int fy = (dy * force >> 10) * scale >> 10;
                pa.x += fx;
                pa.y += fy;
                pb.x -= fx;
                pb.y -= fy;
            }
            linkIdx++;
            linkOffset += 5;
        }
    }

    /**
     * Asking again for the running pose sets holdFrames to 1, so a pose playing back turns forward
     * again. While a pose runs, any other request except 4 is ignored.
     */
    public void setState(int pose) {
        if (pose == this.pose) {
            holdFrames = 1;
        }
        if (this.pose >= 0 && pose != 4) {
            return;
        }
        this.pose = pose;
        // Turns off angle rows 4 and 5 and link 13. Link 11 now starts at point 8 and link 18 ends
        // at point 9. Copy links 16 and 17 stop, so points 8 and 9 no longer follow points 3 and
        // 5. Since point 8 starts on point 3 and point 9 on point 5, the stored rest lengths still
        // fit.
        jointData[24] = 0;
        jointData[29] = 0;
        linkData[68] = 0;
        linkData[55] = 8;
        linkData[91] = 9;
        linkData[83] = 0;
        linkData[88] = 0;
        holdFrames = 1;
        enabledJoints[8] = true;
        enabledJoints[9] = true;
        enabledJoints[6] = true;
        // State 0 removes these points from the centroid average.
        handleRight.state = 0;
        wheelTop.state = 0;
        crankHub.state = 0;
        handleLeft.state = 0;
    }

    /**
     * Restores the entries setState changed, so points 8 and 9 copy points 3 and 5 again, and pose
     * -1 stops applyPose.
     */
    public void reset() {
        jointData[24] = 0x400;
        jointData[29] = 0x400;
        linkData[55] = 3;
        linkData[91] = 5;
        linkData[68] = 90;
        linkData[83] = -0x400;
        linkData[88] = -0x400;
        enabledJoints[8] = false;
        enabledJoints[9] = false;
        enabledJoints[6] = false;
        pose = -1;
        holdFrames = 0;
        stepCount = 0;
        if (handleRight != null) {
            handleRight.state = 1;
            wheelTop.state = 1;
            crankHub.state = 1;
            handleLeft.state = 1;
        }
    }

    /**
     * Each WHEEL_INDEX point moves halfway to its target in row pose * 5 + min(4, stepCount), laid
     * out along frontHub to rearHub. Pose 0, limit 8: stepCount climbs from 0 to 8 through rows 0
     * to 4, then holds row 4. holdFrames then flips to -1, and the count falls until it drops
     * below 0, when cycleIndex becomes 4 and reset ends the pose.
     */
    private void applyPose() {
        if (pose < 0) return;
        if (pose == 4) return;
        int currentPose = pose;
        int base = pose * 5;
        int steps = Math.min(4, stepCount);
        placeAlong(POSE_TABLE[base + steps], tmpBuffer, frontHub, rearHub);
        int[] buf = tmpBuffer;
        int idx = 0;
        for (int k = 0; k < 4; k++) {
            PhysicsBody joint = joints[WHEEL_INDEX[k]];
            int ax = joint.x;
            int ay = joint.y;
            int dx = buf[idx++] - ax;
            int dy = buf[idx++] - ay;
            int halfDx = dx >> 1;
            int halfDy = dy >> 1;
            int nx = ax + halfDx;
            int ny = ay + halfDy;
            // The first frame of a pose goes through setPosition. Later frames write x and y
            // alone, leaving prevX/prevY, so the move counts as motion in the next update.
            if (stepCount == 0) {
                joint.setPosition(nx, ny);
            } else {
                joint.x = nx;
                joint.y = ny;
            }
        }
        if (pose != 4) {
            stepCount += holdFrames;
            stepCount = Math.min(WHEEL_LIMIT[pose], stepCount);
            if (holdFrames > 0) {
                if (stepCount >= WHEEL_LIMIT[pose]) {
                    holdFrames = -holdFrames;
                }
            } else if (stepCount < 0) {
                cycleIndex = pose + 4;
                reset();
            }
        }
    }

    /**
     * Draws link 2 (points 0 to 3) and link 4 (points 1 to 5) as gray lines, converting fixed
     * point to pixels with >> 10.
     */
    public void paint2(Graphics graphics) {
        graphics.setColor(0xC8C8C8);
        PhysicsBody start1 = joints[linkData[10]];
        PhysicsBody end1 = joints[linkData[11]];
        graphics.drawLine(start1.x >> 10, start1.y >> 10, end1.x >> 10, end1.y >> 10);
        PhysicsBody start2 = joints[linkData[20]];
        PhysicsBody end2 = joints[linkData[21]];
        graphics.drawLine(start2.x >> 10, start2.y >> 10, end2.x >> 10, end2.y >> 10);
    }
}
