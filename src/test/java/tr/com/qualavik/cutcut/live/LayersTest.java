/*
 * Robolectric tests of LiveActivity's layer editor: adding text, image, camera and effect layers,
 * the twelve-layer cap, selecting layers from the list and by touch, moving and scaling,
 * reordering, hiding, editing, deleting, and the saved layers coming back after restart. Native
 * graphics mode is on so image layers decode real pixels. pickImage acts out the system picker's
 * result and waits for the copy and decode before the test looks at the layers. tearDown calls
 * close after every test.
 */
package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import java.io.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.live.OverlayItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land")
public class LayersTest {
    @After
    public void tearDown() {
        close();
    }

    /**
     * Menu item 2 opens the picker with request code 101. After the file Uri is returned, a no-op
     * on the background executor and an idle pass let the file work and the main-thread update
     * finish, assuming the executor runs tasks in order.
     */
    static void pickImage(LiveActivity a, File file) throws Exception {
        menu(a, "+ Kaynak", 2);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        a.backgroundExecutor.submit(() -> { }).get();
        idle();
    }

    @Test
    public void textLayerTakesOneOfEightStylesIgnoresBlankTextAndKeeps150Characters() {
        LiveActivity a = open();
        // Whitespace-only text adds no layer.
        addText(a, "   ", 0);
        assertEquals(0, a.layers.size());
        // 20 copies of a 14-character phrase is 280 characters, cut to 150; style 7 is the last of
        // the eight (0 to 7).
        addText(a, "çok uzun yazı ".repeat(20), 7);
        OverlayItem text = layer(a, 0);
        assertEquals("text", text.type);
        assertEquals(150, text.text.length());
        assertEquals(7, text.effect);
        // The cut-down layer still ends within 100 on the vertical axis.
        assertTrue(text.y + text.height <= 100);
    }

    @Test
    public void imageLayerIsCopiedDecodedGivenOpacityAndBackAfterRestart() throws Exception {
        LiveActivity a = open();
        File png = new File(a.getCacheDir(), "logo.png");
        // A 2:1 bitmap in one colour, so any pixel can be checked after decoding.
        Bitmap logo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF5964);
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickImage(a, png);
        OverlayItem image = layer(a, 0);
        assertEquals("image", image.type);
        assertEquals(0xFFFF5964, image.bitmap.getPixel(10, 10));
        // The picked file is copied under files/layers, so the layer no longer depends on the
        // cache copy.
        assertTrue(image.path.startsWith(new File(a.getFilesDir(), "layers").getPath()));
        // For the 2:1 image the height is width × aspectRatio / 2, keeping the picture's
        // proportions on screen.
        assertEquals(image.width * a.aspectRatio / 2, image.height, 0.01f);

        click(a, "Düzenle");
        // Six steps down on the opacity slider lands at 0.7; the value is saved, since restart
        // brings it back along with the full 400-pixel-wide bitmap.
        slide(slider(shadowOf(dialog()).getView(), "Opaklık"), -6);
        positive();
        assertEquals(0.7f, image.alpha, 0.001f);
        image = layer(restart(), 0);
        assertEquals(0.7f, image.alpha, 0.001f);
        assertEquals(400, image.bitmap.getWidth());
    }

    @Test
    public void imageTooLargeOrUnreadableIsRefused() throws Exception {
        LiveActivity a = open();
        File big = new File(a.getCacheDir(), "big.png"), junk = new File(a.getCacheDir(), "junk.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over 12 MiB; the junk file is not an image at all. Both are refused with
            // the same toast.
            file.setLength(12 * 1024 * 1024 + 1);
        }
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("no image".getBytes());
        }
        for (File file : new File[]{big, junk}) {
            pickImage(a, file);
            assertEquals("Görsel eklenemedi.", toast());
        }
        assertEquals(0, a.layers.size());
        // A refused image leaves no layer and no copy behind in files/layers.
        assertEquals(0, new File(a.getFilesDir(), "layers").list().length);
    }

    @Test
    public void cameraLayerAsksPermissionNeedsCaptureAndIsAddedOnce() {
        LiveActivity a = open();
        menu(a, "+ Kaynak", 1);
        // Without the camera permission the app asks for it with request code 55; once granted, it
        // still refuses until the game is connected.
        assertEquals(55, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(android.Manifest.permission.CAMERA);
        menu(a, "+ Kaynak", 1);
        assertEquals("Önce Oyunu bağla ile oyun görüntüsünü seç.", toast());
        assertEquals(0, a.layers.size());

        connect(a);
        // Picking the camera twice adds only one layer, which is then selected and has the camera
        // open.
        menu(a, "+ Kaynak", 1);
        menu(a, "+ Kaynak", 1);
        assertEquals(1, a.layers.size());
        assertEquals("camera", layer(a, 0).type);
        assertEquals(0, a.selectedLayer);
        assertTrue(a.streamSession.camera.opened);
    }

    @Test
    public void effectLayersOfThreeKindsAndTheTwelveLayerCap() throws Exception {
        LiveActivity a = open();
        // Twelve effect layers cycle through the three kinds, so layers 0, 1 and 2 take effects 0,
        // 1 and 2 and their names.
        for (int i = 0; i < 12; i++) {
            menu(a, "+ Kaynak", 4);
            pick(i % 3);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("effect", layer(a, i).type);
            assertEquals(i, layer(a, i).effect);
            assertEquals(new String[]{"Siyah beyaz", "Sepya", "Negatif"}[i], layer(a, i).name);
        }
        // At 12 layers, menu items 4 and 3 and the image picker all stop with the same toast, and
        // the count stays 12.
        menu(a, "+ Kaynak", 4);
        assertEquals("En fazla 12 katman.", toast());
        menu(a, "+ Kaynak", 3);
        assertEquals("En fazla 12 katman.", toast());
        pickImage(a, new File(a.getCacheDir(), "logo.png"));
        assertEquals("En fazla 12 katman.", toast());
        assertEquals(12, a.layers.size());
    }

    @Test
    public void layersAreSelectedByListAndTouchDraggedAndScaledByButtonsAndPinch() {
        LiveActivity a = open();
        addText(a, "Bir", 0);
        addText(a, "İki ve biraz daha", 1);
        View view = a.overlayView;
        // The list shows the top layer first, so its second row is layer 0.
        a.layerList.getChildAt(1).performClick();
        assertEquals(0, a.selectedLayer);
        OverlayItem one = layer(a, 0), two = layer(a, 1);
        float x = one.x + one.width / 2, y = one.y + one.height / 2, twoX = two.x, twoY = two.y;
        // At the centre of layer 0 the later layer 1 lies on top, so touching there selects layer
        // 1, and the drag moves it by (−10, −40).
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(1, a.selectedLayer);
        touch(view, MotionEvent.ACTION_MOVE, x - 10, y - 40);
        touch(view, MotionEvent.ACTION_UP, x - 10, y - 40);
        assertEquals(twoX - 10, two.x, 0.1f);
        assertEquals(twoY - 40, two.y, 0.1f);
        // Layer 1 has moved away, so the same point now selects layer 0.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(0, a.selectedLayer);

        float width = one.width;
        // "+" grows the width by 1.1 around the layer's centre; "−" then shrinks it by 0.9, giving
        // 0.99 of the start.
        click(a, "+");
        assertEquals(width * 1.1f, one.width, 0.01f);
        assertEquals(x, one.x + one.width / 2, 0.01f);
        click(a, "−");
        assertEquals(width * 0.99f, one.width, 0.01f);
        width = one.width;
        // A touch on empty space at (1, 1) clears the selection.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(-1, a.selectedLayer);
        // A second finger at (11, 1) starts a pinch 10 apart and selects layer 0; moving it to
        // (16, 1) makes the gap 15, so the width grows 15 / 10 = 1.5×.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 1, 11, 1);
        assertEquals(0, a.selectedLayer);
        touch(view, MotionEvent.ACTION_MOVE, 1, 1, 16, 1);
        assertEquals(width * 1.5f, one.width, 0.01f);
    }

    @Test
    public void layersMoveHideEditAndDeleteAndKeepTheirOrderAfterRestart() {
        LiveActivity a = open();
        addText(a, "Alt", 0);
        menu(a, "+ Kaynak", 4);
        pick(0);
        // Layers are now Alt, Siyah beyaz, Üst, with Üst (index 2) selected; "Yukarı" on the top
        // layer leaves it at 2.
        addText(a, "Üst", 2);
        click(a, "Yukarı");
        assertEquals(2, a.selectedLayer);
        click(a, "Aşağı");
        click(a, "Aşağı");
        // The first two moves bring Üst from index 2 to 0, and the third stays at 0 at the bottom.
        click(a, "Aşağı");
        assertEquals(0, a.selectedLayer);
        assertEquals("Üst", layer(a, 0).name);

        click(a, "Göz");
        assertFalse(layer(a, 0).visible);
        click(a, "Düzenle");
        // A text layer's edit dialog holds the text field first and the style spinner second.
        ViewGroup content = (ViewGroup) shadowOf(dialog()).getView();
        assertEquals("Üst", ((EditText) content.getChildAt(0)).getText().toString());
        ((EditText) content.getChildAt(0)).setText("Yeni");
        ((Spinner) content.getChildAt(1)).setSelection(5);
        positive();
        assertEquals("Yeni", layer(a, 0).text);
        assertEquals(5, layer(a, 0).effect);

        // With three layers the first list row is the top layer, index 2, the effect; its edit
        // dialog is a choice, and picking 2 turns it into Negatif.
        a.layerList.getChildAt(0).performClick();
        click(a, "Düzenle");
        pick(2);
        assertEquals("Negatif", layer(a, 2).name);
        assertEquals(2, layer(a, 2).effect);
        // The second row is index 1, "Alt"; deleting it clears the selection.
        a.layerList.getChildAt(1).performClick();
        click(a, "Sil");
        assertEquals(-1, a.selectedLayer);

        // After restart the two remaining layers come back in order, with the edited text, the
        // hidden flag and the changed effect.
        a = restart();
        assertEquals(2, a.layers.size());
        assertEquals("Yeni", layer(a, 0).text);
        assertFalse(layer(a, 0).visible);
        assertEquals("Negatif", layer(a, 1).name);
    }
}
