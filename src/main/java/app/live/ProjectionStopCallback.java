/*
 * Stops the given GameService when the MediaProjection this callback is registered on reports
 * onStop.
 */
package app.live;

import android.media.projection.MediaProjection;

import tr.com.qualavik.cutcut.live.GameService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final GameService service;
    public ProjectionStopCallback(GameService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        service.stopSelf();
    }
}
