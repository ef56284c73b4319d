package unnamed;

import javax.microedition.lcdui.Display;

public interface DisplayHost {
    /** Return the MIDP Display */
    public Display getDisplay();

    /**
     * Callers must supply the per-frame update.
     */
    public void update();
}
