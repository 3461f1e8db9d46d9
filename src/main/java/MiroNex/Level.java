/*
 * Loads the marker coordinates for the level-select map and runs its drawing and input. loadLevel
 * reads per-level point lists from /map.geo into positions and stores owner. drawMarkers paints
 * every point, marking reached levels differently, and puts a cursor on the selected level.
 * handleKey moves the selection or sets start and exit flags that flushPending later turns into
 * calls on owner. loadLevel must run before the other methods.
 */
package MiroNex;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level
{
    /**
     * Highest reached level; levels up to and including it are drawn as reached and can be
     * selected.
     */
    public static int current = 0;
    /**
     * Flattened x, y pairs for each level: positions[i][2j] and positions[i][2j+1] hold point j.
     */
    private static int positions[][];
    private static FixedScale owner;
    private static boolean pendingExit;
    private static boolean pendingStart;

    public static void loadLevel(FixedScale owner, int index)
    {
        current = index;
        StreamUtil.loadFile("/map.geo");
        Hashtable table = StreamUtil.readTable("1");
        positions = new int[10][];
        int trimmed[][] = new int[10][];
        // Each row is sized for the case where every entry belongs to one level, then trimmed
        // below; only levels 0..9 fit.
        int points[][] = new int[10][table.size() * 2];
        int count[] = new int[10];
        for(Enumeration keys = table.keys(); keys.hasMoreElements();)
        {
            String s = (String)keys.nextElement();
            int values[] = StreamUtil.readEntry("1", s);
            // Key "N" is point 0 of level N and "N M" is its point M; values[1] and values[2] are
            // stored as x and y.
            if(s.indexOf(" ") == -1)
            {
                int levelIndex = Integer.parseInt(s);
                points[levelIndex][0] = values[1];
                points[levelIndex][1] = values[2];
                count[levelIndex]++;
            } else
            {
                int sep = s.indexOf(" ");
                int levelIndex = Integer.parseInt(s.substring(0, sep));
                int pointIndex = Integer.parseInt(s.substring(sep + 1, s.length()));
                points[levelIndex][pointIndex * 2] = values[1];
                points[levelIndex][pointIndex * 2 + 1] = values[2];
                count[levelIndex]++;
            }
        }

        for(int i = 0; i < points.length; i++)
        {
            // Trimming keeps the first count pairs, so point indices must run from 0 with no gaps:
            // keys "3", "3 1" and "3 2" give level 3 a six-value row.
            trimmed[i] = new int[count[i] * 2];
            System.arraycopy(points[i], 0, trimmed[i], 0, count[i] * 2);
        }

        positions = trimmed;
        Level.owner = owner;
    }

    /**
     * Consumes flags set by handleKey only while owner.state is 0; otherwise they wait. Start is
     * issued before the exit.
     */
    static void flushPending()
    {
        if(owner.state == 0)
        {
            if(pendingStart)
            {
                owner.pressKey(18);
                pendingStart = false;
            }
            if(pendingExit)
            {
                owner.setAction(0);
                pendingExit = false;
            }
        }
    }

    static void drawMarkers(Graphics g)
    {
        for(int i = 0; i < positions.length; i++)
        {
            // Half the row length is the point count; point 0 and the later points use different
            // sprites, each with a reached and an unreached frame.
            for(int j = 0; j < positions[i].length >> 1; j++)
                if(j == 0)
                {
                    // Each sprite is centred on its point by subtracting half its frame width and
                    // height.
                    if(i <= current)
                        StreamUtil.drawSprite(g, FixedScale.sprites, 23, positions[i][j << 1] - (FixedScale.sprites.frames[23].width >> 1), positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[23].height >> 1));
                    else
                        StreamUtil.drawSprite(g, FixedScale.sprites, 28, positions[i][j << 1] - (FixedScale.sprites.frames[28].width >> 1), positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[28].height >> 1));
                } else
                if(i <= current)
                    StreamUtil.drawSprite(g, FixedScale.sprites, 24, positions[i][j << 1] - (FixedScale.sprites.frames[24].width >> 1), positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[24].height >> 1));
                else
                    StreamUtil.drawSprite(g, FixedScale.sprites, 29, positions[i][j << 1] - (FixedScale.sprites.frames[29].width >> 1), positions[i][(j << 1) + 1] - (FixedScale.sprites.frames[29].height >> 1));

        }

        // The cursor sits on the selected level's first point, which must exist.
        StreamUtil.drawSprite(g, FixedScale.sprites, 25, positions[FixedScale.selected][0] - (FixedScale.sprites.frames[25].width >> 1), positions[FixedScale.selected][1] - (FixedScale.sprites.frames[25].height >> 1));
    }

    /**
     * Selection is clamped to 0..current, so only reached levels can be chosen.
     */
    static void handleKey(int key, int action)
    {
        if(key == Canvas.KEY_NUM2 || action == Canvas.UP)
        {
            // UP or 2 moves the selection forward, and DOWN or 8 moves it back.
            FixedScale.selected++;
            if(FixedScale.selected > current)
            {
                FixedScale.selected = current;
                return;
            }
        } else
        if(key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
        {
            FixedScale.selected--;
            if(FixedScale.selected < 0)
            {
                FixedScale.selected = 0;
                return;
            }
        } else
        if(key == -6 || key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
        {
            // Only flags are set here; owner.requestUpdate is called, and flushPending acts on the
            // flags once owner.state is 0.
            pendingStart = true;
            owner.requestUpdate();
        } else
        if(key == -7)
        {
            pendingExit = true;
            owner.requestUpdate();
        }
    }
}
