package app.service;

import android.view.Choreographer;

/**
 * Runs the wrapped action on every frame callback.
 */
public final class FrameForwarder implements Choreographer.FrameCallback {

    public final Runnable action;

    public FrameForwarder(Runnable action) {
        this.action = action;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.action.run();
    }
}
