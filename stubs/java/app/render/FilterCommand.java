// Stand-in for the streaming engine's render command: one filter change queued for the GL thread.
package app.render;

import app.effect.GlEffect;

public class FilterCommand {
    /** Kind 5 sets the base filter (clears the chain); other kinds add a filter. */
    public FilterCommand(int kind, GlEffect effect) {
    }
}
