// Stand-in for the streaming engine's sprite: position and size in percent of the frame, vertices
// in GL clip space.
package app.effects;

import android.graphics.PointF;

public class Sprite {
    /** Top-left corner in percent. */
    public final PointF position = new PointF();
    /** Width and height in percent. */
    public final PointF size = new PointF(100f, 100f);

    /** Four vertices (x, y, z, u, v), bottom-left, bottom-right, top-left, top-right. */
    public float[] vertices() {
        float left = position.x / 50f - 1f;
        float right = (position.x + size.x) / 50f - 1f;
        float top = 1f - position.y / 50f;
        float bottom = 1f - (position.y + size.y) / 50f;
        return new float[]{
                left, bottom, 0f, 0f, 0f,
                right, bottom, 0f, 1f, 0f,
                left, top, 0f, 0f, 1f,
                right, top, 0f, 1f, 1f};
    }
}
