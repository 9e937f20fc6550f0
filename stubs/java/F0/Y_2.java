// Stand-in for the ad-consent SDK's consent request: plain; run on the SDK executor it answers at
// once that no consent is required: the success listener's onStart() is posted to the main thread.
package F0;

import android.app.Activity;

import callbacks.FormCallback;
import callbacks.FormListener;
import consent.FormComponent;
import q0.i_2;

public final class Y_2 implements Runnable {
    public final FormListener onSuccess;

    public Y_2(FormComponent component, Activity activity, i_2 parameters, FormListener onSuccess,
            FormCallback onFailure, int kind) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void run() {
        D_2.a.post(onSuccess::onStart);
    }
}
