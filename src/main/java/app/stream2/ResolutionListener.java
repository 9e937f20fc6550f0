/*
 * Two-argument callback that copies a width and height onto the owning session's render view and
 * returns Unit.
 */
package app.stream2;

import kotlin.Unit;

import app.stream.StreamSession;

import kotlin.jvm.functions.Function2;

public final class ResolutionListener implements Function2 {

    public final StreamSession owner;

    public ResolutionListener(StreamSession owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Both arguments must be Integer; any other type throws ClassCastException, and null fails
        // on unboxing.
        int width = (Integer) p0;
        int height = (Integer) p1;
        var view = this.owner.renderView;
        view.width = width;
        view.height = height;
        return Unit.INSTANCE;
    }
}
