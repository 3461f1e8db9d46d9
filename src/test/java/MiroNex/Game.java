package MiroNex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/** Starts MicroEmulator's headless device once, then the MIDlet and its canvas for each test. */
final class Game {
    private static FixedScale canvas;

    /** The canvas on the map of a new game, at time 0. */
    static FixedScale start() throws IOException {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
            canvas = new FixedScale();
        }
        new MiroNex().canvas = canvas;
        FixedScale.time = 0;
        FixedScale.selected = 0;
        canvas.state = 0;
        Level.loadLevel(canvas, 0);
        return canvas;
    }

    /** Shipped level n, loaded, lit and bound as the start does it. */
    static TerrainLevel level(int n) throws IOException {
        FixedScale game = start();
        TerrainLevel level = new TerrainLevel(game);
        level.load("/level" + n + ".scn", path("camera" + n), path("track" + n));
        level.loadLight("/light.scn");
        level.bindGame(game);
        return level;
    }

    static Path path(String table) {
        return new Path(StreamUtil.readTable(table));
    }

    /** Writes a resource beside the test classes. */
    static void resource(String name, byte[] bytes) throws IOException {
        SceneWriter.write(new File(Game.class.getResource("/").getPath(), name), bytes);
    }

    /** Keeps what it is asked to draw. */
    static final class Recorder extends Graphics3D {
        final List<int[]> vertices = new ArrayList<>();
        final List<FigureLayout> figures = new ArrayList<>();

        @Override
        public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                int command, int count, int[] vertices, int[] normals, int[] uvs, int[] colors) {
            this.vertices.add(vertices);
        }

        @Override
        public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
            figures.add(layout);
        }

        /** Calls that drew the given number of faces. */
        int drawn(int faces) {
            int n = 0;
            for (int[] v : vertices) {
                n += v.length == faces * 9 ? 1 : 0;
            }
            return n;
        }
    }
}
