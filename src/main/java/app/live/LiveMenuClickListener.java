/*
 * Handles the app's list menus. The mode says which menu was tapped, the index w picks the entry,
 * and the payload is usually the LiveActivity whose state that entry changes. The menus cover the
 * game capture view, adding layers, orientation, the settings list with its export, quality,
 * telemetry and privacy entries, the quality picker and the effect picker. Some entries open a
 * second dialog whose taps come back here under another mode: the quality entry leads to mode 5
 * and the effect layer entry to mode 6.
 */
package app.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import consent.ConsentForm;
import consent.ConsentRequest;
import consent.FormComponent;
import consent.FormLogger;
import consent.FormRegistry;
import consent.FormResultTask;
import consent.LiveForm;
import consent.RequestParameters;
import support.ActivityHolder;
import support.SceneNotifier;

import tr.com.qualavik.cutcut.live.GameService;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveMenuClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 game view, 1 add layer, 2 save preferences, 3 orientation, 4 settings, 5 quality choice, 6
     * effect choice; any other mode runs the payload as a RemoteNoticeTask.
     */
    public final int mode;
    public final Object payload;
    public LiveMenuClickListener(int mode, Object payload) { this.mode = mode; this.payload = payload; }
    @Override
    public final void onClick(DialogInterface dialog, int w) {
        switch (mode) {
            case 0: {
                LiveActivity a = (LiveActivity) payload;
                if (w == 0) a.toggleFill();
                if (w == 1) {
                    // Recentering sets both center coordinates to the middle, 0.5, before the
                    // transform is recomputed.
                    a.centerY = 0.5f;
                    a.centerX = 0.5f;
                    a.updateTransform();
                }
                if (w == 2) {
                    a.stopGameCapture();
                }
            }
            break;
            case 1: {
                LiveActivity a = (LiveActivity) payload;
                if (w == 0) {
                    a.startCapture("");
                }
                ArrayList<OverlayItem> layers = a.layers;
                // The else belongs to the permission check. Without camera permission, the
                // permission is requested with code 55 and nothing else happens. With it, the
                // layer also needs GameService absent or allowing the camera, and a connected
                // game.
                if (w == 1) if (a.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
                    a.requestPermissions(new String[]{"android.permission.CAMERA"}, 55);
                else if (GameService.instance == null || GameService.instance.canUseCamera()) {
                    if (!a.gameConnected) {
                        a.showToast("Önce Oyunu bağla ile oyun görüntüsünü seç.");
                    } else {
                        OverlayItem cam = null;
                        // Only one camera layer is kept: an existing one is just selected and the
                        // layer list refreshed, without rebuilding the scene.
                        for (OverlayItem l : layers) {
                            if ("camera".equals(l.type)) {
                                cam = l;
                                break;
                            }
                        }
                        if (cam != null) {
                            a.selectedLayer = layers.indexOf(cam);
                            a.rebuildLayerList();
                        } else {
                            cam = new OverlayItem();
                            cam.type = "camera";
                            cam.name = "Kamera";
                            // A new camera layer is 28 wide, at x 68 and y 58, and 20 high in
                            // portrait or 38 in landscape. It is appended, selected and the scene
                            // rebuilt.
                            cam.width = 28f;
                            cam.height = a.portrait ? 20f : 38f;
                            cam.x = 68f;
                            cam.y = 58f;
                            layers.add(cam);
                            a.selectedLayer = layers.size() - 1;
                            a.rebuildScene();
                        }
                    }
                }
                if (w == 2) a.pickFiles("image/*", 101);
                if (w == 3) a.showTextLayerDialog(null);
                // Capped at 12 layers in total. Under the cap, the chosen filter comes back
                // through mode 6, which adds the layer.
                if (w == 4)
                    if (layers.size() >= 12) a.showToast("En fazla 12 katman.");
                    else
                        new AlertDialog.Builder(a).setTitle("Efekt katmanı")
                                .setItems(new String[]{"Siyah beyaz", "Sepya", "Negatif"},
                                        new LiveMenuClickListener(6, a)).show();
            }
            break;
            case 2: {
                ((LiveActivity) payload).savePreferences();
            }
            break;
            case 3: {
                LiveActivity a = (LiveActivity) payload;
                // Item 1 means portrait; 0.5625 is 9/16 and 1.7777778 is 16/9, so the aspect ratio
                // always follows the chosen orientation.
                a.portrait = w == 1;
                a.aspectRatio = a.portrait ? 0.5625f : 1.7777778f;
                a.rebuildScene();
                a.refreshPreview();
                dialog.dismiss();
            }
            break;
            case 4: {
                LiveActivity a = (LiveActivity) payload;
                if (w == 0) a.stopGameCapture();
                if (w == 1) {
                    // Exporting is refused while an MP4 recording is running.
                    if (a.streamer != null && a.streamer.isRecording())
                        a.showToast("Önce MP4 kaydını durdur.");
                    else {
                        java.io.File dir = new java.io.File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "CutCutLive");
                        // listFiles returns null when the folder is missing or unreadable, and
                        // that is treated like an empty folder.
                        java.io.File[] f = dir.listFiles(new Mp4FileFilter());
                        if (f == null || f.length == 0) a.showToast("Henüz kayıt yok.");
                        else {
                            Arrays.sort(f, new NewestFirstComparator());
                            String[] n = new String[f.length];
                            for (int i = 0; i < f.length; i++)
                                n[i] = f[i].getName() + " · " + f[i].length() / 1024 + " KB";
                            new AlertDialog.Builder(a).setTitle("MP4 dosyasını dışarı kaydet")
                                    .setItems(n, new LiveDialogClickListener(a, f, 4)).setNegativeButton("Kapat", null).show();
                        }
                    }
                }
                // The else belongs to the gameConnected check: quality can only be changed while
                // no game capture is connected.
                if (w == 2) if (a.gameConnected) a.showToast("Kaliteyi değiştirmek için önce oyun yakalamayı durdur.");
                else {
                    int[][] presets = LiveActivity.qualityPresets;
                    String[] n = new String[presets.length];
                    for (int i = 0; i < n.length; i++)
                        n[i] = LiveActivity.qualityLabels[i] + "\n" + LiveActivity.qualityHints[i] + " · " + (presets[i][3] / 1000000.0f) + " Mbps";
                    new AlertDialog.Builder(a).setTitle("Yayın kalitesi")
                            .setSingleChoiceItems(n, a.getSavedQuality(), new LiveMenuClickListener(5, a)).setNegativeButton("Kapat", null).show();
                }
                if (w == 3) a.audioMixer.monitorEnabled = !a.audioMixer.monitorEnabled;
                if (w == 4) {
                    // Telemetry counts as on when the flag was never stored, and the toast wording
                    // follows the new state.
                    boolean on = Telemetry.prefs(a).getBoolean("enabled", true);
                    Telemetry.setEnabled(a, !on);
                    a.showToast(!on ? "Anonim kullanım verisi gönderimi açıldı." : "Kullanım verisi gönderimi kapatıldı; bekleyen veriler silindi.");
                }
                // privacy options form of the User Messaging Platform, shown only where it is required
                privacyOptions: {
                    if (w == 5) {
                        // The form is offered only at consent status 3; any other status just
                        // tells the user no extra consent is needed in their region.
                        if (((LiveForm) FormComponent.from(a).formProvider.get()).getConsentStatus() == 3) {
                            NoOpTask listener = new NoOpTask();
                            FormRegistry formManager = (FormRegistry) FormComponent.from(a).registryProvider.get();
                            FormLogger.checkThread();
                            LiveForm consentInfo = (LiveForm) FormComponent.from(a).formProvider.get();
                            if (consentInfo == null) {
                                FormLogger.mainHandler.post(new FormResultTask(listener, 0));
                            } else if (consentInfo.registry.builderRef.get() != null || consentInfo.getConsentStatus() == 2) {
                                if (consentInfo.getConsentStatus() == 2) {
                                    FormLogger.mainHandler.post(new FormResultTask(listener, 2));
                                } else {
                                    ConsentForm form = (ConsentForm) formManager.formRef.get();
                                    // An unloaded form reports code 3. Otherwise the form is shown
                                    // and a RefreshTask is queued on the registry's executor right
                                    // after.
                                    if (form == null) {
                                        FormLogger.mainHandler.post(new FormResultTask(listener, 3));
                                    } else {
                                        form.show(a, listener);
                                        RefreshTask reload = new RefreshTask(3, formManager);
                                        formManager.executor.execute(reload);
                                    }
                                }
                            } else {
                                // With neither, code 1 is reported first, and a background consent
                                // info request may still be started.
                                FormLogger.mainHandler.post(new FormResultTask(listener, 1));
                                if (consentInfo.wasRequested()) {
                                    boolean retrying;
                                    synchronized (consentInfo.retryLock) {
                                        retrying = consentInfo.retrying;
                                    }
                                    // The retry flag is read and then set under the same lock
                                    // object. A request starts only if an update was requested
                                    // before and no retry was already running.
                                    if (!retrying) {
                                        synchronized (consentInfo.retryLock) {
                                            consentInfo.retrying = true;
                                        }
                                        RequestParameters parameters = consentInfo.parameters;
                                        SceneNotifier onSuccess = new SceneNotifier(5, consentInfo);
                                        ActivityHolder onFailure = new ActivityHolder(consentInfo);
                                        FormComponent component = consentInfo.component;
                                        ConsentRequest request = new ConsentRequest(component, a, parameters, onSuccess, onFailure, 0);
                                        component.executor.execute(request);
                                        // Leaving the labeled block skips the warning, which is
                                        // logged only when no retry request was started.
                                        break privacyOptions;
                                    }
                                }
                                boolean updateCalled = consentInfo.wasRequested();
                                boolean retrying;
                                synchronized (consentInfo.retryLock) {
                                    retrying = consentInfo.retrying;
                                }
                                Log.w("UserMessagingPlatform",
                                        "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + updateCalled
                                        + ", retryRequestIsInProgress=" + retrying);
                            }
                        } else {
                            a.showToast("Bölgende ek reklam izni gerekmiyor.");
                        }
                    }
                }
                if (w == 6)
                    new AlertDialog.Builder(a).setTitle("CutCut Live 0.2.8 · Oyun Stüdyosu")
                            .setMessage("CutCut Studio ailesi · ayrı canlı yayın uygulaması.\n\nKatmanlar, RTMP/RTMPS, MP4 kayıt, mikrofon + MP3 playlist ve otomatik müzik kısma.\n\nYayın anahtarı yalnızca sen istersen Android Keystore ile şifreli saklanır. Bağlantı koparsa otomatik yeniden bağlanır; ağ zayıflar veya cihaz ısınırsa kalite otomatik düşer. Dosyaların cihazda kalır. Anonim kullanım verisi ve çökme raporu yalnızca uygulamayı iyileştirmek için gönderilir; Ayarlar'dan kapatılabilir. Açılışta reklam gösterilir (Google AdMob). Gizlilik politikası: https://www.studio.example/live/gizlilik.php Yayın yalnızca sen başlattığında girdiğin sunucuya gönderilir.\n\n" +
                                    "Yayın motoru: RootEncoder 2.6.1 (Jamie Doe), Apache License 2.0. https://code.example/rootencoder\n\nOyun yakalama foreground servisinde sürer. Durdurmak için bildirimi kullan. Android 14+ tek uygulama yakalama; eski Android sürümlerinde tüm ekran yakalama kullanılır. Oyun canlı hareketi için bölünmüş ekran gerekebilir. Bazı oyunlar ses/görüntü yakalamaya izin vermez.")
                            .setPositiveButton("Tamam", null).show();
            }
            break;
            case 5: {
                LiveActivity a = (LiveActivity) payload;
                // The tapped index itself is stored as the quality, so it must line up with
                // qualityPresets and qualityLabels; telemetry gets the same index as a string.
                a.getPreferences(Context.MODE_PRIVATE).edit().putInt("quality", w).apply();
                Telemetry.track(a, "quality", "preset", String.valueOf(w));
                a.showToast(LiveActivity.qualityLabels[w] + " seçildi.");
                // setSingleChoiceItems does not close the dialog on a tap, so it is dismissed here
                // once the choice is saved.
                dialog.dismiss();
            }
            break;
            case 6: {
                LiveActivity a = (LiveActivity) payload;
                OverlayItem e = new OverlayItem();
                e.type = "effect";
                // w indexes the same three filter names as the effect menu, so 2 gives Negatif;
                // the new layer is appended and selected.
                e.effect = w;
                e.name = new String[]{"Siyah beyaz", "Sepya", "Negatif"}[w];
                ArrayList<OverlayItem> layers = a.layers;
                layers.add(e);
                a.selectedLayer = layers.size() - 1;
                a.rebuildScene();
            }
            break;
            default:
                ((RemoteNoticeTask) payload).run();
        }
    }
}
