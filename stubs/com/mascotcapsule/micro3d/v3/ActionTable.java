/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 *
 * Every action has 2400 frames: action data is art this project does not ship.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** An action resource; the stand-in only checks that it is there. */
public class ActionTable {
    public ActionTable(String name) throws IOException {
        Texture.open(name);
    }

    public final int getNumFrames(int action) {
        return 2400;
    }
}
