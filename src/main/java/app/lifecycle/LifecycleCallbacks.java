package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns each activity callback into a task queued on host. Only onActivitySaveInstanceState waits
 * for a result.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public final EventHost host;

    public LifecycleCallbacks(EventHost host) {
        this.host = host;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        ActivityCallbackTask callbackTask = new ActivityCallbackTask(this, bundle, activity);
        this.host.enqueue(callbackTask);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Kind 4 falls to the default branch of ActivityEventTask, which sends code 28.
        ActivityEventTask task = new ActivityEventTask(this, activity, 4);
        this.host.enqueue(task);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        ActivityEventTask task = new ActivityEventTask(this, activity, 2);
        this.host.enqueue(task);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ActivityEventTask task = new ActivityEventTask(this, activity, 1);
        this.host.enqueue(task);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outBundle) {
        BundleHolder bundleHolder = new BundleHolder();
        // These argument types select a different ActivityCallbackTask constructor than
        // onActivityCreated uses.
        ActivityCallbackTask task = new ActivityCallbackTask(this, activity, bundleHolder);
        this.host.enqueue(task);
        // This blocks the callback thread for at most the 50L wait. A null result leaves outBundle
        // untouched.
        Bundle saved = bundleHolder.awaitBundle(50L);
        if (saved != null) {
            outBundle.putAll(saved);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ActivityEventTask task = new ActivityEventTask(this, activity, 0);
        this.host.enqueue(task);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ActivityEventTask task = new ActivityEventTask(this, activity, 3);
        this.host.enqueue(task);
    }
}
