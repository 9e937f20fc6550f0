// Stand-in for the platform-version helper: the SDK level the app runs on.
package app.compat;

import android.os.Build;

public final class VersionCompat {

    private VersionCompat() {
    }

    public static int getVersion() {
        return Build.VERSION.SDK_INT;
    }
}
