/*
 * Attaches the stream dialog's button handlers once it is shown. AlertDialog buttons can only be
 * fetched after show, and replacing their listeners stops the default dismiss on click.
 */
package app.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class StreamDialogShowListener implements DialogInterface.OnShowListener {
    public final LiveActivity activity;
    public final AlertDialog dialog;
    public final EditText url, name;
    public final Spinner bitrateSpinner;
    public final CheckBox enable;
    public StreamDialogShowListener(AlertDialog d, CheckBox e, EditText u, EditText n, Spinner preset, LiveActivity activity) {
        this.activity = activity;
        dialog = d;
        url = u;
        name = n;
        bitrateSpinner = preset;
        enable = e;
    }
    @Override
    public final void onShow(DialogInterface d) {
        LiveActivity a = activity;
        // Neutral tests the address in the url field; positive passes the dialog and every input
        // to StartStreamClickListener.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new LiveClickListener(a, url, 1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new StartStreamClickListener(dialog, enable, url, name, bitrateSpinner, a));
    }
}
