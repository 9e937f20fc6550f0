/*
 * Receives encoder output for a stream session and routes it to the RTMP sender and, unless the
 * recorder runs separately, to the session recorder. Each encoded frame is turned into a byte
 * array, wrapped with its offset, size, timestamp and key-frame flag, and handed to the sender.
 * Codec configuration arrives through onSpsPps, which builds an H.264, H.265 or single-header
 * packet according to the sender's configured codec and stores it on the sender. Format changes
 * reach the recorder under the same separateRecorder condition.
 */
package app.stream2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import app.media.FrameInfo;
import app.media.MediaFrame;
import app.media.MediaType;
import app.packet.VideoPacket;
import app.packet.video.H264Packet;
import app.packet.video.H265Packet;
import app.packet.video.SequenceHeaderPacket;
import app.rtmp.RtmpSender;
import app.stream.StreamSession;
import app.util.ByteBufferUtils;
import app.video.VideoEncoderListener;

import app.stream.FrameRateCounter;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class VideoCodecCallback implements VideoEncoderListener {
    public final StreamSession owner;

    public VideoCodecCallback(StreamSession streamSession) {
        owner = streamSession;
    }

    @Override
    public void onFrame(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        Intrinsics.checkNotNullParameter(videoBuffer, "videoBuffer");
        Intrinsics.checkNotNullParameter(info, "info");
        var session = owner;
        FrameRateCounter fpsCounter = session.fpsCounter;
        // The window start is reset once at least 1000 ms have passed since it was last set; no
        // frames are counted here.
        if (SystemClock.elapsedRealtime() - fpsCounter.windowStart >= 1000L) {
            fpsCounter.windowStart = SystemClock.elapsedRealtime();
        }

        var client = session.rtmpClient;
        // The sender gets a heap array wrapped anew, while the recorder below receives the
        // original codec buffer and its info.
        byte[] data = ByteBufferUtils.toByteArray(videoBuffer);
        ByteBuffer buf = ByteBuffer.wrap(data);
        Intrinsics.checkNotNullExpressionValue(buf, "wrap(...)");
        int off = info.offset;
        int size = info.size;
        long tm = info.presentationTimeUs;
        boolean isFrame = (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME);
        FrameInfo frameInfo = new FrameInfo(off, size, tm, isFrame);
        var frame = new MediaFrame(buf, frameInfo, MediaType.VIDEO);
        client.sender.sendMediaFrame(frame);
        // With a separate recorder, frames from this listener go only to the stream.
        if (!session.separateRecorder) {
            session.recorder.writeVideo(videoBuffer, info);
        }
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        Intrinsics.checkNotNullParameter(sps, "sps");
        // Duplicates share content but have their own position and limit, so stripping headers
        // below leaves the caller's buffers unchanged.
        ByteBuffer spsCopy = sps.duplicate();
        Intrinsics.checkNotNullExpressionValue(spsCopy, "duplicate(...)");
        ByteBuffer ppsCopy = null;
        if (pps != null) {
            ppsCopy = pps.duplicate();
        }

        ByteBuffer vpsCopy = null;
        if (vps != null) {
            vpsCopy = vps.duplicate();
        }

        StreamSession session = owner;
        var client = session.rtmpClient;
        Log.i("RtmpClient", "send sps and pps");
        RtmpSender sender = client.sender;
        VideoPacket packet;
        int codec = sender.config.videoCodec.ordinal();
        // 1: H.265, 2: single sequence header, otherwise H.264
        if (codec != 1) {
                if (codec != 2) {
                    // A null PPS throws here, before any packet is built, so sender.videoPacket
                    // keeps its previous value.
                    if (ppsCopy == null) {
                        throw new IllegalArgumentException("pps can't be null with h264");
                    }

                    H264Packet h264Packet = new H264Packet();
                    // Each stripped buffer's remaining bytes are copied into an array of exactly
                    // that length, so the packet holds only what is left after stripping.
                    ByteBuffer spsData = H264Packet.stripHeader(-1, spsCopy);
                    ByteBuffer ppsData = H264Packet.stripHeader(-1, ppsCopy);
                    byte[] spsBytes = new byte[spsData.remaining()];
                    byte[] ppsBytes = new byte[ppsData.remaining()];
                    spsData.get(spsBytes, 0, spsBytes.length);
                    ppsData.get(ppsBytes, 0, ppsBytes.length);
                    h264Packet.sps = spsBytes;
                    h264Packet.pps = ppsBytes;
                    packet = h264Packet;
                } else {
                    SequenceHeaderPacket headerPacket = new SequenceHeaderPacket();
                    // This path sends the SPS buffer alone as the header; PPS and VPS are ignored
                    // even if present.
                    headerPacket.header = ByteBufferUtils.toByteArray(spsCopy);
                    packet = headerPacket;
                }
        } else {
            // H.265 needs all three parameter sets; a missing PPS or VPS throws and no packet is
            // stored.
            if (ppsCopy != null && vpsCopy != null) {
                final H265Packet h265Packet = new H265Packet();
                ByteBuffer spsData = H265Packet.stripHeader(-1, spsCopy);
                ByteBuffer ppsData = H265Packet.stripHeader(-1, ppsCopy);
                ByteBuffer vpsData = H265Packet.stripHeader(-1, vpsCopy);
                var spsLength = spsData.remaining();
                byte[] spsBytes = new byte[spsLength];
                byte[] ppsBytes = new byte[ppsData.remaining()];
                byte[] vpsBytes = new byte[vpsData.remaining()];
                spsData.get(spsBytes, 0, spsBytes.length);
                ppsData.get(ppsBytes, 0, ppsBytes.length);
                vpsData.get(vpsBytes, 0, vpsBytes.length);
                h265Packet.sps = spsBytes;
                h265Packet.pps = ppsBytes;
                h265Packet.vps = vpsBytes;
                packet = h265Packet;
            } else {
                throw new IllegalArgumentException("pps or vps can't be null with h265");
            }
        }

        // The packet is stored on the sender rather than sent here, and a later configuration call
        // replaces it.
        sender.videoPacket = packet;
    }

    @Override
    public void onFormatChanged(MediaFormat mediaFormat) {
        Intrinsics.checkNotNullParameter(mediaFormat, "mediaFormat");
        StreamSession session = owner;
        // With a separate recorder the format is not forwarded from here; VideoSinkAdapter sets it
        // unconditionally.
        if (!session.separateRecorder) {
            session.recorder.videoFormat = mediaFormat;
        }
    }
}
