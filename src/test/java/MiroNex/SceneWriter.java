/*
 * Builds scene files byte by byte in SceneLoader's layout. Each mesh or placement appends a
 * length-prefixed name and its data to the body and adds to a record count. bytes(version) then
 * puts the version, a zero int, the texture name and that count in front of the body. Coordinates
 * are scaled by FixedScale.scale into integers: truncated shorts in meshes, rounded ints in
 * placements. The static level and light methods assemble the shipped scenes, and main writes them
 * to a directory.
 */
package MiroNex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes scene files in SceneLoader's format: meshes built of boxes and quads, and placements.
 * Writes the shipped scenes again with: java -cp target/classes:target/test-classes
 * MiroNex.SceneWriter src/main/resources
 */
public final class SceneWriter {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(body);
    private final String texture;
    /**
     * This counts meshes and placements alike. bytes writes it in the header.
     */
    private int records;

    SceneWriter(String texture) {
        this.texture = texture;
    }

    /** A mesh of faces, each three or four corner indices, with one normal a face. */
    SceneWriter mesh(String name, float[][] corners, int[][] faces, int[][] normals) throws IOException {
        name(name);
        out.writeInt(corners.length);
        for (float[] c : corners) {
            for (float v : c) {
                // The cast truncates, and a short holds at most 32767. At the 1024 to the unit
                // that level 0's ground shows, corners must stay within about 32 units; the sky's
                // 30 fits.
                out.writeShort((int) (v * FixedScale.scale));
            }
        }
        // Every mesh gets the same four UVs, with 1024 for 1.0.
        int[][] uvs = {{0, 0}, {1024, 0}, {1024, 1024}, {0, 1024}};
        out.writeInt(uvs.length);
        for (int[] uv : uvs) {
            out.writeShort(uv[0]);
            out.writeShort(uv[1]);
        }
        out.writeInt(normals.length);
        for (int[] n : normals) {
            for (int v : n) {
                out.writeShort(v);
            }
        }
        int triangles = 0;
        for (int[] f : faces) {
            // A face of n corners becomes n - 2 triangles, so a quad gives 2.
            triangles += f.length - 2;
        }
        out.writeInt(triangles * 3);
        for (int[] f : faces) {
            for (int t = 1; t < f.length - 1; t++) {
                // Faces fan out from corner 0, so a quad a,b,c,d becomes the triangles a,b,c and
                // a,c,d.
                int[] corner = {0, t, t + 1};
                for (int k : corner) {
                    // a position index, then a UV index
                    out.writeInt(f[k]);
                    // The UV index is the corner's slot in its face, so slots 0 to 3 take UVs 0 to
                    // 3.
                    out.writeInt(k);
                }
            }
        }
        out.writeInt(triangles);
        for (int i = 0; i < faces.length; i++) {
            for (int t = 0; t < faces[i].length - 2; t++) {
                // Each triangle gets its face's normal index, so both halves of a quad share a
                // normal.
                out.writeInt(i);
            }
        }
        return this;
    }

    /** An axis-aligned box: 12 triangles. */
    SceneWriter box(String name, float x0, float x1, float y0, float y1, float z0, float z1) throws IOException {
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks x, bit 1 picks y and bit 2 picks z. Corner 5 (binary 101) is (x1, y0,
            // z1).
            corners[i] = new float[] {(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
        }
        // The faces line up with the normals: top, bottom, +x, -x, +z, -z. For example, every
        // corner of the first face has bit 1 set, so it lies at y1.
        int[][] faces = {{2, 3, 7, 6}, {0, 1, 5, 4}, {1, 3, 7, 5}, {0, 2, 6, 4}, {4, 5, 7, 6}, {0, 1, 3, 2}};
        int[][] normals = {{0, 4096, 0}, {0, -4096, 0}, {4096, 0, 0}, {-4096, 0, 0}, {0, 0, 4096}, {0, 0, -4096}};
        return mesh(name, corners, faces, normals);
    }

    /** A square facing +z, of the given half size, around the origin. */
    SceneWriter quad(String name, float half) throws IOException {
        return mesh(name, new float[][] {{-half, -half, 0}, {half, -half, 0}, {half, half, 0}, {-half, half, 0}},
                new int[][] {{0, 1, 2, 3}}, new int[][] {{0, 0, 4096}});
    }

    /** A placement record of a mesh, turned by yaw degrees about y. */
    SceneWriter place(String name, float x, float y, float z, float yaw) throws IOException {
        name(name);
        float[] q = Geometry.eulerToQuat(0, yaw, 0);
        float[] values = {x, y, z, q[0], q[1], q[2], q[3]};
        for (float v : values) {
            // The quaternion parts are scaled and rounded too, so yaw 0 writes w as 1024.
            out.writeInt(Math.round(v * FixedScale.scale));
        }
        return this;
    }

    private void name(String name) throws IOException {
        out.writeInt(name.length());
        // writeBytes keeps only the low byte of each char, so names must be single-byte
        // characters.
        out.writeBytes(name);
        records++;
    }

    byte[] bytes(int version) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        head.writeInt(version);
        head.writeInt(0);
        head.writeInt(texture.length());
        head.writeBytes(texture);
        head.writeInt(records);
        head.write(body.toByteArray());
        return file.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
    }

    /** The meshes every level holds. */
    static SceneWriter levelMeshes() throws IOException {
        SceneWriter w = new SceneWriter("tex");
        // Each ground tile is 2 units long in x, matching the tiles that level places every 2
        // units.
        w.box("ground", -1, 1, -0.25f, 0, -1, 1);
        w.box("ledge_1", -0.5f, 0.5f, 0, 0.3f, -0.5f, 0.5f);
        w.box("bush_2", -0.3f, 0.3f, 0, 0.4f, -0.3f, 0.3f);
        w.box("li", -0.1f, 0.1f, -0.1f, 0.1f, -0.1f, 0.1f);
        w.box("cp", -0.2f, 0.2f, 0, 1, -0.5f, 0.5f);
        w.box("cp_exit", -0.2f, 0.2f, 0, 1, -0.5f, 0.5f);
        String[] enemies = {"enIstukan1", "enIstukan2", "enRotator_rot", "enVamp_horiz", "enGolem_horiz", "enHummer_vert", "enGolemSleep_horiz"};
        for (String e : enemies) {
            // All seven enemy meshes share one box size.
            w.box(e, -0.15f, 0.15f, 0, 0.6f, -0.15f, 0.15f);
        }
        String[] items = {"bo_rot", "he_rot", "kd_rot"};
        for (String i : items) {
            w.box(i, -0.1f, 0.1f, 0, 0.2f, -0.1f, 0.1f);
        }
        w.mesh("shadow", new float[][] {{-0.2f, 0, 0}, {0.2f, 0, 0}, {0, 0, 0.3f}}, new int[][] {{0, 1, 2}}, new int[][] {{0, 4096, 0}});
        w.quad("fire1", 0.1f).quad("fire2", 0.12f).quad("fire3", 0.14f);
        // The sky is a thin wall from z -30 to -29.
        w.box("sky", -30, 30, -10, 20, -30, -29);
        w.box("p_small", -0.05f, 0.05f, 0, 0.1f, -0.05f, 0.05f);
        w.box("p_big", -0.1f, 0.1f, 0, 0.2f, -0.1f, 0.1f);
        return w;
    }

    /**
     * A level: ground tiles along the track, then the ledge, a bush in front, a light, the items,
     * the check point, the sleeping golem, the exit and the other enemies, at the track distances
     * given in that order.
     */
    static byte[] level(float length, float[] at) throws IOException {
        SceneWriter w = levelMeshes();
        // For length 14.5 this places tiles at 0, 2 and so on up to 14, 8 tiles in all.
        for (int i = 0; i * 2 <= length + 1; i++) {
            w.place("ground_c" + i, i * 2, 0, 0, 0);
        }
        w.place("ledge_1_c1", at[0], 0, 0, 0);
        w.place("bush_2_c1", at[1], 0, 1.6f, 0);
        w.place("li_c1", at[2], 0.8f, -0.6f, 0);
        // These twelve names take at[3] to at[14], so at needs 15 entries.
        String[] names = {"bo_rot_c1", "he_rot_c1", "kd_rot_c1", "cp_c1", "enGolemSleep_horiz_c1", "cp_exit_c1",
            "enIstukan1_c1", "enIstukan2_c1", "enRotator_rot_c1", "enVamp_horiz_c1", "enGolem_horiz_c1", "enHummer_vert_c1"};
        for (int i = 0; i < names.length; i++) {
            w.place(names[i], at[i + 3], 0, 0, 0);
        }
        return w.bytes(2);
    }

    /** Overlay, fire frames and three background layers. */
    static byte[] light() throws IOException {
        SceneWriter w = new SceneWriter("tex");
        w.quad("pp1", 0.5f);
        for (int i = 1; i <= 5; i++) {
            // Fire frames 1 to 5 grow in half size from 0.12 to 0.20.
            w.quad("fire" + i, 0.1f + i * 0.02f);
        }
        w.box("hill", -8, 8, -1, 3, -2, 2).box("cloud_1", -3, 3, 0, 1, -1, 1).box("mist_2", -2, 2, 0, 0.5f, -0.2f, 0.2f);
        w.place("hill_c1", 7, -1, -14, 0).place("cloud_1_c1", 5, 5, -16, 0).place("mist_2_c1", 7, 0, 2.5f, 0);
        return w.bytes(2);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        // For example, at[12] = 2.5 places level 0's vamp beside the he_rot item.
        write(new File(dir, "level0.scn"), level(14.5f, new float[] {4.5f, 3, 6, 1.5f, 2.5f, 3.5f, 5.5f, 7, 9, 10, 10.6f, 11.2f, 2.5f, 13, 14}));
        write(new File(dir, "level1.scn"), level(12, new float[] {3.8f, 2, 5, 1, 2, 3, 5, 6.5f, 8, 8.8f, 9.4f, 10, 10.6f, 11.2f, 11.8f}));
        write(new File(dir, "light.scn"), light());
    }
}
