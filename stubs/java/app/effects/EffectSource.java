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
        public Bitmap bitmap;
    }

    public final Image image = new Image();
    public final Sprite sprite = new Sprite();
    /** Vertex buffer filled from sprite.vertices(): 4 vertices of 5 floats. */
    public final FloatBuffer vertices =
            ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public float alpha = 1f;
    /** Set when image.bitmap holds a new picture to upload. */
    public boolean imageChanged;

    /** Sets the size in percent of the frame. */
    public void setSize(float width, float height) {
        sprite.size.set(width, height);
    }
}
