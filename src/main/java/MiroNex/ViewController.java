/*
 * Wraps a camera-mode Pose and a screen-centred perspective FigureLayout. applyCamera copies the
 * pose's current view matrix into the layout, and startSway and updateSway add a short vertical
 * bob to the pose's Y.
 */
package MiroNex;

import com.mascotcapsule.micro3d.v3.FigureLayout;

public final class ViewController {
    private FigureLayout layout;
    public Pose pose;
    public Target target;
    private int startTime;
    private int swayPeriod = 500;
    private float swayAmplitude = 0.05F;
    public float[] offset;

    public ViewController() {
        this.pose = new Pose(true);
        this.layout = new FigureLayout();
        this.layout.setPerspective((int)(0.01F * FixedScale.scale), (int)(31.9F * FixedScale.scale), 739);
        this.layout.setCenter(FixedScale.screenWidth / 2, FixedScale.screenHeight / 2);
    }

    public final void applyCamera() {
        this.layout.setAffineTrans(this.pose.getTransform());
    }

    public final void startSway(float amplitude) {
        this.startTime = FixedScale.now();
        this.swayAmplitude = amplitude;
    }

    /**
     * Sway applies only while elapsed is strictly between 0 and swayPeriod, and it fades as
     * remaining shrinks. With amplitude 0.05 and elapsed = remaining = 250, sin(1.57) ≈ 1 gives
     * 250 * 0.05 / 1000 = 0.0125. The sine covers only half a period, so sway is never negative.
     * Outside the window, Y is set back to baseY.
     */
    public final void updateSway(float baseY) {
        float sway = 0.0F;
        int elapsed = FixedScale.now() - this.startTime;
        int remaining = this.startTime + this.swayPeriod - FixedScale.now();
        if (elapsed > 0 && elapsed < this.swayPeriod) {
            sway = (float)(remaining * this.swayAmplitude * Math.sin((float)(elapsed * 6.28) / 1000.0F)) / 1000.0F;
        }
        this.pose.setPositionY(baseY + sway);
    }

    public final FigureLayout getLayout() {
        return this.layout;
    }
}
