package MiroNex;

/**
 * Something placed on the hero path: an obstacle, an item or, through Enemy, an enemy. Its name
 * tag sets how it moves: "_horiz" walks to and fro along the path, "_vert" moves up and down,
 * "_rot" turns, and any other name stands still.
 */
public class Character {
    public Mesh mesh;
    public AnimationPlayer animation;
    public AnimationPlayer idleAnimation;
    public Pose pose;
    public Path path;
    /** path interval covered from pathPosition */
    public float[] range;
    /** 0 fixed, 1 moving in place, 2 moving along the path */
    public int motion;
    /** 0 still, 1 up and down, 2 along the path, 3 turning */
    public int state;
    /** 3 check point, 4 exit */
    public int kind;
    /** how far it moves either way */
    public float extent = 0.5F;
    public float baseY;
    public float topY;
    public float posY;
    public float pathPosition;
    public float lowerHeight;
    public float upperHeight;
    public float inclination;
    /** path distance in state 2, height above posY in state 1 */
    public float position;
    public float minPosition;
    public float maxPosition;
    /** units per ms, or degrees per ms while turning */
    public float speed;
    public float fastSpeed;
    public float walkSpeed;
    /** degrees turned, 0..360 */
    public float heading;
    public boolean facingLeft;
    public boolean animated;
    public int lastUpdate;
    /** the surface this obstacle stands for, if any */
    private Gate gate;

    public Character() {
    }

    /** The obstacle standing for a gate's surface. */
    public Character(Gate gate) {
        this.gate = gate;
        this.range = gate.range;
        this.kind = gate.kind;
    }

    /** Sets the motion from the name's tag and starts it over. */
    public void setState(String name) {
        if (this.mesh != null) {
            this.pose = this.mesh.pose;
        }
        if (name.indexOf("_horiz") != -1) {
            this.motion = 2;
            this.state = 2;
        } else if (name.indexOf("_vert") != -1) {
            this.motion = 1;
            this.state = 1;
        } else if (name.indexOf("_rot") != -1) {
            this.motion = 1;
            this.state = 3;
        } else {
            this.motion = 0;
            this.state = 0;
        }
        this.speed = this.state == 3 ? 0.09F : 0.001F;
        this.position = this.state == 2 ? this.pathPosition : 0.0F;
        this.minPosition = this.state == 2 ? this.pathPosition - this.extent : 0.0F;
        this.maxPosition = this.state == 2 ? this.pathPosition + this.extent : this.extent;
        this.facingLeft = true;
        this.heading = 0.0F;
        this.lastUpdate = FixedScale.now();
        this.animated = true;
    }

    /**
     * Moves on by the time since lastUpdate when animated, turning back at each end, then places
     * the pose; an animation is drawn at the same pose.
     */
    public void refresh() {
        float step = this.animated ? (FixedScale.now() - this.lastUpdate) * this.speed : 0.0F;
        if (this.state == 3) {
            this.heading = (this.heading + step) % 360.0F;
            this.pose.rotateY(step);
        } else if (this.state != 0) {
            this.position += this.facingLeft ? -step : step;
            if (this.position < this.minPosition) {
                this.position = this.minPosition;
                this.facingLeft = false;
            } else if (this.position > this.maxPosition) {
                this.position = this.maxPosition;
                this.facingLeft = true;
            }
            if (this.state == 2) {
                float[][] at = this.path.sample(this.position);
                at[0][1] = this.posY;
                this.pose.setPose(at[0], at[1]);
            } else {
                this.pose.setPositionY(this.posY + this.position);
            }
        }
        if (this.animation != null) {
            this.animation.transform = this.pose;
        }
    }

    public void animate() {
        this.refresh();
        this.lastUpdate = FixedScale.now();
    }

    /** The path interval covered now. */
    public float[] getRange() {
        if (this.state != 2) {
            return this.range;
        }
        float shift = this.position - this.pathPosition;
        return new float[]{this.range[0] + shift, this.range[1] + shift};
    }

    /** Height of the top surface at path distance s. */
    public float depthAt(float s) {
        if (this.gate != null) {
            return this.gate.upperAt(s);
        }
        return this.posY + this.topY + (this.state == 1 ? this.position : 0.0F);
    }

    public void release() {
        this.mesh = null;
        this.animation = null;
        this.pose = null;
        this.path = null;
    }
}
