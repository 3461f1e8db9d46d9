/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** A model resource; the stand-in only checks that it is there, and poses nothing. */
public class Figure {
    public Figure(String name) throws IOException {
        Texture.open(name);
    }

    public final void setTexture(Texture texture) {
    }

    public final void setPosture(ActionTable table, int action, int frame) {
    }
}
