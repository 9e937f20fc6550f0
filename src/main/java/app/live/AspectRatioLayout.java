/*
 * Lays every child out in one centered box whose width-to-height ratio is the activity's
 * aspectRatio, read on each layout pass, so a changed ratio takes effect at the next layout.
 */
package app.live;

import android.widget.FrameLayout;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class AspectRatioLayout extends FrameLayout {
    public final LiveActivity activity;

    public AspectRatioLayout(LiveActivity activity, LiveActivity context) {
        super(context);
        this.activity = activity;
    }

    // Centers every child in the largest box with the activity's aspect ratio
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;
        // Example: a 1000x600 area with ratio 1.78 gives 1067, clamped to 1000, then height 562,
        // so children span y 19 to 581.
        int boxWidth = Math.round(height * this.activity.aspectRatio);
        if (boxWidth > width) {
            boxWidth = width;
        }
        int boxHeight = Math.round(boxWidth / this.activity.aspectRatio);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).layout((width - boxWidth) / 2, (height - boxHeight) / 2, (width + boxWidth) / 2, (height + boxHeight) / 2);
        }
    }
}
