/*
 * Holds one named score with its creation time and a copy of a Timeline, and reads and writes them
 * in one fixed order: timestamp, name, score, then the Timeline.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// DEFINES A NAMED SCORE RECORD WITH ITS TIMESTAMP AND SETTINGS
public class ScoreEntry {

    public String name;
    public int score;
    public long timestamp;
    public Timeline settings;

    public ScoreEntry() {
    }

    public ScoreEntry(String s, int i, Timeline obj) {
        // Underscores become spaces, so "a_b" is stored as "a b".
        name = s.replace('_', ' ');
        score = i;
        timestamp = System.currentTimeMillis();
        settings = new Timeline(obj);
    }

    public String toString() {
        return name + " - " + GameData.formatTime(score);
    }

    public String toKey() {
        // Same text as toString but with "|" as the separator.
        return name + "|" + GameData.formatTime(score);
    }

    public boolean readFrom(DataInputStream datainputstream) throws IOException {
        timestamp = datainputstream.readLong();
        name = datainputstream.readUTF();
        score = datainputstream.readInt();
        settings = new Timeline();
        settings.read(datainputstream);
        // Returns true whenever it returns; a short stream ends in an IOException instead.
        return true;
    }

    public int writeTo(DataOutputStream dataoutputstream) throws IOException {
        dataoutputstream.writeLong(timestamp);
        dataoutputstream.writeUTF(name);
        dataoutputstream.writeInt(score);
        settings.write(dataoutputstream);
        return 0;
    }

}
