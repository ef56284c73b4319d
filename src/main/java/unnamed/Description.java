package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stage: its track, flags, obstacles and the records kept for it. GameData.load fills the
 * fields; the tile grid is read from the stage file only when asked for.
 */
public class Description {

    public String name;
    public int trackType;
    public int backgroundColor;
    /** Width and height in 64-pixel tiles. */
    public int trackWidth;
    public int trackHeight;
    /** startX, startY, goalX, goalY in pixels: the flags' top-left corners; goalX is the finish line. */
    public short[] startPoints;
    /** x, y (top-left, pixels) and image index 4 to 14 of each obstacle. */
    public short[] obstacles;
    /** Where the tile grid starts in the stage file. */
    public int offset;
    public RecordList records;
    /** The record chosen in the record menu. */
    public ScoreEntry entry;
    /** The record raced against or replayed. */
    public ScoreEntry ghost;
    /** The record the last finish added. */
    public ScoreEntry pendingEntry;
    private int slot;
    private byte[] trackData;

    /**
     * slot is the stage's index in stages.bin (see GameData.load); clear hands it to each new
     * record list.
     */
    public Description(int slot) {
        this.slot = slot;
        clear();
    }

    /** Tile numbers, trackWidth by trackHeight, row by row; 0 is empty, n uses tile kind n-1. */
    public byte[] getTrackData() {
        if (trackData == null) {
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(GameData.PATH));
                in.skipBytes(offset);
                // One byte per tile, so a 20 by 10 track reads 200 bytes. The grid is then kept
                // until clearCache.
                trackData = new byte[trackWidth * trackHeight];
                in.readFully(trackData);
                in.close();
            } catch (IOException e) {
            }
        }
        return trackData;
    }

    /**
     * The next getTrackData reads the grid from the stage file again.
     */
    public void clearCache() {
        trackData = null;
    }

    public ScoreEntry getEntry(int index) {
        return records.getEntry(index);
    }

    /** Reads the records if they are not read yet. */
    public void refresh() {
        records.load();
    }

    /**
     * Makes sure the records are read before a finish is ranked among them. The records already
     * read are kept, so entry and ghost still point into the list.
     */
    public void reset() {
        refresh();
    }

    /** Drops the records read, kept until the next refresh. */
    public void clear() {
        // A new, unread list for this stage's slot. The old list is not touched, so entries taken
        // from it stay valid.
        records = new RecordList("ghe");
        records.setSlot(slot);
    }
}
