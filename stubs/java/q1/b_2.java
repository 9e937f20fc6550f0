// Stand-in for the streaming engine's GL render view: plain, it keeps the preview surface but draws
// nothing, so queued filter changes are dropped.
package q1;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.effect.GlEffect;
import c1.c_2;

public class b_2 {
    /** Filter changes (o1.b_2) waiting for the GL thread. */
    public final BlockingQueue<o1.b_2> z = new LinkedBlockingQueue<>();
    /** The texture the video source draws into (an external GL texture on a phone). */
    public final SurfaceTexture sourceTexture = new SurfaceTexture(0);
    public Surface previewSurface;
    public int width, height;

    /** Plain: nothing is drawn, so queued changes are dropped; a surface object gets its texture. */
    public void a(GlEffect effect) {
        z.clear();
        if (effect instanceof c_2) {
            ((c_2) effect).createTexture();
        }
    }

    /** Sets the surface the preview is drawn on. */
    public void b(Surface surface) {
        previewSurface = surface;
    }
}
