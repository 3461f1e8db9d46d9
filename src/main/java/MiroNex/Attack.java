package MiroNex;

import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * An enemy's attack: after a delay its effect mesh turns from the start to the end angle over
 * the duration, raised by height above the enemy.
 */
public final class Attack {
    /** effect meshes by slot: p_small 0, p_big 1, p_100 2, p_300 3 */
    public static Mesh[] effectMeshes;
    /** from start() until the effect's time is over */
    public boolean active;
    private byte slot;
    private int delay;
    private int duration;
    private float height;
    private int startAngle;
    private int endAngle;
    private int startTime;

    /**
     * Times are in ms and angles in degrees. frameTime, reach, transparent and grounded are not
     * used by this drawing.
     */
    public Attack(byte slot, int frameTime, int delay, int duration, float height, int startAngle, int endAngle, float reach, boolean transparent, boolean grounded) {
        this.slot = slot;
        this.delay = delay;
        this.duration = duration;
        this.height = height;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    public final void start() {
        this.startTime = FixedScale.now();
        this.active = true;
    }

    /**
     * Draws the effect mesh at position; once the time is over it draws nothing and clears active.
     */
    public final void draw(Graphics3D g, ViewController view, float[] position) {
        int elapsed = FixedScale.now() - this.startTime;
        if (elapsed >= this.delay + this.duration) {
            this.active = false;
            return;
        }
        Mesh mesh = effectMeshes[this.slot];
        if (elapsed < this.delay || mesh == null) {
            return;
        }
        float angle = this.startAngle + (float)((this.endAngle - this.startAngle) * (elapsed - this.delay)) / this.duration;
        mesh.pose.setPose(new float[]{position[0], position[1] + this.height, position[2]}, Geometry.eulerToQuat(0.0F, angle, 0.0F));
        mesh.render(g, view, true, false);
    }
}
