/*
 * Steps a tiled sprite's frame once every period paints, and paints it every time. It steps
 * backwards when repeat is set and stops stepping once finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimedSprite extends TiledSprite {

    private int period;
    private int countdown;
    public boolean repeat = false;
    public boolean finished;

    public TimedSprite(Image image, int i, int j) {
        super(image, i, j);
        setPeriod(1);
    }

    public TimedSprite(Image image, int i, int j, int k) {
        super(image, i, j);
        setPeriod(k);
    }

    public void setPeriod(int i) {
        period = i;
        // Clamping means a shorter period does not first wait out the old, longer countdown;
        // countdown starts at 0, so the first paint steps at once.
        countdown = Math.min(countdown, i);
    }

    // step one frame each time the countdown runs out
    public void paint2(Graphics g) {
        countdown--;
        if (countdown <= 0) {
            countdown = period;
            if (!finished)
                if (repeat)
                    previousFrame();
                else
                    nextFrame();
        }
        super.paint2(g);
    }

    public void setRepeat(boolean flag) {
        repeat = flag;
    }

}
