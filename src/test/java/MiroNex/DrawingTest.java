/*
 * Checks what level rendering and the canvas hand to a recording Graphics3D, and the Mesh work
 * under it: culling, splitting into parts and computing sections. Most tests load shipped level 0
 * through Game.level; the others build a mesh by hand or write a scene beside the test classes.
 * Game.Recorder keeps each vertex array passed to renderPrimitives and each layout passed to
 * drawFigure. Its drawn(n) counts the calls whose array holds exactly n faces of 9 ints.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What the level draws, and the mesh work it rests on. */
public class DrawingTest {

    @Test
    public void renderDrawsBackgroundLayersFireAndTheOverlayAsked() throws IOException {
        TerrainLevel level = Game.level(0);
        Game.Recorder g = new Game.Recorder();
        level.render(g, FixedScale.camera, -1, false, 0);
        // SceneWriter.box writes 12 triangles, so drawn(12) counts box meshes. The light scene
        // places three boxes: hill, cloud_1 and mist_2.
        assertEquals("three background layers", 3, g.drawn(12));
        // A quad is 2 triangles, and level 0 places one li light, so one fire quad is drawn.
        assertEquals("fire at the one light", 1, g.drawn(2));
        g = new Game.Recorder();
        level.render(g, FixedScale.camera, 0, false, 0);
        assertEquals("no overlay 0, and 1 only when asked", 1, g.drawn(2));
        // The recorder is reused. The 3 is the 1 fire from the call above plus a fire and the pp1
        // quad from this call.
        level.render(g, FixedScale.camera, 0, true, 0);
        assertEquals("overlay pp1", 3, g.drawn(2));
    }

    @Test
    public void renderChunkDrawsItsLayersAndEntities() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(4.5f);
        Game.Recorder g = new Game.Recorder();
        int[] drawn = level.renderChunk(g, FixedScale.camera, 4.5f, true);
        assertEquals("ground, ledge and bush layers", 3, drawn[0]);
        // Level 0 puts the items at 1.5, 2.5 and 3.5, the vamp at 2.5 and the sleeping golem at 7,
        // all inside the chunk asked for at 4.5.
        assertEquals("the vamp, the sleeping golem and three items", 5, drawn[1]);
        assertEquals("the enemies are figures", 2, g.figures.size());

        // The item at 2.5 is he_rot_c1.
        level.collect(level.itemsAt(2.5f)[0]);
        assertEquals("a collected item is not drawn", 4, level.renderChunk(new Game.Recorder(), FixedScale.camera, 4.5f, true)[1]);
    }

    @Test
    public void playPaintsTheSkyFirst() throws IOException {
        FixedScale canvas = Game.start();
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.tick();
        Game.Recorder g = new Game.Recorder();
        // Swapping g3d for a recorder captures the 3D calls that paint makes.
        canvas.g3d = g;
        canvas.paint(Image.createImage(10, 10).getGraphics());
        // assertSame checks that the sky mesh's own array is the first one drawn, not a copy of
        // it.
        assertSame(FixedScale.sky.getVertices(), g.vertices.get(0));
    }

    /** Two faces at z = 0: the first faces +z, the second -z. */
    private static Mesh twoFaces() {
        Mesh mesh = new Mesh();
        // The vertices are two triangles of three corners each, with 1024 as one unit. The second
        // triangle has its corners in the opposite order.
        mesh.setVertices(new int[] {0, 0, 0, 1024, 0, 0, 0, 1024, 0, 0, 0, 0, 0, 1024, 0, 1024, 0, 0});
        mesh.setNormals(new int[] {0, 0, 4096, 0, 0, -4096});
        mesh.pose = new Pose(false);
        return mesh;
    }

    @Test
    public void cullingCollapsesFacesTurnedFromTheCamera() {
        ViewController view = new ViewController();
        // The camera is 5 units up +z with no turn, so it looks at the +z face.
        view.pose.setPose(new float[] {0, 0, 5}, new float[] {0, 0, 0, 1});
        Mesh mesh = twoFaces();
        Game.Recorder g = new Game.Recorder();
        assertEquals(2, mesh.render(g, view, false, true));
        // A culled face shows up as its 9 ints all set to zero, while the kept face keeps its own
        // values.
        int[] zero = new int[9];
        assertArrayEquals(Arrays.copyOfRange(mesh.getVertices(), 0, 9), Arrays.copyOfRange(g.vertices.get(0), 0, 9));
        assertArrayEquals(zero, Arrays.copyOfRange(g.vertices.get(0), 9, 18));

        // After a 180 degree yaw the -z face points at the camera and the +z face points away.
        mesh.pose.setYaw(0, 180, 0);
        mesh.render(g, view, true, true);
        assertArrayEquals("turned round, the other face shows", zero, Arrays.copyOfRange(g.vertices.get(1), 0, 9));
        assertArrayEquals(Arrays.copyOfRange(mesh.getVertices(), 9, 18), Arrays.copyOfRange(g.vertices.get(1), 9, 18));
    }

    @Test
    public void splitMakesPartsOfAtMost255Faces() {
        int faces = 600;
        Mesh mesh = new Mesh();
        // Each face takes 9 vertex ints, 6 UV ints and 3 normal ints.
        mesh.allocateVertices(faces * 9);
        mesh.allocateUvs(faces * 6);
        mesh.allocateNormals(faces * 3);
        int[] indices = new int[faces];
        for (int f = 0; f < faces; f++) {
            // The x of face f's normal is f, so the first int of a part's normals tells which
            // source face it came from.
            mesh.setNormal(f, f, 0, 0);
            indices[f] = faces - 1 - f;
        }
        Mesh[] parts = new Mesh[3];
        mesh.split(indices, parts);
        assertEquals(255, parts[0].getNormals().length / 3);
        assertEquals(255, parts[1].getNormals().length / 3);
        assertEquals(90, parts[2].getNormals().length / 3);
        // The index list is reversed, so position 510 holds face 599 - 510 = 89. The three parts
        // hold 255 + 255 + 90 = 600 faces.
        assertEquals("part 2 starts at index 510", faces - 1 - 510, parts[2].getNormals()[0]);
    }

    @Test
    public void sectionsFollowTheMeshName() throws Exception {
        // enBlock spans y 0 to 2 and floor spans y -1 to 0. ramp_asc is a sloped quad plus a
        // triangle underneath it.
        SceneWriter shapes = new SceneWriter("tex").box("enBlock", 0, 1, 0, 2, 0, 1).box("floor", 0, 1, -1, 0, 0, 1);
        shapes.mesh("ramp_asc", new float[][] {{0, 0, 0}, {1, 1, 0}, {1, 1, 1}, {0, 0, 1}, {1, 0, 0}},
                new int[][] {{0, 1, 2, 3}, {0, 4, 1}}, new int[][] {{-2896, 2896, 0}, {0, 0, -4096}});
        // The scene is written as version 2 beside the test classes, so loadScene can find it as
        // "/shapes.scn".
        Game.resource("shapes.scn", shapes.bytes(2));
        Hashtable meshes = new Hashtable();
        new SceneLoader().loadScene("/shapes.scn", meshes, new Hashtable());

        Mesh enemy = (Mesh) meshes.get("enBlock");
        enemy.computeSections();
        assertEquals("the bottom", 4, enemy.lowerSection.length);
        assertEquals(0, enemy.lowerSection[0][1], 0);
        assertEquals("raised to the top", 2, enemy.upperSection[3][1], 0);

        Mesh floor = (Mesh) meshes.get("floor");
        floor.computeSections();
        assertEquals(0, floor.upperSection[0][1], 0);
        assertEquals(-1, floor.lowerSection[0][1], 0);

        Mesh ramp = (Mesh) meshes.get("ramp_asc");
        ramp.computeSections();
        assertEquals("the slope", 4, ramp.upperSection.length);
        for (float[] v : ramp.lowerSection) {
            assertEquals("flattened to the lowest y", 0, v[1], 0);
        }

        // Hashtable.get returns the same floor object. A name of the form floor_c2 leaves
        // lowerSection unset after computeSections.
        Mesh copy = (Mesh) meshes.get("floor");
        copy.name = "floor_c2";
        copy.lowerSection = null;
        copy.computeSections();
        assertNull(copy.lowerSection);
    }
}
