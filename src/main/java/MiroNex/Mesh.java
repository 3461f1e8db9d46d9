/*
 * Holds a triangle mesh as flat fixed-point int arrays and draws it through
 * Graphics3D.renderPrimitives. Each face takes nine vertex ints (three corners of x, y, z), six UV
 * ints and one three-int normal, so vertices.length / 9 is the face count. render can first hide
 * back faces by zeroing their corners in a copy of the vertex array. split spreads chosen faces
 * over meshes of at most 255 faces, and computeSections reads the face normals to build upper and
 * lower float outlines. The texture stays null until setRenderMode assigns it.
 */
package MiroNex;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

public final class Mesh {
    private int[] vertices;
    private int[] uvs;
    /**
     * Starts as an empty array, so the culling and section loops, which run normals.length / 3
     * times, do nothing until normals are set.
     */
    private int[] normals = new int[0];
    private int[] paletteIndices;
    /**
     * The default equals the mode-0 value that setRenderMode writes.
     */
    private int renderFlags = 50344464;
    private FigureLayout layout;
    private Effect3D effect = new Effect3D();
    private Texture texture;
    public byte renderMode = 2;
    public String name;
    /**
     * Filled by computeSections in float units (fixed-point divided by FixedScale.scale); left
     * untouched when a section cannot be built.
     */
    public float[][] upperSection;
    public float[][] lowerSection;
    public Pose pose;

    /**
     * Builds the layout used when render is asked for a world transform; the perspective and
     * screen-centred setup matches the one in ViewController.
     */
    public Mesh() {
        this.layout = new FigureLayout();
        this.layout.setPerspective((int)(0.01F * FixedScale.scale), (int)(31.9F * FixedScale.scale), 739);
        this.layout.setCenter(FixedScale.screenWidth / 2, FixedScale.screenHeight / 2);
    }

    /**
     * Drops the arrays, pose, layout and texture but keeps effect; render after this throws on the
     * null arrays.
     */
    public final void release() {
        this.vertices = null;
        this.uvs = null;
        this.normals = null;
        this.paletteIndices = null;
        this.name = null;
        this.upperSection = null;
        this.lowerSection = null;
        this.pose = null;
        this.layout = null;
        this.texture = null;
    }

    public final void allocateUvs(int size) {
        this.uvs = new int[size];
    }

    public final int[] getUvs() {
        return this.uvs;
    }

    /**
     * index counts corners, not faces: index 5 writes uvs[10] and uvs[11], so the array needs at
     * least 12 entries. Returns false rather than throwing when the array is missing or too short.
     */
    public final boolean setUv(int index, int u, int v) {
        if (this.uvs != null && (index << 1) + 1 < this.uvs.length) {
            this.uvs[index << 1] = u;
            this.uvs[(index << 1) + 1] = v;
            return true;
        }
        return false;
    }

    public final void setUvs(int[] uvs) {
        this.uvs = uvs;
    }

    public final void allocateNormals(int size) {
        this.normals = new int[size];
    }

    public final int[] getNormals() {
        return this.normals;
    }

    public final void setNormals(int[] normals) {
        this.normals = normals;
    }

    /**
     * index counts faces here, since there is one normal per face; index 2 writes normals[6..8].
     */
    public final boolean setNormal(int index, int x, int y, int z) {
        if (this.normals != null && index * 3 + 2 < this.normals.length) {
            this.normals[index * 3] = x;
            this.normals[index * 3 + 1] = y;
            this.normals[index * 3 + 2] = z;
            return true;
        }
        return false;
    }

    public final void allocateVertices(int size) {
        this.vertices = new int[size];
    }

    public final int[] getVertices() {
        return this.vertices;
    }

    public final void setVertices(int[] vertices) {
        this.vertices = vertices;
    }

    /**
     * index counts corners: corner 4 (the second corner of face 1) writes vertices[12..14].
     */
    public final boolean setVertex(int index, int x, int y, int z) {
        if (this.vertices != null && index * 3 + 2 < this.vertices.length) {
            this.vertices[index * 3] = x;
            this.vertices[index * 3 + 1] = y;
            this.vertices[index * 3 + 2] = z;
            return true;
        }
        return false;
    }

    public final void allocatePaletteIndices(int size) {
        this.paletteIndices = new int[size];
    }

    public final int[] getPaletteIndices() {
        return this.paletteIndices;
    }

    public final boolean setPaletteIndex(int index, int value) {
        if (this.paletteIndices != null && index < this.paletteIndices.length) {
            this.paletteIndices[index] = value;
            return true;
        }
        return false;
    }

    public final void setPaletteIndices(int[] indices) {
        this.paletteIndices = indices;
    }

    /**
     * With useWorldTransform, the camera matrix times this mesh's pose matrix goes into the mesh's
     * own layout, and this.pose must be set. Otherwise the view's layout is used as is, so it
     * carries the camera only after ViewController.applyCamera. Culled faces are zeroed in a copy,
     * so this.vertices is never altered. The returned face count includes the culled faces.
     */
    public final int render(Graphics3D graphics, ViewController view, boolean useWorldTransform, boolean cullBackfaces) {
        if (useWorldTransform) {
            AffineTrans combined = new AffineTrans();
            combined.mul(view.pose.getTransform(), this.pose.getTransform());
            this.layout.setAffineTrans(combined);
            if (cullBackfaces) {
                // The camera position is passed relative to the mesh origin, and the mesh's
                // rotation alone orients corners and normals. This makes the test match the pose
                // without applying its translation.
                int[] culled = this.cullFacingPointTransformed(new float[]{view.pose.getPosition()[0] - this.pose.getPosition()[0], view.pose.getPosition()[1] - this.pose.getPosition()[1], view.pose.getPosition()[2] - this.pose.getPosition()[2]}, this.pose.getRotationMatrix());
                graphics.renderPrimitives(this.texture, 0, 0, this.layout, this.effect, this.renderFlags, this.vertices.length / 9, culled, this.normals, this.uvs, new int[0]);
            } else {
                graphics.renderPrimitives(this.texture, 0, 0, this.layout, this.effect, this.renderFlags, this.vertices.length / 9, this.vertices, this.normals, this.uvs, new int[0]);
            }
        } else if (cullBackfaces) {
            int[] culled = this.cullFacingPoint(view.pose.getPosition());
            graphics.renderPrimitives(this.texture, 0, 0, view.getLayout(), this.effect, this.renderFlags, this.vertices.length / 9, culled, this.normals, this.uvs, new int[0]);
        } else {
            graphics.renderPrimitives(this.texture, 0, 0, view.getLayout(), this.effect, this.renderFlags, this.vertices.length / 9, this.vertices, this.normals, this.uvs, new int[0]);
        }
        return this.vertices.length / 9;
    }

    /**
     * Tests each face against its first corner only. With camera (0,0,100), corner (0,0,0) and
     * normal (0,0,4096), the dot product is 409600 and the face is kept. A normal of (0,0,-4096)
     * gives a value of zero or less, and all nine ints of that face become zero. This collapses
     * the triangle to a point instead of removing it, so the face count and the UV and normal
     * indices stay aligned.
     */
    private int[] cullFacingPoint(float[] point) {
        int[] culled = new int[this.vertices.length];
        int[] zero = new int[9];
        System.arraycopy(this.vertices, 0, culled, 0, this.vertices.length);
        int[] camera = new int[3];
        camera[0] = (int)(point[0] * FixedScale.scale);
        camera[1] = (int)(point[1] * FixedScale.scale);
        camera[2] = (int)(point[2] * FixedScale.scale);

        for(int i = 0; i < this.normals.length / 3; ++i) {
            int dx = camera[0] - culled[i * 9];
            int dy = camera[1] - culled[i * 9 + 1];
            int dz = camera[2] - culled[i * 9 + 2];
            int dot = dx * this.normals[i * 3] + dy * this.normals[i * 3 + 1] + dz * this.normals[i * 3 + 2];
            if (dot <= 0) {
                System.arraycopy(zero, 0, culled, i * 9, 9);
            }
        }

        return culled;
    }

    private int[] cullFacingPointTransformed(float[] point, AffineTrans transform) {
        int[] culled = new int[this.vertices.length];
        int[] zero = new int[9];
        System.arraycopy(this.vertices, 0, culled, 0, this.vertices.length);
        int[] camera = new int[3];
        camera[0] = (int)(point[0] * FixedScale.scale);
        camera[1] = (int)(point[1] * FixedScale.scale);
        camera[2] = (int)(point[2] * FixedScale.scale);

        for(int i = 0; i < this.normals.length / 3; ++i) {
            // The corner and the normal are both rotated by the same transform before the dot
            // product, so the result equals the untransformed test in rotated space.
            Vector3D worldPos = transform.transform(new Vector3D(culled[i * 9], culled[i * 9 + 1], culled[i * 9 + 2]));
            int worldX = worldPos.x;
            int worldY = worldPos.y;
            int worldZ = worldPos.z;
            int dx = camera[0] - worldX;
            int dy = camera[1] - worldY;
            int dz = camera[2] - worldZ;
            Vector3D worldNormal = transform.transform(new Vector3D(this.normals[i * 3], this.normals[i * 3 + 1], this.normals[i * 3 + 2]));
            int dot = dx * worldNormal.x + dy * worldNormal.y + dz * worldNormal.z;
            if (dot <= 0) {
                System.arraycopy(zero, 0, culled, i * 9, 9);
            }
        }

        return culled;
    }

    /**
     * Any mode assigns the shared TerrainLevel texture. Mode 1 turns on transparency and switches
     * the flags. Mode 0 restores the default flags but does not turn transparency back off. Other
     * values change only the texture.
     */
    public final void setRenderMode(byte mode) {
        this.texture = TerrainLevel.texture;
        if (mode == 0) {
            this.renderFlags = 50344464;
        } else if (mode == 1) {
            this.effect.setTransparency(true);
            this.renderFlags = 50344496;
        }
    }

    // Copies the selected faces into new meshes of at most 255 faces each.
    public final void split(int[] indices, Mesh[] meshes) {
        // Each index picks a source face. For 600 indices the loop makes chunks of 255, 255 and 90
        // faces, written to meshes[0..2]. The caller must size meshes to at least ceil(length /
        // 255) slots.
        int totalFaces = indices.length;
        int chunk = 0;

        while(chunk * 255 < totalFaces) {
            int batchSize;
            if (totalFaces - chunk * 255 > 255) {
                batchSize = 255;
            } else {
                batchSize = totalFaces - chunk * 255;
            }

            Mesh mesh = new Mesh();
            // Sized exactly for batchSize faces, so the set* calls below always stay in range. The
            // new mesh's pose is left null.
            mesh.uvs = new int[batchSize * 6];
            mesh.vertices = new int[batchSize * 9];
            mesh.normals = new int[batchSize * 3];
            mesh.name = this.name;
            int faceIndex = 0;
            int vertexIndex = 0;

            for(int source = chunk * 255; source < chunk * 255 + batchSize; ++source) {
                int mappedIndex = indices[source];
                mesh.setNormal(faceIndex, this.normals[mappedIndex * 3], this.normals[mappedIndex * 3 + 1], this.normals[mappedIndex * 3 + 2]);

                for(int i = 0; i < 3; ++i) {
                    // The source offsets are face * 6 for UVs and face * 9 for vertices.
                    // vertexIndex keeps counting corners across the whole batch.
                    mesh.setUv(vertexIndex, this.uvs[mappedIndex * 3 * 2 + i * 2], this.uvs[mappedIndex * 3 * 2 + i * 2 + 1]);
                    mesh.setVertex(vertexIndex, this.vertices[mappedIndex * 3 * 3 + i * 3], this.vertices[mappedIndex * 3 * 3 + i * 3 + 1], this.vertices[mappedIndex * 3 * 3 + i * 3 + 2]);
                    ++vertexIndex;
                }

                ++faceIndex;
            }

            mesh.setRenderMode((byte)0);
            meshes[chunk] = mesh;
            ++chunk;
        }

    }

    /**
     * The name picks the method. Names containing "_c" are skipped. Names containing "en" are
     * checked first and take precedence over "asc" or "desc". Any exception, including the
     * NullPointerException from a null name, is swallowed, and fields not yet assigned keep their
     * old values.
     */
    public final void computeSections() {
        try {
            int[][] extracted;
            if (this.name.indexOf("_c") != -1) {
                return;
            }

            if (this.name.indexOf("en") != -1) {
                // For "en" meshes, the lower outline is the set of unique corners of flat,
                // downward-facing faces. The upper outline copies their x and z at the mesh's
                // highest Y.
                if ((extracted = collectVertices(this, false, true)) == null) {
                    return;
                }

                int maxY = findMaxY(this);
                int[][] top = new int[extracted.length][3];

                for(int i = 0; i < extracted.length; ++i) {
                    top[i][0] = extracted[i][0];
                    top[i][1] = maxY;
                    top[i][2] = extracted[i][2];
                }

                this.upperSection = toFloatArray(top);
                this.lowerSection = toFloatArray(extracted);
                return;
            }

            int[][] top;
            int[][] bottom;
            // Ramp names take sloped faces for both outlines; all other names take flat faces.
            if (this.name.indexOf("asc") != -1 || this.name.indexOf("desc") != -1) {
                top = collectVertices(this, true, false);
                bottom = collectVertices(this, false, false);
            } else {
                top = collectVertices(this, true, true);
                bottom = collectVertices(this, false, true);
            }

            // When only one side was found, the missing side is that side's corners moved to the
            // mesh's lowest Y (for bottom) or highest Y (for top). If neither side is found, both
            // stay null.
            if (bottom == null && top != null) {
                bottom = this.flattenY(top, false);
            } else if (top == null && bottom != null) {
                top = this.flattenY(bottom, true);
            }

            this.upperSection = toFloatArray(top);
            this.lowerSection = toFloatArray(bottom);
        } catch (Exception ignored) {
        }

    }

    private static float[][] toFloatArray(int[][] points) {
        if (points == null) {
            return null;
        }
        float[][] poly = new float[points.length][3];

        for(int i = 0; i < points.length; ++i) {
            for(int j = 0; j < 3; ++j) {
                poly[i][j] = (float)points[i][j] / FixedScale.scale;
            }
        }

        return poly;
    }

    /**
     * Reads every third int as a Y value. Starting at -Integer.MAX_VALUE means an empty vertex
     * array returns that value.
     */
    private static int findMaxY(Mesh m) {
        int[] verts = m.vertices;
        int maxY = -Integer.MAX_VALUE;

        for(int i = 0; i < verts.length / 3; ++i) {
            int y = verts[i * 3 + 1];
            if (y > maxY) {
                maxY = y;
            }
        }

        return maxY;
    }

    /**
     * A face counts only if |ny| > 20 and the sign of ny matches isUpper (positive for upper,
     * negative for lower). Corners shared between faces are stored once. Returns null instead of
     * an empty array, and computeSections relies on that null.
     */
    private static int[][] collectVertices(Mesh m, boolean isUpper, boolean flat) {
        int[] normals = m.normals;
        int[] vertices = m.vertices;
        Vector result = new Vector();

        for(int i = 0; i < normals.length / 3; ++i) {
            if (normals[i * 3 + 1] != 0 && Math.abs(normals[i * 3 + 1]) > 20 && (isUpper && normals[i * 3 + 1] > 0 || !isUpper && normals[i * 3 + 1] < 0)) {
                for(int j = 0; j < 3; ++j) {
                    // This test does not depend on j, so a face adds all three corners or none.
                    // With flat it keeps flat faces (|nx| and |nz| ≤ 20); otherwise it
                    // keeps sloped ones.
                    if ((!flat || Math.abs(normals[i * 3]) <= 20 && Math.abs(normals[i * 3 + 2]) <= 20) && (flat || Math.abs(normals[i * 3]) > 20 || Math.abs(normals[i * 3 + 2]) > 20)) {
                        int[] vertex = new int[]{vertices[i * 9 + j * 3], vertices[i * 9 + j * 3 + 1], vertices[i * 9 + j * 3 + 2]};
                        if (result.size() == 0) {
                            result.addElement(vertex);
                        } else {
                            // isNew stays true when no stored vertex has the same coordinates;
                            // this scan is quadratic in the result size.
                            boolean isNew = true;

                            for(int q = 0; q < result.size(); ++q) {
                                int[] v = (int[])result.elementAt(q);
                                if (v[0] == vertex[0] && v[1] == vertex[1] && v[2] == vertex[2]) {
                                    isNew = false;
                                    break;
                                }
                            }

                            if (isNew) {
                                result.addElement(vertex);
                            }
                        }
                    }
                }
            }
        }

        if (result.size() > 0) {
            int[][] verts = new int[result.size()][3];
            result.copyInto(verts);
            return verts;
        } else {
            return null;
        }
    }

    /**
     * Keeps each point's x and z and sets y to the highest or lowest Y over all of this mesh's
     * vertices, not only the points passed in.
     */
    private int[][] flattenY(int[][] src, boolean fromMaxY) {
        int[][] dst = new int[src.length][3];
        int y;
        if (fromMaxY) {
            y = findMaxY(this);
        } else {
            int[] verts = this.vertices;
            int minY = Integer.MAX_VALUE;

            for(int i = 0; i < verts.length / 3; ++i) {
                int vertexY = verts[i * 3 + 1];
                if (vertexY < minY) {
                    minY = vertexY;
                }
            }

            y = minY;
        }

        for(int i = 0; i < src.length; ++i) {
            dst[i][0] = src[i][0];
            dst[i][1] = y;
            dst[i][2] = src[i][2];
        }

        return dst;
    }

    /**
     * Returns a new array that copies the first three columns of every row. A row shorter than 3
     * throws ArrayIndexOutOfBoundsException.
     */
    public static float[][] copyMatrix(float[][] m) {
        float[][] n = new float[m.length][3];

        for(int i = 0; i < m.length; ++i) {
            for(int j = 0; j < 3; ++j) {
                n[i][j] = m[i][j];
            }
        }

        return n;
    }
}
