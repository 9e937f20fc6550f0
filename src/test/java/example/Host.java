package example;

import android.os.IThermalService;
import android.os.IThermalStatusListener;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays the parts of the system that a phone gives and Robolectric does not, for the start and the
 * tests.
 */
public final class Host {

    /** A thermal service that takes listeners, as every phone from Android 10 has. */
    public static void install() {
        ShadowServiceManager.addBinderService("thermalservice", IThermalService.class,
                new IThermalService.Default() {
                    @Override
                    public boolean registerThermalStatusListener(IThermalStatusListener listener) {
                        return true;
                    }

                    @Override
                    public boolean unregisterThermalStatusListener(IThermalStatusListener listener) {
                        return true;
                    }
                });
    }
}
