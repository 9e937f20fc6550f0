package app;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

import kotlinx.coroutines.GlobalScope;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.audio.encoder.AudioEncoder;
import app.packet.video.*;
import app.rtmp.RtmpChunkStream;
import app.rtmp.RtmpSender;
import app.stream.*;
import app.stream2.*;
import app.video.VideoEncoder;
import media.MediaEncoder;
import app.stream.ErrorCallback;
import app.stream.PendingAction;

/** The engine fragments against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineFragmentsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
    static final byte[] PPS = {0, 0, 1, 0x68, (byte) 0xce};
    static final byte[] VPS = {0, 0, 0, 1, 0x40, 0x01};
    static final byte[] FRAME = {0x65, 1, 2, 3};

    static StreamSession session() {
        return new StreamSession(RuntimeEnvironment.getApplication(), null, null, bitrate -> { });
    }

    static MediaCodec.BufferInfo info(int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, FRAME.length, 40_000, flags);
        return info;
    }

    static byte[] tail(byte[] bytes, int from) {
        return Arrays.copyOfRange(bytes, from, bytes.length);
    }

    @Test
    public void parameterSetsGoToTheSenderForEachCodec() {
        StreamSession session = session();
        RtmpSender sender = session.rtmpClient.sender;
        VideoCodecCallback callback = session.videoListener;

        callback.onSpsPps(ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS), null);
        H264Packet h264 = (H264Packet) sender.videoPacket;
        assertArrayEquals(tail(SPS, 4), h264.sps);
        assertArrayEquals(tail(PPS, 3), h264.pps);
        assertThrows("pps can't be null with h264", IllegalArgumentException.class,
                () -> callback.onSpsPps(ByteBuffer.wrap(SPS), null, null));

        sender.config.videoCodec = RtmpSender.VideoCodec.H265;
        ByteBuffer sps = ByteBuffer.wrap(SPS);
        callback.onSpsPps(sps, ByteBuffer.wrap(PPS), ByteBuffer.wrap(VPS));
        H265Packet h265 = (H265Packet) sender.videoPacket;
        assertArrayEquals(tail(SPS, 4), h265.sps);
        assertArrayEquals(tail(PPS, 3), h265.pps);
        assertArrayEquals(tail(VPS, 4), h265.vps);
        assertEquals(0, sps.position());
        assertThrows(IllegalArgumentException.class,
                () -> callback.onSpsPps(ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS), null));

        sender.config.videoCodec = RtmpSender.VideoCodec.AV1;
        callback.onSpsPps(ByteBuffer.wrap(SPS), null, null);
        assertArrayEquals(SPS, ((SequenceHeaderPacket) sender.videoPacket).header);
        assertThrows(NullPointerException.class, () -> callback.onSpsPps(null, null, null));
    }

    @Test
    public void framesGoOutThroughTheSenderAfterTheirParameterSets() throws Exception {
        StreamSession session = session();
        RtmpSender sender = session.rtmpClient.sender;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RtmpChunkStream chunks = new RtmpChunkStream(new ByteArrayInputStream(new byte[0]), wire);
        Thread loop = new Thread(() -> {
            try {
                sender.sendLoop(chunks, 1);
            } catch (IOException ignored) {
            }
        });
        loop.start();
        session.videoListener.onSpsPps(ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS), null);
        long deadline = System.currentTimeMillis() + 5000;
        while (wire.size() == 0 && System.currentTimeMillis() < deadline) {
            session.videoListener.onFrame(ByteBuffer.wrap(FRAME), info(MediaCodec.BUFFER_FLAG_KEY_FRAME));
            Thread.sleep(20);
        }
        sender.stop();
        loop.join(2000);

        RtmpChunkStream sent = new RtmpChunkStream(new ByteArrayInputStream(wire.toByteArray()), null);
        RtmpChunkStream.Message config = sent.read();
        assertEquals(RtmpChunkStream.VIDEO, config.type);
        assertEquals(0, config.body[1]);
        RtmpChunkStream.Message frame = sent.read();
        assertEquals(RtmpChunkStream.VIDEO, frame.type);
        assertEquals(0x17, frame.body[0]);
        assertArrayEquals(FRAME, tail(frame.body, 9));
    }

    @Test
    public void framesAndFormatGoToTheRecorder() throws Exception {
        StreamSession session = session();
        int[] last = {0};
        File mp4 = tmp.newFile("out.mp4");
        session.recorder.start(mp4.getPath(), status -> last[0] = status);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);

        // one encoder feeds stream and file
        session.videoListener.onFormatChanged(format);
        assertSame(format, session.recorder.videoFormat);
        session.videoListener.onFrame(ByteBuffer.wrap(FRAME), info(MediaCodec.BUFFER_FLAG_KEY_FRAME));
        assertEquals(3, last[0]);

        // recording has its own encoder: the stream's listener leaves the recorder alone
        session.separateRecorder = true;
        session.recorder.videoFormat = null;
        session.videoListener.onFormatChanged(format);
        assertNull(session.recorder.videoFormat);
        session.recordVideoListener.onFormatChanged(format);
        assertSame(format, session.recorder.videoFormat);
        session.recordVideoListener.onFrame(ByteBuffer.wrap(FRAME), info(0));
        session.recorder.stop();

        // both frames are in the file
        byte[] file = Files.readAllBytes(mp4.toPath());
        assertArrayEquals(new byte[] {0x65, 1, 2, 3, 0x65, 1, 2, 3}, tail(file, file.length - 8));
    }

    @Test
    public void suppliersHandlersAndResolutionListenerWorkOnTheSession() {
        StreamSession session = session();
        assertSame(session.videoListener, ((VideoEncoder) new StreamSupplier(session, 0).invoke()).listener);
        assertSame(session.recordVideoListener, ((VideoEncoder) new StreamSupplier(session, 1).invoke()).listener);
        assertSame(session.audioListener, ((AudioEncoder) new StreamSupplier(session, 2).invoke()).listener);
        session.streaming = true;
        new StreamSupplier(session, 3).invoke();
        assertFalse(session.streaming);

        new ResolutionListener(session).invoke(1280, 720);
        assertEquals(1280, session.renderView.width);
        assertEquals(720, session.renderView.height);

        Surface surface = new Surface(new SurfaceTexture(0));
        new StreamEventHandler(0, session).invoke(surface, 640, 360);
        assertSame(surface, session.renderView.previewSurface);
        assertEquals(640, session.renderView.width);
        session.streaming = true;
        new StreamEventHandler(0, session).invoke(new Surface(new SurfaceTexture(1)), 320, 180);
        assertSame(surface, session.renderView.previewSurface);
        assertEquals(360, session.renderView.height);

        List<Object> calls = new ArrayList<>();
        Throwable error = new IllegalStateException("codec");
        new StreamEventHandler(1, (ErrorCallback) calls::add).invoke(error, null, null);
        new StreamEventHandler(2, (PendingAction) () -> calls.add("pending")).invoke(null, null, null);
        assertEquals(Arrays.asList(error, "pending"), calls);
    }

    /** A tunnel endpoint on this machine: read requests get the next bytes, every request is kept. */
    static HttpServer tunnelServer(List<String> requests, byte[] readReply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + Arrays.toString(body));
            byte[] reply = path.contains("/read/") ? readReply : new byte[0];
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    static String endpoint(HttpServer server) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/t/";
    }

    @Test
    public void taskRunnerEngineKinds() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = tunnelServer(requests, new byte[0]);
        TunnelStream stream = new TunnelStream(endpoint(server));
        stream.sessionId = "s1";
        stream.sequence.set(5);
        new TaskRunner(0, stream).run();
        assertEquals(Arrays.asList("/t/close/s1 [0]"), requests);
        assertEquals("", stream.sessionId);
        assertEquals(0, stream.sequence.get());
        // a failed close still forgets the session
        server.stop(0);
        stream.sessionId = "s2";
        ShadowLog.clear();
        new TaskRunner(0, stream).run();
        assertEquals("", stream.sessionId);
        assertTrue(ShadowLog.getLogsForTag("TcpTunneledSocket").get(0).msg.startsWith("Close request failed"));

        int[] processed = {0};
        new TaskRunner(1, (tasks.PendingTask) () -> processed[0]++).run();
        assertEquals(1, processed[0]);

        // the drain loop reports an encoder error and goes on until the encoder stops
        List<Exception> reported = new ArrayList<>();
        MediaEncoder encoder = new MediaEncoder("test") {
            int drains;

            @Override
            public void drain() {
                if (++drains == 1) throw new IllegalStateException("codec released");
                running = false;
            }

            @Override
            public void reportError(Exception e) {
                reported.add(e);
            }
        };
        encoder.running = true;
        new TaskRunner(2, encoder).run();
        assertEquals(1, reported.size());

        StreamSession session = session();
        session.streaming = true;
        new TaskRunner(4, session).run();
        assertFalse(session.streaming);
    }

    @Test
    public void tunnelContinuationsReadAndWriteThroughTheStream() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = tunnelServer(requests, new byte[] {42, 43});
        try {
            TunnelStream stream = new TunnelStream(endpoint(server));
            stream.sessionId = "s1";
            ReadByteContinuation read = new ReadByteContinuation(stream, null);
            assertEquals(42, read.invoke(GlobalScope.INSTANCE, null));
            assertEquals(43, read.invoke(GlobalScope.INSTANCE, null));
            assertEquals(Arrays.asList("/t/read/s1/1 []"), requests);

            new WriteByteContinuation(stream, 7, null).invoke(GlobalScope.INSTANCE, null);
            new WriteBytesContinuation(stream, new byte[] {8, 9}, null).invoke(GlobalScope.INSTANCE, null);
            assertArrayEquals(new byte[] {7, 8, 9}, stream.output.toByteArray());
        } finally {
            server.stop(0);
        }
    }
}
