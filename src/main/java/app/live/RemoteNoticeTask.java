/*
 * Runs one of two steps over a remote JSON config. Mode 0 offers an update dialog when
 * web.versionCode exceeds 10 and its apk URL is valid; otherwise it runs mode 1 directly. Mode 1
 * picks at most one announcement, records it as shown in the remote preferences, and starts a
 * thread to display it. Both modes stop if the activity is finishing.
 */
package app.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.GlUtil;

public final class RemoteNoticeTask implements Runnable {
  public final int mode;
  public final Activity activity;
  public final JSONObject json;

  public RemoteNoticeTask(Activity a, JSONObject o, int k) {
    mode = k;
    activity = a;
    json = o;
  }

  // 10 is the version code of this build.
  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        Activity host = this.activity;
        if (host.isFinishing()) {
          break;
        }
        RemoteNoticeTask next = new RemoteNoticeTask(host, this.json, 1);
        JSONObject web = this.json.optJSONObject("web");
        if (web != null && web.optInt("versionCode") > 10 && GlUtil.isValidUrl(web.optString("apk"))) {
          // A forced update makes the dialog uncancelable and leaves out the later button, so next
          // is never handed on.
          boolean forced = web.optInt("minVersionCode") > 10;
          AlertDialog.Builder builder = new AlertDialog.Builder(host)
              .setTitle("Yeni sürüm: "
                  + web.optString("versionName"))
              .setMessage(web.optString("notes",
                  "Yeni özellikler ve düzeltmeler hazır."))
              .setCancelable(!forced)
              .setPositiveButton("Güncelle",
                  new LiveDialogClickListener(host, web, 6));
          if (!forced) {
            // Only the optional dialog passes the announcement step to the later button's
            // listener.
            builder.setNegativeButton("Sonra", new LiveMenuClickListener(7, next));
          }
          builder.show();
          break;
        }
        // When no update is offered, the announcement step runs immediately on the same thread.
        next.run();
        break;

      default:
        JSONArray items = this.json.optJSONArray("announcements");
        if (items == null) {
          break;
        }
        Activity owner = this.activity;
        if (owner.isFinishing()) {
          break;
        }
        SharedPreferences prefs = owner.getSharedPreferences("remote", Context.MODE_PRIVATE);
        // Fixed-width yyyy-MM-dd strings compare by date with compareTo, so the start and until
        // checks below are inclusive date checks.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONObject best = null;
        for (int index = 0; index < items.length(); ++index) {
          JSONObject item = items.optJSONObject(index);
          // Items default to active; an item without an id is skipped because its shown record
          // would have no key.
          if (item == null || !item.optBoolean("active", true)) {
            continue;
          } else {
            String id = item.optString("id");
            if (id.isEmpty()) {
              continue;
            } else {
              String start = item.optString("start"), until = item.optString("until");
              if ((start.isEmpty() || start.compareTo(today) <= 0)
                  && (until.isEmpty() || until.compareTo(today) >= 0)
                  && item.optInt("minVersion", 0) <= 10) {
                String frequency = item.optString("frequency", "once");
                String lastShown = prefs.getString("shown:".concat(id), "");
                // once skips any item shown before, and daily skips one shown today. Any other
                // frequency value is always eligible.
                if (("once".equals(frequency) && !lastShown.isEmpty())
                    || ("daily".equals(frequency) && today.equals(lastShown))) {
                  continue;
                } else {
                  // Only a strictly higher priority replaces the current pick, so ties keep the
                  // earlier item.
                  if (best == null || item.optInt("priority") > best.optInt("priority")) {
                    best = item;
                  }

                }
              }
            }
          }
        }
        if (best == null) {
          break;
        }
        String shownId = best.optString("id"), image = best.optString("image");
        // Today is stored under shown:<id> before the display thread starts.
        prefs.edit().putString("shown:".concat(shownId), today).apply();
        new Thread(new ActivityTask(image, owner, best, 4), "CutCutNews").start();

    }
  }
}
