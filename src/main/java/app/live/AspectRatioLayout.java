package app.live;

import android.widget.FrameLayout;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class AspectRatioLayout extends FrameLayout {
    public final LiveActivity activity;

    /**
     * The first argument supplies aspectRatio; the second is the view's context.
     */
    public AspectRatioLayout(LiveActivity liveActivity, LiveActivity liveActivity2) {
        super(liveActivity2);
        this.activity = liveActivity;
    }

    // Centers every child in the largest box with the activity's aspect ratio
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: height 1000, width 1080 and ratio 1.778 give 1778, which exceeds 1080, so the
        // box is 1080x608 with its top at 196.
        int i = b - t;
        int i2 = r - l;
        int round = Math.round(i * this.activity.aspectRatio);
        if (round > i2) {
            round = i2;
        }
        int round2 = Math.round(round / this.activity.aspectRatio);
        for (int i3 = 0; i3 < getChildCount(); i3++) {
            getChildAt(i3).layout((i2 - round) / 2, (i - round2) / 2, (i2 + round) / 2, (i + round2) / 2);
        }
    }
}
