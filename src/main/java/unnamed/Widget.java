/*
 * Base for drawable items: holds a position, a size and a visibility flag, and leaves drawing to
 * paint2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    
    // POSITION AND DIMENSIONS
    public int posX = 0;
    public int posY = 0;
    /**
     * Width and height stay at Integer.MAX_VALUE until a subclass sets them, and visible starts
     * true.
     */
    public int width = Integer.MAX_VALUE;
    public int height = Integer.MAX_VALUE;
    private boolean visible = true;

    // abstract paint method
    public abstract void paint2(Graphics g);

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getHeight(){
        return height;
    }
    
    public final int getWidth(){
        return width;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public final boolean isVisible() {
        return visible;
    }
    
}
