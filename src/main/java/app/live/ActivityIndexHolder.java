package app.live;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Pairs the activity with an index. Both are fixed at construction.
 */
public final class ActivityIndexHolder {
    public final LiveActivity activity;
    public final int index;

    public ActivityIndexHolder(LiveActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }
}
