// Stand-in for the ad-consent SDK's loaded consent form: plain, shows nothing and reports the step
// as finished on the main thread.
package consent;

import android.app.Activity;

import callbacks.FormStep;

public final class ConsentForm {
    public final void show(Activity activity, FormStep listener) {
        FormLogger.mainHandler.post(new FormResultTask(listener, 0));
    }
}
