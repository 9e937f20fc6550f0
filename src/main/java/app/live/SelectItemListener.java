package app.live;

import android.view.View;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Selects the overlay at the index captured when the listener was created, refreshes the selection
 * UI, then redraws so the frame follows.
 */
public final class SelectItemListener implements View.OnClickListener {
    public final LiveActivity activity;
    public final int index;

    public SelectItemListener(LiveActivity liveActivity, int i) {
        this.activity = liveActivity;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        LiveActivity liveActivity = this.activity;
        int i = this.index;
        liveActivity.selectedLayer = i;
        liveActivity.rebuildLayerList();
        liveActivity.overlayView.invalidate();
    }
}
