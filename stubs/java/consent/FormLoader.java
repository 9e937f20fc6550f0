// Stand-in for the ad-consent SDK's form loader.
package consent;

import queue.QueueLogSink;
import support.ActivityHolder;

public interface FormLoader {
    void load(QueueLogSink onSuccess, ActivityHolder onError);
}
