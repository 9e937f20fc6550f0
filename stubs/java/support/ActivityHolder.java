// Stand-in for the ad-consent SDK's value holder, also used as its failure callback: plain. It
// holds the application context, a form builder, a next step (callbacks.FormStep, run when the
// form step fails so the flow goes on) or the consent information (whose retry flag a failed retry
// clears).
package support;

import consent.LiveForm;
import callbacks.FormCallback;
import callbacks.FormStep;
import consent.FormError;

public final class ActivityHolder implements FormCallback {
    public final Object value;

    public ActivityHolder(Object value) {
        this.value = value;
    }

    public final void accept(FormError error) {
        onSkipped();
    }

    @Override
    public final void onSkipped() {
        if (value instanceof FormStep) {
            ((FormStep) value).run();
        } else if (value instanceof LiveForm) {
            LiveForm info = (LiveForm) value;
            synchronized (info.retryLock) {
                info.retrying = false;
            }
        }
    }
}
