package app.live;

import android.graphics.SurfaceTexture;

import app.stream.TaskRunner;
import app.effects.SurfaceSource;
import gl.PreviewSurface;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Pairs the activity with an index. Both are fixed at construction.
 */
public final class ActivityIndexHolder implements SurfaceSource.SurfaceCallback {
    public final LiveActivity activity;
    public final int index;

    public ActivityIndexHolder(LiveActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    /**
     * The camera object's texture is ready; TaskRunner kind 3 opens the camera on it on the main
     * thread, unless the scene was rebuilt (index no longer current) in the meantime.
     */
    @Override
    public final void onSurfaceTexture(SurfaceTexture texture) {
        activity.mainHandler.post(new TaskRunner(3, new PreviewSurface(texture, this)));
    }
}
