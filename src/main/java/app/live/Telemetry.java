/*
 * Keeps a local event log with an opt-out switch. track appends one JSON line holding time,
 * session id and event name to telemetry.jsonl in the files directory, keeping only the newest
 * 500. Appends and the delete on disable both take the same lock. Settings live in the telemetry
 * preferences, with enabled defaulting to true. startUpload starts an uploader thread only when
 * enabled is on and noticed is set.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import app.service.TelemetryUploader;

public abstract class Telemetry {
  /**
   * The first 8 characters of a random UUID, fixed for the life of the loaded class.
   */
  public static final String sessionId = UUID.randomUUID().toString().substring(0, 8);
  public static final Object lock = new Object();

  public static void track(Context context, String event, String... fields) {
    if (!prefs(context).getBoolean("enabled", true)) {
      return;
    }
    try {
      JSONObject j = new JSONObject()
                         .put("t", System.currentTimeMillis())
                         .put("s", sessionId)
                         .put("e", event);
      // fields are key/value pairs; an odd trailing key is dropped and a null value stored as "".
      // For example, ("screen","live","x") stores only screen=live.
      for (int i = 0; i + 1 < fields.length; i += 2) {
        String value = fields[i + 1];
        j.put(fields[i], value != null ? value : "");
      }
      appendEvent(context, j.toString());

    } catch (Exception ignored) {
    }
  }

  public static void startUpload(Context context) {
    // The uploader thread gets the application context rather than the given one.
    Context appContext = context.getApplicationContext();
    if (prefs(appContext).getBoolean("enabled", true)
        && appContext.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
               .getBoolean("noticed", false)) {
      new Thread(new TelemetryUploader(appContext, 2),
          "CutCutTelemetry").start();
    }
  }

  public static String installId(Context context) {
    SharedPreferences store = context.getSharedPreferences("telemetry", Context.MODE_PRIVATE);
    String cid = store.getString("install", null);
    // Created on first call and kept in the telemetry preferences; apply writes it asynchronously.
    if (cid == null) {
      cid = UUID.randomUUID().toString();
      store.edit().putString("install", cid).apply();
    }
    return cid;
  }

  public static void setEnabled(Context context, boolean yes) {
    prefs(context).edit().putBoolean("enabled", yes).apply();
    if (!yes) {
      synchronized (lock) {
        // Deleting under the lock keeps it from interleaving with an append in progress.
        new File(context.getFilesDir(), "telemetry.jsonl").delete();
      }
    }
  }

  public static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("telemetry", Context.MODE_PRIVATE);
  }

  public static void appendEvent(Context context, String line) {
    synchronized (lock) {
      try {
        File f = new File(context.getFilesDir(), "telemetry.jsonl");
        // Every append reads and rewrites the whole file.
        ArrayList<String> lines = readLines(f);
        // Newlines are replaced so each event stays on exactly one line.
        lines.add(line.replace('\n', ' '));
        // keep only the newest 500 events
        if (lines.size() > 500) {
          // For example, 501 lines keep subList(1, 501), dropping the oldest.
          lines = new ArrayList<>(lines.subList(lines.size() - 500, lines.size()));
        }
        writeLines(f, lines);

      } catch (Exception ignored) {
      }
    }
  }

  public static ArrayList<String> readLines(File f) throws IOException {
    ArrayList<String> lines = new ArrayList<>();
    if (!f.exists()) {
      return lines;
    }
    try (BufferedReader in = new BufferedReader(
             new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
      for (String line; (line = in.readLine()) != null; ) {
        // Blank lines are skipped, so a trailing newline adds no empty entry.
        if (!line.isEmpty()) {
          lines.add(line);
        }
      }
    }
    return lines;
  }

  public static void writeLines(File f, List<String> l) throws IOException {
    // FileOutputStream truncates, so the file ends up holding exactly the given lines.
    try (Writer yaz = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
      for (String line : l) {
        yaz.write(line + "\n");
      }
    }
  }

}
