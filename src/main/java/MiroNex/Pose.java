/*
 * Keeps an orientation both as a quaternion and as Euler angles, plus a position, and rebuilds
 * fixed-point AffineTrans matrices after every change. Each setter and rotate call ends in
 * updateTransforms. That method scales the position by FixedScale.scale into a translation. For an
 * object it composes translation with rotation; in camera mode it inverts both and prefixes a
 * lookAt to form a view matrix. Mesh.render multiplies a camera Pose's transform by an object
 * Pose's and uses getRotationMatrix for culling.
 */
package MiroNex;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Pose {
    private float angleX;
    private float angleY;
    private float angleZ;
    private float[] quaternion = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    private float[] position = new float[]{0.0F, 0.0F, 0.0F};
    private boolean cameraMode = false;
    private AffineTrans combined;
    private AffineTrans rotationMatrix;
    private AffineTrans rotation;
    private AffineTrans translation;

    public Pose(boolean cameraMode) {
        this.cameraMode = cameraMode;
        this.combined = new AffineTrans();
        this.rotation = new AffineTrans();
        this.translation = new AffineTrans();
        this.updateTransforms();
    }

    /**
     * Only yaw is used. The quaternion is built with zero pitch and roll, and setQuaternion then
     * recomputes the Euler angles and matrices.
     */
    public final void setYaw(float pitch, float yaw, float roll) {
        this.quaternion = Geometry.eulerToQuat(0.0F, yaw, 0.0F);
        this.setQuaternion(this.quaternion);
    }

    /**
     * Stores the caller's array itself. Later setPositionY calls write into that same array, and
     * getPosition hands it back.
     */
    public final void setPosition(float[] position) {
        this.position = position;
        this.updateTransforms();
    }

    public final void setPositionY(float y) {
        this.position[1] = y;
        this.updateTransforms();
    }

    public final void setQuaternion(float[] quaternion) {
        this.quaternion = quaternion;
        float[] out = new float[3];
        Geometry.quatToEuler(quaternion, out);
        // Java's float % keeps the sign, so -370 becomes -10 and angles stay strictly between -360
        // and 360.
        this.angleX = out[0] % 360.0F;
        this.angleY = out[1] % 360.0F;
        this.angleZ = out[2] % 360.0F;
        this.updateTransforms();
    }

    public final void setPose(float[] position, float[] quaternion) {
        this.position = position;
        this.quaternion = quaternion;
        float[] out = new float[3];
        Geometry.quatToEuler(quaternion, out);
        this.angleX = out[0] % 360.0F;
        this.angleY = out[1] % 360.0F;
        this.angleZ = out[2] % 360.0F;
        this.updateTransforms();
    }

    /**
     * Adds to the stored Euler angle and rebuilds the quaternion from all three angles. This keeps
     * the two representations in step.
     */
    public final void rotateX(float deltaAngle) {
        this.angleX += deltaAngle;
        this.angleX %= 360.0F;
        this.quaternion = Geometry.eulerToQuat(this.angleX, this.angleY, this.angleZ);
        this.updateTransforms();
    }

    public final void rotateY(float deltaAngle) {
        this.angleY += deltaAngle;
        this.angleY %= 360.0F;
        this.quaternion = Geometry.eulerToQuat(this.angleX, this.angleY, this.angleZ);
        this.updateTransforms();
    }

    private void updateTransforms() {
        this.rotation = quaternionToAffine(this.quaternion);
        // Built by a second, separate conversion, so inverting rotation in camera mode leaves
        // rotationMatrix as the forward rotation used for culling.
        this.rotationMatrix = quaternionToAffine(this.quaternion);
        this.translation.setIdentity();
        this.translation.m03 = (int)(this.position[0] * FixedScale.scale);
        this.translation.m13 = (int)(this.position[1] * FixedScale.scale);
        this.translation.m23 = (int)(this.position[2] * FixedScale.scale);
        // Transposing the rotation and negating the translation inverts each matrix on its own.
        // The lookAt uses the library's 4096-based unit vectors to face along -Z with +Y up. In
        // this branch combined becomes a new object on every update, so a reference taken earlier
        // from getTransform goes stale. In the object branch the same object is overwritten in
        // place.
        if (this.cameraMode) {
            invertTrans(this.rotation);
            invertTrans(this.translation);
            AffineTrans lookAt = new AffineTrans();
            Vector3D up = new Vector3D(0, 4096, 0);
            Vector3D camera = new Vector3D(0, 0, 0);
            Vector3D eye = new Vector3D(0, 0, -4096);
            lookAt.lookAt(camera, eye, up);
            this.combined = lookAt;
            this.combined.mul(this.rotation);
            this.combined.mul(this.translation);
        } else {
            this.combined.mul(this.translation, this.rotation);
        }
    }

    private static AffineTrans quaternionToAffine(float[] quaternion) {
        float[][] rotationMatrix = Geometry.quatToMatrix(quaternion);
        return Geometry.toAffineTrans(rotationMatrix);
    }

    /**
     * Swaps the off-diagonal 3x3 terms and negates the translation column. This inverts a pure
     * rotation or a pure translation, but not a matrix that holds both.
     */
    private static void invertTrans(AffineTrans trans) {
        int tmp = trans.m01;
        trans.m01 = trans.m10;
        trans.m10 = tmp;
        tmp = trans.m02;
        trans.m02 = trans.m20;
        trans.m20 = tmp;
        tmp = trans.m12;
        trans.m12 = trans.m21;
        trans.m21 = tmp;
        trans.m03 = -trans.m03;
        trans.m13 = -trans.m13;
        trans.m23 = -trans.m23;
    }

    public final float[] getQuaternion() {
        return this.quaternion;
    }

    public final float[] getPosition() {
        return this.position;
    }

    public final AffineTrans getTransform() {
        return this.combined;
    }

    public final AffineTrans getRotationMatrix() {
        return this.rotationMatrix;
    }
}
