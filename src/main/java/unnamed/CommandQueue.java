package unnamed;

import java.util.Vector;

// QUEUE-BASED MESSAGE PASSING THREAD
public abstract class CommandQueue implements Runnable {

    // COMMAND TYPE CONSTANTS
    public static final Integer OP_NONE = new Integer(0);
    public static final Integer OP_MOVE = new Integer(1);
    public static final Integer OP_JUMP = new Integer(2);
    public static final Integer OP_WAIT = new Integer(3);
    public static final Integer OP_SKIP = new Integer(4);
    public static final Integer OP_LOOP = new Integer(5);
    public static final Integer OP_END = new Integer(6);

    // INTERNAL MESSAGE TYPES FOR QUEUE DISPATCH
    private static final Integer OP_EVENT = new Integer(1);
    private static final Integer OP_SELECT = new Integer(2);
    private static final Integer OP_TICK = new Integer(3);
    private static final Integer OP_FLUSH = new Integer(4);
    private static final Integer OP_CLOSE = new Integer(5);
    private static final Integer OP_BATCH = new Integer(6);

    // INTERNAL QUEUE STATE
    private Vector pending = new Vector();
    private Vector args = new Vector();
    private int[] buffer;
    public int offsetX;
    public int offsetY;

    private volatile boolean stopped = false;

    // FACTORY METHOD FOR QUEUE CREATION
    public static final CommandQueue create(int i) {
        return new SoundPlayer(i);
    }

    public CommandQueue(int i) {
        buffer = new int[i];
        (new Thread(this)).start();
    }

    // ENQUEUE A COMMAND BATCH
    public final synchronized void enqueueArgs(Integer operation, String label, Integer[] opargs) {
        pending.addElement(OP_BATCH);
        args.addElement(operation);
        args.addElement(label);
        args.addElement(opargs);
        notify();
    }

    // ENQUEUE SELECTION COMMAND
    public final synchronized void enqueue(Integer i) {
        pending.addElement(OP_SELECT);
        args.addElement(i);
        notify();
    }

    // UPDATE OFFSET AND ENQUEUE A TICK
    public final synchronized void setOffset(int i, int j) {
        offsetX = i;
        offsetY = j;
        pending.addElement(OP_TICK);
        notify();
    }

    // WAKE THE THREAD AND FLUSH ON THE CALLER'S THREAD
    public final synchronized void flush() {
        notify();
        onFlush();
    }

    /**
     * Sets the flag before notifying so a waiting run() sees it and returns.
     */
    public final void stop() {
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        do {
            if (stopped)
                return;
            Integer integer = null;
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
                integer = (Integer) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            // Handlers run outside the lock, so producers can keep enqueuing during a callback.
            if (integer == OP_EVENT) {
                onEvent(popInt(), popString(), popInt());
                continue;
            }
            if (integer == OP_BATCH) {
                int j = popInt();
                String s = popString();
                Integer ainteger[] = (Integer[]) args.elementAt(0);
                args.removeElementAt(0);
                onBatch(j, s, ainteger);
                continue;
            }
            if (integer == OP_SELECT) {
                onSelect(popInt());
                continue;
            }
            if (integer == OP_TICK) {
                onTick();
                continue;
            }
            if (integer == OP_FLUSH) {
                onFlush();
                continue;
            }
            if (integer == OP_CLOSE)
                onClose(popInt());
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

    public abstract void onEvent(int i, String s, int j);

    public abstract void onBatch(int operation, String labelstr, Integer[] args);

    public abstract void onSelect(int i);

    public abstract void onTick();

    public abstract void onFlush();

    public abstract void onClose(int i);

}
