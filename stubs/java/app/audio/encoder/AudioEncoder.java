// Stand-in for the streaming engine's AAC encoder: encodes the PCM frames through the host's AAC
// MediaCodec (44.1 kHz mono) and hands each output buffer, and the output format, on.
package app.audio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.audio.data.AudioFrame;
import app.audio.input.AudioFrameListener;
import media.MediaEncoder;

public class AudioEncoder extends MediaEncoder {
    /** Gets the encoded frames. */
    public final AudioFrameListener listener;
    /** The codec's output format, once it has reported it. */
    public volatile MediaFormat format;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;

    public AudioEncoder(AudioFrameListener listener) {
        super("AudioEncoder");
        this.listener = listener;
    }

    /** Encodes a PCM frame; it goes in pieces when the codec's input buffers are smaller. */
    public synchronized void queueFrame(AudioFrame frame) {
        try {
            if (codec == null) {
                MediaFormat input = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                input.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(input, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            }
            for (int offset = 0; offset < frame.size; drain()) {
                int index = codec.dequeueInputBuffer(10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = codec.getInputBuffer(index);
                int size = Math.min(buffer.remaining(), frame.size - offset);
                buffer.put(frame.data, offset, size);
                codec.queueInputBuffer(index, 0, size, frame.timestampUs + offset / 2 * 1000000L / 44100, 0);
                offset += size;
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /** Hands the encoded buffers that are ready to the listener. */
    @Override
    public void drain() {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.getOutputFormat();
            } else if (index >= 0) {
                // the codec config (csd) is in the format
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    output.position(info.offset);
                    output.get(data);
                    listener.onPacket(new AudioFrame(data, data.length, info.presentationTimeUs));
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    /** Stops and releases the codec; the next frame opens a new one. */
    public synchronized void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
