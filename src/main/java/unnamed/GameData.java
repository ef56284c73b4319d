package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The stages and their goals, read from stages.bin. One instance, made and filled by load() while
 * the game loads; everything else is static.
 *
 * stages.bin (big endian): s16 tile kinds, per kind a u8 byte count and that many bytes of corner
 * points; s16 stages, per stage its name (UTF), u8 track type, s32 background colour, s32 unlock
 * mask, u8 stage flag, 9 s32 goals, s16 width and height in 64-pixel tiles, 4 s16 start points, s16
 * obstacle count and 3 s16 per obstacle, s32 offset of its tile grid in the file.
 */
public class GameData {

    public static final String PATH = "/cross/res/stages.bin";

    public static GameData instance;

    /** Per tile kind (grid value n uses entry n-1): x, y pairs in pixels inside the 64x64 tile. */
    public static byte[][] tileData;

    /** The stage bits of setting 3 that cheats 1 to 3 toggle. */
    public static final int[] cheatBits = { 0x01, 0x07, 0x0F };

    /** Per stage, the stage bits of setting 3 that must all be set to unlock it. */
    public static int[] cheatFlags;

    /** Per stage; 1 marks a bonus stage. */
    public static int[] stageFlags;

    /** Per stage, the goals: counts of the 8 trick kinds, then a time limit in ms. */
    public static int[][] stageScores;

    /** String ids of the 8 trick kinds. */
    public static final int[] statNames = { 34, 35, 36, 37, 38, 40, 41, 42 };

    /** Boost each trick kind gives. */
    public static final int[] scoreWeights = { 150, 150, 100, 50, 60, 60, 80, 100 };

    private static String imageName;

    private Description[] stages;
    private int selected;

    public void load() {
        // Set first so the static getters reach this instance.
        instance = this;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(PATH));
            // Counts are signed 16-bit values.
            int count = in.readShort();
            tileData = new byte[count][];
            for (int i = 0; i < count; i++) {
                // The byte count is one unsigned byte, so a tile kind holds at most 255 bytes.
                tileData[i] = new byte[in.readUnsignedByte()];
                in.readFully(tileData[i]);
            }
            count = in.readShort();
            stages = new Description[count];
            cheatFlags = new int[count];
            stageFlags = new int[count];
            // Nine goals per stage: the 8 trick counts, then the time limit.
            stageScores = new int[count][9];
            for (int i = 0; i < count; i++) {
                Description d = new Description(i);
                d.name = in.readUTF();
                d.trackType = in.readUnsignedByte();
                d.backgroundColor = in.readInt();
                cheatFlags[i] = in.readInt();
                stageFlags[i] = in.readUnsignedByte();
                for (int j = 0; j < 9; j++) {
                    stageScores[i][j] = in.readInt();
                }
                d.trackWidth = in.readShort();
                d.trackHeight = in.readShort();
                d.startPoints = readShorts(in, 4);
                // Three shorts per obstacle, so 5 obstacles read 15 values.
                d.obstacles = readShorts(in, in.readShort() * 3);
                d.offset = in.readInt();
                stages[i] = d;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
    }

    public int getCount() {
        return stages.length;
    }

    public Description getDescription() {
        return stages[selected];
    }

    public Description getLevel(int i) {
        return stages[i];
    }

    public String getName(int i) {
        return stages[i].name;
    }

    /** Track type (0 to 4) of the selected stage; it picks the palette and the weather. */
    public static int trackType() {
        return instance.getDescription().trackType;
    }

    public static int backgroundColor() {
        return instance.getDescription().backgroundColor;
    }

    /** The tileset drawn with the palette of the given track type. */
    public static Image loadTrackImage(int type) {
        // Only the last name loaded is kept, so unload evicts only that image.
        imageName = "track" + type;
        return ImageCache.loadImage(type, imageName);
    }

    /** Drops the track image made while loading. */
    public static void unload() {
        if (imageName != null) {
            ImageCache.evict(imageName);
        }
    }

    /** Whether the rider met every goal of the selected stage. */
    public static boolean canUnlock(Stats rider) {
        // Always ranks against the selected stage.
        int[] goals = stageScores[instance.selected];
        for (int i = 0; i < 8; i++) {
            if (rider.totals[i] < goals[i]) {
                return false;
            }
        }
        // A time equal to the limit still counts.
        return rider.timeOffset <= goals[8];
    }

    /** Minutes of a time in ms. */
    public static int leftDigit(int time) {
        return time / 60000;
    }

    /** Seconds of a time in ms, 0 to 59. */
    public static int midDigit(int time) {
        return time / 1000 % 60;
    }

    /** Milliseconds of a time in ms, 0 to 999. */
    public static int rightDigit(int time) {
        return time % 1000;
    }

    /** A time in ms as m:ss.mmm. */
    public static String formatTime(int time) {
        int s = midDigit(time);
        int ms = rightDigit(time);
        // 83045 ms gives 1:23.045, and 65007 ms gives 1:05.007.
        return leftDigit(time) + (s < 10 ? ":0" : ":") + s + (ms < 10 ? ".00" : ms < 100 ? ".0" : ".") + ms;
    }
}
