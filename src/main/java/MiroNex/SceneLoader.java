/*
 * Reads binary scene and mesh resources into hashtables. loadScene parses a version-2 scene: an
 * optional texture name, whose bitmap size turns stored UVs into pixels, then named records. Each
 * record is either a mesh, expanded into per-corner vertex, UV and normal arrays, or a placement
 * whose name bumps the enemy, item, block or decor counter. loadMesh reads a version-1 file of
 * MeshPart records, and readBitmapSize pulls width and height from a bitmap header. The counters
 * keep accumulating across loadScene calls on the same instance.
 */
package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class SceneLoader
{
    /**
     * Incremented once per placement record according to its name; never reset.
     */
    public int enemyCount = 0;
    public int itemCount = 0;
    public int decorCount = 0;
    public int blockCount = 0;

    /**
     * Fills meshes with Mesh records and transforms with float[2][] pose records, both keyed by
     * name. Returns the texture path, or "" if the scene names none. A repeated name overwrites
     * the earlier entry but is counted again. Any IOException, including a truncated file, becomes
     * a generic Exception. A missing resource or an out-of-range index surfaces as a runtime
     * exception instead.
     */
    public final String loadScene(String inputFileName, Hashtable meshes, Hashtable transforms)
            throws Exception
    {
        String texturePath = "";

        int texWidth = 0;
        int texHeight = 0;

        try 
        {
                byte b[];
                int i;
                int faceCount = 0;

                InputStream inputstream = getClass().getResourceAsStream(inputFileName);
                DataInputStream datainputstream = new DataInputStream(inputstream);
                int version = datainputstream.readInt();
                // The layout below is for version 2; any other version is passed to
                // Errors.get().fail.
                if(version != 2)
                    Errors.get().fail("Incompatible scene version " + version + ". Current version 2");
                int vertCount = datainputstream.readInt();
                int texLen = datainputstream.readInt();
                // The texture name becomes a path with a leading slash and a .bmp suffix, e.g.
                // "rock" gives "/rock.bmp"; that bitmap's header gives the size used for UV
                // scaling.
                if(texLen > 0)
                {
                    byte texName[] = new byte[texLen];
                    for(int idx = 0; idx < texLen; idx++)
                        texName[idx] = datainputstream.readByte();

                    // The bytes are decoded with the platform's default charset.
                    texturePath = new String(texName);
                    if(!texturePath.startsWith("/"))
                        texturePath = "/" + texturePath;
                    texturePath = texturePath + ".bmp";
                    int size[] = readBitmapSize(texturePath);
                    texWidth = size[0];
                    texHeight = size[1];
                }
                int linesCount = datainputstream.readInt();
                for(int line = 0; line < linesCount; line++)
                {
                    String name = "";
                    int nameLength = datainputstream.readInt();
                    if(nameLength > 0)
                    {
                        b = new byte[nameLength];
                        for(int c = 0; c < nameLength; c++)
                            b[c] = datainputstream.readByte();

                        name = new String(b);
                    }
                    // Names containing "_c" are placement records of seven ints; every other name
                    // is a mesh.
                    if(name.indexOf("_c") == -1)
                    {
                        Mesh mesh = new Mesh();
                        mesh.name = name;
                        int pointCount = datainputstream.readInt();
                        // Shared tables: points as x, y, z shorts, UVs as u, v pairs and normals
                        // as x, y, z; the corners and faces below refer to them by index.
                        short points[] = new short[pointCount * 3];
                        for(i = 0; i < pointCount; i++)
                        {
                            for(int j = 0; j < 3; j++)
                                points[i * 3 + j] = datainputstream.readShort();

                        }
                        int uvCount = datainputstream.readInt();
                        short uvs[] = new short[uvCount * 2];
                        for(i = 0; i < uvs.length; i++)
                            uvs[i] = datainputstream.readShort();

                        int normalCount = datainputstream.readInt();
                        short normals[] = new short[normalCount * 3];
                        for(i = 0; i < normals.length; i++)
                            normals[i] = datainputstream.readShort();

                        int dataCount = datainputstream.readInt();
                        // Every corner gets its own vertex, UV and palette slot, so three corners
                        // using points 0, 1 and 0 still store nine vertex values.
                        mesh.allocatePaletteIndices(dataCount);
                        mesh.allocateUvs(dataCount * 2);
                        mesh.allocateVertices(dataCount * 3);
                        for(i = 0; i < dataCount; i++)
                        {
                            mesh.setPaletteIndex(i, i);
                            int k;
                            k = datainputstream.readInt();
                            // For each corner the stream holds a point index, then a UV index.
                            mesh.setVertex(i, points[k * 3], points[k * 3 + 1], points[k * 3 + 2]);
                            k = datainputstream.readInt();
                            // UVs are stored as fractions of FixedScale.scale, so half the unit on
                            // a 128-pixel-wide bitmap gives u = 64. With no texture, or an
                            // unreadable size, width and height are 0 and every UV is 0.
                            mesh.setUv(i, (int)(((float)uvs[k * 2] / FixedScale.scale) * texWidth), (int)(((float)uvs[k * 2 + 1] / FixedScale.scale) * texHeight));
                        }

                        // One normal is stored per face, each chosen by index from the normal
                        // table.
                        faceCount = datainputstream.readInt();
                        mesh.allocateNormals(faceCount * 3);
                        for(i = 0; i < faceCount; i++)
                        {
                            int k = datainputstream.readInt();
                            mesh.setNormal(i, normals[k * 3], normals[k * 3 + 1], normals[k * 3 + 2]);
                        }

                        meshes.put(mesh.name, mesh);
                    } else
                    {
                        // Each value is divided by FixedScale.scale, so a stored value equal to
                        // the scale reads as 1.0.
                        float tx = (float)datainputstream.readInt() / FixedScale.scale;
                        float ty = (float)datainputstream.readInt() / FixedScale.scale;
                        float tz = (float)datainputstream.readInt() / FixedScale.scale;
                        float rx = (float)datainputstream.readInt() / FixedScale.scale;
                        float ry = (float)datainputstream.readInt() / FixedScale.scale;
                        float rz = (float)datainputstream.readInt() / FixedScale.scale;
                        float rr = (float)datainputstream.readInt() / FixedScale.scale;
                        // The tests run in order and match anywhere in the name, so a name
                        // containing both "en" and "bo" counts as an enemy; TerrainLevel.isStatic
                        // sees only names matching none of them.
                        if(name.indexOf("en") != -1)
                            enemyCount++;
                        else
                        if(name.indexOf("bo") != -1 || name.indexOf("he") != -1 || name.indexOf("kd") != -1)
                            itemCount++;
                        else
                        if(TerrainLevel.isStatic(name))
                            blockCount++;
                        else
                            decorCount++;
                        // Row 0 holds tx, ty, tz; row 1 holds rx, ry, rz, rr, all divided by the
                        // unit.
                        float trans[][] = {
                            {
                                tx, ty, tz
                            }, {
                                rx, ry, rz, rr
                            }
                        };
                        transforms.put(name, trans);
                    }
                }

                datainputstream.close();
            
        }
        catch(IOException ioexception)
        {
            throw new Exception("Error parsing binary files");
        }

        return texturePath;
    }

    public final Hashtable loadMesh(String inputFileName)
    {
        Hashtable hashtable = new Hashtable();
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(inputFileName);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Expects version 1; arenaLength is read only to move the stream past it.
            int version = datainputstream.readInt();
            if(version != 1)
                Errors.get().fail("Incompatible mesh version " + version + ". Current version 1");
            int arenaLength = datainputstream.readInt();
            int meshCount = datainputstream.readInt();
            for(int mesh = 0; mesh < meshCount; mesh++)
            {
                // Each MeshPart reads its own record from the stream, so records are consumed in
                // file order; a repeated name overwrites the earlier entry.
                MeshPart meshpart = new MeshPart(datainputstream);
                hashtable.put(meshpart.name, meshpart);
            }

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            // Any read failure discards the partly filled table.
            return null;
        }
        return hashtable;
    }

    private int[] readBitmapSize(String fileName)
    {
        int size[] = new int[2];
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(fileName);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Skips 18 bytes, the BMP file header plus the DIB header's size field, to reach the
            // width and height.
            for(int i = 1; i < 19; i++)
            {
                datainputstream.readByte();
            }

            // Width, then height, each decoded by StreamUtil.readVarInt.
            size[0] = StreamUtil.readVarInt(datainputstream);
            size[1] = StreamUtil.readVarInt(datainputstream);
            datainputstream.close();
        }
        catch(IOException ioexception) { }
        // After a read error, any entry not yet read stays 0, and the error is not reported.
        return size;
    }
}
