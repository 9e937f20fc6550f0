/*
 * Sends the locally queued telemetry file to a collection endpoint in batches. It can also start
 * AssetSupport, either directly or on a background thread. The upload holds Telemetry.lock through
 * the whole read, post and rewrite cycle, so other code that synchronizes on that lock waits until
 * the file has been rewritten or the attempt has failed.
 */
package app.service;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.Dispatcher;
import app.live.Telemetry;

/**
 * Mode 0 runs mode 1 on a single-thread executor; mode 1 calls {@link AssetSupport#start}; any other
 * mode posts up to 200 events from {@code telemetry.jsonl} and removes them from the file on a 2xx
 * reply.
 */
public final class TelemetryUploader implements Runnable {

    public final int mode;

    public final Context context;

    public TelemetryUploader(Context context, int x) {
        this.mode = x;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Core size 0 with an unbounded queue still creates one worker for the task, and
                // with zero keep-alive that worker ends once idle; each run builds a new executor.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new TelemetryUploader(this.context, 1));
                return;
            case 1:
                AssetSupport.start(this.context, new Dispatcher(1), AssetSupport.DEFAULT_CALLBACK, false);
                return;
            default: 
                Context context = this.context;
                Object object = Telemetry.lock;
                synchronized (object) {
                    try {
                        File file = new File(context.getFilesDir(), "telemetry.jsonl");
                        ArrayList<String> lines = Telemetry.readLines(file);
                        if (lines.isEmpty()) {
                            return;
                        }
                        // Example: with 350 stored lines, 200 are sent and, on success, the
                        // remaining 150 are written back.
                        int BATCH = Math.min(200, lines.size());
                        JSONArray ev = new JSONArray();
                        for (int i = 0; i < BATCH; ++i) {
                            try {
                                // A malformed line is left out of the payload but still counts
                                // toward the batch, so a successful post drops it from the file as
                                // well.
                                ev.put(new JSONObject(lines.get(i)));
                            } catch (JSONException e) {}
                        }
                        JSONObject body = new JSONObject().put("install", Telemetry.installId(context)).put("app", "0.2.8").put("code", 10).put("flavor", "web").put("android", Build.VERSION.SDK_INT).put("model", Build.MANUFACTURER + " " + Build.MODEL).put("lang", Locale.getDefault().toLanguageTag()).put("events", ev);
                        // When the endpoint check fails, nothing is sent and the file stays
                        // unchanged.
                        if (!app.util.GlUtil.isValidUrl("https://telemetry.example/api/collect.php"))
                            return;
                        
                        HttpURLConnection conn = (HttpURLConnection) new URL(app.util.GlUtil.endpoint("https://telemetry.example/api/collect.php")).openConnection();
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(8000);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream os = conn.getOutputStream();
                        try {
                            os.write(body.toString().getBytes("UTF-8"));
                        } catch (Throwable th) {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (Throwable suppressed) {
                                    th.addSuppressed(suppressed);
                                }
                            }
                            throw th;
                        }
                        os.close();
                        int code = conn.getResponseCode();
                        conn.disconnect();
                        // Only a 2xx reply rewrites the file without the sent batch; any other
                        // code, or any exception, keeps every line for a later run.
                        if (code >= 200 && code < 300)
                            Telemetry.writeLines(file, new ArrayList<>(lines.subList(BATCH, lines.size())));
                    } catch (Exception e) {}
                }
                return;
        }
    }
}
