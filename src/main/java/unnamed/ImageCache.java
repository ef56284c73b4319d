/*
 * Loads images and other resources by name into one static table, building paths from basePath.
 * readBundle reads a packed file of named blocks: each block becomes a cached image, except the
 * one named tileset, which is kept as raw bytes. loadImage patches a palette from pals.bin into
 * those tileset bytes and builds an image from them. listener must be non-null before readBundle
 * runs, since it is told of each block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageCache {

    private static final Hashtable cache = new Hashtable(30);
    private static String basePath;
    public static int tileCount;
    public static int loadCount;
    public static boolean cacheEnabled = true;
    public static LoadingScreen listener;
    private static byte[] tilesetData;
    private static byte[][] paletteData;
    private static String lastKey;

    public static final Image loadImage(int i, String name) {
        Image image = (Image) cache.get(name);
        if (image != null) {
            return image;
        }
        // pals.bin is read on the first call only: a short count, then for each entry an int
        // length and that many bytes.
        if (paletteData == null) {
            InputStream inputstream = name.getClass().getResourceAsStream(basePath + "pals.bin");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            try {
                int j = datainputstream.readShort();
                paletteData = new byte[j][];
                for (int k = 0; k < j; k++) {
                    paletteData[k] = new byte[datainputstream.readInt()];
                    datainputstream.read(paletteData[k]);
                }
                datainputstream.close();
            } catch (Exception exception) {
            }
        }
        int l = 33;
        int i1 = 24;
        int j1 = 0;
        // Reads a big-endian int from bytes 33 to 36 of the tileset data, making each byte
        // unsigned before shifting. It then copies that value plus 4 bytes of palette i into the
        // tileset, starting at offset 41.
        for (int k1 = 0; k1 < 4; k1++) {
            int l1 = tilesetData[l++];
            if (l1 < 0)
                l1 += 256;
            j1 |= l1 << i1;
            i1 -= 8;
        }
        j1 += 4;
        l += 4;
        System.arraycopy(paletteData[i], 0, tilesetData, l, j1);
        // Only the latest image built here stays cached: when cacheEnabled is set, the previous
        // one is removed before the new one is created.
        if (lastKey != null) {
            evict(lastKey);
            Thread.yield();
        }
        image = Image.createImage(tilesetData, 0, tilesetData.length);
        cache.put(name, image);
        lastKey = name;
        return image;
    }

    public static final void loadResource(String s) {
        InputStream inputstream = s.getClass().getResourceAsStream(basePath + s);
        loadBundle(inputstream);
    }

    public static final void loadBundle(InputStream inputStream) {
        try {
            readBundle(inputStream);
        } catch (IOException ioexception) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioexception1) {
            }
        }
    }

    public static final void setBasePath(String s) {
        basePath = s;
    }

    public static final Image getImage(String s) {
        Image image = (Image) cache.get(s);
        if (image == null) {
            try {
                String s1;
                // A name with a dot after its first character is used as given; otherwise .png is
                // added, so "hud" loads basePath + "hud.png". A failed load returns null and
                // caches nothing, so the next call tries again.
                if (s.lastIndexOf('.') > 0)
                    s1 = basePath + s;
                else
                    s1 = basePath + s + ".png";
                image = Image.createImage(s1);
                cache.put(s, image);
            } catch (Exception exception) {
            }
        }
        return image;
    }

    public static final Object getCached(String s) {
        return cache.get(s);
    }

    public static final short[] loadShortArray(String s) {
        short aword0[] = null;
        try {
            InputStream inputstream = s.getClass().getResourceAsStream(basePath + s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // The file starts with two shorts whose product is the number of shorts that follow,
            // e.g. 4 and 3 give 12.
            int i = datainputstream.readShort();
            int j = datainputstream.readShort();
            int k = i * j;
            aword0 = new short[k];
            for (int l = 0; l < k; l++)
                aword0[l] = datainputstream.readShort();
            datainputstream.close();
        } catch (Exception exception) {
        }
        cache.put(s, aword0);
        return aword0;
    }

    public static final void evict(String s) {
        if (cacheEnabled)
            cache.remove(s);
    }

    // LOADS A BUNDLE OF IMAGE DATA
    public static final int readBundle(InputStream inputstream)
            throws IOException {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // The first four bytes are skipped unread.
        datainputstream.read();
        datainputstream.read();
        datainputstream.read();
        datainputstream.read();

        // READ KEY HEADER
        int j = datainputstream.readShort();
        String as[] = new String[j];
        int ai[] = new int[j];
        int ai1[] = new int[j];
        // Each header entry is a length byte, that many one-byte characters, then two ints. Below,
        // only the second int is used, as the block length; blocks are read back to back in header
        // order.
        for (int k = 0; k < j; k++) {
            int l = datainputstream.readUnsignedByte();
            StringBuffer stringbuffer = new StringBuffer(l);
            for (int j1 = 0; j1 < l; j1++)
                stringbuffer.append((char) datainputstream.readUnsignedByte());

            as[k] = new String(stringbuffer);
            ai[k] = datainputstream.readInt(); // OFFSET AND LENGTH
            ai1[k] = datainputstream.readInt();
        }

        // READ DATA
        int i1 = 0;
        do {
            if (i1 >= j)
                break;
            int k1 = 0;
            byte abyte0[] = new byte[ai1[i1]];
            // read may return fewer bytes than asked, so it loops until the block is full or the
            // stream ends.
            do {
                int l1 = datainputstream.read(abyte0, k1, abyte0.length - k1);
                k1 += l1;
                if (l1 == -1 || k1 >= abyte0.length)
                    break;
            } while (true);

            i1++;
            if (as[i1 - 1].equals("tileset")) { // SPECIAL HANDLING FOR
                // TILESET
                tilesetData = abyte0;
                loadCount++;
                listener.onLoadStep(as[i1 - 1]);
            } else { // NORMAL IMAGE HANDLING
                Image image = null;
                // A block that fails to decode is not cached and the listener is not told, but
                // loadCount still grows.
                try {
                    image = Image.createImage(abyte0, 0, abyte0.length);
                    // PUT IMAGE
                    cache.put(as[i1 - 1], image);
                    listener.onLoadStep(as[i1 - 1]);
                } catch (Exception exception) {
                }
                Thread.yield();
                loadCount++;
                abyte0 = null;
            }
        } while (true);
        System.gc();
        return i1;
    }
}
