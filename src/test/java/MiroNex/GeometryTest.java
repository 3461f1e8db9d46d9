/*
 * Tests Path on a hand-built bend and the Geometry helpers under it. Path points are int arrays of
 * x, y and z at 1024 to the unit plus a yaw in degrees, so 4096 is 4 units. Path.sample turns a
 * distance along the path into a position and a blended quaternion. locate goes the other way, and
 * intersect gives the span of distance that lies inside an x-z outline.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Paths and the math under them. */
public class GeometryTest {

    /** (0,0,0) yaw 0, (4,0,0) yaw 90, (4,0,4) yaw 90: a bend of 8 units. */
    private static Path bend() {
        Hashtable points = new Hashtable();
        points.put("0", new int[] {0, 0, 0, 0});
        points.put("1", new int[] {4096, 0, 0, 90});
        // The two legs are 4 units each, which gives the length of 8.
        points.put("2", new int[] {4096, 0, 4096, 90});
        return new Path(points);
    }

    @Test
    public void pathSamplesPositionAndBlendedTurnByDistance() {
        Path path = bend();
        assertEquals(8, path.length, 0);
        float[][] at = path.sample(2);
        assertArrayEquals(new float[] {2, 0, 0}, at[0], 1e-6f);
        // Distance 2 is halfway along the first leg, so the yaw is halfway from 0 to 90, which is
        // 45.
        assertArrayEquals(Geometry.eulerToQuat(0, 45, 0), at[1], 0.01f);
        // Distance 6 is 2 units into the second leg, which runs along +z from (4,0,0).
        assertArrayEquals(new float[] {4, 0, 2}, path.sample(6)[0], 1e-6f);
        assertArrayEquals("clamped", new float[] {4, 0, 4}, path.sample(9)[0], 1e-6f);
        assertArrayEquals("clamped", new float[] {0, 0, 0}, path.sample(-1)[0], 1e-6f);
    }

    @Test
    public void locateFindsTheNearestPathPoint() {
        Path path = bend();
        // The nearest path point to (3,5,-1) is (3,0,0), 3 along the path. For (5,0,2) the nearest
        // is (4,0,2), which is 4 + 2 = 6 along.
        assertEquals(3, path.locate(new float[] {3, 5, -1}), 1e-6f);
        assertEquals(6, path.locate(new float[] {5, 0, 2}), 1e-6f);
    }

    /** A square of half size 0.5 in x-z, in isPointInPolygon's order. */
    private static float[][] square(float x, float z) {
        // The corners go round in order: (-,-), (+,-), (+,+), (-,+).
        return new float[][] {{x - 0.5f, z - 0.5f}, {x + 0.5f, z - 0.5f}, {x + 0.5f, z + 0.5f}, {x - 0.5f, z + 0.5f}};
    }

    @Test
    public void intersectGivesTheRangeInsideAnOutline() {
        Path path = bend();
        float[] range = new float[2];
        assertTrue(path.intersect(square(2, 0), range));
        // The square at x = 2 covers x from 1.5 to 2.5 of the first leg.
        assertArrayEquals(new float[] {1.5f, 2.5f}, range, 1e-6f);
        assertTrue("the start is inside", path.intersect(square(0, 0), range));
        assertArrayEquals(new float[] {0, 0.5f}, range, 1e-6f);
        assertTrue("across the bend", path.intersect(square(4, 0), range));
        // At the corner, x from 3.5 to 4 gives 3.5 to 4. z from 0 to 0.5 of the second leg gives 4
        // to 4.5.
        assertArrayEquals(new float[] {3.5f, 4.5f}, range, 1e-6f);
        assertFalse("off the path", path.intersect(square(2, 3), range));
        // A miss returns false and leaves the range from the last hit as it was.
        assertArrayEquals(new float[] {3.5f, 4.5f}, range, 1e-6f);
    }

    @Test
    public void segmentsPolygonsAndQuads() {
        float[] hit = new float[2];
        assertTrue(Geometry.segmentIntersect(new float[][] {{0, 0}, {2, 0}}, new float[][] {{1, -1}, {1, 1}}, hit));
        assertArrayEquals(new float[] {1, 0}, hit, 0);
        assertFalse("parallel", Geometry.segmentIntersect(new float[][] {{0, 0}, {2, 0}}, new float[][] {{0, 1}, {2, 1}}, hit));
        assertFalse("short of it", Geometry.segmentIntersect(new float[][] {{0, 0}, {0.5f, 0}}, new float[][] {{1, -1}, {1, 1}}, hit));

        assertTrue(Geometry.isPointInPolygon(new float[] {0.2f, 0.3f}, square(0, 0)));
        assertFalse(Geometry.isPointInPolygon(new float[] {0.7f, 0}, square(0, 0)));

        // The corners fall at x = ±depth, at depths 1 and 10, looking down -z. This is a 90 degree
        // wedge.
        float[][] quad = Geometry.projectQuad(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1}, 90, 1, 10);
        assertArrayEquals(new float[] {-10, -10}, quad[1], 0.01f);
        assertArrayEquals(new float[] {1, -1}, quad[3], 0.01f);
        assertTrue("between the sides, however far", Geometry.isPointInQuad(new float[] {0, -50}, quad));
        assertFalse(Geometry.isPointInQuad(new float[] {3, -2}, quad));
    }

    @Test
    public void quaternionsTurnAndBlendTheShortWay() {
        float[] euler = new float[3];
        Geometry.quatToEuler(Geometry.eulerToQuat(0, 30, 0), euler);
        assertEquals(30, euler[1], 1);
        Geometry.quatToEuler(new float[] {0, 1, 0, 0}, euler);
        assertEquals("turned half round", 180, euler[1], 1);
        Geometry.quatToEuler(Geometry.eulerToQuat(40, 0, 90), euler);
        // With the third angle at 90, the first and second angles cannot be told apart, and the 40
        // comes back in the second slot.
        assertArrayEquals("at the pole, in degrees too", new float[] {0, 40, 90}, euler, 1);
        float[] a = Geometry.eulerToQuat(0, 10, 0);
        float[] b = Geometry.eulerToQuat(0, 50, 0);
        // -b is the same rotation as b. Blending the short way, halfway between 10 and 50 gives
        // 30.
        float[] negated = {-b[0], -b[1], -b[2], -b[3]};
        assertArrayEquals(Geometry.eulerToQuat(0, 30, 0), Geometry.slerp(a, negated, 0.5f), 0.01f);
        // Two turns about the same axis add up: 10 + 50 = 60.
        assertArrayEquals(Geometry.eulerToQuat(0, 60, 0), Geometry.multiplyQuat(a, b), 1e-5f);
    }
}
