// Stand-in for the ad-consent SDK's consent request: plain; run on the SDK executor (kind 0) it
// answers at once that no consent is required by posting itself as kind 1 on the main thread,
// where the success listener's onStart() runs.
package F0;

import android.app.Activity;

import callbacks.FormCallback;
import callbacks.FormListener;
import consent.FormComponent;
import q0.i_2;

public final class Y_2 implements Runnable {
    public final FormComponent component;
    public final Activity activity;
    public final i_2 parameters;
    public final FormListener onSuccess;
    public final FormCallback onFailure;
    public final int kind;

    public Y_2(FormComponent component, Activity activity, i_2 parameters, FormListener onSuccess,
            FormCallback onFailure, int kind) {
        this.component = component;
        this.activity = activity;
        this.parameters = parameters;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            D_2.a.post(new Y_2(component, activity, parameters, onSuccess, onFailure, 1));
        } else {
            onSuccess.onStart();
        }
    }
}
