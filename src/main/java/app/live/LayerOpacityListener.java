/*
 * Turns a 0–100 slider value into one overlay layer's opacity, passes it to the layer's render
 * source when there is one, and redraws the overlay view.
 */
package app.live;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LayerOpacityListener implements PercentListener {
    public final LiveActivity activity;
    public final OverlayItem item;

    public LayerOpacityListener(LiveActivity activity, OverlayItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onProgress(int p) {
        LiveActivity a = activity;
        // For example, 40 becomes 0.4.
        item.alpha = p / 100f;
        if (item.source != null) {
            // hidden layers keep their alpha but render fully transparent
            item.source.alpha = item.visible ? item.alpha : 0f;
        }
        a.overlayView.invalidate();
    }
}
