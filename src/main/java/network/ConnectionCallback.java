package network;

import android.net.ConnectivityManager;
import android.net.Network;

import app.stream.TaskRunner;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * The studio's default-network callback. A lost network shows the waiting message (TaskRunner kind
 * 8); a new network replacing a known one while streaming is reported as "ağ değişti", which the
 * stream error path answers with a reconnect.
 */
public final class ConnectionCallback extends ConnectivityManager.NetworkCallback {
    public final Object owner;

    public ConnectionCallback(int kind, Object owner) {
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        LiveActivity activity = (LiveActivity) owner;
        Network previous = activity.activeNetwork;
        activity.activeNetwork = network;
        if (previous != null && !previous.equals(network) && activity.isStreamingNow()) {
            activity.showOnMainThread("ağ değişti");
        }
    }

    @Override
    public final void onLost(Network network) {
        ((LiveActivity) owner).mainHandler.post(new TaskRunner(8, this));
    }
}
