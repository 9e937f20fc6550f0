package gl;

import android.graphics.SurfaceTexture;

import app.live.ActivityIndexHolder;

/** Carries a camera layer's surface texture, with the holder that asked for it, to TaskRunner kind 3. */
public final class PreviewSurface {
    public final SurfaceTexture texture;
    public final ActivityIndexHolder holder;

    public PreviewSurface(SurfaceTexture texture, ActivityIndexHolder holder) {
        this.texture = texture;
        this.holder = holder;
    }
}
