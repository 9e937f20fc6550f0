package app.live;

import android.view.View;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Forwards every click to showSourceMenu; the clicked view is ignored.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final LiveActivity activity;

    public ActionClickListener(LiveActivity liveActivity) {
        this.activity = liveActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showSourceMenu();
    }
}
