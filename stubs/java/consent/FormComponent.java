// Stand-in for the ad-consent SDK's per-process component: plain, one per process, holding the
// consent information (formProvider), the form registry (registryProvider), the request executor
// (k) and the pieces a form loader is built from.
package consent;

import android.content.Context;

import java.util.concurrent.Executor;

import F0.C_2;
import F0.D_2;
import F0.W_2;
import F0.n_2;
import support.ActivityHolder;

public final class FormComponent {
    public static FormComponent instance;

    public final ActivityHolder appHolder;
    public final Executor k = new C_2();
    public final Lazy executorProvider = Lazy.of(k);
    public final Lazy handlerProvider = Lazy.of(D_2.a);
    public final FormSettings settings = new FormSettings();
    /** The stand-in has no form view. */
    public final Lazy viewProvider = Lazy.of(null);
    public final Lazy registryProvider;
    public final Lazy formProvider;

    public FormComponent(Context context) {
        appHolder = new ActivityHolder(context);
        n_2 registry = new n_2(k, Lazy.of(new FormModule(this)));
        registryProvider = Lazy.of(registry);
        formProvider = Lazy.of(new W_2(this, registry));
    }

    public static synchronized FormComponent from(Context context) {
        if (instance == null) {
            instance = new FormComponent(context.getApplicationContext());
        }
        return instance;
    }
}
