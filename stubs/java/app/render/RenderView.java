// Stand-in for the streaming engine's GL render view: plain, it keeps the preview surface but draws
// nothing, so queued filter changes are dropped.
package app.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.effect.GlEffect;
import app.effects.SurfaceSource;

public class RenderView {
    /** Filter changes (FilterCommand) waiting for the GL thread. */
    public final BlockingQueue<FilterCommand> filterQueue = new LinkedBlockingQueue<>();
    /** The texture the video source draws into (an external GL texture on a phone). */
    public final SurfaceTexture sourceTexture = new SurfaceTexture(0);
    public Surface previewSurface;
    public int width, height;

    /** Plain: nothing is drawn, so queued changes are dropped; a surface object gets its texture. */
    public void addEffect(GlEffect effect) {
        filterQueue.clear();
        if (effect instanceof SurfaceSource) {
            ((SurfaceSource) effect).createTexture();
        }
    }

    /** Sets the surface the preview is drawn on. */
    public void setPreviewSurface(Surface surface) {
        previewSurface = surface;
    }
}
