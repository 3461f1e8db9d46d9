package MiroNex;

/**
 * A surface of the level that the hero path crosses, or a check point. Heights are measured from
 * posY; range is the path interval it covers.
 */
public final class Gate {
    public float[] range;
    public float baseY;
    public float topY;
    public float posY;
    public float lowerHeight;
    public float upperHeight;
    /** slope in degrees, negative when ascending */
    public float inclination;
    /** 0 flat, 1 ascending, 2 descending */
    public int slopeDirection;
    public int state;
    /** 3 check point, 4 exit */
    public int kind;

    /** Height of the lower edge at path distance x. */
    public final float lowerAt(float x) {
        return this.posY + this.baseY + this.rise(x);
    }

    /** Height of the upper edge at path distance x. */
    public final float upperAt(float x) {
        return this.posY + this.topY + this.rise(x);
    }

    /** Height gained on a slope from the start of the range to x. */
    private float rise(float x) {
        if (this.slopeDirection == 0) {
            return 0.0F;
        }
        return (x - this.range[0]) * (float)-Math.tan(Math.toRadians(this.inclination));
    }
}
