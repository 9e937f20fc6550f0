// Stand-in for the streaming engine's TCP-over-HTTP tunnel: each request is an HTTP POST to
// endpoint + path.
package app.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public final class TunnelStream {
    public final String endpoint;
    public final AtomicLong sequence = new AtomicLong();
    /** Bytes written by the caller, sent with the next write request. */
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public volatile String sessionId = "";
    private ByteArrayInputStream input = new ByteArrayInputStream(new byte[0]);

    public TunnelStream(String endpoint) {
        this.endpoint = endpoint;
    }

    /** POSTs body to endpoint + path and returns the reply body. */
    public byte[] sendRequest(String path, String endpoint, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Tunnel request failed: HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, n);
                }
                return reply.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads from the tunnel until at least count bytes are buffered, and returns the buffered input. */
    public InputStream awaitInput(int count) throws IOException {
        while (input.available() < count) {
            String path = "read/" + sessionId + "/" + sequence.incrementAndGet();
            byte[] data = sendRequest(path, endpoint, new byte[0]);
            byte[] joined = new byte[input.available() + data.length];
            int kept = input.read(joined, 0, joined.length - data.length);
            System.arraycopy(data, 0, joined, Math.max(kept, 0), data.length);
            input = new ByteArrayInputStream(joined);
        }
        return input;
    }
}
