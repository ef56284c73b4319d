/*
 * Draws a map layer turned to follow the direction from camera to target. paint2 works out the
 * angle and builds an affine mapping from buffer cells to map coordinates. renderCells fills a
 * square int buffer by sampling tile values, and drawBuffer blits it with drawRGB. load reads the
 * tile data and sizes the buffer once. Angles are fixed-point, with cosAngle and sinAngle in units
 * of 1/1024.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// RENDERING LAYER FOR SCROLLING TILE MAPS
public class TileLayer extends Widget {

    public int mapWidth;
    public int mapHeight;
    public int layerId;
    public int tileW;
    public int tileH;

    // SIZE OF THE INTERMEDIATE BUFFER USED FOR CELL RENDERING
    public int cellWidth;
    public int cellHeight;

    // ROTATION STATE
    public int cosAngle = 1024;
    public int sinAngle = 0;

    public static int drawCount;

    // CACHED TRANSFORM ROWS FOR THE CELL RENDERER
    public int[][] transform = new int[3][2];
    /**
     * tiles holds tileW*tileH ints; each layer's map is a plane of mapWidth*mapHeight values
     * within it, chosen by layerId.
     */
    private int[] tiles;
    private int[] cellBuffer;
    private PhysicsBody camera;
    private PhysicsBody target;
    private int screenX;
    private int screenY;

    public TileLayer(String filename, int w, int h, int id, PhysicsBody camera, PhysicsBody target) {
        load(filename, w, h);
        this.camera = camera;
        this.target = target;
        layerId = id;
    }

    public void allocBuffer() {
        cellBuffer = new int[cellWidth * cellHeight];
    }

    // tileset loader
    public void readTiles(String s, DataInputStream datainputstream) {
        try {
            tileW = datainputstream.readShort();
            tileH = datainputstream.readShort();
            int j = tileW * tileH;
            tiles = new int[j];
            int k = 0;
            while (k < j)
                tiles[k++] = datainputstream.readInt();
        } catch (Exception ex) {
        }
    }

    // FILL THE INTERMEDIATE BUFFER BY SAMPLING THE ROTATED MAP, THEN DRAW IT
    public void renderCells(Graphics g, int centreX, int centreY, int x1, int x2, int y1, int y2, int u, int v, int ui, int vi, int uj, int vj, int tileMapOffset) {
        // Cells are 64 units apart, so x1>>6 and y1>>6 give the starting cell; paint2 passes 32
        // for both, which gives index 0.
        int i = (y1 >> 6) * cellWidth + (x1 >> 6);
        int[] cellbuffer = cellBuffer;
        int[] ai1 = tiles;
        for (int y = y1; y != y2; y += 64) {
            for (int x = x1, ui1 = u, vi1 = v; x != x2; x += 64, ui1 += ui, vi1 += vi) {
                // u and v carry 16 fraction bits, so the shift gives the map column and row.
                // Samples outside the map store 0, which drawRGB with alpha processing draws fully
                // transparent.
                int xi = (ui1 >> 16); // fixed-point to map index
                int yi = (vi1 >> 16);
                cellbuffer[i++] = (xi < 0 || xi >= mapWidth
                        || yi < 0 || yi >= mapHeight) ? 0 : ai1[yi
                        * tileW + xi + tileMapOffset];
            }

            u += uj;
            v += vj;
        }

        drawBuffer(g, centreX, centreY);
    }

    // TRANSFER THE INTERMEDIATE BUFFER TO THE SCREEN
    public void drawBuffer(Graphics g, int centreX, int centreY) {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The translation is removed for the blit and put back afterwards, so later drawing on g
        // keeps its offset.
        g.translate(-translateX, -translateY);
        int x = (screenX - centreX) + translateX;
        int y = (screenY - centreY) + translateY;
        g.drawRGB(cellBuffer, 0, cellWidth, x, y, cellWidth, cellHeight, true);
        g.translate(translateX, translateY);
    }

    // ALLOCATE ONE INTERMEDIATE BUFFER AND LOAD THE TILESET FROM A FILE
    public void load(String filename, int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        InputStream inputstream = getClass().getResourceAsStream(filename);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        tileW = 0;
        tileH = 0;
        readTiles(filename, datainputstream);
        try {
            datainputstream.close();
        } catch (Exception ex) {
        }
        // cellWidth and cellHeight get the same value, so the buffer is square; adding 1024 before
        // the >>9 shift adds 2 to the side.
        int size = (FixedMath.lengthFixed(mapWidth << 9, mapHeight << 9) + 1024) >> 9;
        cellWidth = size;
        cellHeight = size;
        allocBuffer();
    }

    public void rotate(int dx, int dy) {
        // The direction is multiplied by a fixed matrix in 1/1024 units and shifted back 10 bits.
        // A zero result returns early and keeps the previous angle; otherwise invLengthFixed
        // scales it into cosAngle and sinAngle.
        int x = (dx * 984) - (dy * -315);
        int y = (dx * -315) + (dy * 984);
        int nx = x >> 10;
        int ny = y >> 10;
        if (nx == 0 && ny == 0)
            return;
        int invlen = FixedMath.invLengthFixed(nx, ny);
        cosAngle = (nx * invlen) >> 10;
        sinAngle = (ny * invlen) >> 10;
    }

    public void paint2(Graphics g) {
        int dx = target.x - camera.x;
        int dy = target.y - camera.y;
        rotate(dx, dy);
        int halfWidth = cellWidth >> 1;
        int halfHeight = cellHeight >> 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int localX = 16;
        int localY = 17;
        int px = (localX * cosAngle) - (localY * sinAngle);
        int py = (localX * sinAngle) + (localY * cosAngle);
        int screenx = (camera.x + px) >> 10;
        int screeny = (camera.y + py) >> 10;
        screenX = screenx;
        screenY = screeny;
        // Nothing is drawn when the buffer's box at (screenX, screenY) lies wholly outside the
        // clip, though the angle and position are still updated.
        if (screenx + cellWidth < clipX)
            return;
        if (screeny + cellHeight < clipY)
            return;
        if (screenx > clipX + clipWidth)
            return;
        if (screeny > clipY + clipHeight)
            return;
        int mapWidth2 = mapWidth << 9;
        int mapHeight2 = mapHeight << 9;
        int x1 = 0;
        int y1 = 0;
        int x2 = cellWidth;
        int y2 = cellHeight;
        transform[0][0] = cosAngle;
        transform[0][1] = -sinAngle;
        transform[1][0] = sinAngle;
        transform[1][1] = cosAngle;
        // The offset row puts the buffer centre on the map centre: at the middle cell u is about
        // (mapWidth<<9)<<6, and u>>16 gives mapWidth/2. Each cell step adds cosAngle<<6, which is
        // one map column when cosAngle is 1024.
        transform[2][0] = (-cosAngle * halfWidth) - (sinAngle * halfHeight)
                + mapWidth2;
        transform[2][1] = (sinAngle * halfWidth) - (cosAngle * halfHeight)
                + mapHeight2;
        transform[2][0] <<= 6;
        transform[2][1] <<= 6;
        int yi = (y1 << 6) + 32;
        int yi2 = (y2 << 6) + 32;
        int xi = (x1 << 6) + 32;
        int xi2 = (x2 << 6) + 32;
        int u1 = (xi * transform[0][0]) + (yi * transform[1][0])
                + transform[2][0];
        int v1 = (xi * transform[0][1]) + (yi * transform[1][1])
                + transform[2][1];
        int ui = transform[0][0] << 6;
        int vi = transform[0][1] << 6;
        int uj = transform[1][0] << 6;
        int vj = transform[1][1] << 6;
        int tileMapOffset = layerId * mapWidth * mapHeight;
        renderCells(g, halfWidth, halfHeight, xi, xi2, yi, yi2, u1, v1, ui, vi, uj, vj, tileMapOffset);
        drawCount++;
    }

}
