// Stand-in for the ad-consent SDK's form registry: plain; the stand-in never registers a form
// builder or a loaded form, so both references stay empty.
package F0;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import consent.Lazy;

public final class n_2 {
    public final Executor b;
    public final AtomicReference c = new AtomicReference();
    public final AtomicReference d = new AtomicReference();
    public final Lazy moduleProvider;

    public n_2(Executor b, Lazy moduleProvider) {
        this.b = b;
        this.moduleProvider = moduleProvider;
    }
}
