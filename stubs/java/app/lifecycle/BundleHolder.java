// Stand-in for the app-measurement client's bundle receiver: the service hands it the saved state
// of an activity, and the lifecycle callback waits a short while for it.
package app.lifecycle;

import android.os.Binder;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BundleHolder extends Binder {

    public final CountDownLatch received = new CountDownLatch(1);
    public volatile Bundle bundle;

    /** Called by the service with the state to save (null when it has none). */
    public final void send(Bundle bundle) {
        this.bundle = bundle;
        this.received.countDown();
    }

    /** Waits up to timeoutMs for the service's answer; null when none came or it had nothing. */
    public final Bundle awaitBundle(long timeoutMs) {
        try {
            this.received.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this.bundle;
    }
}
