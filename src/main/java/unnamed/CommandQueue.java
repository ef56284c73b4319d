/*
 * Runs a worker thread that carries out audio commands one at a time, in the order callers queue
 * them. Each public request appends a tag to pending and its arguments to args under the object
 * lock, then notifies. run takes the oldest tag and pops that tag's arguments from the front of
 * args, so tags and arguments must be pushed and popped in the same order. The abstract on*
 * handlers run on the worker thread, except that stopPlaying calls onStopPlaying directly. stop
 * ends the loop at its next check.
 */
package unnamed;

import java.util.Vector;

// QUEUE-BASED MESSAGE PASSING THREAD
public abstract class CommandQueue implements Runnable {

    // COMMAND TYPE CONSTANTS
    public static final Integer OP_NONE = new Integer(0);
    public static final Integer TYPE_MIDI = new Integer(1);
    public static final Integer TYPE_WAV = new Integer(2);
    public static final Integer OP_WAIT = new Integer(3);
    public static final Integer OP_SKIP = new Integer(4);
    public static final Integer OP_LOOP = new Integer(5);
    public static final Integer OP_END = new Integer(6);

    // INTERNAL MESSAGE TYPES FOR QUEUE DISPATCH
    private static final Integer OP_LOAD = new Integer(1);
    /**
     * run compares these tags by reference, so only these exact objects are recognised; an Integer
     * equal in value, such as TYPE_MIDI next to OP_LOAD, does not match.
     */
    private static final Integer OP_PLAY = new Integer(2);
    private static final Integer OP_VOLUME = new Integer(3);
    private static final Integer OP_STOP = new Integer(4);
    private static final Integer OP_UNLOAD = new Integer(5);
    private static final Integer OP_LOAD_ALL = new Integer(6);

    // INTERNAL QUEUE STATE
    private Vector pending = new Vector();
    /**
     * args is one flat FIFO shared by all tags in push order: loadAll adds three entries, play
     * adds one and setVolumes adds none.
     */
    private Vector args = new Vector();
    private int[] buffer;
    public int musicVolume;
    public int soundVolume;

    /**
     * volatile so that stop's write is seen by the worker's checks made outside the lock.
     */
    private volatile boolean stopped = false;

    // FACTORY METHOD FOR QUEUE CREATION
    public static final CommandQueue create(int i) {
        return new SoundPlayer(i);
    }

    public CommandQueue(int i) {
        // The worker thread starts here, before any subclass constructor body runs, and waits
        // until a tag is queued.
        buffer = new int[i];
        (new Thread(this)).start();
    }

    // ENQUEUE LOADING A BATCH OF SOUNDS
    public final synchronized void loadAll(Integer firstSlot, String path, Integer[] types) {
        pending.addElement(OP_LOAD_ALL);
        args.addElement(firstSlot);
        args.addElement(path);
        args.addElement(types);
        notify();
    }

    // ENQUEUE PLAYING A SLOT
    public final synchronized void play(Integer slot) {
        pending.addElement(OP_PLAY);
        args.addElement(slot);
        notify();
    }

    // UPDATE THE VOLUMES AND ENQUEUE APPLYING THEM
    public final synchronized void setVolumes(int music, int sound) {
        // The volume fields are set at once on the caller's thread and only onVolumeChanged is
        // deferred, so two quick calls both apply whatever values are current when the worker
        // reaches them.
        musicVolume = music;
        soundVolume = sound;
        pending.addElement(OP_VOLUME);
        notify();
    }

    // WAKE THE THREAD AND STOP PLAYING ON THE CALLER'S THREAD
    public final synchronized void stopPlaying() {
        // The notify only wakes the worker; no tag is queued, so it finds pending empty and waits
        // again.
        notify();
        onStopPlaying();
    }

    public final void stop() {
        // Set before taking the lock, so a waiting worker wakes, sees stopped and returns;
        // commands still queued are not run.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        do {
            if (stopped)
                return;
            Integer op = null;
            synchronized (this) {
                // Waits under the lock until a tag is queued. stopped is checked before each wait and
                // after each wake, so a stop() that comes before the wait is not missed.
                do {
                    if (pending.size() != 0)
                        break;
                    if (stopped)
                        return;
                    try {
                        wait();
                    } catch (InterruptedException interruptedexception) {
                    }
                    if (stopped)
                        return;
                } while (true);
                op = (Integer) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            if (op == OP_LOAD) {
                onLoad(popInt(), popString(), popInt());
                continue;
            }
            if (op == OP_LOAD_ALL) {
                int firstSlot = popInt();
                String path = popString();
                // The type array is taken directly because it is neither an Integer nor a String,
                // which are the only types the pop helpers read.
                Integer[] types = (Integer[]) args.elementAt(0);
                args.removeElementAt(0);
                onLoadAll(firstSlot, path, types);
                continue;
            }
            if (op == OP_PLAY) {
                onPlay(popInt());
                continue;
            }
            if (op == OP_VOLUME) {
                onVolumeChanged();
                continue;
            }
            if (op == OP_STOP) {
                onStopPlaying();
                continue;
            }
            if (op == OP_UNLOAD)
                onUnload(popInt());
        } while (true);
    }

    private final int popInt() {
        int i = ((Integer) args.elementAt(0)).intValue();
        args.removeElementAt(0);
        return i;
    }

    private final String popString() {
        String s = (String) args.elementAt(0);
        args.removeElementAt(0);
        return s;
    }

    public abstract void onLoad(int slot, String path, int type);

    public abstract void onLoadAll(int firstSlot, String path, Integer[] types);

    public abstract void onPlay(int slot);

    public abstract void onVolumeChanged();

    public abstract void onStopPlaying();

    public abstract void onUnload(int slot);

}
