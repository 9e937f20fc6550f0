// Stand-in for the ad-consent SDK's per-process component: plain, one per process, holding the
// consent information (formProvider), the form registry (registryProvider), the request executor
// (executor) and the pieces a form loader is built from.
package consent;

import android.content.Context;

import java.util.concurrent.Executor;

import support.ActivityHolder;

public final class FormComponent {
    public static FormComponent instance;

    public final ActivityHolder appHolder;
    public final Executor executor = new ConsentExecutor();
    public final Lazy executorProvider = Lazy.of(executor);
    public final Lazy handlerProvider = Lazy.of(FormLogger.mainHandler);
    public final FormSettings settings = new FormSettings();
    /** The stand-in has no form view. */
    public final Lazy viewProvider = Lazy.of(null);
    public final Lazy registryProvider;
    public final Lazy formProvider;

    public FormComponent(Context context) {
        appHolder = new ActivityHolder(context);
        FormRegistry registry = new FormRegistry(executor, Lazy.of(new FormModule(this)));
        registryProvider = Lazy.of(registry);
        formProvider = Lazy.of(new LiveForm(this, registry));
    }

    public static synchronized FormComponent from(Context context) {
        if (instance == null) {
            instance = new FormComponent(context.getApplicationContext());
        }
        return instance;
    }
}
