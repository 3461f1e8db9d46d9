package MiroNex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads table files and binary values, and draws sprites. A table file holds one entry a line,
 * "table:key=v0,v1,...", for example "1:3 1=0,120,45"; keys may hold a space.
 */
public final class StreamUtil {
    /** Tables of the file loaded last: table name to a Hashtable of key to int[]. */
    private static Hashtable tables = new Hashtable();

    /**
     * Reads every table of the resource into memory, in place of the file loaded before.
     */
    public static void loadFile(String res) {
        tables = new Hashtable();
        String text = "";
        try {
            InputStream in = StreamUtil.class.getResourceAsStream(res);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            text = new String(out.toByteArray());
        } catch (IOException e) {
            Errors.get().fail("Cannot read " + res);
        }

        for(int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int colon = line.indexOf(':');
            int equals = line.indexOf('=');
            // blank lines hold no entry
            if (colon == -1 || equals == -1) {
                continue;
            }
            String table = line.substring(0, colon);
            Hashtable entries = (Hashtable)tables.get(table);
            if (entries == null) {
                entries = new Hashtable();
                tables.put(table, entries);
            }
            entries.put(line.substring(colon + 1, equals), readValues(line.substring(equals + 1)));
        }
    }

    private static int[] readValues(String list) {
        int count = 1;
        for(int i = list.indexOf(','); i != -1; i = list.indexOf(',', i + 1)) {
            ++count;
        }
        int[] values = new int[count];
        int start = 0;
        for(int i = 0; i < count; ++i) {
            int end = list.indexOf(',', start);
            if (end == -1) {
                end = list.length();
            }
            values[i] = Integer.parseInt(list.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    /**
     * The entries of a table of the loaded file, key to int[]; null when the file has no such table.
     */
    public static Hashtable readTable(String table) {
        return (Hashtable)tables.get(table);
    }

    public static int[] readEntry(String table, String key) {
        return (int[])readTable(table).get(key);
    }

    /**
     * Reads a 32-bit little-endian int, as a bitmap header stores its width and height.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for(int i = 0; i < 4; ++i) {
            value |= in.readUnsignedByte() << (i * 8);
        }
        return value;
    }

    /**
     * Draws one frame of the sheet with its top left corner at x, y.
     */
    public static void drawSprite(Graphics g, SpriteSheet sheet, int frame, int x, int y) {
        SpriteSheet.Frame f = sheet.frames[frame];
        g.drawRegion(sheet.image, f.x, f.y, f.width, f.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
