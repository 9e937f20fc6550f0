// Stand-in for the streaming engine's video source base: a source draws into the SurfaceTexture it
// is attached to.
package app.render;

import android.graphics.SurfaceTexture;

import app.layout.Orientation;

public abstract class SurfaceRenderer {
    /** The texture the source draws into while attached. */
    public SurfaceTexture texture;

    public abstract Orientation getOrientation();

    public abstract boolean isReady();

    public abstract void onSizeChanged(int width, int height);

    public abstract void attach(SurfaceTexture texture);

    public abstract void detach();

    public abstract void release();
}
