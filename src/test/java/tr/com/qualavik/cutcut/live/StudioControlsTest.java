/*
 * Robolectric tests that drive LiveActivity through the Studio helpers by clicking labelled
 * buttons and menu items, then check its fields, toasts and renderer values; several check a
 * control both before and after connect(), since orientation, quality, the break and fitting
 * behave differently once the game is captured.
 */
package tr.com.qualavik.cutcut.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.*;

import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class StudioControlsTest {
    @After
    public void tearDown() {
        // Runs even after a failing test, so the activity, any capture service and the audio mixer
        // are shut before the next test opens the studio.
        close();
    }

    static void saveScene(LiveActivity a, String name) {
        // In the Sahneler menu, as these tests use it, item 0 is the break, 1 saves, 2 to 13 open
        // the twelve saved scenes in list order and 14 deletes.
        menu(a, "Sahneler", 1);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        positive();
    }

    static String sceneNames(LiveActivity a) {
        StringBuilder names = new StringBuilder();
        // Names come in stored order, each followed by a comma, so a check for "Sahne 1," does not
        // also match Sahne 10 to 12.
        for (int i = 0; i < a.loadScenes().length(); i++) names.append(a.loadScenes().optJSONObject(i).optString("name")).append(',');
        return names.toString();
    }

    @Test
    public void scenesAreSavedUpToTwelveReplacedByNameOpenedAndDeleted() {
        LiveActivity a = open();
        // A blank name gets a numbered default, so twelve saves give Sahne 1 to Sahne 12.
        for (int i = 1; i <= 12; i++) saveScene(a, " ");
        assertEquals("Sahne 12 kaydedildi.", toast());
        saveScene(a, "Oyun");
        assertEquals("En fazla 12 sahne.", toast());
        addText(a, "Merhaba", 0);
        // An existing name replaces that scene, which moves to the end of the list while the count
        // stays twelve.
        saveScene(a, "Sahne 3");
        assertEquals("Sahne 1,Sahne 2,Sahne 4,Sahne 5,Sahne 6,Sahne 7,Sahne 8,Sahne 9,Sahne 10,Sahne 11,Sahne 12,Sahne 3,",
                sceneNames(a));

        menu(a, "Sahneler", 2);
        assertEquals(0, a.layers.size());
        assertEquals("Sahne 1 sahnesi açıldı.", toast());
        menu(a, "Sahneler", 13);
        assertEquals("Merhaba", layer(a, 0).text);
        menu(a, "Sahneler", 14);
        pick(0);
        assertEquals("Sahne 1 silindi.", toast());
        assertEquals(11, a.loadScenes().length());
        assertFalse(sceneNames(a).contains("Sahne 1,"));
    }

    @Test
    public void breakHidesTheGameAndItsSoundThenComesBack() {
        LiveActivity a = open();
        menu(a, "Sahneler", 0);
        assertEquals("Önce Oyunu bağla ile oyun görüntüsünü seç.", toast());
        connect(a);
        addText(a, "Oyun", 0);
        // With the game connected, the break adds a layer, mutes the scene and shrinks the game to
        // a scale of 0.0001; leaving it removes the layer and restores gain 0.8.
        menu(a, "Sahneler", 0);
        assertTrue(a.hidden);
        assertEquals(2, a.layers.size());
        assertEquals(0f, a.sceneRenderer.gain, 0f);
        assertEquals(0.0001f, a.overlayRenderer.scaleOffset[0], 1e-6f);
        assertEquals("▶ Aradan dön · oyunu göster", shadowOf(dialogAfter(a, "Sahneler")).getItems()[0].toString());
        pick(0);
        assertFalse(a.hidden);
        assertEquals(1, a.layers.size());
        assertEquals(0.8f, a.sceneRenderer.gain, 0f);
        assertEquals("Aradan dönüldü · oyun yayında", a.statusText.getText().toString());
    }

    @Test
    public void orientationIsChosenOnlyWhileNotCapturing() {
        LiveActivity a = open();
        menu(a, "Yatay / Dikey", 1);
        assertTrue(a.portrait);
        assertEquals(9 / 16f, a.aspectRatio, 1e-6f);
        assertFalse(dialog().isShowing());
        menu(a, "Yatay / Dikey", 0);
        assertFalse(a.portrait);
        assertEquals(16 / 9f, a.aspectRatio, 1e-6f);
        connect(a);
        click(a, "Yatay / Dikey");
        assertEquals("Yön değiştirmek için yakalamayı durdur.", toast());
        assertFalse(a.portrait);
    }

    @Test
    public void gameIsFittedOrFilledZoomedWithinLimitsCentredAndDragged() {
        LiveActivity a = open();
        click(a, "Sığdır / Doldur");
        assertEquals("Önce Oyunu bağla ile oyun görüntüsünü seç.", toast());
        menu(a, "Yatay / Dikey", 1);
        connect(a);
        // the mirror measured the landscape screen: a 1280 × 590 source in the 9:16 frame
        float[] fit = a.overlayRenderer.scaleOffset;
        assertEquals(1f, fit[0], 1e-4f);
        // Fit in the 9:16 frame gives width 1 and height (9/16)/(1280/590), about 0.26; fill zooms
        // by the inverse, about 3.86, so the height reaches 1.
        assertEquals((9 / 16f) / (1280 / 590f), fit[1], 1e-4f);
        click(a, "Sığdır / Doldur");
        assertTrue(a.fillFrame);
        assertEquals((1280 / 590f) / (9 / 16f), a.zoom, 1e-3f);
        assertEquals(1f, a.overlayRenderer.scaleOffset[1], 1e-3f);
        // Zooming leaves fill mode; 25 presses reach the upper limit of 8 and 40 presses the lower
        // limit of 0.3.
        for (int i = 0; i < 25; i++) click(a, "+");
        assertFalse(a.fillFrame);
        assertEquals(8f, a.zoom, 0f);
        for (int i = 0; i < 40; i++) click(a, "−");
        assertEquals(0.3f, a.zoom, 0f);

        touch(a.overlayView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(a.overlayView, MotionEvent.ACTION_MOVE, 60, 30);
        // Dragging 10 points right and 20 up moves centerX from 0.5 to 0.6 and the vertical offset
        // to 0.7, so moving up raises it.
        assertEquals(0.6f, a.centerX, 1e-3f);
        assertEquals(0.7f, a.overlayRenderer.scaleOffset[3], 1e-3f);
        touch(a.overlayView, MotionEvent.ACTION_MOVE, 500, 50);
        assertEquals(1.5f, a.centerX, 0f);
        a.layerList.getChildAt(0).performClick();
        // Item 1 of the game layer's menu centres it again at 0.5, 0.5.
        pick(1);
        assertEquals(0.5f, a.overlayRenderer.scaleOffset[2], 0f);
        assertEquals(0.5f, a.centerY, 0f);
    }

    @Test
    public void qualityPresetIsChosenOnlyWhileNotCapturingAndAboutIsShown() {
        LiveActivity a = open();
        menu(a, "Ayarlar", 2);
        // Item 2 of Ayarlar opens the quality list with the current preset, index 2, checked; item
        // 4 is the 540p preset, which gives a 1.5 Mbit/s bitrate once connected.
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        pick(4);
        assertEquals("Düşük · 540p 30fps seçildi.", toast());
        assertEquals("Yayın kalitesi: Düşük · 540p 30fps", shadowOf(dialogAfter(a, "Ayarlar")).getItems()[2].toString());
        connect(a);
        assertEquals(1500000, a.bitrate);
        menu(a, "Ayarlar", 2);
        assertEquals("Kaliteyi değiştirmek için önce oyun yakalamayı durdur.", toast());
        menu(a, "Ayarlar", 6);
        assertEquals("CutCut Live 0.2.8 · Oyun Stüdyosu", shadowOf(dialog()).getTitle().toString());
    }
}
