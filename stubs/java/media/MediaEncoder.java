// Stand-in for the streaming engine's encoder base: plain, no codec is opened.
package media;

import android.util.Log;

public abstract class MediaEncoder {
    public final String tag;
    public volatile boolean running;

    protected MediaEncoder(String tag) {
        this.tag = tag;
    }

    /** Takes the encoder's output; plain: there is none. */
    public void drain() {
    }

    public void reportError(Exception e) {
        Log.e(tag, "encoder error", e);
    }
}
