// Stand-in for the ad-consent SDK's thread helper: the main-thread handler its callbacks are posted
// to, and the check that a call is made on the main thread.
package consent;

import android.os.Handler;
import android.os.Looper;

public final class FormLogger {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
