package app.util;

import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Network and GL helpers. The app's fixed https endpoints (feed, update, announcements and
 * telemetry) go to the server named by the system property "live.server" (for example
 * http://127.0.0.1:8080) when it is set; otherwise they stay as written.
 */
public final class GlUtil {
    /** Hosts of the app's fixed https endpoints. */
    public static final List<String> APP_HOSTS = Arrays.asList("updates.example", "telemetry.example");

    /**
     * Example: with live.server=http://127.0.0.1:8080, https://updates.example/app/feed.json becomes
     * http://127.0.0.1:8080/app/feed.json. Other addresses are returned unchanged.
     */
    public static String endpoint(String url) {
        String server = System.getProperty("live.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !APP_HOSTS.contains(uri.getHost())) {
                return url;
            }
            String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return base + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /** HTTP GET of the whole body; more than maxBytes or a non-2xx reply throws IOException. */
    public static byte[] download(String url, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint(url)).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    if (total > maxBytes) {
                        throw new IOException("Dosya çok büyük");
                    }
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** True for an https address that names a host. */
    public static boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Compiles both shaders and links them; returns the program, or 0 when a step fails. */
    public static int createProgram(String vertex, String fragment) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are only flagged here; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlUtil", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlUtil", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
