package tr.com.qualavik.cutcut.live;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.live.OverlayItem;
import example.Host;

/** The studio as the tests drive it: opened, clicked, its dialogs answered, the game capture connected. */
public final class Studio {
    static ActivityController<LiveActivity> controller;
    /** The capture service connect started last. */
    static ServiceController<GameService> service;

    /** No capture left from an earlier test; the system's parts in place. */
    static void reset() {
        GameService.instance = null;
        GameService.stream = null;
        GameService.captureCallback = null;
        GameService.activityGone = false;
        GameService.cameraLayer = null;
        service = null;
        Host.install();
    }

    /** Opens the studio; the microphone and notifications are allowed. */
    static LiveActivity open() {
        reset();
        LiveActivity a = (controller = Robolectric.buildActivity(LiveActivity.class).setup()).get();
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
        return a;
    }

    /** Closes the studio as Android does and opens it again. */
    static LiveActivity restart() {
        controller.pause().stop().destroy();
        return open();
    }

    /** Closes the studio, then the capture service if it still runs: they stop the stream, the audio and the mixer. */
    static void close() {
        LiveActivity a = controller.pause().stop().destroy().get();
        if (GameService.instance != null) service.destroy();
        if (!a.audioMixer.closed) a.audioMixer.close();
    }

    /** "Oyunu bağla", the system's permission screen allows it, the service starts. */
    static ServiceController<GameService> connect(LiveActivity a) {
        return connect(a, () -> click(a, "Oyunu bağla"), Host.captureGrant());
    }

    /** start asks for the capture, the permission screen returns grant, GameService starts from the studio's Intent. */
    static ServiceController<GameService> connect(LiveActivity a, Runnable start, Intent grant) {
        // The surface a phone's renderer gives the preview once it is drawn.
        a.previewView.setSurfaceTexture(new SurfaceTexture(0));
        start.run();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, grant);
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        service = Robolectric.buildService(GameService.class, svc).create().startCommand(0, 1);
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker threads, idling the main looper, up to 30 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what + " / " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static <T extends View> ArrayList<T> views(View view, Class<T> type) {
        ArrayList<T> into = new ArrayList<>();
        if (type.isInstance(view)) into.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            into.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return into;
    }

    static View find(View view, String text) {
        return find(view, text, false);
    }

    /** The first view showing text, or with it as its hint. */
    static View find(View view, String text, boolean hint) {
        for (TextView v : views(view, TextView.class)) {
            if (text.equals(String.valueOf(hint ? v.getHint() : v.getText()))) return v;
        }
        return null;
    }

    static void click(Activity a, String text) {
        View view = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view);
        view.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog dialogAfter(Activity a, String button) {
        click(a, button);
        return dialog();
    }

    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void menu(Activity a, String button, int item) {
        click(a, button);
        pick(item);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void positive() {
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    static SeekBar slider(View root, String label) {
        return (SeekBar) ((ViewGroup) find(root, label).getParent()).getChildAt(1);
    }

    /** Moves a slider as a user does with the arrow keys, 5 % a press. */
    static void slide(SeekBar bar, int presses) {
        int key = presses < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(presses); i++) bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /** Fingers at x, y pairs given in percent of the view. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i] * v.getWidth() / 100f;
            at[i].y = xy[2 * i + 1] * v.getHeight() / 100f;
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static OverlayItem layer(LiveActivity a, int i) {
        return (OverlayItem) a.layers.get(i);
    }

    static void addText(LiveActivity a, String text, int style) {
        menu(a, "+ Kaynak", 3);
        ViewGroup content = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) content.getChildAt(0)).setText(text);
        assertEquals(8, ((Spinner) content.getChildAt(1)).getCount());
        ((Spinner) content.getChildAt(1)).setSelection(style);
        positive();
    }
}
