/*
 * Draws a scrolling tile map through a wrap-around off-screen buffer shared by every instance.
 * setView sizes the view and the buffer, and setTileset must follow it, as it sets the buffer's
 * fill color on the Graphics that setView creates. On each paint2 call, updateOffsets turns the
 * clip origin into a cell position and a pixel remainder, scrollTo redraws through drawStrip only
 * the cells that came into the buffer, and drawMap copies the buffer to the screen in four pieces.
 * The map is a grid of blocks, each naming a 64-cell pattern in tileAttributes whose values pick
 * 8-pixel tileset cells.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer extends Widget {
    private int mapWidth;
    private int mapHeight;
    /**
     * Screen position of the view's top-left corner, added in drawRegion.
     */
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Buffer size in 8-pixel cells, and the ring length that scroll positions wrap on.
     */
    public static int tilesAcross;
    public static int tilesDown;
    /**
     * Cell position of the buffered content; modulo tilesAcross it gives the ring slot holding the
     * view's left column.
     */
    public int scrollX;
    public int scrollY;
    private static Image buffer;
    private static Graphics bufferGraphics;
    public int tileX;
    public int tileY;
    public int pixelOffsetX;
    public int pixelOffsetY;
    /**
     * One entry per block of 8 by 8 cells; 0 marks an empty block.
     */
    private byte[] tiles;
    /**
     * 64 tile numbers per block pattern, stored row by row.
     */
    private short[] tileAttributes;
    public Image tileset;
    public int tilesetColumns;
    public int tilesetRows;
    public int color;
    public TiledSprite overlay;

    public boolean setTileset(final Image image, final int color) {
        this.color = color;
        tileset = image;
        // Counts 8-pixel cells: a 128 by 64 tileset gives 16 columns and 8 rows.
        tilesetColumns = image.getWidth() >> 3;
        tilesetRows = image.getHeight() >> 3;
        // Every strip is cleared in this color before tiles are drawn on it.
        MapRenderer.bufferGraphics.setColor(color);
        // Puts scrollX more than a buffer width away, so the next scrollTo redraws every column.
        scrollX = -MapRenderer.viewWidth;
        return false;
    }

    public void setMap(final byte[] tiles, final int mapWidth, final int mapHeight, final short[] tileAttributes) {
        // Stored in 8-pixel tiles, eight to each entry of the tile array.
        this.mapWidth = mapWidth << 3;
        this.mapHeight = mapHeight << 3;
        this.tiles = tiles;
        this.tileAttributes = tileAttributes;
        scrollX = -MapRenderer.viewWidth;
    }

    public final int getTile(final int x, final int y) {
        // x and y are block coordinates here, not cells, and are not range checked.
        return tiles[y * (mapWidth >> 3) + x];
    }

    public static void setView(final int x, final int y, final int w, final int h) {
        MapRenderer.offsetX = x;
        MapRenderer.offsetY = y;
        MapRenderer.viewWidth = w;
        MapRenderer.viewHeight = h;
        // A 176-pixel view gives 184 / 8 + 1 = 24 cells, a 192-pixel buffer, two cells more than
        // the view holds whole.
        MapRenderer.tilesAcross = (MapRenderer.viewWidth + 8) / 8 + 1;
        MapRenderer.tilesDown = (MapRenderer.viewHeight + 8) / 8 + 1;
        final int bx = MapRenderer.tilesAcross * 8;
        final int by = MapRenderer.tilesDown * 8;
        // The buffer is only reallocated when its size changes, so a view of the same size keeps
        // its contents.
        if (MapRenderer.bufferWidth != bx || MapRenderer.bufferHeight != by) {
            MapRenderer.bufferWidth = bx;
            MapRenderer.bufferHeight = by;
            MapRenderer.buffer = Image.createImage(MapRenderer.bufferWidth, MapRenderer.bufferHeight);
            MapRenderer.bufferGraphics = MapRenderer.buffer.getGraphics();
        }
    }

    private final void updateOffsets(final int clipX, final int clipY, final int clipW, final int clipH) {
        final int x = clipX - getX();
        final int y = clipY - getY();
        // Java division truncates toward zero, so x = -13 gives tileX -1 and pixelOffsetX -5,
        // which the block below turns into tileX 0 and pixelOffsetX -13.
        tileX = x / 8;
        tileY = y / 8;
        pixelOffsetX = x % 8;
        pixelOffsetY = y % 8;
        if (tileX < 0) {
            pixelOffsetX += tileX << 3;
            tileX = 0;
        }
        if (tileY < 0) {
            pixelOffsetY += tileY << 3;
            tileY = 0;
        }
    }

    // The buffer is a wrap-around ring; only the rows and columns newly scrolled into view are redrawn.
    private final void scrollTo(final int tx, final int ty) {
        // A jump larger than the buffer is cut to exactly one buffer width, so at most tilesAcross
        // columns are redrawn.
        if (Math.abs(tx - scrollX) > MapRenderer.tilesAcross) {
            scrollX = tx - MapRenderer.tilesAcross;
        }
        if (Math.abs(ty - scrollY) > MapRenderer.tilesDown) {
            scrollY = ty - MapRenderer.tilesDown;
        }
        if (scrollX < tx) {
            while (scrollX < tx) {
                // Moving right, the new column lands in the ring slot of the column leaving on the
                // left, since (scrollX + tilesAcross) % tilesAcross equals scrollX % tilesAcross.
                drawStrip(scrollX + MapRenderer.tilesAcross, scrollY, true);
                ++scrollX;
            }
        }
        else {
            for (int max = tx; scrollX > max; --scrollX) {
                drawStrip(scrollX - 1, scrollY, true);
            }
        }
        // Rows are filled after columns and use the already updated scrollX.
        if (scrollY < ty) {
            while (scrollY < ty) {
                drawStrip(scrollX, scrollY + MapRenderer.tilesDown, false);
                ++scrollY;
            }
        }
        else {
            for (int max2 = ty; scrollY > max2; --scrollY) {
                drawStrip(scrollX, scrollY - 1, false);
            }
        }
    }

    public void drawStrip(final int tx, final int ty, final boolean vertical) {
        // Ring slot of the strip's first cell; the position then wraps at the buffer edge as the
        // loop walks along the strip.
        final int xt = tx % MapRenderer.tilesAcross;
        final int yt = ty % MapRenderer.tilesDown;
        int bx = xt << 3;
        int by = yt << 3;
        // A vertical strip is one column down the buffer's height; otherwise it is one row across
        // its width.
        final int tileCount = vertical ? MapRenderer.tilesDown : MapRenderer.tilesAcross;
        MapRenderer.bufferGraphics.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
        if (vertical) {
            // Clears the strip in the color set by setTileset, so empty cells show that color.
            MapRenderer.bufferGraphics.fillRect(bx, 0, 8, MapRenderer.bufferHeight);
        }
        else {
            MapRenderer.bufferGraphics.fillRect(0, by, MapRenderer.bufferWidth, 8);
        }
        int rtx = tx;
        int rty = ty;
        for (int i = 0; i < tileCount; ++i) {
            final int tile = getTileAt(rtx, rty);
            // Values of 0 and below draw no tile; tile n is tileset cell n - 1, counted row by
            // row, so with 16 columns tile 35 is row 2, column 2, taken from source pixel (16,
            // 16).
            if (tile > 0) {
                final int t = tile - 1;
                final int ty2 = t / tilesetColumns;
                final int tx2 = t - ty2 * tilesetColumns << 3;
                final int ty3 = ty2 << 3;
                // The 8 by 8 clip lets the whole tileset be drawn shifted so only the wanted cell
                // shows.
                MapRenderer.bufferGraphics.setClip(bx, by, 8, 8);
                MapRenderer.bufferGraphics.drawImage(tileset, bx - tx2, by - ty3, Graphics.TOP | Graphics.LEFT);
            }
            else if (overlay != null && FixedMath.randomRange(0, 10) == 5) {
                MapRenderer.bufferGraphics.setClip(bx, by, 8, 8);
                overlay.setFrame(FixedMath.randomRange(0, overlay.getFrameCount()));
                overlay.setPosition(bx + 4, by + 4);
                overlay.paint2(MapRenderer.bufferGraphics);
            }
            if (vertical) {
                ++rty;
                by = (by += 8) % MapRenderer.bufferHeight;
            }
            else {
                ++rtx;
                bx = (bx += 8) % MapRenderer.bufferWidth;
            }
        }
    }

    public int getTileAt(final int x, final int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            final int tx = x >> 3;
            final int ty = y >> 3;
            final int w = mapWidth >> 3;
            // x and y count 8-pixel tiles. Returns the tile number from the entry's 64-entry block,
            // or -1 outside the map or for entry 0.
            final int tile = tiles[tx + ty * w];
            if (tile == 0) {
                return -1;
            }
            // Cell (11, 5) in a block whose entry is 3 reads index 128 + 3 + 40 = 171.
            final int t = tile - 1;
            return tileAttributes[(t << 6) + (x - (tx << 3) + (y - (ty << 3) << 3))];
        }
        else {
            return -1;
        }
    }

    public void drawMap(final Graphics g) {
        // x and y are the ring slots of the view's top-left cell; w and h are the cells from there
        // to the buffer's right and bottom edges. With 24 columns and scrollX 30, x is 6 and w is
        // 18, so buffer columns 6 to 23 land on screen columns 0 to 17 and columns 0 to 5 on 18 to
        // 23.
        final int x = scrollX % MapRenderer.tilesAcross;
        final int w = MapRenderer.tilesAcross - x;
        final int y = scrollY % MapRenderer.tilesDown;
        final int h = MapRenderer.tilesDown - y;
        // The four calls copy the buffer's bottom-right, top-right, top-left and bottom-left
        // parts, unwrapping the ring into view order.
        drawRegion(g, x, y, 0, 0, w, h);
        drawRegion(g, x, 0, 0, h, w, y);
        drawRegion(g, 0, 0, w, h, x, y);
        drawRegion(g, 0, y, w, 0, x, h);
    }

    public void drawRegion(final Graphics g, final int crx, final int cry, final int clx, final int cly, final int cw, final int ch) {
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();
        // Works in untranslated coordinates so offsetX and offsetY place the view on the screen
        // itself; the translation is put back at the end.
        g.translate(-tx, -ty);
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        // Subtracting the pixel remainder shifts the whole view by the part of a cell the scroll
        // has moved.
        final int x = (clx << 3) - pixelOffsetX + MapRenderer.offsetX;
        final int y = (cly << 3) - pixelOffsetY + MapRenderer.offsetY;
        final int w = cw << 3;
        final int h = ch << 3;
        final int rx = crx << 3;
        final int ry = cry << 3;
        // Regions with no width or height, as when a ring slot is 0, are skipped.
        if (w > 0 && h > 0) {
            // clipRect narrows the caller's clip, which is restored after the copy.
            g.clipRect(x, y, w, h);
            // Drawing the buffer at (x - rx, y - ry) puts buffer pixel (rx, ry) at screen point
            // (x, y).
            g.drawImage(MapRenderer.buffer, x - rx, y - ry, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        g.translate(tx, ty);
    }

    public void paint2(final Graphics g) {
        // updateOffsets must run first: it sets tileX, tileY and the pixel remainders that
        // scrollTo and drawRegion read.
        updateOffsets(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        scrollTo(tileX, tileY);
        drawMap(g);
    }
    
}
