package example;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.IThermalService;
import android.os.IThermalStatusListener;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays the parts of the system that a phone gives and Robolectric does not, for the start and the
 * tests.
 */
public final class Host {

    /**
     * A thermal service that takes listeners, as every phone from Android 10 has, and the Android
     * Keystore provider the system registers at process start (fresh for each run), and a silent
     * microphone.
     */
    public static void install() {
        microphone((short) 0);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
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

    /**
     * A microphone that hears a steady sample; like a phone's, a blocking read waits until the sound
     * is there (10 ms for 441 samples), where Robolectric's answers at once.
     */
    public static void microphone(short sample) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (sample >> (i % 2 * 8));
                }
                try {
                    if (blocking) Thread.sleep(size * 10L / 882);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * What the capture permission screen (request 104) returns when the user allows it: an Intent
     * carrying the projection binder, as the system's screen does.
     */
    public static Intent captureGrant() {
        IMediaProjection.Stub projection = new IMediaProjection.Stub() {
            boolean valid = true;

            @Override public void start(IMediaProjectionCallback callback) {}
            @Override public void stop() { valid = false; }
            @Override public boolean canProjectAudio() { return true; }
            @Override public boolean canProjectVideo() { return true; }
            @Override public boolean canProjectSecureVideo() { return false; }
            @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
            @Override public void registerCallback(IMediaProjectionCallback callback) {}
            @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
            @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
            @Override public int getTaskId() { return -1; }
            @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
            @Override public void setTaskId(int taskId) {}
            @Override public boolean isValid() { return valid; }
            @Override public void notifyVirtualDisplayCreated(int displayId) {}
        };
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection.asBinder());
        return data;
    }
}
