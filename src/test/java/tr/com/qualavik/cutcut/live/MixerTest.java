/*
 * Robolectric tests of the studio's music player and mixer, driven through the activity's buttons,
 * dialogs and sliders. Before each test a shadow MP3 decoder is registered that copies its input
 * to its output, so the constant 16-bit samples that music() gives the shadow extractor reach the
 * AudioTrack changed only by the app's own gain. Every sample written to an AudioTrack is tallied
 * by value in heard. Tests poll that tally with waitFor to learn which track is sounding and for
 * how long. The map is static and shared, so it is cleared in setUp and between phases.
 */
package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.app.Activity;
import android.content.*;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import java.nio.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import app.live.StringPair;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class MixerTest {
    /** Samples the monitor track played, counted by value. */
    static final Map<Short, Integer> heard = new ConcurrentHashMap<>();

    @Before
    public void phone() {
        // A phone's MP3 decoder: here the file's samples already are 16-bit PCM, passed through.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The data arrives as little-endian bytes; an odd trailing byte is not counted, since the
        // loop needs two remaining bytes per sample.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() > 1) heard.merge(pcm.getShort(), 1, Integer::sum);
        });
        // Cleared because the static map would otherwise carry counts over from the previous test.
        heard.clear();
    }

    @After
    public void tearDown() {
        // The studio is closed before the shadow AudioTrack is reset, so playback has stopped by
        // the time its state is cleared.
        close();
        ShadowAudioTrack.resetTest();
    }

    /** A music file of a constant sample value for the extractor, n samples of 44.1 kHz mono. */
    static Uri music(Activity a, String name, int value, int n) {
        // Each name gives its own content URI, which serves both as the extractor's data source
        // and as the playlist key that keys() reads back.
        Uri uri = Uri.parse("content://media/external/audio/" + name);
        // Two bytes per sample: n = 4410 gives 8820 bytes, a tenth of a second at 44.1 kHz mono.
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) value);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, uri, null),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), pcm.array());
        return uri;
    }

    /**
     * Answers the "+ MP3" picker, started with request code 102, with all given URIs as ClipData
     * (the first creates it, the rest are added as items), then idles so the result is handled.
     */
    static void addMusic(LiveActivity a, Uri... uris) {
        click(a, "+ MP3");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", uris[0]));
        for (int i = 1; i < uris.length; i++) result.getClipData().addItem(new ClipData.Item(uris[i]));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Returns 0 for a value never heard, so polls such as heard(350) > 4410 work before playback
     * starts.
     */
    static int heard(int value) {
        return heard.getOrDefault((short) value, 0);
    }

    @Test
    public void musicIsAddedDecodedPlayedPausedAndSkipped() {
        LiveActivity a = open();
        // At 4410000 samples each file lasts 100 s, so neither ends during the test.
        addMusic(a, music(a, "bir", 1000, 4410000), music(a, "iki", 2000, 4410000));
        assertEquals("2 parça hazır", a.playlistLabel.getText().toString());
        click(a, "▶");
        assertEquals("Ⅱ", a.playPauseButton.getText().toString());
        // The first file's 1000 is heard as 350 and the second's 2000 as 700, so the value shows
        // which track is sounding; more than 4410 samples means over 0.1 s of playback.
        waitFor("first track", () -> heard(350) > 4410);
        click(a, "Ⅱ");
        assertFalse(a.audioMixer.playing);
        assertEquals("▶", a.playPauseButton.getText().toString());
        click(a, "⏭");
        assertTrue(a.playlistLabel.getText().toString().startsWith("2 / 2  Medya"));
        waitFor("second track", () -> heard(700) > 4410);
    }

    /**
     * Joins the last path segment of each track key in playlist order, so files named "0", "1",
     * "2" read as "012".
     */
    static String keys(LiveActivity a) {
        StringBuilder keys = new StringBuilder();
        for (StringPair track : a.audioMixer.getTracks()) keys.append(Uri.parse(track.key).getLastPathSegment());
        return keys.toString();
    }

    @Test
    public void playlistDialogPlaysMovesAndRemovesTracks() {
        LiveActivity a = open();
        click(a, "Playlist");
        assertEquals("Önce MP3 ekle.", toast());
        // File "2" holds 441000 samples (10 s); the other two hold 4410 samples (0.1 s) each.
        addMusic(a, music(a, "0", 1, 4410), music(a, "1", 2, 4410), music(a, "2", 3, 441000));
        // single-track loop, so the playing track stays current however fast the test clock runs
        click(a, "Döngü");
        click(a, "Döngü");
        // menu opens the menu of a track index, and pick chooses an action: 1 moves the track up,
        // 2 moves it down, 0 plays it and 3 removes it, as the key orders below show.
        menu(a, "Playlist", 2);
        pick(1);
        assertEquals("021", keys(a));
        menu(a, "Playlist", 0);
        pick(2);
        assertEquals("201", keys(a));
        menu(a, "Playlist", 0);
        pick(0);
        assertEquals(0, a.audioMixer.currentIndex);
        // Track "2"'s value 3 is heard as 1, so it is the one playing.
        waitFor("track 0", () -> heard(1) > 0);
        click(a, "Playlist");
        assertEquals("▶ 1 · Medya", shadowOf(dialog()).getItems()[0].toString());
        // Picking row 1 (track "0") opens its menu, and action 3 removes it; the playing track
        // keeps index 0.
        pick(1);
        pick(3);
        assertEquals("21", keys(a));
        assertEquals(0, a.audioMixer.currentIndex);
        menu(a, "Playlist", 0);
        // Removing the playing track stops playback and leaves no current index (-1).
        pick(3);
        assertEquals("1", keys(a));
        assertFalse(a.audioMixer.playing);
        assertEquals(-1, a.audioMixer.currentIndex);
    }

    @Test
    public void loopModesStopRepeatOrGoOnAtTheEndOfATrack() {
        LiveActivity a = open();
        addMusic(a, music(a, "bir", 10, 4410), music(a, "iki", 20, 4410));
        // Each Döngü click moves to the next mode: off, single-track loop, then playlist loop, as
        // the toasts show.
        click(a, "Döngü");
        assertEquals("Döngü kapalı", toast());
        // Plays track index 1, whose value 20 is heard as 7; with looping off it plays all 4410
        // samples exactly once and then stops.
        menu(a, "Playlist", 1);
        pick(0);
        waitFor("end", () -> !a.audioMixer.playing);
        assertEquals(-1, a.audioMixer.currentIndex);
        assertEquals(4410, heard(7));
        heard.clear();

        click(a, "Döngü");
        assertEquals("Tek parça döngüsü", toast());
        // ▶ starts track 0, whose value 10 is heard as 4 (3.5 rounded); more than three times its
        // 4410 samples proves it repeated while staying current.
        click(a, "▶");
        waitFor("repeat", () -> heard(4) > 3 * 4410);
        assertEquals(0, a.audioMixer.currentIndex);
        click(a, "Döngü");
        assertEquals("Playlist döngüsü", toast());
        // In playlist loop, the end of track 0 leads on to track 1, heard as 7.
        waitFor("next", () -> heard(7) > 0);
    }

    @Test
    public void slidersSetTheGainsAndTheMusicIsLoweredUnderSpeechOnlyWhenChecked() {
        LiveActivity a = open();
        connect(a);
        View root = a.getWindow().getDecorView();
        // The slider steps below give a mic gain of 0.8, a game gain of 0.7 and a music volume of
        // 0.5.
        slide(slider(root, "Mic"), -4);
        slide(slider(root, "Oyun"), -2);
        slide(slider(root, "Müzik"), 3);
        assertEquals(0.8f, a.audioMixer.micGain, 1e-6f);
        assertEquals(0.7f, a.sceneRenderer.gain, 1e-6f);
        assertEquals(0.5f, a.audioMixer.musicVolume, 1e-6f);

        addMusic(a, music(a, "bir", 1000, 441000));
        click(a, "▶");
        a.audioMixer.setMicActive(true);
        waitFor("buffer", () -> a.audioMixer.bufferedCount == a.audioMixer.buffer.length);
        // 882 bytes are 441 samples, 10 ms at 44.1 kHz mono.
        byte[] speech = new byte[882];
        for (int i = 0; i < speech.length; i += 2) speech[i + 1] = 0x27; // 9984
        byte[] out = null;
        // After 20 calls (200 ms) with ducking on, the last sample is the mic's 9984 × 0.8 = 7987
        // plus 140 of music.
        for (int i = 0; i < 20; i++) out = a.audioMixer.mix(speech, true);
        assertEquals(Math.round(9984 * 0.8f) + 140, sample(out));
        find(root, "Konuşurken müziği kıs").performClick();
        assertFalse(a.audioMixer.duckingEnabled);
        for (int i = 0; i < 150; i++) out = a.audioMixer.mix(speech, true);
        // After 150 more calls (1.5 s) with ducking off, the music part exceeds 490, well above
        // the ducked 140.
        assertTrue(sample(out) - Math.round(9984 * 0.8f) > 490);
    }

    static int sample(byte[] pcm) {
        // Reads the final 16-bit little-endian sample, the newest one in the mixed block.
        return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(pcm.length - 2);
    }

    @Test
    public void playlistAndMixerSettingsSurviveARestart() {
        LiveActivity a = open();
        addMusic(a, music(a, "0", 1, 4410), music(a, "1", 2, 4410));
        // Changed before the restart: music volume to 0.5, ducking unchecked, monitoring off
        // through Ayarlar item 3, and looping off with one Döngü click.
        slide(slider(a.getWindow().getDecorView(), "Müzik"), 3);
        find(a.getWindow().getDecorView(), "Konuşurken müziği kıs").performClick();
        menu(a, "Ayarlar", 3);
        click(a, "Döngü");

        // restart() recreates the activity, so each value below must have been stored and then
        // read back.
        a = restart();
        View root = a.getWindow().getDecorView();
        assertEquals("01", keys(a));
        assertEquals(0.5f, a.audioMixer.musicVolume, 1e-6f);
        assertEquals(50, slider(root, "Müzik").getProgress());
        assertFalse(a.audioMixer.duckingEnabled);
        assertFalse(((CheckBox) find(root, "Konuşurken müziği kıs")).isChecked());
        assertFalse(a.audioMixer.monitorEnabled);
        assertEquals("Müzik dinleme: kapalı", shadowOf(dialogAfter(a, "Ayarlar")).getItems()[3].toString());
        assertEquals(0, a.audioMixer.playbackMode);
    }
}
