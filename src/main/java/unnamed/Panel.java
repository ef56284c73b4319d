package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of widgets seen through a view (in world pixels). The last added child is drawn first,
 * so it is the back layer; an attached widget is drawn over all children.
 */
public class Panel {

    public Widget[] children = new Widget[16];
    public int count;
    private Widget overlay;
    // Until setView is called the view holds every child.
    private int viewX;
    private int viewY;
    private int viewWidth = Integer.MAX_VALUE;
    private int viewHeight = Integer.MAX_VALUE;

    public void add(Widget w) {
        if (count == children.length) {
            // Capacity doubles as needed: 16, 32, 64.
            Widget[] grown = new Widget[count << 1];
            System.arraycopy(children, 0, grown, 0, count);
            children = grown;
        }
        children[count++] = w;
    }

    public void attach(Widget w) {
        overlay = w;
    }

    public void setView(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the visible children that meet the view, translated so the view's corner lands at
     * (x, y), and clipped to the view.
     */
    public void paint(Graphics g, int x, int y) {
        // A view at (100, 50) drawn at (0, 20) gives tx -100 and ty -30.
        int tx = x - viewX;
        int ty = y - viewY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.translate(tx, ty);
        // Applied after the translation, so the clip is the view rectangle in world pixels,
        // narrowed by the clip already set.
        g.clipRect(viewX, viewY, viewWidth, viewHeight);
        // Long arithmetic, since viewX plus a width of Integer.MAX_VALUE overflows an int.
        long right = (long) viewX + viewWidth;
        long bottom = (long) viewY + viewHeight;
        for (int i = count - 1; i >= 0; i--) {
            Widget w = children[i];
            // A sprite keeps its cell width in height and its cell height in width (see
            // TiledSprite.setSheet); a size of Integer.MAX_VALUE always meets the view.
            if (w.isVisible() && w.posX < right && w.posY < bottom
                    && (long) w.posX + w.getHeight() > viewX && (long) w.posY + w.getWidth() > viewY) {
                w.paint2(g);
            }
        }
        if (overlay != null && overlay.isVisible()) {
            overlay.paint2(g);
        }
        // Restores the caller's translation and clip.
        g.translate(-tx, -ty);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
