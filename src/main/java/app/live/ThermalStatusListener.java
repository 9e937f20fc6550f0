package app.live;

import android.os.PowerManager;

import app.stream.BitrateAdapter;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Maps the device thermal status to activity.bitrateFactor and, on any change, resets the adaptive
 * bitrate controller to the new target. When the level worsens during a live stream, it also
 * lowers the encoder bitrate and tells the user.
 */
public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final LiveActivity activity;

    public ThermalStatusListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        float scale;
        // Quality scale drops as the device heats up
        if (status >= 4) {
            scale = 0.35f;
        } else if (status >= 3) {
            scale = 0.5f;
        } else if (status >= 2) {
            scale = 0.75f;
        } else {
            scale = 1.0f;
        }
        // A repeat of the same level does nothing.
        if (scale != activity.bitrateFactor) {
            boolean degraded = scale < activity.bitrateFactor;
            activity.bitrateFactor = scale;
            if (degraded) {
                Telemetry.track(activity, "thermal", "status", String.valueOf(status));
            }
            BitrateAdapter adapter = activity.bitrateController;
            if (adapter != null) {
                adapter.targetBitrate = adapter.maxBitrate = activity.targetBitrate();
                adapter.averageBitrate = 0;
                adapter.reportCount = 0;
            }
            // On improvement the encoder is not changed here; only the controller's ceiling rises.
            if (degraded && activity.isStreamingNow()) {
                activity.streamer.setVideoBitrate(activity.targetBitrate());
                activity.statusText.setText("Cihaz ısındı · yayın kalitesi %" + Math.round(scale * 100.0f) + " seviyesine indirildi");
                if (status >= 4) {
                    activity.showToast("Cihaz çok sıcak. Yayını kısa süre durdurmak veya oyun grafiklerini düşürmek önerilir.");
                }
            }
        }
    }
}
