package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of a mesh file: the name (int length and bytes) and the vertices (int count and
 * three shorts per vertex).
 */
public final class MeshPart {
    public String name;
    public short[] vertices;

    public MeshPart(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        this.name = new String(b);
        this.vertices = new short[in.readInt() * 3];
        for(int i = 0; i < this.vertices.length; ++i) {
            this.vertices[i] = in.readShort();
        }
    }
}
