/*
 * Contract for a stage: started on a canvas, updated with keys, painted, activated, stopped and
 * asked for status.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Stage {
    void paint(final Graphics g);
    
    void update(final int keys);
    
    boolean start(final GameCanvas canvas);
    
    void stop();
    
    void setActive(final boolean active);
    
    int getStatus();
}
