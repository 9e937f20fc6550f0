package app.live;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Kind 19: the studio's refresh tick; it relabels the playlist and posts itself again one second
 * later on the main handler (onDestroy removes it). Kind 3: the consent form reload after the
 * privacy options form was shown; the consent stand-in has no form to reload.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 19) {
            LiveActivity activity = (LiveActivity) target;
            activity.updatePlaylistLabel();
            activity.mainHandler.postDelayed(this, 1000L);
        }
    }
}
