package app.live;

import android.widget.CompoundButton;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Copies the switch state into the mixer's ducking flag. Nothing else changes.
 */
public final class LiveCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final LiveActivity activity;
    public LiveCheckChangeListener(LiveActivity activity) { this.activity = activity; }
    @Override
    public final void onCheckedChanged(CompoundButton b, boolean c) {
        activity.audioMixer.duckingEnabled = c;
    }
}
