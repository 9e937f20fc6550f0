package app.live;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import tr.com.qualavik.cutcut.live.LiveActivity;

/** Listens for the studio's preview surface: a new or resized surface rebinds the preview. */
public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final LiveActivity activity;

    public PreviewSurfaceListener(int kind, LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        activity.refreshPreview();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        activity.refreshPreview();
    }

    // Returning true lets the view release the surface texture itself.
    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
