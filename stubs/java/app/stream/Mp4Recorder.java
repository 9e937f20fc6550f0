// Stand-in for the streaming engine's MP4 recorder: writes the encoded video into the file with
// MediaMuxer and reports its state (1 STARTED, 2 STOPPED, 3 RECORDING) to the P0.c_2 listener.
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import P0.c_2;

public final class Mp4Recorder {
    /** Format of the encoded video; the muxer track is made from it. */
    public volatile MediaFormat videoFormat;
    private MediaMuxer muxer;
    private c_2 listener;
    private int track = -1;

    public synchronized void start(String path, c_2 listener) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.listener = listener;
        track = -1;
        listener.c(1);
    }

    public synchronized boolean isRecording() {
        return muxer != null;
    }

    /** Writes a frame; the file starts at the first key frame once the format is known. */
    public synchronized void writeVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxer == null) {
            return;
        }
        if (track < 0) {
            if (videoFormat == null || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                return;
            }
            track = muxer.addTrack(videoFormat);
            muxer.start();
            listener.c(3);
        }
        muxer.writeSampleData(track, data, info);
    }

    public synchronized void stop() {
        if (muxer == null) {
            return;
        }
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        listener.c(2);
    }
}
