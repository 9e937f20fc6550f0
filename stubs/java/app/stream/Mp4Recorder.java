// Stand-in for the streaming engine's MP4 recorder: writes the encoded video and audio into the file
// with MediaMuxer and reports its state (1 STARTED, 2 STOPPED, 3 RECORDING) to the RecordListener listener.
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.audio.data.AudioFrame;

public final class Mp4Recorder {
    /** Format of the encoded video; the muxer track is made from it. */
    public volatile MediaFormat videoFormat;
    /** Format of the encoded audio, from the audio encoder. */
    private MediaFormat audioFormat;
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private MediaMuxer muxer;
    private RecordListener listener;
    private boolean started;
    private int videoTrack = -1;
    private int audioTrack = -1;

    public synchronized void start(String path, RecordListener listener) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.listener = listener;
        started = false;
        videoTrack = -1;
        audioTrack = -1;
        listener.onRecordStatus(1);
    }

    public synchronized boolean isRecording() {
        return muxer != null;
    }

    /** Writes a video frame; without audio the file starts at the first key frame once the format is known. */
    public synchronized void writeVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxer == null) {
            return;
        }
        if (!started) {
            if (videoFormat == null || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                return;
            }
            begin();
        }
        if (videoTrack >= 0) {
            muxer.writeSampleData(videoTrack, data, info);
        }
    }

    /** Writes an encoded audio frame of the given format. */
    public synchronized void writeAudio(AudioFrame frame, MediaFormat format) {
        if (muxer == null || format == null) {
            return;
        }
        audioFormat = format;
        if (!started) {
            begin();
        }
        if (audioTrack >= 0) {
            audioInfo.set(0, frame.size, frame.timestampUs, 0);
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(frame.data, 0, frame.size), audioInfo);
        }
    }

    // The file gets a track for each format known now: audio alone while no video format is known.
    private void begin() {
        if (videoFormat != null) {
            videoTrack = muxer.addTrack(videoFormat);
        }
        if (audioFormat != null) {
            audioTrack = muxer.addTrack(audioFormat);
        }
        muxer.start();
        started = true;
        listener.onRecordStatus(3);
    }

    public synchronized void stop() {
        if (muxer == null) {
            return;
        }
        if (started) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        listener.onRecordStatus(2);
    }
}
