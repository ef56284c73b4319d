/*
 * Holds a body's current and previous position, fixed-point scale, velocities and counters, with
 * next linking it to another body. TrackPath.collide reads x, y, prevX, prevY and kind and writes
 * back x and y, so the gap between current and previous position serves as the step's motion.
 */
package unnamed;

public class PhysicsBody {
    public PhysicsBody next;
    public int kind;            // non-zero selects the shifted track path
    public int timer;
    public int state;
    public int x;
    public int y;
    public int frame;
    public int prevX;
    public int prevY;
    /**
     * 1024 stands for a scale of 1; the constructors and reset restore it.
     */
    public int scaleX = 1024;
    public int scaleY = 1024;
    public int velocityX;
    public int velocityY;
    public int speed = 1;
    public int accelX;
    public int hitCount;
    public int rotation;

    public PhysicsBody() {
        state = -1;
    }

    public PhysicsBody(int s, int x, int y, int yoffset) {
        state = s;
        prevX = x;
        this.x = x;
        prevY = y;
        this.y = y;
        scaleX = 1024;
        scaleY = 1024;
    }

    public void reset() {
        timer = 0;
        state = 0;
        scaleX = 1024;
        scaleY = 1024;
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        speed = 1;
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
        prevX = x;
        prevY = y;
    }

    public final void copyFrom(PhysicsBody s) {
        x = s.x;
        y = s.y;
        prevX = s.prevX;
        prevY = s.prevY;
    }

    /** Moves the body and sets the previous position to where it was */
    public final void move(int dx, int dy) {
        // Afterwards x - prevX equals dx, so this step becomes the current motion.
        x += dx;
        y += dy;
        prevX = x - dx;
        prevY = y - dy;
    }

    public final void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

}
