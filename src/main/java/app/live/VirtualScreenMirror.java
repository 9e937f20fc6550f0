/*
 * Mirrors the default display into a SurfaceTexture through a MediaProjection virtual display
 * whose longer side is 1280. attach computes the size, wraps the texture in a Surface, and creates
 * the display once or later resizes and repoints it, then reapplies the size after three delays.
 * detach drops pending reapplies and the surface but keeps the display; release also releases the
 * display. landscape only picks the reported orientation, while the size always comes from the
 * real screen.
 */
package app.live;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import app.layout.Orientation;
import app.render.SurfaceRenderer;

/** Ekranı MediaProjection ile sanal bir ekrana yansıtır. */
public final class VirtualScreenMirror extends SurfaceRenderer {
    public final Context context;
    public final MediaProjection projection;
    public final boolean landscape;
    public final int densityDpi;
    /**
     * In this class the handler only carries the delayed applySize calls, so detach can clear it
     * whole.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public VirtualDisplay display;
    public Surface surface;
    public volatile int width = 1280;
    public volatile int height = 720;

    public VirtualScreenMirror(Context context, MediaProjection projection, boolean landscape) {
        this.context = context;
        this.projection = projection;
        this.landscape = landscape;
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public final Orientation getOrientation() {
        return landscape ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    @Override
    public final boolean isReady() {
        return display != null && surface != null;
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        // The given size is ignored; the output size is recomputed from the real display.
        computeSize();
    }

    @Override
    public final void release() {
        detach();
        if (display != null) {
            display.release();
            display = null;
        }
    }

    @Override
    public final void attach(SurfaceTexture texture) {
        this.texture = texture;
        computeSize();
        texture.setDefaultBufferSize(width, height);
        surface = new Surface(texture);
        // The virtual display is created on the first attach only; later attaches reuse it with
        // the new size and surface.
        if (display == null) {
            display = projection.createVirtualDisplay("CutCutGame", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        } else {
            display.resize(width, height, densityDpi);
            display.setSurface(surface);
        }
        // Boyutu birkaç kez gecikmeli olarak yeniden uygula.
        for (int delay : new int[]{300, 900, 2000}) handler.postDelayed(this::applySize, delay);
    }

    @Override
    public final void detach() {
        // Removing every callback cancels pending applySize runs, so none runs after the surface
        // is released.
        handler.removeCallbacksAndMessages(null);
        if (display != null) display.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public final void computeSize() {
        Point size = new Point();
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)
                .getRealSize(size);
        int realWidth = Math.max(2, size.x);
        int realHeight = Math.max(2, size.y);
        // Uzun kenar 1280'e ölçeklenir, kısa kenar çift sayıya yuvarlanır.
        if (realWidth >= realHeight) {
            width = 1280;
            // For a 2340x1080 screen: width 1280, height round(1080*1280/2340) = 591, cleared to
            // the even 590; Math.max keeps at least 2.
            height = Math.max(2, Math.round(realHeight * 1280f / realWidth) & ~1);
        } else {
            height = 1280;
            width = Math.max(2, Math.round(realWidth * 1280f / realHeight) & ~1);
        }
    }

    public final void applySize() {
        SurfaceTexture st = texture;
        // Does nothing if the mirror was detached or released after the call was posted.
        if (display == null || surface == null || st == null) return;
        st.setDefaultBufferSize(width, height);
        // The surface is taken off around the resize and set again afterwards, once the texture
        // buffer already has the new size.
        display.setSurface(null);
        display.resize(width, height, densityDpi);
        display.setSurface(surface);
    }
}
