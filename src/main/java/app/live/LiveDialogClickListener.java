/*
 * Click handler for several dialogs. The action number picks what a tapped item or button does,
 * and the data object carries that dialog's own input, cast to the type the action expects.
 * Actions cover sharing an error report, the scene menu, playlist entry actions, switching an
 * effect layer's filter, exporting a recording, saving a named scene and installing an update.
 * Every action but the update casts the activity to LiveActivity; the update works with any
 * Activity.
 */
package app.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick; any value above 5 falls through to the update download.
     */
    public final int action;
    public final Activity activity;
    public final Object data;

    public LiveDialogClickListener(Activity activity, Object data, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: { // share the error report
                LiveActivity a = (LiveActivity) activity;
                a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "CutCut Live hata raporu")
                        .putExtra(Intent.EXTRA_TEXT, (String) data), "Hata raporu"));
            }
            break;
            // Items run as: break toggle at 0, save at 1, one entry per saved scene from 2 on,
            // then the delete entry. With three scenes, which 2 to 4 open scenes 0 to 2 and which
            // 5 opens the delete dialog.
            case 1: { // scene menu: break toggle, save, saved scenes, last entry
                LiveActivity a = (LiveActivity) activity;
                JSONArray scenes = (JSONArray) data;
                try {
                    if (which == 0) {
                        // Ending a break restores the scene backed up for it, if any, and always
                        // clears the backup.
                        if (a.hidden) {
                            try {
                                if (a.sceneBackup != null) {
                                    a.applyScene(a.sceneBackup.getJSONObject(0));
                                }
                            } catch (Exception ignored) {
                            }
                            a.sceneBackup = null;
                            // hidden is still true here, so only a missing music player skips the
                            // volume restore.
                            if (a.hidden && a.sceneRenderer != null) {
                                a.sceneRenderer.gain = a.savedAlpha;
                            }
                            // Cleared before updateTransform so the controls show the break as
                            // over.
                            a.hidden = false;
                            a.updateTransform();
                            a.statusText.setText("Aradan dönüldü · oyun yayında");
                        } else {
                            a.addHintLayer();
                        }
                    } else if (which == 1) {
                        a.showSaveSceneDialog();
                    } else if (which - 2 < scenes.length()) {
                        a.applyScene(scenes.getJSONObject(which - 2));
                        a.showToast(scenes.getJSONObject(which - 2).optString("name") + " sahnesi açıldı.");
                    } else {
                        a.showDeleteSceneDialog();
                    }
                } catch (Exception e) {
                    // A malformed saved scene lands here; errors while restoring the break backup
                    // are swallowed above instead.
                    a.showToast("Sahne açılamadı.");
                }
            }
            break;
            case 2: { // actions for a playlist entry
                LiveActivity a = (LiveActivity) activity;
                ArrayList<StringPair> list = (ArrayList<StringPair>) data;
                // which indexes the list that built this dialog, and ItemActionListener gets the
                // same index so the second menu acts on that entry.
                new AlertDialog.Builder(a).setTitle(list.get(which).value)
                        .setItems(new String[]{"Oynat", "Listede yukarı", "Listede aşağı", "Listeden çıkar"},
                                new ItemActionListener(a, which)).show();
            }
            break;
            case 3: { // change the effect of an effect layer
                LiveActivity a = (LiveActivity) activity;
                OverlayItem item = (OverlayItem) data;
                // The filter index and name come from the same position, so 1 gives Sepya.
                item.effect = which;
                item.name = new String[]{"Siyah beyaz", "Sepya", "Negatif"}[which];
                a.rebuildScene();
            }
            break;
            case 4: { // export a recording through the document picker
                LiveActivity a = (LiveActivity) activity;
                File[] files = (File[]) data;
                // The chosen file is kept on the activity because the document picker answers
                // later, in the result for request code 103.
                a.pendingFile = files[which];
                a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, files[which].getName()), 103);
            }
            break;
            case 5: { // save the current scene under the entered name
                LiveActivity a = (LiveActivity) activity;
                String nm = ((EditText) data).getText().toString().trim();
                if (nm.isEmpty()) {
                    // An empty name gets a numbered default; with four saved scenes it becomes
                    // Sahne 5.
                    nm = "Sahne " + (a.loadScenes().length() + 1);
                }
                try {
                    JSONArray old = a.loadScenes();
                    JSONArray arr = new JSONArray();
                    // Copies every scene except one with the same name, so saving under an
                    // existing name replaces that scene instead of adding a duplicate.
                    for (int i = 0; i < old.length(); i++) {
                        if (!nm.equals(old.getJSONObject(i).optString("name"))) arr.put(old.get(i));
                    }
                    // The limit is checked after that removal. With 12 scenes saved, replacing one
                    // still succeeds, while a new name is refused.
                    if (arr.length() >= 12) a.showToast("En fazla 12 sahne.");
                    else {
                        arr.put(a.sceneToJson(nm));
                        // All scenes are stored as one JSON string under the key scenes in this
                        // activity's private preferences.
                        a.getPreferences(Context.MODE_PRIVATE).edit().putString("scenes", arr.toString()).apply();
                        a.showToast(nm + " kaydedildi.");
                    }
                } catch (Exception e) {
                    a.showToast("Sahne kaydedilemedi.");
                }
            }
            break;
            default: // download and install an update
                // Without permission to install packages, the user is sent to this app's
                // unknown-sources setting and nothing is downloaded; pressing update again
                // retries.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(activity, "CutCut Live için 'Bu kaynaktan izin ver'i aç, sonra tekrar Güncelle'ye bas.", Toast.LENGTH_LONG).show();
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                // A non-cancelable wait dialog is shown first and handed to the worker along with
                // the update JSON.
                android.app.AlertDialog pd = new android.app.AlertDialog.Builder(activity)
                        .setTitle("Güncelleme indiriliyor").setMessage("Lütfen bekle…").setCancelable(false).show();
                new Thread(new ActivityTask(activity, (JSONObject) data, pd, 6), "CutCutUpdate").start();
        }
    }
}
