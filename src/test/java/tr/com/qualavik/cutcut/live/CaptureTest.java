package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.live.AudioCaptureSession;
import camera.PreviewRenderer;

import app.stub.RtmpTestServer;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void reset() {
        GameService.instance = null;
        GameService.stream = null;
        GameService.captureCallback = null;
        GameService.activityGone = false;
        GameService.cameraLayer = null;
        Host.install();
    }

    static View find(View view, String text) {
        return find(view, text, false);
    }

    static View find(View view, String text, boolean hint) {
        if (view instanceof TextView
                && text.equals(String.valueOf(hint ? ((TextView) view).getHint() : ((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(LiveActivity a, String text) {
        find(a.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LiveActivity studio() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // The surface a phone's renderer gives the preview once it is drawn.
        a.previewView.setSurfaceTexture(new SurfaceTexture(0));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        return a;
    }

    /** "Oyunu bağla", the system's permission screen allows it, the service starts. */
    static ServiceController<GameService> connect(LiveActivity a) {
        click(a, "Oyunu bağla");
        return allow(a);
    }

    static ServiceController<GameService> allow(LiveActivity a) {
        return allow(a, Host.captureGrant());
    }

    static ServiceController<GameService> allow(LiveActivity a, Intent grant) {
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, grant);
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        ServiceController<GameService> service = Robolectric.buildService(GameService.class, svc).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void connectTakesTheGameOver() {
        LiveActivity a = studio();
        connect(a);
        assertTrue(a.gameConnected);
        assertFalse(a.starting);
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
        try (RtmpTestServer server = RtmpTestServer.start(0)) {
            LiveActivity a = studio();
            click(a, "● YAYINA BAŞLA");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) find(dialog.getWindow().getDecorView(), "rtmps://ornek.sunucu.com/live", true))
                    .setText("rtmp://127.0.0.1:" + server.getPort() + "/live");
            ((EditText) find(dialog.getWindow().getDecorView(), "Yayın anahtarı", true)).setText("key");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServiceController<GameService> service = allow(a);
            assertTrue(a.streamer.streaming);
            assertTrue(a.sceneRenderer.recording);
            long deadline = System.currentTimeMillis() + 10000;
            while (server.published.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("[live/key]", server.published.toString());
            click(a, "Yayını durdur");
            assertFalse(a.streamer.streaming);
            assertFalse(a.sceneRenderer.recording);
            service.destroy();
        }
    }

    @Test
    public void cancelledPermissionScreenCanBeOpenedAgain() {
        LiveActivity a = studio();
        click(a, "Oyunu bağla");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals("Ekran yakalama izni iptal edildi. Oyunu bağla ile tekrar deneyebilirsin.",
                a.statusText.getText().toString());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        click(a, "Oyunu bağla");
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void failingStageIsReportedAndStopsTheService() {
        LiveActivity a = studio();
        click(a, "Oyunu bağla");
        // A grant without the projection binder: the system hands out no projection.
        ServiceController<GameService> service = allow(a, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oyun yakalama başlatılamadı", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Ekran yakalama\n"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(a.gameConnected);
        assertFalse(a.starting);
        assertNull(GameService.stream);
    }

    @Test
    public void stopFromTheSettingsMenuClearsTheCapture() {
        LiveActivity a = studio();
        ServiceController<GameService> service = connect(a);
        AudioCaptureSession audio = a.sceneRenderer;
        click(a, "Ayarlar");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertCleared(a, audio);
    }

    @Test
    public void notificationStopActionClearsTheCapture() {
        LiveActivity a = studio();
        ServiceController<GameService> service = connect(a);
        AudioCaptureSession audio = a.sceneRenderer;
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(GameService.CHANNEL_ID, notification.getChannelId());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertCleared(a, audio);
    }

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
        LiveActivity a = studio();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        connect(a);
        click(a, "+ Kaynak");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        PreviewRenderer camera = a.streamSession;
        assertSame(camera, GameService.cameraLayer);
        assertTrue(camera.camera.opened);
        assertNotNull(camera.surfaceTexture);
        click(a, "Kamera çevir");
        assertEquals(2, camera.cameraFacing);
        assertTrue(camera.camera.opened);
    }
}
