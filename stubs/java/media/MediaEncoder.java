// Stand-in for the streaming engine's encoder base: opens no codec itself.
package media;

import android.util.Log;

public abstract class MediaEncoder {
    public final String tag;
    public volatile boolean running;

    protected MediaEncoder(String tag) {
        this.tag = tag;
    }

    /** Takes the encoder's output; a plain encoder has none. */
    public void drain() {
    }

    public void reportError(Exception e) {
        Log.e(tag, "encoder error", e);
    }
}
