package app.live;

import android.view.View;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Click handler that selects the layer at its fixed index, rebuilds the layer list and redraws the
 * overlay frame.
 */
public final class SelectItemListener implements View.OnClickListener {
    public final LiveActivity activity;
    public final int index;

    public SelectItemListener(LiveActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        activity.selectedLayer = i;
        activity.rebuildLayerList();
        // Invalidation makes OverlayView draw the frame around the new selection.
        activity.overlayView.invalidate();
    }
}
