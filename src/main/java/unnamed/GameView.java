package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game window seen by a screen: its size, score, level, pause and sound state, and messages.
 */
public interface GameView {
    void setListener(final Screen listener);
    
    void show();
    
    int getWidth2();
    
    Canvas getCanvas();
    
    int getHeight2();
    
    int getScore();
    
    void reset();
    
    void hide();
    
    void setPaused(final boolean paused);
    
    int getLevel();
    
    void showMessage(final String message);
    
    void setTitle(final String title);
    
    void setSoundEnabled(final boolean enabled);
}
