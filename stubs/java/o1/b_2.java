// Stand-in for the streaming engine's render command: one filter change queued for the GL thread.
package o1;

import app.effect.GlEffect;

public class b_2 {
    /** Kind 5 sets the base filter (clears the chain); other kinds add a filter. */
    public b_2(int kind, GlEffect effect) {
    }
}
