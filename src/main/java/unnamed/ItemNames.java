/*
 * Static string table loaded from a binary resource. The resource holds a language count, a string
 * count, then a two-byte code and a short offset per language; for the requested language the
 * reader skips that offset and reads the strings as UTF entries. getString maps NONE to null and
 * otherwise indexes the table directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ItemNames
{
    public static int NONE = -1;
    public static String[] keyNames;
    public static String languageCode;

    private static String[] strings;

    public static final String getString(int offset) {
        return (offset != NONE) ? strings[offset] : null;
    }

    public static final void setString(int offset, String name) {
        strings[offset] = name;
    }

    public static boolean loadStrings(String filename, String lang)
    {
        InputStream in = filename.getClass().getResourceAsStream(filename);
        DataInputStream data = new DataInputStream(in);

        if (data == null) {
            return false;
        }

        if (lang != null) {
            // Language codes are compared in upper case.
            lang = lang.toUpperCase();
        }

        byte[] buffer = new byte[2];

        try {
            int languageCount = data.readUnsignedByte();
            int stringCount = data.readShort();

            boolean found = false;
            short offset = 0;

            keyNames = new String[languageCount];
            for (int i = 0; i < languageCount; i++) {
                buffer[0] = data.readByte();
                buffer[1] = data.readByte();

                keyNames[i] = new String(buffer);

                if (lang != null && lang.equals(keyNames[i])) {
                    found = true;
                    // The offset is applied only after the whole language table is read, so it
                    // counts bytes from the end of that table.
                    offset = data.readShort();
                } else {
                    data.read();
                    data.read(); // skip short
                }
            }

            // The array is allocated only on the first load; later loads overwrite it in place.
            // When the language is not found, the strings stay as they were and true is still
            // returned.
            if (strings == null) {
                strings = new String[stringCount];
            }

            if (found) {
                ItemNames.languageCode = lang;
                data.skipBytes(offset);

                for (int i = 0; i < stringCount; i++) {
                    strings[i] = data.readUTF();
                }
            }

            data.close();
        } catch (Exception e) { e.printStackTrace(); return false; }
        return true;
    }
}
