/*
 * Checks ViewController and Pose by pushing points through their AffineTrans, with the points
 * scaled to fixed point by apply and the results snapped by round. The tests cover the camera view
 * placing the eye at the origin, an object pose that turns before it moves, and the vertical sway
 * fading back to the base height.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

/** The camera and the poses it is built of. */
public class CameraTest {
    private ViewController camera;

    @Before
    public void create() throws IOException {
        Game.start();
        camera = new ViewController();
    }

    private static int[] apply(com.mascotcapsule.micro3d.v3.AffineTrans trans, float x, float y, float z) {
        Vector3D v = trans.transform(new Vector3D((int) (x * 1024), (int) (y * 1024), (int) (z * 1024)));
        return new int[] {v.x, v.y, v.z};
    }

    @Test
    public void viewPutsTheCameraAtTheOriginLookingAlongZ() {
        camera.pose.setPose(new float[] {2, 1, 4}, Geometry.eulerToQuat(0, 90, 0));
        camera.applyCamera();
        assertSame(camera.pose.getTransform(), camera.getLayout().getAffineTrans());
        int[] eye = apply(camera.getLayout().getAffineTrans(), 2, 1, 4);
        assertArrayEquals(new int[] {0, 0, 0}, round(eye));
        // turned 90 degrees, the camera looks along -x
        int[] ahead = apply(camera.getLayout().getAffineTrans(), -2, 1, 4);
        assertEquals(0, ahead[0], 8);
        assertEquals(0, ahead[1], 8);
        assertEquals(4096, ahead[2], 8);
        assertArrayEquals("the forward rotation stays for culling", new int[] {-4096, 0, 0},
                round(apply(camera.pose.getRotationMatrix(), 0, 0, -4)));
    }

    /**
     * Snapping to steps of 8 absorbs the small error of the fixed-point rotation, so 4093 and 4096
     * both read as 4096.
     */
    private static int[] round(int[] v) {
        for (int i = 0; i < v.length; i++) {
            v[i] = Math.round(v[i] / 8f) * 8;
        }
        return v;
    }

    @Test
    public void objectPoseTurnsThenMoves() {
        Pose pose = new Pose(false);
        pose.setPose(new float[] {1, 2, 3}, Geometry.eulerToQuat(0, 90, 0));
        // Turned 90 degrees, the unit x point goes to (0, 0, -1). It then moves by (1, 2, 3) to
        // (1, 2, 2), which is 1024, 2048, 2048.
        assertArrayEquals(new int[] {1024, 2048, 3072 - 1024}, round(apply(pose.getTransform(), 1, 0, 0)));
        pose.rotateY(90);
        // A further 90 degrees makes 180 in all: (-1, 0, 0) plus (1, 2, 3) is (0, 2, 3).
        assertArrayEquals(new int[] {0, 2048, 3072}, round(apply(pose.getTransform(), 1, 0, 0)));
    }

    @Test
    public void swayFadesOverItsPeriod() {
        camera.pose.setPose(new float[] {0, 1, 0}, new float[] {0, 0, 0, 1});
        FixedScale.time = 1000;
        camera.startSway(0.05f);
        FixedScale.time = 1250;
        camera.updateSway(1);
        // A quarter second after the sway starts, the camera stands 0.0125 above the base of 1.
        assertEquals(1.0125f, camera.pose.getPosition()[1], 0.0005f);
        FixedScale.time = 1500;
        camera.updateSway(0.5f);
        camera.updateSway(0.5f);
        assertEquals("over, the camera stands at the base", 0.5f, camera.pose.getPosition()[1], 0);
    }
}
