// Stand-in for the streaming engine's GL filter base: plain, the render view calls no GL here.
package app.effect;

import android.content.Context;

public abstract class GlEffect {
    /** Texture the filter samples from (set by the GL thread). */
    public int textureId;

    public void init(Context context) {
    }

    public void bind() {
    }

    public void unbind() {
    }

    public void release() {
    }
}
