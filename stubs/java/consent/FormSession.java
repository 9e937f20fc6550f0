// Stand-in for the ad-consent SDK's form session and form loader: plain; there is no consent form
// to load, so load() posts the success callback on the main thread at once.
package consent;

import queue.QueueLogSink;
import support.ActivityHolder;
import support.SceneNotifier;

public final class FormSession implements FormLoader {
    public FormSession(ActivityHolder appHolder, Lazy supplier, Lazy executor, FormSettings settings,
            SceneNotifier loaderRef, Lazy handler) {
    }

    public FormSession(ActivityHolder appHolder, Lazy view, Lazy supplier, Lazy handler,
            ActivityHolder builderHolder, QueueLogSink showTask) {
    }

    @Override
    public void load(QueueLogSink onSuccess, ActivityHolder onError) {
        FormLogger.mainHandler.post(onSuccess);
    }
}
