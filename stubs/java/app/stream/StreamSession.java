// Stand-in for the streaming engine's stream session: owns the render view, the encoders (plain),
// the RTMP client and the MP4 recorder. Its sources (the audio capture loop and the encoders) run
// while it streams or records.
package app.stream;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.audio.data.AudioFrame;
import app.audio.encoder.AudioEncoder;
import app.audio.input.AudioFrameListener;
import app.live.AudioCaptureSession;
import app.live.action.ActivityHolder;
import app.media.FrameInfo;
import app.media.MediaFrame;
import app.media.MediaType;
import app.render.SurfaceRenderer;
import app.stream2.StreamSupplier;
import app.stream2.VideoCodecCallback;
import app.stream2.VideoSinkAdapter;
import app.video.VideoEncoder;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.render.RenderView;

public final class StreamSession {
    public final SurfaceRenderer videoSource;
    public final AudioCaptureSession audioCapture;
    public final RenderView renderView = new RenderView();
    public final ActivityHolder rtmpClient;
    public final FrameRateCounter fpsCounter = new FrameRateCounter();
    public final Mp4Recorder recorder = new Mp4Recorder();
    /** True when recording has its own video encoder; here one encoder feeds stream and file. */
    public boolean separateRecorder;
    public final VideoCodecCallback videoListener = new VideoCodecCallback(this);
    /** Feeds the recorder, and takes the captured audio for the audio encoder. */
    public final VideoSinkAdapter recordVideoListener = new VideoSinkAdapter(this);
    /** Gets the encoded audio, sends it and gives it to the recorder. */
    public final AudioFrameListener audioListener = this::sendAudio;
    public final Lazy videoEncoder = LazyKt.lazy(new StreamSupplier(this, 0));
    public final Lazy audioEncoder = LazyKt.lazy(new StreamSupplier(this, 2));
    /** Set by the app when it starts the stream, cleared by stopStream. */
    public volatile boolean streaming;
    private final StreamClient streamClient;
    private boolean sourcesRunning;

    public StreamSession(Context context, SurfaceRenderer videoSource, AudioCaptureSession audioCapture,
                         ConnectionListener listener) {
        this.videoSource = videoSource;
        this.audioCapture = audioCapture;
        this.rtmpClient = new ActivityHolder(listener);
        this.streamClient = new StreamClient(rtmpClient);
    }

    /** Sets the video encoder up and starts the video source; true when the settings can be used. */
    public boolean prepare(int width, int height, int fps, int bitrate) {
        videoSource.attach(renderView.sourceTexture);
        VideoEncoder encoder = getVideoEncoder();
        encoder.width = width;
        encoder.height = height;
        encoder.bitrate = bitrate;
        return width > 0 && height > 0 && fps > 0 && bitrate > 0;
    }

    /** The stream's video encoder (width, height, rotation). */
    public VideoEncoder getVideoEncoder() {
        return (VideoEncoder) videoEncoder.getValue();
    }

    public StreamClient getStreamClient() {
        return streamClient;
    }

    /** Starts the sources for the stream (the app calls it when not recording). */
    public void startStreamSources() {
        startSources();
    }

    public void requestKeyFrame() {
        getVideoEncoder().requestKeyFrame();
    }

    public void setVideoBitrate(int bitrate) {
        getVideoEncoder().bitrate = bitrate;
    }

    /** Sets the surface the render view draws the preview on, and its size. */
    public void prepareSurface(Surface surface, int width, int height) {
        renderView.setPreviewSurface(surface);
        renderView.width = width;
        renderView.height = height;
    }

    public void stopStream() {
        stopStream(true);
    }

    /** Stops streaming; notify reports the disconnect to the activity. */
    public void stopStream(boolean notify) {
        streaming = false;
        rtmpClient.disconnect(notify);
        if (!isRecording()) {
            stopSources();
        }
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void startRecord(String path, RecordListener listener) throws IOException {
        recorder.start(path, listener);
        if (sourcesRunning) {
            requestKeyFrame();
        } else {
            startSources();
        }
    }

    public void stopRecord() {
        recorder.stop();
        if (!streaming) {
            stopSources();
        }
    }

    /** Releases the session: stops everything and releases the video source. */
    public void release() {
        if (streaming) {
            stopStream(false);
        }
        if (isRecording()) {
            stopRecord();
        }
        stopSources();
        videoSource.release();
    }

    private void sendAudio(AudioFrame frame) {
        rtmpClient.sender.sendMediaFrame(new MediaFrame(ByteBuffer.wrap(frame.data, 0, frame.size),
                new FrameInfo(0, frame.size, frame.timestampUs, false), MediaType.AUDIO));
        recorder.writeAudio(frame, ((AudioEncoder) audioEncoder.getValue()).format);
    }

    private void startSources() {
        if (sourcesRunning) {
            return;
        }
        sourcesRunning = true;
        getVideoEncoder().running = true;
        ((AudioEncoder) audioEncoder.getValue()).running = true;
        audioCapture.start(recordVideoListener);
    }

    private void stopSources() {
        if (!sourcesRunning) {
            return;
        }
        sourcesRunning = false;
        audioCapture.stop();
        getVideoEncoder().running = false;
        ((AudioEncoder) audioEncoder.getValue()).running = false;
        ((AudioEncoder) audioEncoder.getValue()).release();
    }
}
