package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game window seen by a screen: its size, the held keys, the soft key labels and repainting.
 */
public interface GameView {
    void setListener(final Screen listener);
    
    void repaintNow();
    
    int getKeyStates();
    
    Canvas getCanvas();
    
    int getViewWidth();
    
    int getViewHeight();
    
    void forceBackBuffer();
    
    void clearKeys();
    
    void setExtendedKeys(final boolean extended);
    
    int getSoftKeyHeight();
    
    void setLeftLabel(final String label);
    
    void setRightLabel(final String label);
    
    void setLabelsHidden(final boolean hidden);
}
