/*
 * Robolectric tests of live streaming, the stream dialog and MP4 recording, each run against a
 * local RtmpTestServer. setUp starts the server, opens the studio and records every status text
 * the activity shows, so tests can check messages that were replaced soon after. goLive fills in
 * the stream dialog's address and key and confirms it from inside connect() with a capture grant,
 * so the capture and the stream start together. Status texts, toasts and the server's published
 * names and audio count are polled with waitFor, because they appear only after the call that
 * causes them. tearDown closes the studio before the server.
 */
package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import app.stub.RtmpTestServer;
import example.Host;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    LiveActivity a;
    RtmpTestServer server;
    /** Every status text shown. */
    final LinkedHashSet<String> statuses = new LinkedHashSet<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which local() reads back.
        server = RtmpTestServer.start(0);
        a = open();
        a.statusText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // the studio closes, then the capture service: they stop the stream, the audio and the mixer
        close();
        server.close();
    }

    String status() {
        return a.statusText.getText().toString();
    }

    /** Opens the stream dialog ("● YAYINA BAŞLA") and picks the own-server platform. */
    AlertDialog streamDialog() {
        // While not streaming, the start button opens the stream dialog; idle() lets it appear
        // before dialog() looks it up.
        a.startButton.performClick();
        idle();
        AlertDialog dialog = dialog();
        // Index 5 is the own-server entry, whose address field starts out empty and visible.
        platform(dialog, 5);
        return dialog;
    }

    static void platform(AlertDialog dialog, int index) {
        // The dialog's first Spinner is the platform list; idle() lets the selection fill in the
        // fields.
        views(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(index);
        idle();
    }

    /**
     * The first field is the server address and the second the stream key, in the order the tests
     * use them.
     */
    static ArrayList<EditText> fields(AlertDialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    /** "Yayını başlat" without a capture: the capture starts and the stream goes to url + key. */
    void goLive(String url, String key) {
        // connect runs these dialog steps and supplies Host.captureGrant() for the capture
        // request, so confirming without a capture starts one and then the stream.
        connect(a, () -> {
            AlertDialog dialog = streamDialog();
            fields(dialog).get(0).setText(url);
            fields(dialog).get(1).setText(key);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }, Host.captureGrant());
    }

    String local() {
        // The application path is "live", and the key is appended after it as the stream name.
        return "rtmp://127.0.0.1:" + server.getPort() + "/live";
    }

    @Test
    public void presetsThenTestsTheServerAndGoesLive() throws Exception {
        AlertDialog dialog = streamDialog();
        // A preset platform fills its address from sourceUrls and hides the field.
        platform(dialog, 1);
        assertEquals(LiveActivity.sourceUrls[1], fields(dialog).get(0).getText().toString());
        assertEquals(View.GONE, fields(dialog).get(0).getVisibility());
        platform(dialog, 5);
        assertEquals("", fields(dialog).get(0).getText().toString());
        fields(dialog).get(0).setText(local());
        // The neutral button checks that the typed address can be reached and reports the result
        // in a toast.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("server test", () -> ShadowToast.getTextOfLatestToast().startsWith("✓ Sunucuya ulaşıldı · "));
        dialog.dismiss();

        goLive(local(), "abc");
        assertTrue(a.gameConnected);
        waitFor("connected", () -> statuses.contains("● CANLI · bağlantı kuruldu"));
        // The server saw a single publish of "live/abc", the application path plus the key.
        assertEquals(Arrays.asList("live/abc"), server.published);
        assertEquals("Yayını durdur", a.startButton.getText().toString());
        waitFor("audio", () -> server.audioMessages.get() > 0);
    }

    @Test
    public void refusedPortRetriesSixTimesWithGrowingDelayThenFails() throws Exception {
        int port;
        // The socket closes when the try block ends, which leaves the port free, so connections to
        // it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        goLive("rtmp://127.0.0.1:" + port + "/live", "abc");
        waitFor("gave up", () -> a.streamUrl.isEmpty());
        String refused = "Sunucu bağlantıyı reddetti. Adres ve portu kontrol et.";
        // The retry delay doubles from 2 s and is capped at 30 s, over six attempts; each status
        // ends with its delay and its attempt number.
        int[] delays = {2, 4, 8, 16, 30, 30};
        for (int i = 0; i < 6; i++) {
            String retry = " · " + delays[i] + " sn sonra yeniden bağlanılıyor (" + (i + 1) + "/6)";
            assertTrue(retry, statuses.stream().anyMatch(s -> s.startsWith(refused) && s.endsWith(retry)));
        }
        String failed = ShadowToast.getTextOfLatestToast();
        // After the sixth attempt the app gives up: the toast and the last status hold the reason
        // with the exception's name, and the start button is reset.
        assertTrue(failed, failed.startsWith(refused + " (ConnectException"));
        assertTrue(statuses.contains(failed));
        assertEquals("Yayına başla", a.startButton.getText().toString());
        assertFalse(a.streamer.streaming);
    }

    @Test
    public void badAddressesAreRefused() throws Exception {
        AlertDialog dialog = streamDialog();
        fields(dialog).get(0).setText("http://127.0.0.1/live");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Geçerli RTMP/RTMPS adresi gir (rtmp:// veya rtmps:// ile başlamalı).",
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // no stream name after the application: the client reports the address as malformed
        goLive(local(), "");
        waitFor("malformed", () -> statuses.contains("Yayın adresi hatalı. (Endpoint malformed, should be: "
                + "rtmp://ip:port/appname/streamname) · 2 sn sonra yeniden bağlanılıyor (1/6)"));
    }

    @Test
    public void bitrateIsReportedAdaptedAndLoweredWhenHot() throws Exception {
        goLive(local(), "abc");
        waitFor("connected", () -> statuses.contains("● CANLI · bağlantı kuruldu"));
        // the sender reports what it sent each second: the label shows it, the bitrate follows it
        waitFor("label", () -> status().matches("● CANLI · \\d+ kbit/sn · bağlantı (iyi|orta|zayıf)"));
        // Once the sender's per-second reports arrive, the encoder's bitrate is adapted below the
        // configured a.bitrate.
        waitFor("adapted", () -> a.streamer.getVideoEncoder().bitrate < a.bitrate);

        // Thermal status 3 halves the encoder's bitrate to a.bitrate / 2 and reports this at once.
        a.thermalListener.onThermalStatusChanged(3);
        assertEquals("Cihaz ısındı · yayın kalitesi %50 seviyesine indirildi", status());
        assertEquals(a.bitrate / 2, a.streamer.getVideoEncoder().bitrate);
        waitFor("hot label", () -> status().endsWith(" · ısı koruması"));
    }

    @Test
    public void networkLossWaitsAndANewNetworkReconnects() throws Exception {
        ConnectivityManager connectivity = a.getSystemService(ConnectivityManager.class);
        // The activity's registered network callback is called here directly, in the system's
        // place.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Network 1 is reported available before going live, so the loss below refers to it.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        goLive(local(), "abc");
        waitFor("connected", () -> statuses.contains("● CANLI · bağlantı kuruldu"));
        // the system reports the network lost, then another one
        callback.onLost(ShadowNetwork.newInstance(1));
        idle();
        assertTrue(statuses.contains("İnternet koptu · ağ bekleniyor, yayın otomatik devam edecek…"));
        // A different network, 2, brings a reconnect after the first 2 s retry and a second
        // publish.
        callback.onAvailable(ShadowNetwork.newInstance(2));
        waitFor("reconnect", () -> statuses.contains("Ağ değişti. (ağ değişti) · 2 sn sonra yeniden bağlanılıyor (1/6)"));
        waitFor("published again", () -> server.published.size() == 2);
    }

    @Test
    public void stopEndsTheStream() throws Exception {
        goLive(local(), "abc");
        waitFor("connected", () -> statuses.contains("● CANLI · bağlantı kuruldu"));
        // A click while live stops the stream: "Yayın durdu." shows at once, and after idle() the
        // url is cleared and the connection is reported closed.
        a.startButton.performClick();
        assertEquals("Yayın durdu.", status());
        idle();
        assertFalse(a.streamer.streaming);
        assertEquals("", a.streamUrl);
        assertEquals("Yayına başla", a.startButton.getText().toString());
        assertEquals("Yayın bağlantısı kapalı.", status());
    }

    @Test
    public void streamKeyIsStoredEncryptedAndReadBack() {
        AlertDialog dialog = streamDialog();
        fields(dialog).get(0).setText(local());
        fields(dialog).get(1).setText("gizli-anahtar");
        // The first CheckBox asks for the key to be remembered.
        views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String stored = a.getPreferences(0).getString("key", "");
        // The stored value is two Base64 parts joined by a colon and does not contain the plain
        // key; reopening the dialog must bring back both the key and the checked box.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains("gizli"));

        dialog = streamDialog();
        assertEquals("gizli-anahtar", fields(dialog).get(1).getText().toString());
        assertTrue(views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).isChecked());
    }

    @Test
    public void recordsAnMp4() throws Exception {
        connect(a);
        // The microphone delivers a constant sample of 1000.
        Host.microphone((short) 1000);
        a.saveMp4Button.performClick();
        idle();
        assertTrue(statuses.contains("MP4 kayıt: STARTED"));
        assertEquals("Kaydı durdur", a.saveMp4Button.getText().toString());
        File folder = new File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "CutCutLive");
        assertEquals(folder, a.tempFile.getParentFile());
        // The recording lands under Movies/CutCutLive in the app's external files, named Live-
        // followed by an 8-digit date and a 6-digit time.
        assertTrue(a.tempFile.getName(), a.tempFile.getName().matches("Live-\\d{8}-\\d{6}\\.mp4"));
        // the mic's sound, mixed and encoded, starts the file
        waitFor("recording", () -> statuses.contains("MP4 kayıt: RECORDING"));

        click(a, "Kaydı durdur");
        assertEquals("MP4 kayıt: STOPPED", status());
        assertEquals("MP4 kaydet", a.saveMp4Button.getText().toString());
        byte[] file = Files.readAllBytes(a.tempFile.toPath());
        // The file holds at least 882 bytes, and every little-endian 16-bit pair equals the mic's
        // 1000 scaled by micGain and rounded.
        assertTrue(file.length >= 882);
        short heard = (short) Math.round(1000 * a.audioMixer.micGain);
        for (int i = 0; i + 1 < file.length; i += 2) {
            assertEquals(heard, (short) ((file[i] & 255) | (file[i + 1] << 8)));
        }
    }

    @Test
    public void exportCopiesTheChosenRecording() throws Exception {
        File folder = new File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "CutCutLive");
        folder.mkdirs();
        // A 3-byte recording, listed as "0 KB" because the size is shown in whole kilobytes.
        Files.write(new File(folder, "Live-20240131-154502.mp4").toPath(), new byte[]{1, 2, 3});
        menu(a, "Ayarlar", 1); // "MP4 kayıtları"
        ShadowAlertDialog list = shadowOf(dialog());
        assertEquals("Live-20240131-154502.mp4 · 0 KB", list.getItems()[0].toString());
        list.clickOnItem(0);
        // Choosing the recording asks to create a document; the picked URI gets a registered
        // stream that captures what is copied to it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // the document the user picks
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Akayit.mp4");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(picked, document);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // Once the toast confirms the copy, the document must hold the same three bytes.
        waitFor("copied", () -> "MP4 dışarı kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[1, 2, 3]", Arrays.toString(document.toByteArray()));
    }
}
