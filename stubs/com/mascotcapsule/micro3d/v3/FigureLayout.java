/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 */
package com.mascotcapsule.micro3d.v3;

/** Holds the view transform; the stand-in draws nothing, so projection settings are not kept. */
public class FigureLayout {
    private AffineTrans affine = new AffineTrans();

    public final void setPerspective(int near, int far, int angle) {
    }

    public final void setCenter(int x, int y) {
    }

    public final void setAffineTrans(AffineTrans affine) {
        this.affine = affine;
    }

    public final AffineTrans getAffineTrans() {
        return affine;
    }
}
