/*
 * Carries out one studio UI action against a LiveActivity, chosen by the integer id given at
 * construction and dispatched in run(). Each case reads or changes state held on the activity,
 * such as the streamer, the audio mixer, the layer list and its selected index, the retry counter
 * and stored preferences. Several cases open dialogs whose click listeners receive an integer that
 * tells their menus apart. Some cases create further instances of this class: the pre-stream
 * dialog attaches id 25 to a button, and id 27 creates an id 3 task that it runs directly or hands
 * to the consent dialog. Any id outside 0 to 28 falls to the default branch, which handles a
 * successful stream connection.
 */
package app.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

import app.live.action.ActivityHolder;
import app.stream.StreamSession;
import app.stream.TaskRunner;
import camera.PreviewRenderer;
import util.BatteryStatusFormatter;
import tr.com.qualavik.cutcut.live.GameService;
import tr.com.qualavik.cutcut.live.LiveActivity;

/** Runs one of the studio's UI actions, chosen by its action id. */
public final class LiveActionTask implements Runnable {
    /**
     * Selects the switch branch in run(). Values 0 to 28 have their own case, and every other
     * value takes the default branch.
     */
    public final int actionId;
    public final LiveActivity activity;
    public LiveActionTask(LiveActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    /**
     * Most branches set view text or show dialogs, which Android permits only on the UI thread, so
     * run() has to execute there for those ids.
     */
    @Override public final void run() {
        switch (actionId) {
            case 0: {
            this.activity.showToast("G\u00f6rsel eklenemedi.");
                break;
            }
            case 1: {
            this.activity.showToast("MP4 d\u0131\u015far\u0131 kaydedildi.");
                break;
            }
            case 2: {
            this.activity.showToast("Kay\u0131t kopyalanamad\u0131.");
                break;
            }
            case 3: {
            // Hands TaskRunner the value 10 and this activity, and runs it on its own named thread
            // so the UI thread is not blocked.
            TaskRunner feedTask = new TaskRunner(10, activity);
            new Thread(feedTask, "CutCutFeed").start();
                break;
            }
            case 4: {
            // Builds the scene menu in a fixed layout, and the mode-1 listener receives the same
            // scenes array. Position 0 toggles hiding and position 1 saves, followed by one entry
            // per scene and a delete entry only when at least one scene exists. With two scenes
            // that gives five items: the scenes at positions 2 and 3 and delete at 4.
            JSONArray scenes = activity.loadScenes();
            ArrayList<CharSequence> arrayList = new ArrayList<>();
            arrayList.add(activity.hidden ? "\u25b6 Aradan d\u00f6n · oyunu g\u00f6ster" : "\u2615 Ara ver · oyunu gizle");
            arrayList.add("＋ Bu sahneyi kaydet");
            for (int i2 = 0; i2 < scenes.length(); i2++) {
                arrayList.add("▧ " + scenes.optJSONObject(i2).optString("name"));
            }
            if (scenes.length() > 0) {
                arrayList.add("✕ Sahne sil");
            }
            new AlertDialog.Builder(activity).setTitle("Sahneler").setItems((CharSequence[]) arrayList.toArray(new String[0]), new LiveDialogClickListener(activity, scenes, 1)).setNegativeButton("Kapat", null).show();
                break;
            }
            case 5:
                {
                this.activity.toggleFill();
                break;
            }
            case 6:
                {
                this.activity.scaleSelection(0.9f);
                break;
            }
            case 7:
                {
                this.activity.scaleSelection(1.1f);
                break;
            }
            case 8:
                {
            PreviewRenderer previewRenderer = activity.streamSession;
            if (previewRenderer != null) {
                // Flips facing between 1 and 2. A current value of 1 becomes 2, and any other
                // value, 2 included, becomes 1.
                previewRenderer.cameraFacing = previewRenderer.cameraFacing != 1 ? 1 : 2;
                // The new facing takes effect only on reopening, so an open camera is closed and
                // reopened on the stored surface texture. A closed camera keeps the new value for
                // its next open, and a null texture leaves the camera closed.
                if (previewRenderer.camera.opened) {
                    previewRenderer.closeCamera();
                    SurfaceTexture surfaceTexture = previewRenderer.surfaceTexture;
                    if (surfaceTexture != null) {
                        previewRenderer.openCamera(surfaceTexture);
                    }
                }
            }
                break;
            }
            case 9: {
            // The same action stops a running stream or, when nothing is streaming, opens the
            // connection dialog with its pre-flight checklist.
            StreamSession streamSession = activity.streamer;
            if (streamSession != null && streamSession.streaming) {
                activity.streamUrl = "";
                streamSession.stopStream();
                activity.syncMixerState();
                // Duration is whole seconds by integer division: 125400 ms elapsed since
                // startTimeMs gives 125. The upload is started only after this event is tracked.
                Telemetry.track(activity, "stream_end", "seconds", String.valueOf((SystemClock.elapsedRealtime() - activity.startTimeMs) / 1000), "quality", String.valueOf(activity.quality), "reconnects", String.valueOf(activity.sentFrames));
                Telemetry.startUpload(activity);
                activity.startButton.setText("Yay\u0131na ba\u015fla");
                activity.statusText.setText("Yay\u0131n durdu.");
            } else {
                LinearLayout dialogLayout = activity.newColumn();
                dialogLayout.setPadding(activity.dp(18.0f), activity.dp(6.0f), activity.dp(18.0f), activity.dp(6.0f));
                EditText serverInput = new EditText(activity);
                serverInput.setHint("rtmps://ornek.sunucu.com/live");
                serverInput.setSingleLine();
                // 17 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_URI, which gives a
                // URL-style keyboard.
                serverInput.setInputType(17);
                serverInput.setText(activity.getPreferences(Context.MODE_PRIVATE).getString("server", ""));
                Spinner spinner = new Spinner(activity);
                String[] platforms = LiveActivity.sourceNames;
                spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, platforms));
                dialogLayout.addView(spinner);
                dialogLayout.addView(serverInput);
                // The listener is attached before the saved platform index (default 0) is applied,
                // so the restored selection reaches it along with serverInput.
                spinner.setOnItemSelectedListener(new ServerPresetListener(serverInput));
                spinner.setSelection(activity.getPreferences(Context.MODE_PRIVATE).getInt("platform", 0));
                EditText keyInput = new EditText(activity);
                keyInput.setHint("Yay\u0131n anahtar\u0131");
                keyInput.setSingleLine();
                // 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD, so the typed
                // key is masked.
                keyInput.setInputType(129);
                String savedKey = activity.getPreferences(Context.MODE_PRIVATE).getString("key", "");
                if (!savedKey.isEmpty()) {
                    // Stored as "iv:ciphertext", both Base64, encrypted with the keystore key
                    try {
                        String[] keyParts = savedKey.split(":");
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Mode 2 is Cipher.DECRYPT_MODE, the GCM tag length is 128 bits and Base64
                        // flag 2 is NO_WRAP. The first part serves as the IV and the second as the
                        // ciphertext.
                        cipher.init(2, LiveActivity.getOrCreateStreamKey(), new GCMParameterSpec(128, Base64.decode(keyParts[0], 2)));
                        savedKey = new String(cipher.doFinal(Base64.decode(keyParts[1], 2)), StandardCharsets.UTF_8);
                    } catch (Exception unused) {
                        // Any failure, such as a value without a colon, a failed tag check or a
                        // missing keystore key, empties the field. It also deletes the stored
                        // value so later dialogs do not try it again.
                        savedKey = "";
                        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("key").apply();
                    }
                } else {
                    savedKey = "";
                }
                keyInput.setText(savedKey);
                dialogLayout.addView(keyInput);
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText("Anahtar\u0131 bu cihazda \u015fifreli hat\u0131rla");
                checkBox.setTextSize(12.0f);
                // Checked only if a stored key still exists. Because this runs after the removal
                // above, an undecryptable key also leaves the box unchecked.
                checkBox.setChecked(activity.getPreferences(Context.MODE_PRIVATE).contains("key"));
                dialogLayout.addView(checkBox);
                dialogLayout.addView(activity.newTextView(12, -5850433, "Kendi RTMP/RTMPS sunucu adresini ve yay\u0131n anahtar\u0131n\u0131 gir. Anahtar varsay\u0131lan olarak kaydedilmez; i\u015faretlersen Android Keystore ile \u015fifrelenir."));
                StringBuilder sb = new StringBuilder("YAYIN ÖNCESİ KONTROL\n");
                ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
                // Capability 12 is NET_CAPABILITY_INTERNET, transport 1 is WIFI and transport 0 is
                // CELLULAR, checked in that order so Wi-Fi wins when both are reported. A missing
                // manager or no active network gives the no-internet line.
                NetworkCapabilities networkCapabilities = connectivityManager == null ? null : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities == null || !networkCapabilities.hasCapability(12)) {
                    sb.append("\u2717 İnternet yok\n");
                } else if (networkCapabilities.hasTransport(1)) {
                    sb.append("\u2713 Wi-Fi\n");
                } else if (networkCapabilities.hasTransport(0)) {
                    // The estimate treats column 3 of the saved quality preset as bits per second.
                    // For 6000000 it is 6000000 × 3600 / 8 / 1e9 = 2.7 GB per hour, printed with
                    // one decimal under Locale.US.
                    sb.append(String.format(Locale.US, "\u26a0 Mobil veri · %s saatte ~%.1f GB harcar\n", LiveActivity.qualityLabels[activity.getSavedQuality()], Float.valueOf(LiveActivity.qualityPresets[activity.getSavedQuality()][3] * 3600.0f / 8.0f / 1.0E9f)));
                } else {
                    sb.append("\u2713 İnternet\n");
                }
                BatteryManager batteryManager = activity.getSystemService(BatteryManager.class);
                // Property 4 is BATTERY_PROPERTY_CAPACITY in percent. A missing manager gives -1,
                // and any negative value skips the battery line.
                int intProperty = batteryManager == null ? -1 : batteryManager.getIntProperty(4);
                if (intProperty >= 0) {
                    // The battery passes at 20 percent or more, or while charging. At 15 percent
                    // unplugged, the warning prefix and the plug-in suffix are chosen.
                    boolean batteryOk = intProperty >= 20 || batteryManager.isCharging();
                    sb.append(BatteryStatusFormatter.format(intProperty, batteryOk ? "\u2713 Pil %" : "\u26a0 Pil %", batteryOk ? "\n" : " \u00b7 \u015farja tak\n"));
                }
                // Thermal status exists from API 29, and MODERATE or any higher level produces the
                // heat warning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sb.append(activity.getSystemService(PowerManager.class).getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE ? "\u26a0 Cihaz s\u0131cak \u00b7 kalite otomatik d\u00fc\u015febilir\n" : "\u2713 Is\u0131 normal\n");
                }
                sb.append(activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? "\u2713 Mikrofon izni\n" : "\u26a0 Mikrofon izni istenecek\n");
                // The notification permission exists only from API 33, so older versions add
                // nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    sb.append("\u26a0 Bildirim izni yok · durdurma bildirimi görünmeyebilir\n");
                }
                // Below API 29 game audio cannot be captured at all. From API 29 on, the hard
                // failure is shown only when a renderer exists, a game is connected and its
                // systemRecord is null; otherwise a general note is added.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    sb.append("\u2717 Oyun sesi için Android 10+ gerekli\n");
                } else {
                    AudioCaptureSession audioCaptureSession = activity.sceneRenderer;
                    if (audioCaptureSession != null && activity.gameConnected && audioCaptureSession.systemRecord == null) {
                        sb.append("\u2717 Oyun sesi yakalanam\u0131yor (Android izin vermedi)\n");
                    } else {
                        sb.append("\u2139 Oyun sesi: baz\u0131 oyunlar payla\u015f\u0131ma izin vermez; 15 sn sessizlikte uyar\u0131l\u0131rs\u0131n\n");
                    }
                }
                // The optimization check is made twice: here for the warning text, and below to
                // decide whether to add a button that runs action 25.
                if (!activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    sb.append("\u26a0 Pil optimizasyonu a\u00e7\u0131k · baz\u0131 cihazlar yay\u0131n\u0131 arka planda kapatabilir\n");
                }
                // trim() drops the trailing newline left by the last appended line.
                dialogLayout.addView(activity.newTextView(12, -1050635, sb.toString().trim()));
                if (!activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    LinearLayout buttonRow = activity.newRow();
                    dialogLayout.addView(buttonRow);
                    activity.addButton(buttonRow, "Pil ayarlar\u0131n\u0131 a\u00e7", new LiveActionTask(activity, 25));
                }
                // The test and start buttons get no listener here. The show listener receives the
                // dialog, the checkbox, both inputs and the spinner once the dialog is shown.
                AlertDialog streamDialog = new AlertDialog.Builder(activity).setTitle("Canl\u0131 yay\u0131n ba\u011flant\u0131s\u0131").setView(dialogLayout).setNegativeButton("\u0130ptal", null).setNeutralButton("Ba\u011flant\u0131y\u0131 test et", null).setPositiveButton("Yay\u0131n\u0131 ba\u015flat", null).create();
                streamDialog.setOnShowListener(new StreamDialogShowListener(streamDialog, checkBox, serverInput, keyInput, spinner, activity));
                streamDialog.show();
            }
                break;
            }
            case 10: {
        StreamSession streamSession2 = activity.streamer;
        // Recording needs an existing streamer and active capture. Otherwise the user is only told
        // to connect the game first.
        if (streamSession2 == null || !activity.captureActive) {
            activity.showToast("\u00d6nce Oyunu ba\u011fla ile ekran yakalamay\u0131 ba\u015flat.");
        } else {
            try {
                if (streamSession2.isRecording()) {
                    activity.streamer.stopRecord();
                    activity.syncMixerState();
                    // Length is measured from lastTickMs, which the start branch sets just before
                    // the recording begins.
                    Telemetry.track(activity, "record_end", "seconds", String.valueOf((SystemClock.elapsedRealtime() - activity.lastTickMs) / 1000), "quality", String.valueOf(activity.quality));
                    activity.saveMp4Button.setText("MP4 kaydet");
                    activity.statusText.setText("MP4 hazır · Kayıtlar menüsünden dışarı kaydet.");
                } else {
                    // Files go to a fixed subfolder of the app-specific Movies directory. mkdirs
                    // does nothing when the folder already exists.
                    File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "CutCutLive");
                    file.mkdirs();
                    activity.lastTickMs = SystemClock.elapsedRealtime();
                    // Names follow Live-yyyyMMdd-HHmmss.mp4, formatted with Locale.US so the
                    // digits are ASCII.
                    activity.tempFile = new File(file, "Live-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".mp4");
                    // The mixer's microphone is switched on before startRecord. If anything in
                    // this block throws, the catch calls syncMixerState and shows only the
                    // exception's simple class name.
                    activity.audioMixer.setMicActive(true);
                    activity.streamer.startRecord(activity.tempFile.toString(), new LiveProgressListener(activity, 3));
                    activity.saveMp4Button.setText("Kaydı durdur");
                }
            }
            catch (Exception e) {
                activity.syncMixerState();
                activity.showToast("Kayıt başlatılamadı: " + e.getClass().getSimpleName());
            }
        }
                break;
            }
            case 11:
        StreamSession streamSession3 = activity.streamer;
        // Orientation can change only while no game is connected and the streamer, if any, is
        // neither streaming nor recording. The current choice is preselected as 1 for portrait and
        // 0 for landscape.
        if (!activity.gameConnected && (streamSession3 == null || !(streamSession3.streaming || streamSession3.isRecording()))) {
            new AlertDialog.Builder(activity).setTitle("Yay\u0131n y\u00f6n\u00fc · st\u00fcdyo yatay kal\u0131r").setSingleChoiceItems(new String[]{"Yatay · 16:9", "Dikey · 9:16"}, activity.portrait ? 1 : 0, new LiveMenuClickListener(3, activity)).show();
        } else {
            activity.showToast("Y\u00f6n de\u011fi\u015ftirmek i\u00e7in yakalamay\u0131 durdur.");
        }
                break;
            case 12: {
            // Opens a picker limited to audio MIME types with request code 102.
            this.activity.pickFiles("audio/*", 102);
                break;
            }
            case 13: {
            AudioMixer audioMixer = this.activity.audioMixer;
            // Synchronized on the mixer so the playing flag and the current index are read and
            // changed together with any other code that locks the same object.
            synchronized (audioMixer) {
                if (audioMixer.playing) {
                    audioMixer.playing = false;
                    audioMixer.notifier.onChanged();
                } else if (audioMixer.currentIndex < 0) {
                    audioMixer.playTrack(0);
                } else {
                    audioMixer.playing = true;
                    audioMixer.notifier.onChanged();
                }
            }
                break;
            }
            case 14: {
            AudioMixer audioMixer2 = this.activity.audioMixer;
            synchronized (audioMixer2) {
                if (!audioMixer2.tracks.isEmpty()) {
                    // Advances with wrap-around and treats no current track as 0. With 3 tracks,
                    // index 2 gives (2 + 1 + 3) % 3 = 0 and index -1 gives 1. An empty list does
                    // nothing, which also avoids a modulo by zero.
                    audioMixer2.playTrack((Math.max(0, audioMixer2.currentIndex) + 1 + audioMixer2.tracks.size()) % audioMixer2.tracks.size());
                }
            }
                break;
            }
            case 15: {
        // The same list is handed to the mode-2 listener, so dialog positions match track indices.
        // Titles are numbered from 1, and the current track gets a play-mark prefix.
        ArrayList<StringPair> tracks = activity.audioMixer.getTracks();
        if (tracks.isEmpty()) {
            activity.showToast("Önce MP3 ekle.");
        } else {
            String[] trackTitles = new String[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) {
                trackTitles[i] = (i == activity.audioMixer.currentIndex ? "▶ " : "") + (i + 1) + " · " + tracks.get(i).value;
            }
            new AlertDialog.Builder(activity).setTitle("Playlist · parça seç").setItems(trackTitles, new LiveDialogClickListener(activity, tracks, 2)).setNegativeButton("Kapat", null).show();
        }
                break;
            }
            case 16: {
            AudioMixer audioMixer3 = activity.audioMixer;
            // Cycles playbackMode through 0, 1, 2 and back to 0. The toast picks the label at that
            // same index before the new mode is saved.
            audioMixer3.playbackMode = (audioMixer3.playbackMode + 1) % 3;
            activity.showToast((new String[]{"Döngü kapalı", "Tek parça döngüsü", "Playlist döngüsü"})[activity.audioMixer.playbackMode]);
            activity.savePreferences();
                break;
            }
            case 17: {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Stüdyo");
        String[] menuItems = new String[7];
        // Seven fixed positions that the mode-4 menu listener receives by index. The first label
        // shows capture as active when either the activity flag is set or a GameService instance
        // exists.
        menuItems[0] = (activity.gameConnected || GameService.instance != null) ? "Oyun yakalamayı durdur" : "Oyun yakalama kapalı";
        menuItems[1] = "MP4 kayıtları";
        menuItems[2] = "Yayın kalitesi: " + LiveActivity.qualityLabels[activity.getSavedQuality()];
        menuItems[3] = "Müzik dinleme: " + (activity.audioMixer.monitorEnabled ? "açık" : "kapalı");
        // Telemetry counts as on when the enabled flag was never stored.
        menuItems[4] = "Kullanım verisi ve hata raporu: " + (activity.getSharedPreferences("telemetry", Context.MODE_PRIVATE).getBoolean("enabled", true) ? "açık" : "kapalı");
        menuItems[5] = "Reklam gizlilik ayarları";
        menuItems[6] = "Hakk\u0131nda";
        builder.setItems(menuItems, new LiveMenuClickListener(4, activity)).show();
                break;
            }
            case 18:
                {
                // Five source types in a fixed order, which the mode-1 menu listener reads by
                // position.
                new AlertDialog.Builder(activity).setTitle("Kaynak ekle").setItems(new String[]{"Oyun / ekran yakalama", "Kamera katmanı", "Logo / resim", "Yazı", "Efekt"}, new LiveMenuClickListener(1, activity)).show();
                break;
            }
            case 19: {
            // Cases 19 and 20 differ only in the step passed to moveSelectedLayer, +1 or -1.
            this.activity.moveSelectedLayer(1);
                break;
            }
            case 20: {
            this.activity.moveSelectedLayer(-1);
                break;
            }
            case 21: {
            OverlayItem selectedLayer = activity.selectedLayerOrNull();
            if (selectedLayer != null) {
                // XOR with true flips visibility, then the scene is rebuilt so the change shows.
                // With no selection nothing happens.
                selectedLayer.visible ^= true;
                activity.rebuildScene();
            }
                break;
            }
            case 22: {
            OverlayItem selectedLayer2 = activity.selectedLayerOrNull();
            if (selectedLayer2 != null) {
                // The edit dialog depends on layer type. Text layers get their own dialog, effect
                // layers get a three-item list handled in mode 3 with the layer, and any other
                // type gets an opacity slider.
                if ("text".equals(selectedLayer2.type)) {
                    activity.showTextLayerDialog(selectedLayer2);
                } else if ("effect".equals(selectedLayer2.type)) {
                    new AlertDialog.Builder(activity).setTitle("Efekti de\u011fi\u015ftir").setItems(new String[]{"Siyah beyaz", "Sepya", "Negatif"}, new LiveDialogClickListener(activity, selectedLayer2, 3)).show();
                } else {
            LinearLayout opacityLayout = activity.newColumn();
            // The slider starts at alpha scaled to 0–100 and rounded, so alpha 0.755 gives 76.
            activity.addSlider(opacityLayout, "Opakl\u0131k", Math.round(selectedLayer2.alpha * 100.0f), new LayerOpacityListener(activity, selectedLayer2));
            new AlertDialog.Builder(activity).setTitle(selectedLayer2.name).setView(opacityLayout).setPositiveButton("Tamam", new LiveMenuClickListener(2, activity)).show();
                }
            }
                break;
            }
            case 23:
                {
                OverlayItem selectedLayer3 = activity.selectedLayerOrNull();
                if (selectedLayer3 != null) {
                    // Removing the layer invalidates the selected index, so it is reset to -1
                    // before rebuilding. With no selection, the same action instead stops game
                    // capture when a game is connected.
                    activity.layers.remove(selectedLayer3);
                    activity.selectedLayer = -1;
                    activity.rebuildScene();
                } else if (activity.gameConnected) {
                    activity.stopGameCapture();
                }
                break;
            }
            case 24:
                {
                this.activity.startCapture("");
                break;
            }
            case 25: {
            try {
                // Opens the system battery-optimization list. If that intent cannot be started,
                // the app's details screen is opened through a package: URI, and instructions are
                // shown afterwards.
                activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (Exception unused2) {
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri));
            }
            activity.showToast("CutCut Live i\u00e7in 'K\u0131s\u0131tlama yok / Optimize etme' se\u00e7. Xiaomi: Otomatik ba\u015flatma'y\u0131 a\u00e7. Samsung: Uyku moduna al\u0131nmayan uygulamalara ekle.");
                break;
            }
            case 26:
                {
                this.activity.statusText.setText("Yay\u0131n sunucusuna ba\u011flan\u0131yor\u2026");
                break;
            }
            case 27: {
            LiveActionTask liveActionTask = new LiveActionTask(activity, 3);
            SharedPreferences sharedPreferences = activity.getSharedPreferences("telemetry", Context.MODE_PRIVATE);
            // The consent dialog appears only until the noticed flag is set. After that, action 3
            // runs straight away.
            if (sharedPreferences.getBoolean("noticed", false)) {
                liveActionTask.run();
            } else {
                // The dialog cannot be cancelled, so a button must be picked. Both buttons get the
                // same preferences and the pending action 3 task, told apart by choice 0 or 1.
                new AlertDialog.Builder(activity).setTitle("Uygulamay\u0131 birlikte iyile\u015ftirelim").setMessage("CutCut Live, hatalar\u0131 h\u0131zl\u0131 bulmak i\u00e7in anonim kullan\u0131m verisi ve \u00e7\u00f6kme raporu g\u00f6nderir: s\u00fcr\u00fcm, cihaz modeli, yay\u0131n ba\u015far\u0131l\u0131 m\u0131, hata t\u00fcr\u00fc.\n\nYay\u0131n anahtar\u0131n, sunucu adresin ve ki\u015fisel bilgilerin asla g\u00f6nderilmez. \u0130stedi\u011fin zaman Ayarlar'dan kapatabilirsin.").setCancelable(false).setPositiveButton("Tamam", new ConsentClickListener(sharedPreferences, activity, liveActionTask, 0)).setNegativeButton("G\u00f6nderme", new ConsentClickListener(sharedPreferences, activity, liveActionTask, 1)).show();
            }
                break;
            }
            case 28:
                {
                StreamSession streamSession4 = activity.streamer;
                // Writes the closed status only if the streamer is missing or not streaming when
                // this runs, so an active stream keeps its text.
                if (streamSession4 == null || !streamSession4.streaming) {
                    activity.statusText.setText("Yay\u0131n ba\u011flant\u0131s\u0131 kapal\u0131.");
                }
                break;
            }
            default:
                {
                // A retryCount of 0 marks the first connection, and any other value a reconnect.
                // The counter is reset to 0 in both cases, and the connected event is tracked only
                // the first time.
                boolean firstConnect = activity.retryCount == 0;
                activity.retryCount = 0;
                if (firstConnect) {
                    Telemetry.track(activity, "stream_connected", "quality", String.valueOf(activity.quality));
                }
                StreamSession streamSession5 = activity.streamer;
                if (streamSession5 != null) {
                    ActivityHolder streamClient = streamSession5.getStreamClient().client;
                    // Sets both retries and maxRetries of the stream client to 6 once a connection
                    // succeeds.
                    streamClient.retries = 6;
                    streamClient.maxRetries = 6;
                }
                activity.statusText.setText(firstConnect ? "\u25cf CANLI · ba\u011flant\u0131 kuruldu" : "\u25cf CANLI · yeniden ba\u011fland\u0131");
                activity.startButton.setText("Yay\u0131n\u0131 durdur");
                // Only on the first connection with an active game capture is a key frame
                // requested and the home screen opened, which moves the studio to the background.
                if (firstConnect && activity.gameConnected && GameService.instance != null) {
                    StreamSession streamSession6 = activity.streamer;
                    if (streamSession6 != null) {
                        streamSession6.requestKeyFrame();
                        activity.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"));
                    }
                }
                break;
                }
        }
    }
}
