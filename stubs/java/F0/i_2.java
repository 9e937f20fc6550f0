// Stand-in for the ad-consent SDK's loaded consent form: plain, shows nothing and reports the step
// as finished on the main thread.
package F0;

import android.app.Activity;

import callbacks.FormStep;

public final class i_2 {
    public final void a(Activity activity, FormStep listener) {
        D_2.a.post(new m_2(listener, 0));
    }
}
