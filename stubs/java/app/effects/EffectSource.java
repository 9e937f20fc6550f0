// Stand-in for the streaming engine's sprite object (an image or surface drawn over the stream):
// plain, keeps its state for the GL thread.
package app.effects;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.effect.GlEffect;

public abstract class EffectSource extends GlEffect {
    /** The picture to upload. */
    public static final class Image {
        public Bitmap j;
    }

    public final Image y = new Image();
    public final Sprite z = new Sprite();
    /** Vertex buffer filled from z.g(): 4 vertices of 5 floats. */
    public final FloatBuffer v =
            ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public float alpha = 1f;
    /** Set when y.j holds a new picture to upload. */
    public boolean B;

    /** Sets the size in percent of the frame. */
    public void h(float width, float height) {
        z.size.set(width, height);
    }
}
