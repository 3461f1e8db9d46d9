/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 fixed-point transform: the rotation part holds 4096 for 1.0, the translation column is in
 * vector units. A new transform is all zero.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        set(new long[] {4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
    }

    /** this = this * a */
    public final void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b: b is applied first. */
    public final void mul(AffineTrans a, AffineTrans b) {
        long[] r = new long[12];
        long[] m = a.get();
        long[] n = b.get();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = m[row * 4] * n[col] + m[row * 4 + 1] * n[4 + col] + m[row * 4 + 2] * n[8 + col];
                r[row * 4 + col] = (sum >> 12) + (col == 3 ? m[row * 4 + 3] : 0);
            }
        }
        set(r);
    }

    public final Vector3D transform(Vector3D v) {
        long[] m = get();
        int[] out = new int[3];
        for (int row = 0; row < 3; row++) {
            out[row] = (int) (((m[row * 4] * v.x + m[row * 4 + 1] * v.y + m[row * 4 + 2] * v.z) >> 12) + m[row * 4 + 3]);
        }
        return new Vector3D(out[0], out[1], out[2]);
    }

    /**
     * A view transform for an eye at position looking along look: look becomes +z, up keeps +y
     * and the eye moves to the origin.
     */
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        double[] z = unit(look.x, look.y, look.z);
        double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        double[][] axes = {x, y, z};
        long[] r = new long[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 4 + col] = Math.round(axes[row][col] * 4096);
            }
            r[row * 4 + 3] = -((r[row * 4] * position.x + r[row * 4 + 1] * position.y + r[row * 4 + 2] * position.z) >> 12);
        }
        set(r);
    }

    private static double[] unit(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    private long[] get() {
        return new long[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
    }

    private void set(long[] r) {
        m00 = (int) r[0]; m01 = (int) r[1]; m02 = (int) r[2]; m03 = (int) r[3];
        m10 = (int) r[4]; m11 = (int) r[5]; m12 = (int) r[6]; m13 = (int) r[7];
        m20 = (int) r[8]; m21 = (int) r[9]; m22 = (int) r[10]; m23 = (int) r[11];
    }
}
