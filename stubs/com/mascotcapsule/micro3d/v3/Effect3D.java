/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 */
package com.mascotcapsule.micro3d.v3;

/** Drawing effects; the stand-in draws nothing, so none are kept. */
public class Effect3D {
    public final void setTransparency(boolean transparency) {
    }
}
