package MiroNex;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Level
{
    public static int current = 0;
    private static int positions[][];
    private static FixedScale owner;
    private static boolean pendingFire;
    private static boolean pendingRestart;

    public static void loadLevel(FixedScale owner, int index)
    {
        current = index;
        StreamUtil.loadFile("/map.geo");
        // Keys are "N" for point 0 of level N, or "N M" for point M; values[1] and values[2] are x
        // and y. Level numbers must lie in 0..9.
        Hashtable hashtable = StreamUtil.readTable("1");
        positions = new int[10][];
        int temp[][] = new int[10][];
        // Rows are sized for the whole table, so any one level can hold every entry.
        int temp2[][] = new int[10][hashtable.size() * 2];
        int count[] = new int[10];
        for(Enumeration position = hashtable.keys(); position.hasMoreElements();)
        {
            String s = (String)position.nextElement();
            int values[] = StreamUtil.readEntry("1", s);
            if(s.indexOf(" ") == -1)
            {
                int levelIndex = Integer.parseInt(s);
                temp2[levelIndex][0] = values[1];
                temp2[levelIndex][1] = values[2];
                count[levelIndex]++;
            } else
            {
                int sep = s.indexOf(" ");
                int levelIndex = Integer.parseInt(s.substring(0, sep));
                int pointIndex = Integer.parseInt(s.substring(sep + 1, s.length()));
                temp2[levelIndex][pointIndex * 2] = values[1];
                temp2[levelIndex][pointIndex * 2 + 1] = values[2];
                count[levelIndex]++;
            }
        }

        // Each row is trimmed to count*2 ints, which assumes point numbers run 0..count-1 without
        // gaps. For example, keys "3", "3 1" and "3 2" give positions[3] = {x0, y0, x1, y1, x2,
        // y2}. Having both "N" and "N 0" counts one point twice.
        for(int i = 0; i < temp2.length; i++)
        {
            temp[i] = new int[count[i] * 2];
            System.arraycopy(temp2[i], 0, temp[i], 0, count[i] * 2);
        }

        positions = temp;
        Level.owner = owner;
    }

    /**
     * Consumes flags set by handleKey only while owner.state is 0; otherwise they wait. Restart is
     * issued before the action.
     */
    static void flushPending()
    {
        if(owner.state == 0)
        {
            if(pendingRestart)
            {
                owner.pressKey(18);
                pendingRestart = false;
            }
            if(pendingFire)
            {
                owner.setAction(0);
                pendingFire = false;
            }
        }
    }

    /**
     * Requires loadLevel first. Point 0 of each level uses sprite 23 when reached (index <=
     * current), otherwise 28. Other points use 24 or 29, and each sprite is centred by half its
     * frame size. The selection sprite is drawn last, so it sits on top; the selected level must
     * have a point.
     */
    static void drawMarkers(Graphics g)
    {
        for(int i = 0; i < positions.length; i++)
        {
            for(int j = 0; j < positions[i].length >> 1; j++)
                if(j == 0)
                {
                    if(i <= current)
                        StreamUtil.drawSprite(g, FixedScale.sprites, 23, 0 + positions[i][j << 1] - (FixedScale.sprites.frames[23].width >> 1), 0 + positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[23].height >> 1));
                    else
                    if(i > current)
                        StreamUtil.drawSprite(g, FixedScale.sprites, 28, 0 + positions[i][j << 1] - (FixedScale.sprites.frames[28].width >> 1), 0 + positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[28].height >> 1));
                } else
                if(i <= current)
                    StreamUtil.drawSprite(g, FixedScale.sprites, 24, 0 + positions[i][j << 1] - (FixedScale.sprites.frames[24].width >> 1), 0 + positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[24].height >> 1));
                else
                    StreamUtil.drawSprite(g, FixedScale.sprites, 29, 0 + positions[i][j << 1] - (FixedScale.sprites.frames[29].width >> 1), 0 + positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[29].height >> 1));

        }

        StreamUtil.drawSprite(g, FixedScale.sprites, 25, 0 + positions[FixedScale.selected][0] - (FixedScale.sprites.frames[25].width >> 1), 0 + positions[FixedScale.selected][1] - (FixedScale.sprites.frames[25].height >> 1));
    }

    /**
     * 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5; actions 1, 6 and 8 are Canvas.UP,
     * DOWN and FIRE. Selection is clamped to 0..current, so only reached levels can be chosen.
     */
    static void handleKey(int key, int action)
    {
        if(key == 50 || action == 1)
        {
            FixedScale.selected++;
            if(FixedScale.selected > current)
            {
                FixedScale.selected = current;
                return;
            }
        } else
        if(key == 56 || action == 6)
        {
            FixedScale.selected--;
            if(FixedScale.selected < 0)
            {
                FixedScale.selected = 0;
                return;
            }
        } else
        if(key == -6 || key == 53 || action == 8)
        {
            // Only sets flags; the work runs in flushPending.
            pendingRestart = true;
            owner.requestUpdate();
        } else
        if(key == -7)
        {
            pendingFire = true;
            owner.requestUpdate();
        }
    }
}
