// Stand-in for the ad-consent SDK's consent request: plain; run on the SDK executor it answers at
// once that no consent is required: the success listener's onStart() is posted to the main thread.
package consent;

import android.app.Activity;

import callbacks.FormCallback;
import callbacks.FormListener;

public final class ConsentRequest implements Runnable {
    public final FormListener onSuccess;

    public ConsentRequest(FormComponent component, Activity activity, RequestParameters parameters, FormListener onSuccess,
            FormCallback onFailure, int kind) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void run() {
        FormLogger.mainHandler.post(onSuccess::onStart);
    }
}
