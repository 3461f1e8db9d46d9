/*
 * Loads the shipped level0.scn and checks its counts, mesh data and placements. It then writes
 * broken scene and mesh files beside the test classes through Game.resource and checks how the
 * loader fails on each. Scene files come from SceneWriter. Mesh files are built here with
 * DataOutputStream.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** Scene and mesh files. */
public class SceneLoaderTest {

    @Test
    public void sceneGivesMeshesPlacementsCountsAndTexture() throws Exception {
        Hashtable meshes = new Hashtable();
        Hashtable places = new Hashtable();
        SceneLoader loader = new SceneLoader();
        // The scene stores the name "tex", and the result is that name as a path with the .bmp
        // suffix.
        assertEquals("/tex.bmp", loader.loadScene("/level0.scn", meshes, places));
        // Level 0 places 7 enemies and 3 items.
        assertEquals(7, loader.enemyCount);
        assertEquals(3, loader.itemCount);
        // There are 8 ground tiles, since i * 2 <= 15.5 allows i from 0 to 7. Add ledge, bush,
        // light, check point and exit for 13.
        assertEquals("ground tiles, ledge, bush, light, check point and exit", 13, loader.blockCount);
        assertEquals(0, loader.decorCount);

        Mesh ground = (Mesh) meshes.get("ground");
        // A box is 12 triangles, which is 108 vertex ints and 36 normal ints.
        assertEquals(12, ground.getVertices().length / 9);
        assertEquals(12, ground.getNormals().length / 3);
        // corner 1 of the first face: x1, y1, z0 of the box
        assertArrayEquals(new int[] {1024, 0, -1024}, Arrays.copyOfRange(ground.getVertices(), 3, 6));
        // UV (1.0, 0) in units, on the 8 pixel wide texture
        assertArrayEquals(new int[] {8, 0}, Arrays.copyOfRange(ground.getUvs(), 2, 4));
        float[][] checkPoint = (float[][]) places.get("cp_c1");
        // cp_c1 is placed at 5.5 with yaw 0, which gives the identity quaternion.
        assertArrayEquals(new float[] {5.5f, 0, 0}, checkPoint[0], 0.001f);
        assertArrayEquals(new float[] {0, 0, 0, 1}, checkPoint[1], 0.001f);
    }

    @Test
    public void wrongVersionOrTruncatedSceneStopsTheLoad() throws IOException {
        SceneWriter scene = new SceneWriter("tex").box("stone", 0, 1, 0, 1, 0, 1).place("stone_c1", 1, 0, 0, 0);
        Game.resource("v3.scn", scene.bytes(3));
        byte[] whole = scene.bytes(2);
        // The last record is a placement of 7 ints, so cutting 6 bytes leaves its final value
        // short.
        Game.resource("cut.scn", Arrays.copyOf(whole, whole.length - 6));
        try {
            new SceneLoader().loadScene("/v3.scn", new Hashtable(), new Hashtable());
            fail();
        } catch (Exception e) {
            assertEquals("Incompatible scene version 3. Current version 2", e.getMessage());
        }
        try {
            new SceneLoader().loadScene("/cut.scn", new Hashtable(), new Hashtable());
            fail();
        } catch (Exception e) {
            assertEquals("Error parsing binary files", e.getMessage());
        }
    }

    /**
     * Both files have the layout: version, a zero int, the part count, then for each part a name
     * length, the name bytes, a triple count and the shorts.
     */
    private static byte[] meshFile(int version, int cut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(4);
        out.writeBytes("hull");
        out.writeInt(2);
        for (int i = 1; i <= 6; i++) {
            out.writeShort(i);
        }
        out.writeInt(3);
        out.writeBytes("fin");
        out.writeInt(1);
        out.writeShort(7);
        out.writeShort(8);
        out.writeShort(9);
        // cut drops that many bytes from the end of the file.
        return Arrays.copyOf(bytes.toByteArray(), bytes.size() - cut);
    }

    @Test
    public void meshFileGivesItsPartsByName() throws IOException {
        Game.resource("parts.msh", meshFile(1, 0));
        Hashtable parts = new SceneLoader().loadMesh("/parts.msh");
        assertEquals(2, parts.size());
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6}, ((MeshPart) parts.get("hull")).vertices);
        assertArrayEquals(new short[] {7, 8, 9}, ((MeshPart) parts.get("fin")).vertices);

        Game.resource("cut.msh", meshFile(1, 2));
        // A truncated mesh gives null, while a wrong version throws.
        assertNull(new SceneLoader().loadMesh("/cut.msh"));
        Game.resource("v2.msh", meshFile(2, 0));
        try {
            new SceneLoader().loadMesh("/v2.msh");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Incompatible mesh version 2. Current version 1", e.getMessage());
        }
    }
}
