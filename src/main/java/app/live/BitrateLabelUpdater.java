package app.live;

import app.stream.StreamSession;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Writes the live status label from one measured bandwidth in bits per second, and does nothing
 * when the session is missing or not streaming.
 */
public final class BitrateLabelUpdater implements Runnable {
    public final LiveActivity activity;
    public final long bandwidth;

    public BitrateLabelUpdater(LiveActivity liveActivity, long j) {
        this.activity = liveActivity;
        this.bandwidth = j;
    }

    @Override
    public final void run() {
        LiveActivity liveActivity = this.activity;
        StreamSession session = liveActivity.streamer;
        if (session == null || !session.streaming) {
            return;
        }
        long j = this.bandwidth;
        // Share of the target bitrate actually reached
        float quality = (float) j / liveActivity.targetBitrate();
        liveActivity.statusText.setText("● CANLI · " + (j / 1000L) + " kbit/sn · bağlantı " + (quality >= 0.8f ? "iyi" : quality >= 0.5f ? "orta" : "zayıf") + (liveActivity.bitrateFactor < 1.0f ? " · ısı koruması" : ""));
    }
}
