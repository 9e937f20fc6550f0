// Stand-in for the streaming engine's GL render view: plain, it keeps the filter chain and the
// preview surface but draws nothing.
package q1;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.effect.GlEffect;
import c1.c_2;

public class b_2 {
    /** Filter changes (o1.b_2) waiting for the GL thread. */
    public final BlockingQueue<o1.b_2> z = new LinkedBlockingQueue<>();
    /** The filter chain, in drawing order. */
    public final List<GlEffect> effects = new ArrayList<>();
    public Surface previewSurface;
    public int width, height;

    /** Adds a filter on top of the chain. */
    public void a(GlEffect effect) {
        z.add(new o1.b_2(1, effect));
        applyQueued();
        if (effect instanceof c_2) {
            ((c_2) effect).createTexture();
        }
    }

    /** Sets the surface the preview is drawn on. */
    public void b(Surface surface) {
        previewSurface = surface;
    }

    // Plays the GL thread's part for the queue: kind 5 starts a new chain.
    private void applyQueued() {
        o1.b_2 command;
        while ((command = z.poll()) != null) {
            if (command.kind == 5) {
                effects.clear();
            }
            effects.add(command.effect);
        }
    }
}
