/*
 * Pairs a frame time with the input flag bits that apply from that time on.
 */
package unnamed;

public class Keyframe {
    public int flags;
    public int time;
    
    public Keyframe(final int time, final int flags) {
        this.time = time;
        this.flags = flags;
    }
}
