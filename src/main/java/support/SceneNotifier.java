package support;

import consent.LiveForm;
import app.stream.TaskRunner;
import callbacks.FormListener;
import consent.Lazy;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Kind 15: the mixer's change notifier; onChanged() posts TaskRunner kind 7 (save and relabel) to
 * the owning activity's main handler, from any thread. Kind 4: a late-bound reference to a lazy
 * value; get() returns the delegate's value. Kind 5: the success callback of a consent retry
 * request; it clears the consent information's retry flag.
 */
public final class SceneNotifier implements FormListener {
    public final Object owner;
    public Lazy delegate;

    public SceneNotifier(int kind) {
        this(kind, null);
    }

    public SceneNotifier(int kind, Object owner) {
        this.owner = owner;
    }

    public final void onChanged() {
        ((LiveActivity) owner).mainHandler.post(new TaskRunner(7, this));
    }

    public final Object get() {
        return delegate.get();
    }

    @Override
    public final void onStart() {
        LiveForm info = (LiveForm) owner;
        synchronized (info.retryLock) {
            info.retrying = false;
        }
    }
}
