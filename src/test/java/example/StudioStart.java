package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * The start: plays the host for LiveActivity on a landscape phone screen, prints the texts on
 * screen and writes a screenshot of the window to target/studio.png. Run it with
 * mvn -q test -Dtest=StudioStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
public class StudioStart {

    @Test
    public void start() throws Exception {
        Host.install();
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // A phone's first draw gives the preview its surface and tells the preview's listener.
        SurfaceTexture surface = new SurfaceTexture(0);
        activity.previewView.setSurfaceTexture(surface);
        activity.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
                activity.previewView.getWidth(), activity.previewView.getHeight());
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        print(window);
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target/studio.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/studio.png");
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
