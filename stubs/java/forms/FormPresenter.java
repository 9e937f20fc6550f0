// Stand-in for the ad-consent SDK's "load and show the consent form if required": plain; no
// consent is required, so no form (and no ad) is shown and the continuation runs.
package forms;

import android.app.Activity;

import consent.LiveForm;

public final class FormPresenter {
    public static void present(Activity activity, LiveForm form, Runnable continuation, boolean[] flags) {
        continuation.run();
    }
}
