/*
 * Validates the server address from the stream dialog, builds the full publish URL, saves the
 * dialog choices to preferences and starts streaming through the activity. Any exception along the
 * way, including one thrown from the activity calls, lands in a single catch that resyncs the
 * mixer and shows an error toast.
 */
package app.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class StartStreamClickListener implements View.OnClickListener {
    public final LiveActivity activity;
    public final EditText urlField;
    public final EditText keyField;
    public final Spinner platformSpinner;
    public final CheckBox keyCheckBox;
    public final AlertDialog dialog;

    public StartStreamClickListener(final AlertDialog dialog, final CheckBox keyCheckBox, final EditText urlField, final EditText keyField, final Spinner platformSpinner, final LiveActivity activity) {
        this.activity = activity;
        this.urlField = urlField;
        this.keyField = keyField;
        this.platformSpinner = platformSpinner;
        this.keyCheckBox = keyCheckBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        final Spinner platformSpinner = this.platformSpinner;
        final CheckBox keyCheckBox = this.keyCheckBox;
        final LiveActivity activity = this.activity;
        final String serverUrl = this.urlField.getText().toString().trim();
        final String streamKey = this.keyField.getText().toString().trim();
        try {
            final Uri uri = Uri.parse(serverUrl);
            // Only rtmp or rtmps schemes with a host pass; anything else throws to reach the
            // shared error path.
            if (!("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme())) || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
            String keySuffix;
            if (!streamKey.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                String separator;
                if (serverUrl.endsWith("/")) {
                    separator = "";
                }
                else {
                    separator = "/";
                }
                keySuffix = sb.append(separator).append(streamKey).toString();
            }
            else {
                keySuffix = "";
            }
            final String fullUrl = serverUrl + keySuffix;
            final SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
            edit.putString("server", serverUrl);
            edit.putInt("platform", platformSpinner.getSelectedItemPosition());
            edit.apply();
            // The key is kept only when the box is ticked and the key is not empty; otherwise any
            // stored key is removed.
            if (keyCheckBox.isChecked() && !streamKey.isEmpty()) {
                activity.saveStreamKey(streamKey);
            }
            else {
                activity.getPreferences(Context.MODE_PRIVATE).edit().remove("key").apply();
            }
            // The mic and start time are set before the start call; if that call throws, the catch
            // calls syncMixerState.
            activity.audioMixer.setMicActive(true);
            activity.startTimeMs = SystemClock.elapsedRealtime();
            // With no recording streamer the dialog closes first and capture starts with the URL;
            // with an ongoing recording the stream is started on the existing streamer before the
            // dialog closes.
            if (!(activity.streamer != null && activity.streamer.isRecording())) {
                this.dialog.dismiss();
                activity.startCapture(fullUrl);
            }
            else {
                activity.startStream(fullUrl);
                this.dialog.dismiss();
            }
        }
        catch (final Exception ex) {
            activity.syncMixerState();
            activity.showToast("Geçerli RTMP/RTMPS adresi gir (rtmp:// veya rtmps:// ile başlamalı).");
        }
    }
}
