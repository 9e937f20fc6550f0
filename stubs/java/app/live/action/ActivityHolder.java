// Stand-in for the streaming engine's RTMP client: connects on a worker thread (TCP, TLS for
// rtmps), does the RTMP handshake and connect/createStream/publish, then hands the connection to
// the sender. Status goes to the activity through StatusMessageTask on the main thread; I/O
// failures through its showOnMainThread.
package app.live.action;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static app.rtmp.RtmpChunkStream.COMMAND;
import static app.rtmp.RtmpChunkStream.DATA;
import static app.rtmp.RtmpChunkStream.USER_CONTROL;
import static app.rtmp.RtmpChunkStream.amf0;

import app.stream.ConnectionListener;
import app.rtmp.RtmpChunkStream;
import app.rtmp.RtmpSender;
import tr.com.qualavik.cutcut.live.LiveActivity;
import app.rtmp.VideoInfo;

public final class ActivityHolder {
    // StatusMessageTask stages
    public static final int DISCONNECTED = 0, AUTH_FAILED = 2, CONNECTED = 4, NO_RESPONSE = 5,
            BAD_ADDRESS = 6, BAD_PORT = 8, BAD_PATH = 9, HANDSHAKE_FAILED = 10;
    // rtmp[s]://host[:port]/app/stream
    private static final Pattern ADDRESS = Pattern.compile("(?i)(rtmps?)://([^/:]+)(?::([^/]*))?/(.*)");

    // One connection attempt; closing it makes its threads end quietly.
    private static final class Connection {
        volatile Socket socket;
        volatile boolean closed;

        void close() {
            closed = true;
            Socket current = socket;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The listener given to the stream session (the activity). */
    public final ConnectionListener activity;
    public final RtmpSender sender;
    /** Video size and rotation for the stream metadata. */
    public final VideoInfo videoInfo = new VideoInfo();
    public volatile int retries;
    public volatile int maxRetries;
    private volatile String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reconnect = () -> connect(url, true);
    private volatile Connection current;

    public ActivityHolder(ConnectionListener activity) {
        this.activity = activity;
        this.sender = new RtmpSender(activity);
    }

    /** Connects to url on a worker thread; a first connect (not a retry) restores the retry budget. */
    public void connect(String url, boolean retry) {
        disconnect(false);
        this.url = url;
        if (!retry) {
            retries = maxRetries;
        }
        Connection connection = new Connection();
        current = connection;
        new Thread(() -> connect(connection, url), "RtmpClient").start();
    }

    /** Connects again after delayMs, unless disconnect() comes first. */
    public void reconnect(long delayMs) {
        mainHandler.removeCallbacks(reconnect);
        mainHandler.postDelayed(reconnect, delayMs);
    }

    /** Closes the connection and cancels a pending reconnect; notify reports DISCONNECTED. */
    public void disconnect(boolean notify) {
        mainHandler.removeCallbacks(reconnect);
        Connection connection = current;
        current = null;
        sender.stop();
        if (connection != null) {
            // closing a TLS socket writes, so not on the caller's (main) thread
            new Thread(connection::close, "RtmpClose").start();
        }
        if (notify) {
            report(DISCONNECTED);
        }
    }

    private void connect(Connection connection, String url) {
        post(connection, new StatusMessageTask(this, url));
        Matcher address = ADDRESS.matcher(url.trim());
        if (!address.matches()) {
            post(connection, new StatusMessageTask(this, BAD_ADDRESS));
            return;
        }
        boolean tls = address.group(1).equalsIgnoreCase("rtmps");
        String host = address.group(2);
        int port = tls ? 443 : 1935;
        if (address.group(3) != null) {
            try {
                port = Integer.parseInt(address.group(3));
            } catch (NumberFormatException e) {
                post(connection, new StatusMessageTask(this, BAD_PORT));
                return;
            }
        }
        String path = address.group(4);
        int slash = path.lastIndexOf('/');
        if (slash <= 0 || slash == path.length() - 1) {
            post(connection, new StatusMessageTask(this, BAD_PATH));
            return;
        }
        String app = path.substring(0, slash);
        String streamName = path.substring(slash + 1);
        String tcUrl = address.group(1).toLowerCase(Locale.US) + "://" + host
                + (address.group(3) != null ? ":" + port : "") + "/" + app;
        try {
            Socket socket = new Socket();
            connection.socket = socket;
            socket.connect(new InetSocketAddress(host, port), 10000);
            if (tls) {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = factory.createSocket(socket, host, port, true);
                connection.socket = socket;
                ((SSLSocket) socket).startHandshake();
            }
            if (connection.closed) {
                connection.close();
                return;
            }
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            int handshake = handshake(in, out);
            if (handshake != CONNECTED) {
                post(connection, new StatusMessageTask(this, handshake));
                connection.close();
                return;
            }
            RtmpChunkStream chunks = new RtmpChunkStream(in, out);
            chunks.setChunkSize(4096);
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("app", app);
            properties.put("type", "nonprivate");
            properties.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            properties.put("tcUrl", tcUrl);
            chunks.write(3, COMMAND, 0, 0, amf0("connect", 1, properties));
            List<Object> reply = awaitReply(chunks);
            if (!"_result".equals(reply.get(0))) {
                refused(connection, reply);
                return;
            }
            chunks.write(3, COMMAND, 0, 0, amf0("createStream", 2, null));
            reply = awaitReply(chunks);
            if (reply.size() < 4 || !(reply.get(3) instanceof Number)) {
                refused(connection, reply);
                return;
            }
            int streamId = ((Number) reply.get(3)).intValue();
            chunks.write(4, COMMAND, streamId, 0, amf0("publish", 0, null, streamName, "live"));
            reply = awaitReply(chunks);
            if (!"NetStream.Publish.Start".equals(infoText(reply, "code"))) {
                refused(connection, reply);
                return;
            }
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("width", videoInfo.width);
            metadata.put("height", videoInfo.height);
            metadata.put("videocodecid", 7);
            chunks.write(4, DATA, streamId, 0, amf0("@setDataFrame", "onMetaData", metadata));
            socket.setSoTimeout(0);
            post(connection, new StatusMessageTask(this, CONNECTED));
            new Thread(() -> {
                try {
                    sender.sendLoop(chunks, streamId);
                } catch (IOException e) {
                    fail(connection, e);
                }
            }, "RtmpSender").start();
            // Reads what the server sends while publishing; answers pings.
            while (true) {
                RtmpChunkStream.Message message = chunks.read();
                answerPing(chunks, message);
            }
        } catch (EOFException e) {
            fail(connection, new IOException("Connection closed by server"));
        } catch (IOException e) {
            fail(connection, e);
        }
    }

    // C0+C1 out, S0+S1+S2 in, C2 (the echo of S1) out. Returns CONNECTED or the failure stage.
    private static int handshake(DataInputStream in, OutputStream out) throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        // time and zero fields: a plain (not digest) handshake
        for (int i = 0; i < 8; i++) {
            c1[i] = 0;
        }
        out.write(3);
        out.write(c1);
        out.flush();
        int version = in.read();
        if (version < 0) {
            return NO_RESPONSE;
        }
        if (version != 3) {
            return HANDSHAKE_FAILED;
        }
        byte[] s1 = new byte[1536];
        byte[] s2 = new byte[1536];
        try {
            in.readFully(s1);
            in.readFully(s2);
        } catch (EOFException e) {
            return HANDSHAKE_FAILED;
        }
        // S2 is read but never compared with C1, although the RTMP handshake defines S2 as the
        // peer's echo of C1; only S0's version byte is checked.
        out.write(s1);
        out.flush();
        return CONNECTED;
    }

    // Next _result, _error or onStatus command; other messages are skipped (pings answered).
    private static List<Object> awaitReply(RtmpChunkStream chunks) throws IOException {
        while (true) {
            RtmpChunkStream.Message message = chunks.read();
            answerPing(chunks, message);
            if (message.type == COMMAND) {
                List<Object> values = RtmpChunkStream.decodeAmf0(message.body);
                Object name = values.isEmpty() ? null : values.get(0);
                if ("_result".equals(name) || "_error".equals(name) || "onStatus".equals(name)) {
                    return values;
                }
            }
        }
    }

    private static void answerPing(RtmpChunkStream chunks, RtmpChunkStream.Message message)
            throws IOException {
        byte[] body = message.body;
        // user control event 6: ping request
        if (message.type == USER_CONTROL && body.length >= 6 && body[0] == 0 && body[1] == 6) {
            byte[] pong = body.clone();
            pong[1] = 7;
            chunks.write(2, USER_CONTROL, 0, 0, pong);
        }
    }

    // The code or description from a reply's info object.
    private static String infoText(List<Object> reply, String key) {
        for (Object value : reply) {
            if (value instanceof Map && ((Map<?, ?>) value).get(key) instanceof String) {
                return (String) ((Map<?, ?>) value).get(key);
            }
        }
        return "";
    }

    // A refused connect/publish: an auth refusal is final, anything else is a failure the app may retry.
    private void refused(Connection connection, List<Object> reply) {
        String text = infoText(reply, "code") + " " + infoText(reply, "description");
        if (text.toLowerCase(Locale.US).contains("auth")) {
            post(connection, new StatusMessageTask(this, AUTH_FAILED));
            connection.close();
        } else {
            fail(connection, new IOException("Server refused: " + text.trim()));
        }
    }

    private void fail(Connection connection, IOException e) {
        if (current != connection) {
            return;
        }
        sender.stop();
        connection.close();
        Log.i("RtmpClient", "connection failed", e);
        String message = e.getClass().getSimpleName() + " " + e.getMessage();
        // posted like the status tasks, so it arrives after them
        mainHandler.post(() -> ((LiveActivity) activity).showOnMainThread(message));
    }

    private void post(Connection connection, StatusMessageTask task) {
        if (current == connection) {
            mainHandler.post(task::invoke);
        }
    }

    private void report(int stage) {
        StatusMessageTask task = new StatusMessageTask(this, stage);
        mainHandler.post(task::invoke);
    }
}
