// Stand-in for the ad-consent SDK's form registry: plain; the stand-in never registers a form
// builder or a loaded form, so both references stay empty.
package consent;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class FormRegistry {
    public final Executor executor;
    public final AtomicReference builderRef = new AtomicReference();
    public final AtomicReference formRef = new AtomicReference();
    public final Lazy moduleProvider;

    public FormRegistry(Executor executor, Lazy moduleProvider) {
        this.executor = executor;
        this.moduleProvider = moduleProvider;
    }
}
