package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.live.AudioCaptureSession;
import camera.PreviewRenderer;

import app.stub.RtmpTestServer;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * JUnit runs this after each test, even a failed one.
     */
    @After
    public void tearDown() {
        close();
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void connectTakesTheGameOver() {
        LiveActivity a = open();
        connect(a);
        assertEquals("Oyun yakalama hazır · yayına başla veya MP4 kaydet", a.statusText.getText().toString());
        // the mirror measured the 2673 × 1233 screen: its display is 1280 × 590, and framing follows it
        Point size = new Point();
        a.sourceInfo.display.getDisplay().getRealSize(size);
        // 1280 × 590 keeps the screen's shape: 1233 × 1280 / 2673 ≈ 590.4.
        assertEquals(new Point(1280, 590), size);
        assertEquals(1280, a.sourceWidth);
        assertEquals(590, a.sourceHeight);
        assertTrue(a.gameConnected);
        assertFalse(a.starting);
        // The activity does not build its own streamer; it uses the one GameService holds, wired
        // to the mirror display and the scene renderer.
        assertSame(GameService.stream, a.streamer);
        assertSame(a.streamer.videoSource, a.sourceInfo);
        assertSame(a.streamer.audioCapture, a.sceneRenderer);
        assertNotNull(a.displayListener);
        assertEquals(1f, a.previewView.getAlpha(), 0f);
        assertNotNull(a.streamer.renderView.previewSurface);
        assertNotNull(find(a.layerList, "▧  OYUN · dokun: sığdır / kaldır"));
    }

    @Test
    public void pendingAddressStreamsOnceTheCaptureIsReady() throws Exception {
        // Port 0 lets the server pick a free port, which the address below reads back with
        // getPort.
        try (RtmpTestServer server = RtmpTestServer.start(0)) {
            LiveActivity a = open();
            // The runnable runs before the grant arrives: the user fills in the address and key
            // while capture is still starting, and publishing has to wait until connect completes.
            ServiceController<GameService> service = connect(a, () -> {
                click(a, "● YAYINA BAŞLA");
                View form = dialog().getWindow().getDecorView();
                ((EditText) find(form, "rtmps://ornek.sunucu.com/live", true))
                        .setText("rtmp://127.0.0.1:" + server.getPort() + "/live");
                ((EditText) find(form, "Yayın anahtarı", true)).setText("key");
                dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }, Host.captureGrant());
            assertTrue(a.streamer.streaming);
            assertTrue(a.sceneRenderer.recording);
            // Publishing reaches the server from another thread, so the test waits for it; the app
            // name "live" and key "key" arrive as one path.
            waitFor("published", () -> !server.published.isEmpty());
            assertEquals("[live/key]", server.published.toString());
            click(a, "Yayını durdur");
            assertFalse(a.streamer.streaming);
            assertFalse(a.sceneRenderer.recording);
            service.destroy();
        }
    }

    @Test
    public void cancelledPermissionScreenCanBeOpenedAgain() {
        LiveActivity a = open();
        click(a, "Oyunu bağla");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled result starts no service, and the connect button still opens the permission
        // screen again.
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals("Ekran yakalama izni iptal edildi. Oyunu bağla ile tekrar deneyebilirsin.",
                a.statusText.getText().toString());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        click(a, "Oyunu bağla");
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void failingStageIsReportedAndStopsTheService() {
        LiveActivity a = open();
        // A grant without the projection binder: the system hands out no projection.
        ServiceController<GameService> service = connect(a, () -> click(a, "Oyunu bağla"), new Intent());
        AlertDialog dialog = dialog();
        assertEquals("Oyun yakalama başlatılamadı", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Ekran yakalama\n"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(a.gameConnected);
        assertFalse(a.starting);
        assertNull(GameService.stream);
    }

    @Test
    public void stopFromTheSettingsMenuClearsTheCapture() {
        LiveActivity a = open();
        ServiceController<GameService> service = connect(a);
        // Taken now because the activity's field is null once capture is cleared.
        AudioCaptureSession audio = a.sceneRenderer;
        menu(a, "Ayarlar", 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service's destroy runs the teardown; idle then lets the activity act on it on the
        // main thread.
        service.destroy();
        idle();
        assertCleared(a, audio);
    }

    @Test
    public void notificationStopActionClearsTheCapture() {
        LiveActivity a = open();
        ServiceController<GameService> service = connect(a);
        AudioCaptureSession audio = a.sceneRenderer;
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(GameService.CHANNEL_ID, notification.getChannelId());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Delivers the notification's own stop Intent, as a tap on the action would (flags 0,
        // start id 2).
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle();
        assertCleared(a, audio);
    }

    /**
     * Shared by both stop paths: audio stops, GameService's statics and the activity's capture
     * fields are null or false again, the game layer shows its waiting text, and a toast reports
     * the stop.
     */
    static void assertCleared(LiveActivity a, AudioCaptureSession audio) {
        assertFalse(audio.recording);
        assertNull(GameService.instance);
        assertNull(GameService.stream);
        assertFalse(a.gameConnected);
        assertFalse(a.captureActive);
        assertNull(a.streamer);
        assertNull(a.sourceInfo);
        assertNull(a.sceneRenderer);
        assertNull(a.displayListener);
        assertNotNull(find(a.layerList, "OYUN · bağlanmayı bekliyor"));
        assertEquals("Oyun yakalama durduruldu.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraLayerOpensTheCameraAndFlips() {
        LiveActivity a = open();
        // The camera permission is granted up front, so menu item 1 adds the layer and opens the
        // camera instead of asking for permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        connect(a);
        menu(a, "+ Kaynak", 1);
        PreviewRenderer camera = a.streamSession;
        assertSame(camera, GameService.cameraLayer);
        assertTrue(camera.camera.opened);
        assertNotNull(camera.surfaceTexture);
        // Flipping sets the facing to 2 and leaves the camera open.
        click(a, "Kamera çevir");
        assertEquals(2, camera.cameraFacing);
        assertTrue(camera.camera.opened);
    }
}
