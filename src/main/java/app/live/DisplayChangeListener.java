package app.live;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final LiveActivity activity;

    public DisplayChangeListener(LiveActivity liveActivity) {
        this.activity = liveActivity;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    // Re-measures the default display and rebuilds the mirror when its size changed
    @Override
    public final void onDisplayChanged(int displayId) {
        // Only display 0, the default display, is tracked.
        if (displayId == 0) {
            VirtualScreenMirror virtualScreenMirror = this.activity.sourceInfo;
            if (virtualScreenMirror != null) {
                SurfaceTexture texture = virtualScreenMirror.texture;
                // Needs both an active virtual display and a texture; otherwise the event is
                // ignored.
                if (virtualScreenMirror.display != null && texture != null) {
                    int oldWidth = virtualScreenMirror.width;
                    int oldHeight = virtualScreenMirror.height;
                    virtualScreenMirror.computeSize();
                    // Size is compared before and after measuring, so an event that leaves the
                    // size unchanged triggers no rebuild and no callback.
                    if (oldWidth != virtualScreenMirror.width || oldHeight != virtualScreenMirror.height) {
                        virtualScreenMirror.applySize();
                        this.activity.fitSourceAspect();
                    }
                }
            }
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
