// Stand-in for the streaming engine's render command: one filter change queued for the GL thread.
package o1;

import app.effect.GlEffect;

public class b_2 {
    /** 5 sets the base filter (clears the chain); other kinds add a filter. */
    public final int kind;
    public final GlEffect effect;

    public b_2(int kind, GlEffect effect) {
        this.kind = kind;
        this.effect = effect;
    }
}
