// Stand-in for the ad-consent SDK's form session and form loader: plain; there is no consent form
// to load, so load() posts the success callback on the main thread at once.
package consent;

import F0.D_2;
import queue.QueueLogSink;
import support.ActivityHolder;
import support.SceneNotifier;

public final class FormSession implements FormLoader {
    public ActivityHolder appHolder;
    public Lazy supplier;
    public Lazy executor;
    public FormSettings settings;
    public SceneNotifier loaderRef;
    public Lazy handler;
    public Lazy view;
    public ActivityHolder builderHolder;
    public QueueLogSink showTask;

    public FormSession(ActivityHolder appHolder, Lazy supplier, Lazy executor, FormSettings settings,
            SceneNotifier loaderRef, Lazy handler) {
        this.appHolder = appHolder;
        this.supplier = supplier;
        this.executor = executor;
        this.settings = settings;
        this.loaderRef = loaderRef;
        this.handler = handler;
    }

    public FormSession(ActivityHolder appHolder, Lazy view, Lazy supplier, Lazy handler,
            ActivityHolder builderHolder, QueueLogSink showTask) {
        this.appHolder = appHolder;
        this.view = view;
        this.supplier = supplier;
        this.handler = handler;
        this.builderHolder = builderHolder;
        this.showTask = showTask;
    }

    @Override
    public void load(QueueLogSink onSuccess, ActivityHolder onError) {
        D_2.a.post(onSuccess);
    }
}
