/*
 * Feeds a session's recorder directly. Encoded video frames and format changes go to the recorder
 * with no separateRecorder check, and audio frames are queued on the audio encoder held by the
 * session. Codec parameter sets are checked for a non-null SPS and then dropped, so this listener
 * never builds configuration packets.
 */
package app.stream2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.audio.data.AudioFrame;
import app.audio.encoder.AudioEncoder;
import app.audio.input.AudioFrameListener;
import app.stream.StreamSession;
import app.video.VideoEncoderListener;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class VideoSinkAdapter implements AudioFrameListener, VideoEncoderListener {

    public final StreamSession owner;

    public VideoSinkAdapter(StreamSession owner) {
        this.owner = owner;
    }

    @Override
    public void onFrame(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        Intrinsics.checkNotNullParameter(videoBuffer, "videoBuffer");
        Intrinsics.checkNotNullParameter(info, "info");
        this.owner.recorder.writeVideo(videoBuffer, info);
    }

    @Override
    public void onPacket(AudioFrame info) {
        ((AudioEncoder) this.owner.audioEncoder.getValue()).queueFrame(info);
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        Intrinsics.checkNotNullParameter(sps, "sps");
    }

    @Override
    public void onFormatChanged(MediaFormat mediaFormat) {
        Intrinsics.checkNotNullParameter(mediaFormat, "mediaFormat");
        StreamSession session = owner;
        session.recorder.videoFormat = mediaFormat;
    }
}
