package MiroNex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An image holding several sprites, and the place of each sprite on it.
 */
public final class SpriteSheet {
    public Image image;
    public Frame[] frames;

    /** The rectangle of one sprite on the sheet. */
    public static final class Frame {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Loads the image; the table maps a frame number to {x, y, width, height}.
     */
    public SpriteSheet(String res, Hashtable table) throws IOException {
        this.image = Image.createImage(res);
        int count = 0;
        for(Enumeration keys = table.keys(); keys.hasMoreElements();) {
            count = Math.max(count, Integer.parseInt((String)keys.nextElement()) + 1);
        }
        this.frames = new Frame[count];
        for(Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            int[] values = (int[])table.get(key);
            Frame frame = new Frame();
            frame.x = values[0];
            frame.y = values[1];
            frame.width = values[2];
            frame.height = values[3];
            this.frames[Integer.parseInt(key)] = frame;
        }
    }
}
