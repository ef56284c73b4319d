/*
 * Records input flag values as a list of change points, plays them back frame by frame, and reads
 * or writes the list in a packed form. addKeyframe is called once per recorded frame and stores a
 * keyframe only when the value changes; nextValue is called once per played frame and returns the
 * value in force. reset rewinds playback, clear empties the list, and read and write convert
 * between the in-memory flag bits and the six-bit codes of the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Timeline {
    private int frameCount;
    private int elapsed;
    private int index;
    private Vector keyframes;
    private Keyframe current;
    /**
     * 0 when built, 1 after clear, 2 after copy, reset or read.
     */
    private int state;
    
    public Timeline() {
        state = 0;
        keyframes = new Vector(40, 20);
    }
    
    /**
     * The copy holds the same Keyframe objects as tl.
     */
    public Timeline(final Timeline tl) {
        this();
        keyframes.removeAllElements();
        final Enumeration e = tl.keyframes.elements();
        while (e.hasMoreElements()) {
            keyframes.addElement(e.nextElement());
        }
        current = ((keyframes.size() > 0) ? (Keyframe) keyframes.firstElement() : null);
        state = 2;
    }
    
    public final void addKeyframe(final int frame) {
        // Calls with 4, 4 and 6 store (0, 4) and (2, 6) and leave frameCount at 3.
        if (current == null || frame != current.flags) {
            current = new Keyframe(frameCount, frame);
            keyframes.addElement(current);
        }
        ++frameCount;
    }
    
    public final int nextValue() {
        // At most one keyframe is taken per call, so two records with the same time take effect on
        // successive calls.
        if (index < keyframes.size()) {
            final Keyframe next = (Keyframe) keyframes.elementAt(index);
            if (elapsed >= next.time) {
                current = next;
                ++index;
            }
        }
        ++elapsed;
        // Returns 0 while no keyframe has been taken or set.
        return (current != null) ? current.flags : 0;
    }
    
    public void reset() {
        // current is kept, so until the first keyframe's time is reached the last value taken
        // stays in force.
        elapsed = (index = 0);
        state = 2;
    }
    
    public int getState() {
        return state;
    }
    
    public void clear() {
        frameCount = 0;
        keyframes.removeAllElements();
        current = null;
        state = 1;
    }
    
    // Each record holds a time delta above the low six bits of packed input bits; 65535 escapes to a full int.
    public final void read(final DataInputStream in) throws IOException {
        frameCount = 0;
        keyframes.removeAllElements();
        state = 2;
        int time = 0;
        for (short count = in.readShort(), i = 0; i < count; ++i) {
            final int encoded = in.readUnsignedShort();
            final int packed = (encoded == 65535) ? in.readInt() : encoded;
            final int flags = packed & 0x3F;
            // Code bits 0 to 3 become flags 2, 64, 4 and 32; the two-bit value in bits 4 and 5
            // picks 512, 1024 or 2048. Encoded 133 gives delta 2 and code 5, so flags 6.
            final int buttons = 0x0 | (((flags & 0x1) != 0x0) ? 2 : 0) | (((flags & 0x2) != 0x0) ? 64 : 0) | (((flags & 0x4) != 0x0) ? 4 : 0) | (((flags & 0x8) != 0x0) ? 32 : 0) | (((flags & 0x30) == 0x10) ? 512 : 0) | (((flags & 0x30) == 0x20) ? 1024 : 0) | (((flags & 0x30) == 0x30) ? 2048 : 0);
            time += packed >>> 6;
            final Keyframe keyframe = new Keyframe(time, buttons);
            keyframes.addElement(keyframe);
        }
        current = ((keyframes.size() > 0) ? (Keyframe) keyframes.firstElement() : null);
    }
    
    public final int write(final DataOutputStream out) throws IOException {
        out.writeShort(keyframes.size());
        final Enumeration e = keyframes.elements();
        int lastTime = 0;
        while (e.hasMoreElements()) {
            final Keyframe keyframe = (Keyframe) e.nextElement();
            final int flags = keyframe.flags;
            // Flag 2 or 256 sets code bit 0, 64 bit 1, 4 bit 2 and 32 bit 3; a flag of 256
            // therefore reads back as 2.
            int buttons = 0x0 | (((flags & 0x2) != 0x0) ? 1 : 0) | (((flags & 0x100) != 0x0) ? 1 : 0) | (((flags & 0x40) != 0x0) ? 2 : 0) | (((flags & 0x4) != 0x0) ? 4 : 0) | (((flags & 0x20) != 0x0) ? 8 : 0);
            // Only one of 512, 1024 and 2048 fits the two-bit field, checked in that order.
            if ((flags & 0x200) != 0x0) {
                buttons |= 0x10;
            }
            else if ((flags & 0x400) != 0x0) {
                buttons |= 0x20;
            }
            else if ((flags & 0x800) != 0x0) {
                buttons |= 0x30;
            }
            final int delta = keyframe.time - lastTime;
            lastTime = keyframe.time;
            final int packed = (delta << 6) | buttons;
            // A delta of 1024 or more always takes the escape; a packed value of exactly 65535
            // also does, so it cannot be mistaken for the marker.
            if (packed < 65535) {
                out.writeShort((short)packed);
            }
            else {
                out.writeShort(65535);
                out.writeInt(packed);
            }
        }
        return 0;
    }
}
