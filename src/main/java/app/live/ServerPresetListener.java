package app.live;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Reacts to a server preset choice by filling the URL field from LiveActivity.sourceUrls at that
 * position, or by showing the field for manual entry when the preset URL is empty.
 */
public final class ServerPresetListener implements AdapterView.OnItemSelectedListener {
    public final EditText urlInput;

    public ServerPresetListener(EditText editText) {
        this.urlInput = editText;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        EditText editText = this.urlInput;
        // Presets with a fixed URL hide the field; custom ones show it
        boolean isEmpty = LiveActivity.sourceUrls[position].isEmpty();
        editText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (!isEmpty) {
            editText.setText(LiveActivity.sourceUrls[position]);
        } else if (LiveActivity.allowedUrls.contains(editText.getText().toString())) {
            editText.setText("");
        }
        // Position 4 gets its own hint text.
        editText.setHint(position == 4 ? "TikTok LIVE Studio'daki sunucu URL'si" : "rtmps://ornek.sunucu.com/live");
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
