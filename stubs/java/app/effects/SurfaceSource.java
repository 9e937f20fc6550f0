// Stand-in for the streaming engine's surface object: a SurfaceTexture (e.g. the camera) drawn over
// the stream.
package app.effects;

import android.graphics.SurfaceTexture;

public class SurfaceSource extends EffectSource {
    public interface SurfaceCallback {
        void onSurfaceTexture(SurfaceTexture texture);
    }

    public final SurfaceCallback callback;

    public SurfaceSource(SurfaceCallback callback) {
        this.callback = callback;
    }

    /** Called when added to the render view: makes the texture (plain: no GL name) and hands it out. */
    public void createTexture() {
        callback.onSurfaceTexture(new SurfaceTexture(0));
    }
}
