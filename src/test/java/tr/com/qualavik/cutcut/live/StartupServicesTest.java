/*
 * Robolectric tests of the activity's start-up work against a local FeedTestServer: the consent
 * request, the telemetry notice and upload queue, the update offer and download, announcements,
 * and the crash report. setUp starts the server on a fresh temp folder, points the app at it
 * through the live.server system property, and marks consent as already asked. tearDown clears the
 * property, closes the server and restores the saved default uncaught-exception handler. Each test
 * shapes the server's answers by writing feed.json and other files into its folder before opening
 * the activity, then polls with waitFor for dialogs, posts or toasts. Queued telemetry is read
 * directly from telemetry.jsonl in the app's files folder.
 */
package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.live.Telemetry;
import app.stub.FeedTestServer;

/** Start-up services against the local FeedTestServer: consent, telemetry, feed, update, news, crash log. */
@RunWith(RobolectricTestRunner.class)
public class StartupServicesTest {
    /**
     * Title of the telemetry notice dialog, used to find it among the dialogs shown.
     */
    static final String NOTICE = "Uygulamayı birlikte iyileştirelim";
    FeedTestServer server;
    Thread.UncaughtExceptionHandler oldHandler;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and server.url() carries it.
        server = new FeedTestServer(Files.createTempDirectory("feed").toFile(), 0);
        System.setProperty("live.server", server.url());
        app.live.ConsentState.asked = true; // consent already asked in this process; the consent test resets it
        // Saved so that neither a test's own handler nor the one the app installs leaks into later
        // tests.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        System.clearProperty("live.server");
        server.close();
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Marks the notice as already seen, so tests that call this go straight on to the update offer
     * and the news.
     */
    static void noticed() {
        Telemetry.prefs(app()).edit().putBoolean("noticed", true).commit();
    }

    static List<String> queued() throws Exception {
        // Read under Telemetry.lock so the file is not read while the app is writing or trimming
        // it.
        synchronized (Telemetry.lock) {
            return Telemetry.readLines(new File(app().getFilesDir(), "telemetry.jsonl"));
        }
    }

    /**
     * Collects only AlertDialogs still showing whose title matches, so a test can check that a
     * dialog is up exactly once.
     */
    static List<Dialog> shown(String title) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) found.add(d);
        }
        return found;
    }

    /**
     * Overwrites feed.json in the server folder as UTF-8; it must be written before open() for the
     * start-up check to read it.
     */
    void feed(JSONObject json) throws Exception {
        Files.write(new File(server.folder, "feed.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void consentIsAskedOnceItsContinuationRunsOnceAndPrivacyItemSaysNoneNeeded() throws Exception {
        app.live.ConsentState.asked = false;
        LiveActivity a = open();
        waitFor("telemetry notice after consent", () -> shown(NOTICE).size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the 8 s timer shares the continuation
        assertEquals(1, shown(NOTICE).size());
        assertTrue(app.live.ConsentState.asked);
        // Reaches the consent form through the activity's component, to check whether consent info
        // was requested.
        consent.LiveForm info = (consent.LiveForm) ((consent.Lazy) consent.FormComponent.from(a).formProvider).get();
        assertTrue(info.wasRequested());
        // Reset so the next open() reveals whether a second start requests consent again.
        info.requested = false;
        open(); // a second start in the same process does not ask again
        assertFalse(info.wasRequested());

        press((AlertDialog) shown(NOTICE).get(0), AlertDialog.BUTTON_POSITIVE);
        // Ayarlar item 5 is the privacy item, answered here with a toast.
        menu(a, "Ayarlar", 5);
        assertEquals("Bölgende ek reklam izni gerekmiyor.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheNoticePauseUploadsTheOldest200OfTheNewest500AndKeepsThemOnAFailedReply() throws Exception {
        LiveActivity a = open();
        // Accepting the notice lets the queued app_open event be uploaded, which empties the
        // queue.
        press(dialog(), AlertDialog.BUTTON_POSITIVE); // "Tamam"
        waitFor("first upload", () -> server.posts.size() == 1);
        assertTrue(server.posts.get(0).contains("app_open"));
        assertTrue(queued().isEmpty());

        // The queue keeps only the newest 500 of these 600 events, those numbered 100 to 599.
        for (int i = 0; i < 600; i++) Telemetry.track(a, "ev", "n", String.valueOf(i));
        assertEquals(500, queued().size());
        // Pausing uploads the oldest 200 kept, events 100 to 299, which leaves 300 to 599 in the
        // queue.
        controller.pause();
        waitFor("batch upload", () -> server.posts.size() == 2);
        JSONArray events = new JSONObject(server.posts.get(1)).getJSONArray("events");
        assertEquals(200, events.length());
        assertEquals("100", events.getJSONObject(0).getString("n"));
        List<String> left = queued();
        assertEquals(300, left.size());
        assertEquals("300", new JSONObject(left.get(0)).getString("n"));

        // With the server answering status 500 the upload fails, and all 300 queued events stay.
        server.collectStatus = 500;
        // resume() followed by pause() makes another upload attempt.
        controller.resume().pause();
        waitFor("failed upload", () -> server.posts.size() == 3);
        assertEquals(300, queued().size());
    }

    @Test
    public void declineAndTheSettingsItemTurnTelemetryOffAndDeleteTheQueue() throws Exception {
        LiveActivity a = open();
        assertEquals(1, queued().size()); // app_open
        // Declining deletes the queue, and later track() calls add nothing.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE); // "Gönderme"
        assertTrue(queued().isEmpty());
        Telemetry.track(a, "ev");
        assertTrue(queued().isEmpty());

        // Ayarlar item 4 toggles telemetry: first on, so one event is queued, then off again,
        // which deletes the queue.
        menu(a, "Ayarlar", 4);
        assertEquals("Anonim kullanım verisi gönderimi açıldı.", ShadowToast.getTextOfLatestToast());
        Telemetry.track(a, "ev");
        assertEquals(1, queued().size());
        menu(a, "Ayarlar", 4);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kullanım verisi gönderimi kapatıldı"));
        assertTrue(queued().isEmpty());
    }

    /**
     * Puts the APK bytes in the server folder and returns a feed whose web entry offers
     * versionCode 11 with the given minimum and checksum; the tests use a minimum of 10 for an
     * optional offer and 11 for a forced one.
     */
    JSONObject update(byte[] apk, String sha, int min) throws Exception {
        Files.write(new File(server.folder, "CutCut.apk").toPath(), apk);
        return new JSONObject().put("web", new JSONObject().put("versionCode", 11).put("versionName", "0.2.9")
                .put("minVersionCode", min).put("apk", "https://updates.example/app/CutCut.apk").put("sha256", sha));
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndHandedToTheInstallerThroughTheFileProvider() throws Exception {
        byte[] apk = "PK-update-0.2.9".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // Hex SHA-256 of the APK, two upper-case digits per byte from %02X.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02X", b));
        feed(update(apk, sha.toString(), 10));
        noticed();
        LiveActivity a = open();
        waitFor("update offer", () -> shown("Yeni sürüm: 0.2.9").size() == 1);
        AlertDialog offer = (AlertDialog) shown("Yeni sürüm: 0.2.9").get(0);
        assertEquals("Sonra", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Without the install permission, the positive button opens the unknown-sources settings
        // for this package instead of downloading.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tr.com.qualavik.cutcut.live", settings.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, the same button downloads the APK, checks its checksum
        // and starts the installer.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent[] install = new Intent[1];
        waitFor("installer", () -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The installer gets the APK through a content URI of the app's update provider, with read
        // permission granted; the URI is backed by updates/CutCut-Live.apk in the cache folder.
        assertEquals("content://tr.com.qualavik.cutcut.live.updates/updates/CutCut-Live.apk", install[0].getDataString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("PK-update-0.2.9", new String(Files.readAllBytes(
                new File(a.getCacheDir(), "updates/CutCut-Live.apk").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void forcedUpdateHasNoLaterAndAWrongChecksumIsRefused() throws Exception {
        // "00" cannot match the APK's SHA-256, and a minimum equal to the offered versionCode 11
        // makes the update forced.
        feed(update("PK".getBytes(StandardCharsets.UTF_8), "00", 11));
        noticed();
        LiveActivity a = open();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        waitFor("update offer", () -> shown("Yeni sürüm: 0.2.9").size() == 1);
        AlertDialog offer = (AlertDialog) shown("Yeni sürüm: 0.2.9").get(0);
        // A forced offer cannot be cancelled, and its "Sonra" button is hidden.
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        press(offer, AlertDialog.BUTTON_POSITIVE);
        waitFor("failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Güncelleme"));
        assertEquals("Güncelleme indirilemedi: Dosya doğrulanamadı", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // After the refused download no installer is started, and no APK is left in the cache.
        assertFalse(new File(a.getCacheDir(), "updates/CutCut-Live.apk").exists());
    }

    @Test
    public void announcementsAreChosenByActivityDatesPriorityAndFrequencyWithImageAndLink() throws Exception {
        // An 8×6 PNG that serves as the "top" announcement's picture.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(server.folder, "news.png"));
        // Of these five announcements only "low" and "top" qualify, since "old" has expired, "off"
        // is inactive and "soon" has not yet started; "top" wins on priority, 5 against 1.
        feed(new JSONObject().put("web", new JSONObject().put("versionCode", 11).put("versionName", "0.2.9")
                .put("apk", "https://updates.example/app/CutCut.apk")).put("announcements", new JSONArray()
                .put(new JSONObject().put("id", "old").put("title", "Eski").put("until", "2000-01-01").put("priority", 9))
                .put(new JSONObject().put("id", "off").put("title", "Kapalı").put("active", false).put("priority", 8))
                .put(new JSONObject().put("id", "soon").put("title", "Yakında").put("start", "2999-01-01").put("priority", 7))
                .put(new JSONObject().put("id", "low").put("title", "Düşük").put("priority", 1).put("frequency", "daily"))
                .put(new JSONObject().put("id", "top").put("title", "Yeni sahne").put("priority", 5)
                        .put("image", "https://updates.example/news.png").put("url", "https://studio.example/news"))));
        noticed();
        LiveActivity a = open();
        // The update offer comes first and must be put off before any announcement appears.
        later();
        waitFor("announcement", () -> shown("Yeni sahne").size() == 1);
        AlertDialog news = (AlertDialog) shown("Yeni sahne").get(0);
        // the downloaded picture
        assertTrue(views(news.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getDrawable() != null));
        assertEquals("İncele", news.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // "İncele" opens the announcement's url; both the showing and the click are queued as
        // events.
        press(news, AlertDialog.BUTTON_POSITIVE);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals("https://studio.example/news", link.getDataString());
        String events = String.join("\n", queued());
        assertTrue(events.contains("\"news_shown\"") && events.contains("\"news_click\""));

        open(); // "top" is shown once only, so the next start shows the next best
        later();
        waitFor("second announcement", () -> shown("Düşük").size() == 1);
    }

    /**
     * Waits for the optional update offer and presses "Sonra", after which the start-up flow goes
     * on to the announcements.
     */
    static void later() {
        waitFor("update offer", () -> shown("Yeni sürüm: 0.2.9").size() == 1);
        press((AlertDialog) shown("Yeni sürüm: 0.2.9").get(0), AlertDialog.BUTTON_NEGATIVE); // "Sonra": on to the news
    }

    @Test
    public void uncaughtExceptionIsWrittenPassedOnAndSentOrOfferedAtTheNextStart() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Records what the app's handler passes on, in place of the JVM default.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Cleared so that this open() installs the crash handler again, on top of the recording
        // one.
        LiveActivity.crashHandlerInstalled = false;
        noticed();
        open();
        Thread crashing = new Thread(() -> { throw new IllegalStateException("kaboom"); });
        crashing.start();
        // join() returns only after the handler has run, so crash.txt and passedOn can be checked
        // at once.
        crashing.join();
        File crash = new File(app().getFilesDir(), "crash.txt");
        assertTrue(new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8).contains("kaboom"));
        assertEquals("kaboom", passedOn.get(0).getMessage());

        open(); // telemetry on: the trace is queued as a "crash" event
        // The next start consumes crash.txt.
        assertFalse(crash.exists());
        String events = String.join("\n", queued());
        assertTrue(events.contains("\"crash\"") && events.contains("kaboom"));

        crashing = new Thread(() -> { throw new IllegalStateException("kaboom 2"); });
        crashing.start();
        crashing.join();
        // With telemetry off, the next start offers the report for sharing instead of queuing it.
        Telemetry.setEnabled(app(), false);
        LiveActivity next = open(); // telemetry off: offered for sharing
        AlertDialog offer = (AlertDialog) shown("Önceki oturum beklenmedik şekilde kapandı").get(0);
        assertEquals("Raporu paylaş", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(next).getNextStartedActivity();
        // The share intent sits inside a chooser, and its EXTRA_INTENT carries the trace text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("kaboom 2"));
    }
}
