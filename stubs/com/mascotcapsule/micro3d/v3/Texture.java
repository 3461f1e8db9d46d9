/*
 * Stand-in for the phone's built-in MascotCapsule micro3d v3 API, which no registry serves.
 * Only the members this project calls, written from its callers.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

/** A texture resource; the stand-in only checks that it is there. */
public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
        open(name);
    }

    /** Throws IOException when the resource is missing. */
    static void open(String name) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        in.close();
    }
}
