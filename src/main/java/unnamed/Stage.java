package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas starts, paints, activates and stops.
 */
public interface Stage {
    void paint(final Graphics g);
    
    void setLevel(final int level);
    
    boolean start2(final GameCanvas canvas);
    
    void stop();
    
    void setActive(final boolean active);
    
    int getStatus();
}
