// Stand-in for the ad-consent SDK's form-load callbacks: plain. Kind 2 (form loaded): no consent
// is required, so nothing is shown and the next step (a callbacks.FormStep) runs. Kind 3 (show the
// form): the stand-in shows nothing.
package queue;

import callbacks.FormStep;

public final class QueueLogSink implements Runnable {
    public final int kind;
    public final Object second;

    public QueueLogSink(int kind, Object first, Object second) {
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((FormStep) second).run();
        }
    }
}
