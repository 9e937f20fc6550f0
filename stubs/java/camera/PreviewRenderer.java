// Stand-in for the streaming engine's camera source: plain, no camera device is opened; it keeps
// the facing, size and the texture the camera would draw into.
package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class PreviewRenderer {
    public static final class Camera {
        public boolean opened;
    }

    public final Camera camera = new Camera();
    public int width = 640, height = 480, fps = 30;
    /** 1 back, 2 front. */
    public int cameraFacing = 1;
    public SurfaceTexture surfaceTexture;

    public PreviewRenderer(Context context) {
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts the camera on the texture. */
    public void attach(SurfaceTexture texture) {
        openCamera(texture);
    }

    public void openCamera(SurfaceTexture texture) {
        surfaceTexture = texture;
        texture.setDefaultBufferSize(width, height);
        camera.opened = true;
    }

    public void closeCamera() {
        camera.opened = false;
    }
}
