package app.live;

import android.media.AudioRecord;
import android.media.projection.MediaProjection;

/** MediaProjection üzerinden ses kaydı oturumu. */
public final class AudioCaptureSession {
    public final MediaProjection projection;
    public final AudioMixer sink;
    public volatile float gain = 0.8f;
    public AudioRecord systemRecord;
    public AudioRecord micRecord;
    public Thread recordingThread;
    public volatile boolean recording;
    public volatile boolean stopRequested;

    public AudioCaptureSession(MediaProjection projection, AudioMixer sink) {
        this.projection = projection;
        this.sink = sink;
    }

    /**
     * The mic is stopped before waiting up to 500 ms for the recording thread and released only
     * after that wait, so the thread does not read from a released recorder. Stop failures are
     * ignored so that release still runs.
     */
    public final void stop() {
        recording = false;
        if (micRecord != null) {
            try { micRecord.stop(); } catch (Exception ignored) {}
        }
        if (recordingThread != null) {
            try { recordingThread.join(500); } catch (InterruptedException ignored) {}
        }
        if (micRecord != null) {
            micRecord.release();
            micRecord = null;
        }
        if (systemRecord != null) {
            try { systemRecord.stop(); } catch (Exception ignored) {}
            systemRecord.release();
            systemRecord = null;
        }
    }
}
