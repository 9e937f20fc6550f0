package app.control;

import android.hardware.display.DisplayManager;

import app.live.DisplayChangeListener;
import app.live.VirtualScreenMirror;
import app.stream.StreamSession;
import app.stream.BitrateAdapter;
import app.stream.BitrateTarget;
import tr.com.qualavik.cutcut.live.GameService;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * GameService's report channel to the studio. Posted on the main thread once the capture is ready,
 * run() hands the service's stream, mirror and audio session to the activity and starts streaming
 * at once when an address was waiting. Failures go the other way, as ActivityTask kind 3 with this
 * holder.
 */
public final class ActivityHolder implements Runnable {
    public final LiveActivity activity;

    public ActivityHolder(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        StreamSession stream = GameService.stream;
        activity.starting = false;
        // The service may already be gone again (stopped before this post ran).
        if (stream == null) {
            return;
        }
        activity.gameConnected = true;
        activity.captureActive = true;
        activity.streamer = stream;
        activity.sourceInfo = (VirtualScreenMirror) stream.videoSource;
        activity.sceneRenderer = stream.audioCapture;
        activity.quality = activity.getSavedQuality();
        activity.bitrate = LiveActivity.qualityPresets[activity.quality][3];
        activity.bitrateController = new BitrateAdapter(new BitrateTarget(stream));
        activity.displayListener = new DisplayChangeListener(activity);
        activity.getSystemService(DisplayManager.class)
                .registerDisplayListener(activity.displayListener, activity.mainHandler);
        activity.previewView.setAlpha(1f);
        activity.refreshPreview();
        activity.rebuildScene();
        activity.fitSourceAspect();
        activity.syncMixerState();
        activity.statusText.setText("Oyun yakalama hazır · yayına başla veya MP4 kaydet");
        activity.startCapture(activity.pendingUrl);
    }
}
