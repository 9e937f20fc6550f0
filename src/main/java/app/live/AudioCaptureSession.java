package app.live;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import java.util.Arrays;

import app.audio.data.AudioFrame;
import app.audio.input.AudioFrameListener;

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
     * Starts the capture loop: 10 ms mono 16-bit buffers at 44.1 kHz from the microphone go through
     * the mixer (music mixed in, ducked under speech), the game audio captured from the projection
     * is added times gain, and the result goes to listener. The game audio needs Android 10;
     * before that, or when the system refuses it, systemRecord stays null and only mic and music
     * are sent.
     */
    public final void start(AudioFrameListener listener) {
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(44100)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        int bufferSize = Math.max(8192, AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        micRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration.Builder(projection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .build();
                systemRecord = new AudioRecord.Builder()
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(bufferSize)
                        .setAudioPlaybackCaptureConfig(config)
                        .build();
                systemRecord.startRecording();
            } catch (Exception e) {
                // The game audio is optional: without it the stream carries mic and music only.
                if (systemRecord != null) systemRecord.release();
                systemRecord = null;
            }
        }
        micRecord.startRecording();
        recording = true;
        recordingThread = new Thread(() -> {
            // 441 samples = 10 ms, the block size the mixer works in.
            byte[] pcm = new byte[882];
            byte[] game = new byte[882];
            while (recording) {
                int read = micRecord.read(pcm, 0, pcm.length);
                if (read < 0) break;
                if (read == 0) continue;
                byte[] mixed = sink.mix(read == pcm.length ? pcm : Arrays.copyOf(pcm, read), true);
                AudioRecord system = systemRecord;
                if (system != null) {
                    // Non-blocking, so a silent or stalled game source never holds up the mic.
                    int gameRead = Math.max(0, system.read(game, 0, mixed.length, AudioRecord.READ_NON_BLOCKING));
                    float volume = gain;
                    for (int i = 0; i + 1 < gameRead; i += 2) {
                        int sample = (short) ((mixed[i] & 255) | (mixed[i + 1] << 8))
                                + Math.round((short) ((game[i] & 255) | (game[i + 1] << 8)) * volume);
                        sample = Math.max(-32768, Math.min(32767, sample));
                        mixed[i] = (byte) sample;
                        mixed[i + 1] = (byte) (sample >> 8);
                    }
                }
                listener.onPacket(new AudioFrame(mixed, mixed.length, System.nanoTime() / 1000L));
            }
        }, "LiveAudioCapture");
        recordingThread.start();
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
