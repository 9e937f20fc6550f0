// Stand-in for the ad-consent SDK's "privacy options form finished" notice: plain, posted on the
// main thread with a result code and runs the listener (no form is shown by the stand-in).
package consent;

import callbacks.FormStep;

public final class FormResultTask implements Runnable {
    public final FormStep listener;

    public FormResultTask(FormStep listener, int code) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.run();
    }
}
