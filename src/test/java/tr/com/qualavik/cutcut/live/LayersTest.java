package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.control.ActivityHolder;
import app.live.AudioCaptureSession;
import app.live.OverlayItem;
import app.live.VirtualScreenMirror;
import app.stream.StreamSession;
import c1.c_2;
import example.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land")
public class LayersTest {
    static ActivityController<LiveActivity> controller;

    static LiveActivity open() {
        Host.install();
        return (controller = Robolectric.buildActivity(LiveActivity.class).setup()).get();
    }

    /** Closes the studio as Android does and opens it again. */
    static LiveActivity restart() {
        controller.pause().stop().destroy();
        return open();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, String text) {
        find(a.getWindow().getDecorView(), text).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void menu(Activity a, String button, int item) {
        click(a, button);
        pick(item);
    }

    static void positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Moves a slider as a user does with the keys (5 % per press). */
    static void slide(SeekBar bar, int presses) {
        int key = presses < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(presses); i++) bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    static SeekBar slider(View root, String label) {
        return (SeekBar) ((ViewGroup) find(root, label).getParent()).getChildAt(1);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The capture is ready: GameService's part (issue 3) is played, ActivityHolder reports it as the app does. */
    static void connect(LiveActivity a, boolean camera) {
        VirtualScreenMirror mirror = new VirtualScreenMirror(a, null, false);
        GameService.stream = new StreamSession(a, mirror, new AudioCaptureSession(null, a.audioMixer), a);
        GameService.instance = Robolectric.setupService(GameService.class);
        GameService.instance.cameraType = camera;
        new ActivityHolder(a).run();
        idle();
    }

    @After
    public void close() {
        closeStudio();
    }

    /** Ends the studio of the test and any capture state it left. */
    static void closeStudio() {
        LiveActivity a = controller.pause().stop().destroy().get();
        if (!a.audioMixer.closed) a.audioMixer.close();
        GameService.instance = null;
        GameService.stream = null;
        GameService.activityGone = false;
    }

    static OverlayItem layer(LiveActivity a, int i) {
        return (OverlayItem) a.layers.get(i);
    }

    static void addText(LiveActivity a, String text, int style) {
        menu(a, "+ Kaynak", 3);
        ViewGroup content = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) content.getChildAt(0)).setText(text);
        Spinner styles = (Spinner) content.getChildAt(1);
        assertEquals(8, styles.getCount());
        styles.setSelection(style);
        positive();
    }

    static void finishBackground(LiveActivity a) throws Exception {
        a.backgroundExecutor.submit(() -> { }).get();
        idle();
    }

    static void pickImage(LiveActivity a, File file) throws Exception {
        menu(a, "+ Kaynak", 2);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals("image/*", request.intent.getType());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finishBackground(a);
    }

    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i] * v.getWidth() / 100f;
            at[i].y = xy[2 * i + 1] * v.getHeight() / 100f;
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void textLayerTakesOneOfEightStylesIgnoresBlankTextAndKeeps150Characters() {
        LiveActivity a = open();
        addText(a, "   ", 0);
        assertEquals(0, a.layers.size());
        addText(a, "çok uzun yazı ".repeat(20), 7);
        OverlayItem text = layer(a, 0);
        assertEquals("text", text.type);
        assertEquals(150, text.text.length());
        assertEquals(7, text.effect);
        assertEquals(0, a.selectedLayer);
        assertTrue(text.bitmap.getWidth() > 0 && text.y + text.height <= 100);
    }

    @Test
    public void imageLayerIsCopiedDecodedGivenOpacityAndBackAfterRestart() throws Exception {
        LiveActivity a = open();
        File png = new File(a.getCacheDir(), "logo.png");
        Bitmap logo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF5964);
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickImage(a, png);
        OverlayItem image = layer(a, 0);
        assertEquals("image", image.type);
        assertEquals(400, image.bitmap.getWidth());
        assertEquals(0xFFFF5964, image.bitmap.getPixel(10, 10));
        assertTrue(image.path.startsWith(new File(a.getFilesDir(), "layers").getPath()));
        assertEquals(image.width * a.aspectRatio / 2, image.height, 0.01f);

        click(a, "Düzenle");
        slide(slider(shadowOf(dialog()).getView(), "Opaklık"), -6);
        positive();
        assertEquals(0.7f, image.alpha, 0.001f);

        a = restart();
        image = layer(a, 0);
        assertEquals(0.7f, image.alpha, 0.001f);
        assertEquals(400, image.bitmap.getWidth());
    }

    @Test
    public void imageTooLargeOrUnreadableIsRefused() throws Exception {
        LiveActivity a = open();
        File big = new File(a.getCacheDir(), "big.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(12 * 1024 * 1024 + 1);
        }
        pickImage(a, big);
        assertEquals("Görsel eklenemedi.", toast());
        File junk = new File(a.getCacheDir(), "junk.png");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("no image".getBytes());
        }
        ShadowToast.reset();
        pickImage(a, junk);
        assertEquals("Görsel eklenemedi.", toast());
        assertEquals(0, a.layers.size());
        assertEquals(0, new File(a.getFilesDir(), "layers").list().length);
    }

    @Test
    public void cameraLayerAsksPermissionNeedsCaptureAndIsAddedOnce() {
        LiveActivity a = open();
        menu(a, "+ Kaynak", 1);
        assertEquals(55, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA);
        menu(a, "+ Kaynak", 1);
        assertEquals("Önce Oyunu bağla ile oyun görüntüsünü seç.", toast());
        assertEquals(0, a.layers.size());

        connect(a, true);
        menu(a, "+ Kaynak", 1);
        menu(a, "+ Kaynak", 1);
        assertEquals(1, a.layers.size());
        assertEquals("camera", layer(a, 0).type);
        assertEquals(0, a.selectedLayer);
        assertTrue(layer(a, 0).source instanceof c_2);
        assertTrue(a.streamSession.camera.opened);
    }

    @Test
    public void effectLayersOfThreeKindsAndTheTwelveLayerCap() throws Exception {
        LiveActivity a = open();
        for (int i = 0; i < 12; i++) {
            menu(a, "+ Kaynak", 4);
            pick(i % 3);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("effect", layer(a, i).type);
            assertEquals(i, layer(a, i).effect);
            assertEquals(new String[]{"Siyah beyaz", "Sepya", "Negatif"}[i], layer(a, i).name);
        }
        assertEquals(12, a.layers.size());
        menu(a, "+ Kaynak", 4);
        assertEquals("En fazla 12 katman.", toast());
        ShadowToast.reset();
        menu(a, "+ Kaynak", 3);
        assertEquals("En fazla 12 katman.", toast());
        assertEquals(12, a.layers.size());
    }

    @Test
    public void layersAreSelectedByListAndTouchDraggedAndScaledByButtonsAndPinch() {
        LiveActivity a = open();
        addText(a, "Bir", 0);
        addText(a, "İki ve biraz daha", 1);
        View view = a.overlayView;
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        a.layerList.getChildAt(1).performClick();
        assertEquals(0, a.selectedLayer);
        OverlayItem one = layer(a, 0), two = layer(a, 1);
        float x = one.x + one.width / 2, y = one.y + one.height / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(1, a.selectedLayer);
        float twoX = two.x, twoY = two.y;
        touch(view, MotionEvent.ACTION_MOVE, x - 10, y - 40);
        touch(view, MotionEvent.ACTION_UP, x - 10, y - 40);
        assertEquals(twoX - 10, two.x, 0.1f);
        assertEquals(twoY - 40, two.y, 0.1f);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(0, a.selectedLayer);
        touch(view, MotionEvent.ACTION_UP, x, y);

        float width = one.width;
        click(a, "+");
        assertEquals(width * 1.1f, one.width, 0.01f);
        assertEquals(x, one.x + one.width / 2, 0.01f);
        click(a, "−");
        assertEquals(width * 0.99f, one.width, 0.01f);
        width = one.width;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 10, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y, x + 15, y);
        assertEquals(width * 1.5f, one.width, 0.01f);
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(-1, a.selectedLayer);
    }

    @Test
    public void layersMoveHideEditAndDeleteAndKeepTheirOrderAfterRestart() {
        LiveActivity a = open();
        addText(a, "Alt", 0);
        menu(a, "+ Kaynak", 4);
        pick(0);
        addText(a, "Üst", 2);
        click(a, "Yukarı");
        assertEquals(2, a.selectedLayer);
        click(a, "Aşağı");
        click(a, "Aşağı");
        assertEquals(0, a.selectedLayer);
        assertEquals("Üst", layer(a, 0).name);
        click(a, "Aşağı");
        assertEquals("Üst", layer(a, 0).name);

        click(a, "Göz");
        assertFalse(layer(a, 0).visible);
        click(a, "Düzenle");
        ViewGroup content = (ViewGroup) shadowOf(dialog()).getView();
        assertEquals("Üst", ((EditText) content.getChildAt(0)).getText().toString());
        ((EditText) content.getChildAt(0)).setText("Yeni");
        ((Spinner) content.getChildAt(1)).setSelection(5);
        positive();
        assertEquals("Yeni", layer(a, 0).text);
        assertEquals(5, layer(a, 0).effect);

        a.layerList.getChildAt(0).performClick();
        click(a, "Düzenle");
        pick(2);
        assertEquals("Negatif", layer(a, 2).name);
        assertEquals(2, layer(a, 2).effect);
        a.layerList.getChildAt(1).performClick();
        click(a, "Sil");
        assertEquals(2, a.layers.size());
        assertEquals(-1, a.selectedLayer);

        a = restart();
        assertEquals(2, a.layers.size());
        assertEquals("Yeni", layer(a, 0).text);
        assertFalse(layer(a, 0).visible);
        assertEquals("Negatif", layer(a, 1).name);
    }
}
