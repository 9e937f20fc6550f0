package app.live;

import tr.com.qualavik.cutcut.live.LiveActivity;
import app.stream.RecordListener;

/**
 * Maps a 0–100 percent to a 0.0–1.0 volume, e.g. 75 gives 0.75. Mode 0 sets the mic, mode 1 the
 * game sound (if a capture exists), and any other mode the music.
 */
public final class LiveProgressListener implements PercentListener, RecordListener {
    public final int mode;
    public final LiveActivity activity;
    public LiveProgressListener(LiveActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onProgress(int p) {
        switch (mode) {
            case 0: activity.audioMixer.micGain = p / 100f; break;
            case 1: if (activity.sceneRenderer != null) activity.sceneRenderer.gain = p / 100f; break;
            default: activity.audioMixer.musicVolume = p / 100f;
        }
    }
    @Override
    public void onRecordStatus(final int v) {
        // Posted to the main handler so the LiveTask runs on the main thread.
        activity.mainHandler.post(new LiveTask(v, 0, activity));
    }
}
