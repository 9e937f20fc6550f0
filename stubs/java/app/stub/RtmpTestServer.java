// Stand-in for an RTMP ingest server, for tests and manual runs: answers the handshake (S0/S1/S2)
// and the connect/createStream/publish commands, then reads what follows.
// Run: java ... app.stub.RtmpTestServer 1935, then stream to rtmp://127.0.0.1:1935/live/<key>.
package app.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static app.rtmp.RtmpChunkStream.COMMAND;
import static app.rtmp.RtmpChunkStream.amf0;

import app.rtmp.RtmpChunkStream;

public final class RtmpTestServer implements Closeable {
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** What was published, as "app/stream". */
    public final List<String> published = new CopyOnWriteArrayList<>();
    /** Audio messages received after a publish. */
    public final AtomicInteger audioMessages = new AtomicInteger();

    private RtmpTestServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RtmpTestServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 1935);
        System.out.println("RTMP test server on port " + server.getPort());
        while (true) {
            Thread.sleep(5000);
            System.out.println("published " + server.published);
        }
    }

    /** Listens on port (0 picks a free one) and serves each connection on its own thread. */
    public static RtmpTestServer start(int port) throws IOException {
        RtmpTestServer server = new RtmpTestServer(new ServerSocket(port));
        Thread accept = new Thread(server::acceptLoop, "RtmpTestServer");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "RtmpTestServer-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // C0+C1 in; S0, S1 and S2 (the echo of C1) out; C2 in
            if (in.read() != 3) {
                return;
            }
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            byte[] s1 = new byte[1536];
            new Random().nextBytes(s1);
            for (int i = 0; i < 8; i++) {
                s1[i] = 0;
            }
            out.write(3);
            out.write(s1);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            RtmpChunkStream chunks = new RtmpChunkStream(in, out);
            String app = "";
            while (true) {
                RtmpChunkStream.Message message = chunks.read();
                if (message.type != COMMAND) {
                    if (message.type == RtmpChunkStream.AUDIO && !published.isEmpty()) {
                        audioMessages.incrementAndGet();
                    }
                    continue;
                }
                List<Object> command = RtmpChunkStream.decodeAmf0(message.body);
                Object transaction = command.size() > 1 ? command.get(1) : 0;
                switch (String.valueOf(command.get(0))) {
                    case "connect": {
                        if (command.size() > 2 && command.get(2) instanceof Map) {
                            app = String.valueOf(((Map<?, ?>) command.get(2)).get("app"));
                        }
                        Map<String, Object> properties = new LinkedHashMap<>();
                        properties.put("fmsVer", "FMS/3,0,1,123");
                        properties.put("capabilities", 31);
                        Map<String, Object> info = status("NetConnection.Connect.Success", "Connected.");
                        chunks.write(3, COMMAND, 0, 0, amf0("_result", transaction, properties, info));
                        break;
                    }
                    case "createStream":
                        chunks.write(3, COMMAND, 0, 0, amf0("_result", transaction, null, 1));
                        break;
                    case "publish": {
                        String name = app + "/" + (command.size() > 3 ? command.get(3) : "");
                        published.add(name);
                        Map<String, Object> info = status("NetStream.Publish.Start", "Publishing.");
                        chunks.write(5, COMMAND, message.streamId, 0, amf0("onStatus", 0, null, info));
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException ended) {
            // the client went away or the server was closed
        } finally {
            clients.remove(client);
        }
    }

    private static Map<String, Object> status(String code, String description) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("level", "status");
        info.put("code", code);
        info.put("description", description);
        return info;
    }
}
