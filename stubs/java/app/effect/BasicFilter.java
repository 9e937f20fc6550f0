// Stand-in for the streaming engine's basic GL filter: plain, holds its quad, matrices and handles.
package app.effect;

import java.nio.FloatBuffer;

public class BasicFilter extends GlEffect {
    /** Program and attribute/uniform handles, -1 until the GL thread makes them. */
    public int m, n, o, p, q, r;
    /** Quad vertices: x, y, z, u, v per vertex. */
    public FloatBuffer quad;
    /** MVP and texture matrices. */
    public final float[] mvpMatrix = new float[16];
    public final float[] textureMatrix = new float[16];

    /** type: the filter kind (0 plain, 1..3 effects); plain, nothing draws it. */
    public BasicFilter(int type) {
    }
}
