// Stand-in for the streaming engine's stream client holder: the RTMP client and its reconnect.
package app.stream;

import android.util.Log;

import app.live.action.ActivityHolder;

public final class StreamClient {
    public final ActivityHolder client;

    public StreamClient(ActivityHolder client) {
        this.client = client;
    }

    /** Reconnects after delayMs if retries remain (using one); false when none remain. */
    public boolean retry(long delayMs, String reason) {
        if (client.retries <= 0) {
            return false;
        }
        client.retries--;
        Log.i("RtmpClient", "reconnect in " + delayMs + " ms: " + reason);
        client.reconnect(delayMs);
        return true;
    }
}
