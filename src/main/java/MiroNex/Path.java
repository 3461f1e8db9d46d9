package MiroNex;

import java.util.Hashtable;

/**
 * A polyline walked by distance. Each point carries a yaw; the orientation between two points
 * is blended from theirs.
 */
public final class Path {
    public float length;
    private float[][] points;
    private float[][] turns;
    /** path distance at each point */
    private float[] distances;

    /**
     * The table maps "0".."n-1" to {x, y, z, yaw}: x, y, z in fixed-point units, yaw in degrees.
     */
    public Path(Hashtable table) {
        int count = table.size();
        this.points = new float[count][];
        this.turns = new float[count][];
        this.distances = new float[count];
        for(int i = 0; i < count; ++i) {
            int[] values = (int[])table.get(String.valueOf(i));
            this.points[i] = new float[]{(float)values[0] / FixedScale.scale, (float)values[1] / FixedScale.scale, (float)values[2] / FixedScale.scale};
            this.turns[i] = Geometry.eulerToQuat(0.0F, (float)values[3], 0.0F);
            if (i > 0) {
                this.distances[i] = this.distances[i - 1] + Geometry.distance(this.points[i - 1], this.points[i]);
            }
        }
        this.length = this.distances[count - 1];
    }

    /**
     * Returns new {position, quaternion} at distance t; t is clamped to 0..length.
     */
    public final float[][] sample(float t) {
        t = Math.max(0.0F, Math.min(t, this.length));
        int i = 0;
        while(i < this.points.length - 2 && t > this.distances[i + 1]) {
            ++i;
        }
        float span = this.distances[i + 1] - this.distances[i];
        float f = span > 0.0F ? (t - this.distances[i]) / span : 0.0F;
        return new float[][]{Geometry.lerp(this.points[i], this.points[i + 1], f), Geometry.slerp(this.turns[i], this.turns[i + 1], f)};
    }

    /**
     * The distance of the path point nearest to pos in the x-z plane.
     */
    public final float locate(float[] pos) {
        float best = 0.0F;
        float nearest = Float.MAX_VALUE;
        for(int i = 0; i < this.points.length - 1; ++i) {
            float f = this.fraction(i, pos[0], pos[2]);
            float dx = this.points[i][0] + (this.points[i + 1][0] - this.points[i][0]) * f - pos[0];
            float dz = this.points[i][2] + (this.points[i + 1][2] - this.points[i][2]) * f - pos[2];
            if (dx * dx + dz * dz < nearest) {
                nearest = dx * dx + dz * dz;
                best = this.distances[i] + (this.distances[i + 1] - this.distances[i]) * f;
            }
        }
        return best;
    }

    /**
     * Fills range with the first and last distance at which the path lies inside the x-z outline,
     * which is ordered as Geometry.isPointInPolygon wants it. Returns false when they never meet.
     */
    public final boolean intersect(float[][] outline, float[] range) {
        float first = Float.MAX_VALUE;
        float last = -Float.MAX_VALUE;
        float[] hit = new float[2];
        for(int i = 0; i < this.points.length - 1; ++i) {
            float[][] segment = new float[][]{{this.points[i][0], this.points[i][2]}, {this.points[i + 1][0], this.points[i + 1][2]}};
            for(int j = 0; j < outline.length; ++j) {
                if (Geometry.segmentIntersect(segment, new float[][]{outline[j], outline[(j + 1) % outline.length]}, hit)) {
                    float d = this.distances[i] + (this.distances[i + 1] - this.distances[i]) * this.fraction(i, hit[0], hit[1]);
                    first = Math.min(first, d);
                    last = Math.max(last, d);
                }
            }
        }
        // a path end inside the outline bounds the range itself
        if (Geometry.isPointInPolygon(new float[]{this.points[0][0], this.points[0][2]}, outline)) {
            first = 0.0F;
        }
        int end = this.points.length - 1;
        if (Geometry.isPointInPolygon(new float[]{this.points[end][0], this.points[end][2]}, outline)) {
            last = this.length;
        }
        if (first > last) {
            return false;
        }
        range[0] = first;
        range[1] = last;
        return true;
    }

    /** Where x, z falls along segment i, from 0 at its start to 1 at its end. */
    private float fraction(int i, float x, float z) {
        float dx = this.points[i + 1][0] - this.points[i][0];
        float dz = this.points[i + 1][2] - this.points[i][2];
        float span = dx * dx + dz * dz;
        if (span == 0.0F) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, ((x - this.points[i][0]) * dx + (z - this.points[i][2]) * dz) / span));
    }
}
