/*
 * Provides float-array vector, quaternion and 2D geometry helpers for a micro3d scene. Quaternions
 * are float[4] in [x, y, z, w] order and pass through eulerToQuat, slerp or multiplyQuat, then
 * quatToMatrix and toAffineTrans, which hands the library's AffineTrans a 4096-means-1.0
 * fixed-point matrix used by transformPoint and projectQuad. One arc-cosine lookup table backs
 * slerp, quatToEuler, atan2Approx and acosApprox, which trade accuracy for speed by truncating
 * inputs to a table index. The 2D tests read only the first two components of each point, and
 * projectQuad returns [x, z] pairs of that shape.
 */
package MiroNex;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

public final class Geometry {
    /**
     * Shared by every randomInt call and default-seeded, so sequences differ between runs.
     */
    private static Random random = new Random();
    /**
     * Entry i holds the angle in radians for input i / (length - 1), from about pi/2 at index 0
     * down to 0 at the last index. Callers scale an input in [0, 1] by (length - 1) and truncate
     * with an int cast, so they get the entry at or below the input's index; inputs above 1 or
     * below 0 fall outside the array.
     */
    private static final float[] acosTable = {1.5707964F, 1.5682963F, 1.5657963F, 1.5632962F, 1.5607961F, 1.558296F, 1.5557958F,
            1.5532954F, 1.550795F, 1.5482944F, 1.5457938F, 1.5432929F, 1.5407919F, 1.5382906F, 1.5357891F, 1.5332875F,
            1.5307857F, 1.5282835F, 1.5257812F, 1.5232785F, 1.5207754F, 1.5182722F, 1.5157685F, 1.5132645F, 1.5107603F,
            1.5082556F, 1.5057504F, 1.503245F, 1.500739F, 1.4982327F, 1.4957259F, 1.4932185F, 1.4907107F, 1.4882025F,
            1.4856937F, 1.4831843F, 1.4806744F, 1.478164F, 1.4756528F, 1.4731412F, 1.4706289F, 1.468116F, 1.4656024F,
            1.4630882F, 1.4605733F, 1.4580576F, 1.4555414F, 1.4530243F, 1.4505064F, 1.4479879F, 1.4454685F, 1.4429483F,
            1.4404273F, 1.4379056F, 1.4353828F, 1.4328593F, 1.4303349F, 1.4278096F, 1.4252833F, 1.4227562F, 1.420228F,
            1.417699F, 1.4151689F, 1.4126378F, 1.4101057F, 1.4075725F, 1.4050384F, 1.402503F, 1.3999666F, 1.3974292F,
            1.3948905F, 1.3923508F, 1.3898098F, 1.3872677F, 1.3847245F, 1.38218F, 1.3796341F, 1.3770871F, 1.3745389F,
            1.3719893F, 1.3694384F, 1.3668861F, 1.3643327F, 1.3617777F, 1.3592213F, 1.3566636F, 1.3541045F, 1.3515439F,
            1.3489819F, 1.3464184F, 1.3438534F, 1.3412868F, 1.3387187F, 1.336149F, 1.3335778F, 1.331005F, 1.3284305F,
            1.3258544F, 1.3232766F, 1.3206972F, 1.3181161F, 1.3155333F, 1.3129486F, 1.3103622F, 1.3077742F, 1.3051842F,
            1.3025924F, 1.2999988F, 1.2974033F, 1.2948059F, 1.2922066F, 1.2896054F, 1.2870022F, 1.284397F, 1.2817899F,
            1.2791808F, 1.2765695F, 1.2739562F, 1.2713408F, 1.2687232F, 1.2661036F, 1.2634819F, 1.2608579F, 1.2582318F,
            1.2556033F, 1.2529726F, 1.2503396F, 1.2477044F, 1.2450669F, 1.2424269F, 1.2397846F, 1.2371399F, 1.2344928F,
            1.2318431F, 1.2291911F, 1.2265365F, 1.2238795F, 1.2212198F, 1.2185576F, 1.2158927F, 1.2132252F, 1.2105551F,
            1.2078823F, 1.2052068F, 1.2025285F, 1.1998473F, 1.1971635F, 1.1944768F, 1.1917872F, 1.1890949F, 1.1863996F,
            1.1837013F, 1.181F, 1.1782957F, 1.1755885F, 1.1728781F, 1.1701647F, 1.1674482F, 1.1647285F, 1.1620055F,
            1.1592795F, 1.1565502F, 1.1538175F, 1.1510816F, 1.1483423F, 1.1455996F, 1.1428535F, 1.140104F, 1.137351F,
            1.1345944F, 1.1318344F, 1.1290708F, 1.1263036F, 1.1235327F, 1.120758F, 1.1179798F, 1.1151977F, 1.1124117F,
            1.1096221F, 1.1068285F, 1.104031F, 1.1012295F, 1.0984241F, 1.0956147F, 1.0928011F, 1.0899835F, 1.0871617F,
            1.0843358F, 1.0815055F, 1.0786711F, 1.0758322F, 1.0729891F, 1.0701417F, 1.0672896F, 1.0644331F, 1.0615722F,
            1.0587065F, 1.0558363F, 1.0529615F, 1.0500818F, 1.0471976F, 1.0443084F, 1.0414144F, 1.0385154F, 1.0356115F,
            1.0327027F, 1.0297887F, 1.0268697F, 1.0239455F, 1.021016F, 1.0180812F, 1.0151412F, 1.0121958F, 1.0092449F,
            1.0062885F, 1.0033267F, 1.0003592F, 0.99738604F, 0.9944072F, 0.99142253F, 0.98843205F, 0.9854357F,
            0.9824334F, 0.97942495F, 0.9764105F, 0.9733899F, 0.9703631F, 0.96733F, 0.9642905F, 0.9612446F, 0.95819217F,
            0.95513326F, 0.9520677F, 0.94899535F, 0.9459163F, 0.9428304F, 0.9397375F, 0.93663764F, 0.9335306F,
            0.9304165F, 0.9272952F, 0.9241665F, 0.92103046F, 0.91788685F, 0.91473573F, 0.9115769F, 0.9084104F,
            0.90523595F, 0.9020536F, 0.89886326F, 0.8956648F, 0.89245814F, 0.8892431F, 0.8860197F, 0.8827878F,
            0.8795473F, 0.87629807F, 0.87304F, 0.8697731F, 0.86649704F, 0.8632119F, 0.8599175F, 0.85661376F, 0.8533004F,
            0.84997755F, 0.84664494F, 0.8433025F, 0.83995F, 0.8365875F, 0.83321476F, 0.8298316F, 0.82643795F,
            0.8230337F, 0.81961864F, 0.8161926F, 0.8127556F, 0.8093073F, 0.80584764F, 0.80237645F, 0.7988936F,
            0.79539883F, 0.7918921F, 0.78837323F, 0.78484195F, 0.78129816F, 0.7777417F, 0.77417225F, 0.77058977F,
            0.76699394F, 0.76338476F, 0.75976187F, 0.75612515F, 0.75247437F, 0.7488092F, 0.74512964F, 0.7414353F,
            0.737726F, 0.73400146F, 0.7302615F, 0.7265058F, 0.7227343F, 0.71894646F, 0.7151422F, 0.71132123F,
            0.70748323F, 0.70362794F, 0.699755F, 0.6958642F, 0.6919552F, 0.6880277F, 0.68408126F, 0.6801157F,
            0.67613053F, 0.67212546F, 0.6681002F, 0.6640542F, 0.6599873F, 0.6558989F, 0.6517887F, 0.64765626F,
            0.6435011F, 0.63932276F, 0.63512087F, 0.63089484F, 0.6266442F, 0.6223685F, 0.61806715F, 0.6137396F,
            0.6093853F, 0.6050037F, 0.60059416F, 0.596156F, 0.5916887F, 0.5871914F, 0.5826636F, 0.57810444F,
            0.57351315F, 0.568889F, 0.5642311F, 0.5595388F, 0.554811F, 0.55004686F, 0.54524547F, 0.5404057F,
            0.53552663F, 0.5306071F, 0.5256459F, 0.520642F, 0.515594F, 0.5105006F, 0.5053605F, 0.5001722F, 0.49493414F,
            0.48964474F, 0.48430234F, 0.4789051F, 0.4734512F, 0.46793857F, 0.46236518F, 0.45672873F, 0.45102686F,
            0.44525707F, 0.43941668F, 0.43350264F, 0.4275122F, 0.42144194F, 0.41528836F, 0.40904766F, 0.4027158F,
            0.3962884F, 0.3897607F, 0.3831276F, 0.37638345F, 0.36952224F, 0.36253726F, 0.35542122F, 0.34816602F,
            0.34076282F, 0.33320174F, 0.32547173F, 0.31756046F, 0.30945402F, 0.3011366F, 0.29259023F, 0.2837942F,
            0.27472448F, 0.26535305F, 0.25564668F, 0.2455654F, 0.23506147F, 0.22407518F, 0.2125317F, 0.20033474F,
            0.1873567F, 0.17342223F, 0.15827897F, 0.14153941F, 0.122551106F, 0.100041665F, 0.07072538F, 0.0F};

    public static int randomInt(int min, int max) {
        // An empty or inverted range returns min instead of throwing.
        if (max <= min) return min;
        // >>> 1 clears the sign bit so the remainder is never negative; for min 3 and max 7 the
        // value modulo 4 gives 0..3 and the result is 3..6, so max itself is never returned.
        return (random.nextInt() >>> 1) % (max - min) + min;
    }
    /**
     * Blends only the first three components and does not clamp t: t = 0 gives a copy of a, t = 1
     * gives b, and values outside [0, 1] extrapolate along the line.
     */
    public static float[] lerp(float[] a, float[] b, float t) {
        return new float[] {
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t,
        };
    }

    public static float distance(float[] a, float[] b) {
        return (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) +
                (b[1] - a[1]) * (b[1] - a[1]) +
                (b[2] - a[2]) * (b[2] - a[2]));
    }

    /**
     * Angles are in degrees and the result is [x, y, z, w]. All zero gives [0, 0, 0, 1]. A lone
     * 180-degree yaw gives [1, 0, 0, 0], pitch gives [0, 1, 0, 0] and roll gives [0, 0, 1, 0].
     */
    public static float[] eulerToQuat(float yaw, float pitch, float roll) {
        double cp = Math.cos(Math.toRadians(pitch) / 2);
        double sp = Math.sin(Math.toRadians(pitch) / 2);
        double cr = Math.cos(Math.toRadians(roll) / 2);
        double sr = Math.sin(Math.toRadians(roll) / 2);
        double cy = Math.cos(Math.toRadians(yaw) / 2);
        double sy = Math.sin(Math.toRadians(yaw) / 2);
        // cpcr and spsr are reused by both the x and the w terms below.
        double cpcr = cp * cr;
        double spsr = sp * sr;

        return new float[]{
                (float) (cpcr * sy + spsr * cy),
                (float) (sp * cr * cy + cp * sr * sy),
                (float) (cp * sr * cy - sp * cr * sy),
                (float) (cpcr * cy - spsr * sy)
        };
    }

    /**
     * Interpolates from q1 at t = 0 to q2 at t = 1 and returns a new array; q1 and q2 are only
     * read.
     */
    public static float[] slerp(float[] q1, float[] q2, float t) {
        float[] qt = new float[4];

        // For unit quaternions the 4D dot product is the cosine of half the angle between the two
        // rotations.
        double cosHalfTheta = q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3];

        // q and -q give the same rotation, so flipping q2 when the dot is negative makes the blend
        // take the shorter way round and leaves a non-negative dot that can index the table.
        if (cosHalfTheta < 0d) {
            cosHalfTheta = -cosHalfTheta;
            qt[0] = -q2[0];
            qt[1] = -q2[1];
            qt[2] = -q2[2];
            qt[3] = -q2[3];
        } else {
            qt[0] = q2[0];
            qt[1] = q2[1];
            qt[2] = q2[2];
            qt[3] = q2[3];
        }

        double alpha;
        double beta;

        // When the rotations nearly match, sinTheta approaches zero, so linear weights avoid that
        // division; a dot rounded to just over 1 also lands here, which keeps the table index in
        // range.
        if(1d - cosHalfTheta > 0.001) {
            // The truncated index picks the entry at or just above the true half-angle; a dot of
            // 0.5 maps to the entry near 1.047 rad.
            double theta = acosTable[(int) (cosHalfTheta * (acosTable.length-1))];
            double sinTheta = Math.sin(theta);

            // With t = 0 alpha is 1 and beta 0, returning q1; with t = 1 the weights swap and the
            // result is the possibly negated q2.
            alpha = Math.sin((1d - t) * theta) / sinTheta;
            beta = Math.sin(t * theta) / sinTheta;
        } else {
            // The linear branch does not renormalise, so the result can come out slightly shorter
            // than unit length.
            alpha = 1d - t;
            beta = t;
        }

        // qt still holds the possibly negated q2 here, and each element is read before it is
        // overwritten.
        qt[0] = (float) (alpha * q1[0] + beta * qt[0]);
        qt[1] = (float) (alpha * q1[1] + beta * qt[1]);
        qt[2] = (float) (alpha * q1[2] + beta * qt[2]);
        qt[3] = (float) (alpha * q1[3] + beta * qt[3]);

        return qt;
    }

    /**
     * Writes three angles in degrees into euler_out[0..2]; euler_out[2] is the angle derived from
     * test and the one pinned to plus or minus 90 near the poles.
     */
    public static void quatToEuler(float[] quat, float[] euler_out) {
        double sqx = quat[0] * quat[0];
        double sqy = quat[1] * quat[1];
        double sqz = quat[2] * quat[2];
        double sqw = quat[3] * quat[3];

        // if normalised is one, otherwise is correction factor
        double unit = sqx + sqy + sqz + sqw;

        // half the sine of the pitch; close to +-0.5 * unit at the poles
        double test = (double) (quat[0] * quat[1] + quat[2] * quat[3]);
        float c_pitch;

        // Near the pole euler_out[2] is fixed at 90 degrees, euler_out[0] at 0, and the whole
        // remaining rotation goes into euler_out[1].
        if (test > 0.499 * unit) {
            euler_out[1] = (float) Math.toDegrees(2 * atan2Approx(quat[0], quat[3]));
            euler_out[2] = (float) Math.toDegrees(Math.PI / 2);
            euler_out[0] = 0;
        } else if (test < -0.499 * unit) {
            // The same at the opposite pole, with the signs flipped.
            euler_out[1] = (float) Math.toDegrees(-2 * atan2Approx(quat[0], quat[3]));
            euler_out[2] = (float) Math.toDegrees(-Math.PI / 2);
            euler_out[0] = 0;
        } else {
            euler_out[1] = (float) Math.toDegrees(atan2Approx(2 * quat[1] * quat[3] - 2 * quat[0] * quat[2], (float) (1f - 2d * sqy - 2d * sqz)));
            // 2 * test / unit is the sine of the angle; in this branch its magnitude is at most
            // 0.998, so the square root below stays real and the index stays inside the table.
            c_pitch = (float) (2d * test / unit);

            // The table gives acos of the cosine sqrt(1 - s*s), i.e. the angle's magnitude, and
            // the sign of c_pitch restores its sign: c_pitch 0.5 gives about 0.866, the entry near
            // 0.524 rad, about 30 degrees.
            if (c_pitch >= 0)
                euler_out[2] = (float) Math.toDegrees(acosTable[(int) ((Math.sqrt(1f - c_pitch * c_pitch)) * (acosTable.length-1))]);
            else
                euler_out[2] = (float) Math.toDegrees(-acosTable[(int) ((Math.sqrt(1f - c_pitch * c_pitch)) * (acosTable.length-1))]);

            // Goes through atan2Approx, so third-quadrant inputs give angles between 180 and 270
            // degrees instead of negative ones; euler_out[1] behaves the same way.
            euler_out[0] = (float) Math.toDegrees(atan2Approx(2 * quat[0] * quat[3] - 2 * quat[1] * quat[2], (float) (1f - 2d * sqx - 2d * sqz)));
        }
    }

    /**
     * Hamilton product a * b in [x, y, z, w] order; it is not commutative, so swapping a and b
     * generally changes the result.
     */
    public static float[] multiplyQuat(float[] a, float[] b) {
        return new float[]{
                a[0] * b[3] + a[3] * b[0] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
        };
    }

    /**
     * Builds a row-major rotation matrix with zero translation; the 1 - (...) diagonal assumes a
     * unit quaternion, and [0, 0, 0, 1] yields the identity because every product term is zero.
     */
    public static float[][] quatToMatrix(float[] q) {
        float x2, y2, z2,
            xx, xy, xz,
            yy, yz, zz,
            wx, wy, wz;

        // The doubled components fold the formula's factor of 2 into each product below.
        x2 = q[0] + q[0]; y2 = q[1] + q[1]; z2 = q[2] + q[2];
        xx = q[0] * x2;   xy = q[0] * y2;   xz = q[0] * z2;
        yy = q[1] * y2;   yz = q[1] * z2;   zz = q[2] * z2;
        wx = q[3] * x2;   wy = q[3] * y2;   wz = q[3] * z2;

        float[][] m = new float[4][4];
        m[0][0] = 1f - (yy + zz);  m[0][1] = xy - wz;         m[0][2] = xz + wy;         m[0][3] = 0f;
        m[1][0] = xy + wz;         m[1][1] = 1 - (xx + zz);   m[1][2] = yz - wx;         m[1][3] = 0f;
        m[2][0] = xz - wy;         m[2][1] = yz + wx;         m[2][2] = 1 - (xx + yy);   m[2][3] = 0f;
        m[3][0] = 0f;              m[3][1] = 0f;              m[3][2] = 0f;              m[3][3] = 1f;

        return m;
    }

    /**
     * Tests two 2D segments, each two endpoints whose [0] and [1] are x and y; touching at an
     * endpoint counts as a hit.
     */
    public static boolean segmentIntersect(float[][] a, float[][] b, float[] intersectionPoint) {
        float p1x = a[0][0], p2x = a[1][0], q1x = b[0][0], q2x = b[1][0];
        float p1y = a[0][1], p2y = a[1][1], q1y = b[0][1], q2y = b[1][1];

        // s runs from q2 to q1, so solving p1 + t*r = q1 - u*s for t and u by Cramer's rule uses
        // cross1 as the determinant.
        float rx = p2x - p1x, sx = q1x - q2x, qpx = q1x - p1x;
        float ry = p2y - p1y, sy = q1y - q2y, qpy = q1y - p1y;

        float cross1 = rx * sy - sx * ry;
        // Parallel or collinear segments give a zero determinant and are reported as not
        // intersecting, even where they overlap.
        if (cross1 == 0) return false;

        float cross2 = qpx * sy - qpy * sx;
        float cross3 = rx * qpy - qpx * ry;

        // parallel1 is the fraction along a and parallel2 the fraction along b; a = (0,0)-(2,0)
        // and b = (1,-1)-(1,1) give cross1 -4, cross2 -2, cross3 -2, both fractions 0.5 and the
        // point (1, 0).
        float parallel1 = cross2 / cross1;
        float parallel2 = cross3 / cross1;

        if(0 <= parallel2 && parallel2 <= 1
        && 0 <= parallel1 && parallel1 <= 1) {
            // intersectionPoint is written only when true is returned; on false it keeps its old
            // contents.
            intersectionPoint[0] = p1x * (1f - parallel1) + p2x * parallel1;
            intersectionPoint[1] = p1y * (1f - parallel1) + p2y * parallel1;
            return true;
        }
        return false;
    }

    /**
     * Copies the 3x3 rotation part into micro3d fixed point where 4096 stands for 1.0, so 0.5
     * becomes 2048; the int cast truncates toward zero, and the input's fourth row and column are
     * ignored.
     */
    public static AffineTrans toAffineTrans(float[][] matrix) {
        AffineTrans trans = new AffineTrans();
        // Only the nine rotation entries are overwritten afterwards, so the translation keeps its
        // identity value of zero.
        trans.setIdentity();
        trans.m00 = (int) (matrix[0][0] * 4096.0F);
        trans.m01 = (int) (matrix[0][1] * 4096.0F);
        trans.m02 = (int) (matrix[0][2] * 4096.0F);
        trans.m10 = (int) (matrix[1][0] * 4096.0F);
        trans.m11 = (int) (matrix[1][1] * 4096.0F);
        trans.m12 = (int) (matrix[1][2] * 4096.0F);
        trans.m20 = (int) (matrix[2][0] * 4096.0F);
        trans.m21 = (int) (matrix[2][1] * 4096.0F);
        trans.m22 = (int) (matrix[2][2] * 4096.0F);
        return trans;
    }

    /**
     * Returns the point dist units from cameraPos along the camera's rotated +Z axis; the identity
     * quaternion gives cameraPos plus (0, 0, dist).
     */
    public static float[] transformPoint(float[] cameraPos, float[] cameraQuat, float dist) {
        float[] out = new float[3];
        float[][] rot_matrix;
        AffineTrans trans;
        Vector3D result;

        // A unit +Z vector in 4096-based fixed point, which is why each rotated component is
        // divided by 4096 below.
        Vector3D point = new Vector3D(0, 0, 4096);
        rot_matrix = quatToMatrix(cameraQuat);
        trans = toAffineTrans(rot_matrix);
        result = trans.transform(point);

        out[0] = cameraPos[0] + (dist * result.getX() / 4096.0F);
        out[1] = cameraPos[1] + (dist * result.getY() / 4096.0F);
        out[2] = cameraPos[2] + (dist * result.getZ() / 4096.0F);

        return out;
    }

    /**
     * Returns the view trapezoid as 2D [x, z] pairs in the order near-left, far-left, far-right,
     * near-right.
     */
    public static float[][] projectQuad(float[] position, float[] quaternion, float FOV, float planeZ, float clipFar) {

        float[][] quad = new float[4][3];
        Vector3D vec;
        float[][] pointsOut = new float[4][2];
        AffineTrans trans;

        // half is the x extent per unit of depth: FOV 90 gives 1, so planeZ 1 and clipFar 10 give
        // corners at x = +-1, z = -1 and x = +-10, z = -10.
        float half = (float) Math.tan(Math.toRadians(FOV / 2f));

        // view trapezoid on the XZ plane: near edge at planeZ, far edge at clipFar
        quad[0] = new float[]{-planeZ * half, 0, -planeZ};
        quad[1] = new float[]{-clipFar * half, 0, -clipFar};
        quad[2] = new float[]{clipFar * half, 0, -clipFar};
        quad[3] = new float[]{planeZ * half, 0, -planeZ};


        // The corners are moved by the AffineTrans this Pose returns for the given position and
        // quaternion.
        Pose camera = new Pose(false);
        camera.setPose(position, quaternion);
        trans = camera.getTransform();

        float x, y;
        for(int i = 0; i < 4; i++){
            // The (int) casts truncate to one step of FixedScale.scale.
            vec = trans.transform(new Vector3D((int)(quad[i][0] * FixedScale.scale), (int)(quad[i][1] * FixedScale.scale), (int)(quad[i][2] * FixedScale.scale)));
            x = vec.getX();
            // Z becomes the second output coordinate and Y is dropped, flattening the result onto
            // the XZ plane.
            y = vec.getZ();
            pointsOut[i][0] = x / FixedScale.scale;
            pointsOut[i][1] = y / FixedScale.scale;
        }
        return pointsOut;
    }

    /**
     * A point counts as inside when isClockwise holds for every edge in order, closing edge
     * included, which fits convex polygons wound so the inside lies on the cross <= 0 side; points
     * on an edge count as inside, and fewer than three vertices return false.
     */
    public static boolean isPointInPolygon(float[] point, float[][] path){
        if (path.length == 4) {
            if (isClockwise(path[0], path[1], point) &&
                isClockwise(path[1], path[2], point) &&
                isClockwise(path[2], path[3], point) &&
                isClockwise(path[3], path[0], point))
                    return true;
        } else if (path.length == 3) {
            if (isClockwise(path[0], path[1], point) &&
                    isClockwise(path[1], path[2], point) &&
                    isClockwise(path[2], path[0], point))
                return true;
        } else if (path.length > 4){
            // Returns false at the first failing edge; only reaching the last index tests the
            // closing edge from the final vertex back to path[0].
            for(int i = 0; i < path.length; i++) {
                if(i == path.length - 1 && isClockwise(path[path.length-1], path[0], point))
                    return true;
                else if(i != path.length - 1 && !isClockwise(path[i], path[i+1], point))
                    return false;
            }
            // the closing edge failed
            return false;
        }
        return false;
    }

    /**
     * Tests only edges 0 to 1 and 2 to 3, so any point lying between those two opposite edges
     * passes, whatever the sides 1 to 2 and 3 to 0 say.
     */
    public static boolean isPointInQuad(float[] point, float[][] path){
        if (isClockwise(path[0], path[1], point) &&
            isClockwise(path[2], path[3], point))
            return true;
        return false;
    }

    /**
     * Signs the 2D cross product of (point - start) and (end - start): with start (0,0) and end
     * (1,0), point (0,1) gives -1 and true, point (0,-1) gives 1 and false, and a point on the
     * line gives 0 and true.
     */
    public static boolean isClockwise(float[] start, float[] end, float[] point){
        double cross = (point[0] - start[0]) * (end[1] - start[1]) - (point[1] - start[1]) * (end[0] - start[0]);
        if(cross <= 0) return true;
        return false;
    }

    /**
     * Finds the reference angle as acos of |x| / sqrt(x*x + y*y), written as 1 / sqrt(1 + y*y /
     * x*x) so it scales straight to a table index, then places it by quadrant; y = 1, x = 1 gives
     * about 0.707 of the index range and roughly pi/4.
     */
    private static float atan2Approx(float y, float x) {
        if(y >= 0f && x < 0f)
            return (float) Math.PI - acosTable[(int) ((acosTable.length-1) / Math.sqrt(1 + (y * y) / (x * x)))];
        // Third-quadrant results are pi plus the reference angle, between pi and 3pi/2, which is
        // the usual negative angle shifted by 2pi.
        if(y < 0f && x < 0f)
            return (float) Math.PI + acosTable[(int) ((acosTable.length-1) / Math.sqrt(1 + (y * y) / (x * x)))];
        // x is not negative here; x and y both zero make y / x NaN, which fails this test and
        // casts to index 0, yielding about -pi/2.
        if (y / x >= 0f)
            return acosTable[(int) ((acosTable.length-1) / Math.sqrt(1 + (y * y) / (x * x)))];
        else
            return -acosTable[(int) ((acosTable.length-1) / Math.sqrt(1 + (y * y) / (x * x)))];
    }

    /**
     * Reads the table directly: x = 0 gives about pi/2, x = 1 gives 0, and a negative x returns
     * the negated entry for -x, so x = -1 gives -0.0; |x| above 1 indexes past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float acosApprox(float x) {
        if(x < 0f)
            return -acosTable[(int) (-x * (acosTable.length-1))];
        return acosTable[(int) (x * (acosTable.length-1))];
    }

    /**
     * Euclidean norm over however many components vec has; an empty array gives 0.
     */
    public static float length(float vec[]) {
        float sum = 0.0F;
        for (int i = 0; i < vec.length; i++)
            sum += vec[i] * vec[i];
        return (float)Math.sqrt(sum);
    }

}
