/*
 * Runs one job chosen by mode, with its inputs carried in three untyped fields that each case
 * casts to the types it expects. The file jobs (copy to a Uri, image import) and the network jobs
 * (announcement image, update package) do blocking work. They then hand their result to the main
 * thread through mainHandler or runOnUiThread, as a LiveActionTask, an UpdateInstaller or a new
 * ActivityTask. Image import chains into mode 0, which adds the finished layer, and the image
 * download chains into mode 5, which builds the announcement dialog.
 */
package app.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

import app.control.ActivityHolder;
import app.util.GlUtil;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class ActivityTask implements Runnable {
        // 0: katmanı listeye ekle; 1: dosyayı Uri'ye kopyala; 2: görseli katman olarak içe aktar;
        // 3: yayın hatasını bildir; 4: duyuru görselini indir; 5: duyuru diyaloğunu göster;
        // diğer: güncellemeyi indir ve doğrula
        public final int mode;
        /**
         * Meaning depends on mode: for 0 activity, bitmap and overlay; for 1 activity, source file
         * and target Uri; for 2 activity, source Uri and layer name; for 3 holder, message and
         * exception; for 4 image URL, activity and announcement; for 5 activity, image and data;
         * otherwise activity, update JSON and progress dialog.
         */
        public final Object primary, secondary, tertiary;

        /** Duyuru diyaloğunu gösteren görev. */
        public ActivityTask(Activity activity, JSONObject data, Bitmap image) {
            this.mode = 5;
            this.primary = activity;
            this.secondary = image;
            this.tertiary = data;
        }

        /**
         * Used for every mode; the argument order must match the casts in the chosen case of run,
         * which differ from case to case, or run throws a ClassCastException.
         */
        public ActivityTask(Object primary, Object secondary, Object tertiary, int mode) {
            this.mode = mode;
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
        }

        @Override
        public final void run() {
            switch (mode) {
                case 0: {
                    LiveActivity activity = (LiveActivity) primary;
                    Bitmap bitmap = (Bitmap) secondary;
                    OverlayItem overlay = (OverlayItem) tertiary;
                    // The layer cap is 12: at 12 or more layers, or once the activity is
                    // destroyed, the new bitmap is recycled instead of added, so its pixels are
                    // freed.
                    if (activity.isDestroyed() || activity.layers.size() >= 12) {
                        bitmap.recycle();
                        return;
                    }
                    activity.layers.add(overlay);
                    // The new layer becomes the selected one, since it is last in the list, before
                    // the scene is rebuilt.
                    activity.selectedLayer = activity.layers.size() - 1;
                    activity.rebuildScene();
                    break;
                }
                case 1: {
                    LiveActivity activity = (LiveActivity) primary;
                    File source = (File) secondary;
                    Uri target = (Uri) tertiary;
                    Handler handler = activity.mainHandler;
                    // Both streams are closed whether the copy finishes or throws, and any
                    // exception leads to the failure post below.
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = activity.getContentResolver().openOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, read);
                        }
                        // LiveActionTask code 1 is posted after a complete copy and code 2 after
                        // any exception, so the outcome is reported on the main handler either
                        // way.
                        handler.post(new LiveActionTask(activity, 1));
                    } catch (Exception e) {
                        handler.post(new LiveActionTask(activity, 2));
                    }
                    break;
                }
                case 2: {
                    LiveActivity activity = (LiveActivity) primary;
                    Uri source = (Uri) secondary;
                    String name = (String) tertiary;
                    Handler handler = activity.mainHandler;
                    File target = null;
                    try {
                        File folder = new File(activity.getFilesDir(), "layers");
                        folder.mkdirs();
                        // A random UUID name keeps imported images from overwriting each other in
                        // the app's private layers folder.
                        target = new File(folder, UUID.randomUUID() + ".img");
                        try (InputStream input = activity.getContentResolver().openInputStream(source);
                             OutputStream output = new FileOutputStream(target)) {
                            byte[] buffer = new byte[8192];
                            int total = 0;
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                total += read;
                                // The running total is checked before each write, so the chunk
                                // that crosses 12 MB (12582912 bytes) is never written, and the
                                // partial file is deleted in the catch below.
                                if (total > 12 * 1024 * 1024) throw new IOException("Görsel 12 MB sınırını aşıyor");
                                output.write(buffer, 0, read);
                            }
                        }
                        Bitmap bitmap = LiveActivity.decodeScaledBitmap(target.toString());
                        // A failed decode is treated like an I/O error, so the same cleanup and
                        // failure report run.
                        if (bitmap == null) throw new IOException("Görsel okunamadı");
                        OverlayItem item = new OverlayItem();
                        item.type = "image";
                        item.name = name;
                        item.path = target.toString();
                        item.bitmap = bitmap;
                        // Height follows the image's proportions scaled by the activity's
                        // aspectRatio.
                        item.height = item.width * activity.aspectRatio * bitmap.getHeight() / bitmap.getWidth();
                        // If height exceeds 88 both sides shrink by the same factor; e.g. with
                        // width 40, aspectRatio 1 and a 1000x3000 image, height is 120, so width
                        // becomes 40*88/120 ≈ 29.3 and height 88.
                        if (item.height > 88f) {
                            item.width *= 88f / item.height;
                            item.height = 88f;
                        }
                        // The layer is added by mode 0 on the main handler, where the bitmap is
                        // recycled if the list is already full.
                        handler.post(new ActivityTask(activity, bitmap, item, 0));
                    } catch (Exception e) {
                        // Deletes the copied file after a size, I/O or decode failure; target is
                        // still null only if the failure came before it was assigned.
                        if (target != null) target.delete();
                        handler.post(new LiveActionTask(activity, 0));
                    }
                    break;
                }
                case 3: {
                    ActivityHolder holder = (ActivityHolder) primary;
                    LiveActivity activity = holder.activity;
                    // All connection flags are cleared before the error is reported, so
                    // showCaptureError sees a stopped stream.
                    activity.gameConnected = false;
                    activity.starting = false;
                    activity.streamer = null;
                    activity.reconnecting = false;
                    activity.showCaptureError((String) secondary, (Exception) tertiary);
                    break;
                }
                case 4: {
                    String imageUrl = (String) primary;
                    Bitmap preview = null;
                    try {
                        // An empty URL skips the download, and the dialog is shown without an
                        // image.
                        if (!imageUrl.isEmpty()) {
                            byte[] bytes = GlUtil.download(imageUrl, 3 * 1024 * 1024);
                            // The first pass reads only the dimensions, so the full image is
                            // decoded just once, already downsampled.
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            // The sample size doubles until the longer side divided by it is at
                            // most 1280; for a 5000x3000 image that is 5000, 2500, then 1250,
                            // giving inSampleSize 4.
                            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1280)
                                options.inSampleSize *= 2;
                            preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        }
                    } catch (Throwable ignored) {
                    }
                    JSONObject announcement = (JSONObject) tertiary;
                    Activity activity = (Activity) secondary;
                    // Any failure above leaves preview null, and the announcement is still shown
                    // on the UI thread as a mode 5 task without an image.
                    activity.runOnUiThread(new ActivityTask(activity, announcement, preview));
                    break;
                }
                case 5: {
                    Activity activity = (Activity) primary;
                    JSONObject data = (JSONObject) tertiary;
                    Bitmap image = (Bitmap) secondary;
                    // Nothing is shown or tracked once the activity is finishing, so no dialog is
                    // attached to an activity on its way out.
                    if (activity.isFinishing()) break;
                    // Duyurunun gösterildiğini kaydet.
                    Telemetry.track(activity, "news_shown", "id", data.optString("id"));
                    LinearLayout body = new LinearLayout(activity);
                    body.setOrientation(LinearLayout.VERTICAL);
                    // Padding is 18 dp in pixels, halved on top; at density 2 that is 36 px at the
                    // sides and 18 px on top.
                    int pad = Math.round(18f * activity.getResources().getDisplayMetrics().density);
                    body.setPadding(pad, pad / 2, pad, 0);
                    if (image != null) {
                        ImageView view = new ImageView(activity);
                        view.setImageBitmap(image);
                        view.setAdjustViewBounds(true);
                        // The image is capped at 45% of the screen height, with its proportions
                        // kept by setAdjustViewBounds.
                        view.setMaxHeight(Math.round(0.45f * activity.getResources().getDisplayMetrics().heightPixels));
                        body.addView(view);
                    }
                    String message = data.optString("message");
                    if (!message.isEmpty()) {
                        TextView view = new TextView(activity);
                        view.setText(message);
                        view.setTextSize(15f);
                        view.setPadding(0, pad / 2, 0, 0);
                        body.addView(view);
                    }
                    // Wrapping the content in a ScrollView lets a long message scroll inside the
                    // dialog.
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(body);
                    String url = data.optString("url");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                            .setTitle(data.optString("title", "CutCut Live"))
                            .setView(scroll)
                            .setNegativeButton("Kapat", null);
                    if (url.startsWith("https://")) {
                        String newsId = data.optString("id");
                        dialog.setPositiveButton(data.optString("button", "İncele"),
                                new ItemClickListener(activity, newsId, url, 1));
                    }
                    dialog.show();
                    break;
                }
                default: {
                    Activity activity = (Activity) primary;
                    JSONObject update = (JSONObject) secondary;
                    AlertDialog progress = (AlertDialog) tertiary;
                    File folder = new File(activity.getCacheDir(), "updates");
                    folder.mkdirs();
                    // The file name is fixed, so each update download overwrites the previous one
                    // in the cache folder.
                    File apk = new File(folder, "CutCut-Live.apk");
                    String error = null;
                    try {
                        byte[] bytes = GlUtil.download(update.optString("apk"), 80 * 1024 * 1024);
                        // İndirilen dosya SHA-256 özetiyle doğrulanır.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        StringBuilder text = new StringBuilder();
                        // Builds the lowercase hex form of the digest, two characters per byte, 64
                        // characters in all.
                        for (byte b : digest.digest(bytes)) text.append(String.format("%02x", b));
                        // The comparison ignores case and whitespace around the expected hash; on
                        // a mismatch the apk file is not written by this run.
                        if (!text.toString().equalsIgnoreCase(update.optString("sha256").trim()))
                            throw new IOException("Dosya doğrulanamadı");
                        try (FileOutputStream output = new FileOutputStream(apk)) { output.write(bytes); }
                    } catch (Exception e) {
                        // error stays null on success; on failure it falls back to a fixed message
                        // when the exception has none.
                        error = e.getMessage() != null ? e.getMessage() : "İndirme başarısız";
                    }
                    // The outcome is handed to UpdateInstaller on the UI thread whether the
                    // download succeeded or not.
                    activity.runOnUiThread(new UpdateInstaller(progress, error, activity, apk));
                }
            }
        }
    }
