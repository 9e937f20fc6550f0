package app.stream2;

import U1.i_2;

import app.stream.StreamSession;

import g2.p_2;

public final class ResolutionListener implements p_2 {

    public final StreamSession owner;

    public ResolutionListener(StreamSession owner) {
        this.owner = owner;
    }

    @Override
    public final Object d(Object p0, Object p1) {
        // Stores the size on the render view only; unboxing throws on null.
        int width = (Integer) p0;
        int height = (Integer) p1;
        var view = this.owner.renderView;
        view.width = width;
        view.height = height;
        return i_2.a;
    }
}
