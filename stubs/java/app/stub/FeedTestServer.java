// Stand-in for the app's web servers (feed.json, announcement images, the update APK and the
// telemetry collector): a small local HTTP server that serves the files of one folder by name and
// keeps every body posted to /api/collect.php. Point the app at it with the system property
// live.server=http://127.0.0.1:PORT (see app.util.GlUtil).
package app.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeedTestServer {
    public final HttpServer server;
    public final File folder;
    /** Bodies posted to the telemetry path, oldest first. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /** Reply code for telemetry posts. */
    public volatile int collectStatus = 200;

    public FeedTestServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] reply = new byte[0];
            int status;
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/collect.php")) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = collectStatus;
            } else {
                File file = new File(folder, new File(path).getName());
                status = file.isFile() ? 200 : 404;
                if (status == 200) reply = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void close() {
        server.stop(0);
    }

    /** Serves a folder: FeedTestServer FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        FeedTestServer server = new FeedTestServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.folder + " at " + server.url()
                + " (run the app with -Dlive.server=" + server.url() + ")");
    }
}
