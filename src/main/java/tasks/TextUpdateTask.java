package tasks;

import support.SceneNotifier;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Kind 2: the consent continuation; first is the shared one-element done array, so the second
 * (a Runnable) runs only once whichever of the 8 s timeout and the consent callbacks comes first.
 * Kind 4: shows the text second as a toast on the activity of the notifier first.
 */
public final class TextUpdateTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TextUpdateTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            boolean[] done = (boolean[]) first;
            synchronized (done) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
            }
            ((Runnable) second).run();
        } else {
            ((LiveActivity) ((SceneNotifier) first).owner).showToast((String) second);
        }
    }
}
