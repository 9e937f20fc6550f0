// Stand-in for the streaming engine's video encoder output listener.
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface VideoEncoderListener {
    void onFrame(ByteBuffer videoBuffer, MediaCodec.BufferInfo info);

    void onSpsPps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    void onFormatChanged(MediaFormat mediaFormat);
}
