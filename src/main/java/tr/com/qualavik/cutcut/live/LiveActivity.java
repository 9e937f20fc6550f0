/*
 * Runs a single-screen live studio that shows a captured game picture with a stack of up to twelve
 * overlay layers, mixes microphone, game and playlist audio, and sends the result to an RTMP/RTMPS
 * address or an MP4 recording. The whole UI is built in code in onCreate, and the buttons route
 * back into this activity's methods. Screen capture starts with the system permission screen and
 * continues in GameService, which reports back through GameService.captureCallback. Every layer
 * edit goes through rebuildScene, which rebuilds all GL objects on streamer.renderView, then through
 * savePreferences, which stores the scene and playlist that onCreate restores. UI state is touched
 * only on the main thread, and file decoding runs on backgroundExecutor.
 */
package tr.com.qualavik.cutcut.live;

import app.control.ActivityHolder;

import support.SceneNotifier;

import consent.LiveForm;
import consent.ConsentRequest;

import network.ConnectionCallback;

import app.stream.ConnectionListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.effect.GlEffect;

import app.effects.EffectSource;
import app.effects.ImageSource;
import app.effects.Sprite;

import app.stream.StreamSession;
import app.stream.TaskRunner;

import app.effect.BasicFilter;

import app.effects.SurfaceSource;

import app.stream.BitrateAdapter;
import app.stream.BitrateTarget;

import camera.PreviewRenderer;

import consent.FormComponent;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import consent.RequestParameters;

import tasks.TextUpdateTask;

import app.rtmp.RtmpSender;
import app.rtmp.VideoInfo;

import app.live.ActionClickListener;
import app.live.ActivityIndexHolder;
import app.live.ActivityTask;
import app.live.AspectRatioLayout;
import app.live.AudioCaptureSession;
import app.live.AudioMixer;
import app.live.BitrateLabelUpdater;
import app.live.ConsentState;
import app.live.CrashLogHandler;
import app.live.DisplayChangeListener;
import app.live.GlEffectRenderer;
import app.live.ItemClickListener;
import app.live.LiveActionTask;
import app.live.LiveCheckChangeListener;
import app.live.LiveClickListener;
import app.live.LiveDialogClickListener;
import app.live.LiveFormLauncher;
import app.live.LiveMenuClickListener;
import app.live.LiveProgressListener;
import app.live.OverlayItem;
import app.live.OverlayView;
import app.live.PercentListener;
import app.live.PercentSeekListener;
import app.live.PreviewSurfaceListener;
import app.live.RefreshTask;
import app.live.SelectItemListener;
import app.live.StreamErrorTask;
import app.live.StringPair;
import app.live.Telemetry;
import app.live.TextOverlayDialogListener;
import app.live.ThermalStatusListener;
import app.live.VirtualScreenMirror;
import app.render.FilterCommand;
import app.render.RenderView;

/**
 * Activity and connection listener in one: b(long) receives bitrate reports while streaming, and the many
 * listener objects built in onCreate call back into the public fields and methods below.
 */
public final class LiveActivity extends Activity implements ConnectionListener {

    /**
     * Posts refreshTask, bitrate label updates and stream error messages; onDestroy removes every
     * pending callback at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so queued LiveActionTask loads run one after another in submission order;
     * shutdownNow in onDestroy interrupts the running one and drops the rest.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * OverlayItem objects in stack order: index 0 is added to the stream first and is listed last
     * in the layer list. loadLayers, addHintLayer, showTextLayerDialog and onActivityResult each
     * keep it at 12 entries or fewer.
     */
    public final ArrayList layers = new ArrayList();

    public TextView statusText;
    public TextView playlistLabel;
    public TextView micStatusText;
    public Button startButton;
    public Button saveMp4Button;
    public Button playPauseButton;
    public LinearLayout layerList;

    public LinearLayout sourcesPanel;
    public LinearLayout previewPanel;
    public LinearLayout mixerPanel;
    /**
     * True while the game source is hidden: updateTransform shrinks it to almost nothing and the
     * game audio volume is parked in savedAlpha.
     */
    public boolean hidden;
    public PreviewRenderer streamSession;
    public AudioCaptureSession sceneRenderer;
    public AudioMixer audioMixer;
    public StreamSession streamer;
    public TextureView previewView;
    public OverlayView overlayView;
    /**
     * Set while the capture permission screen or the service start is pending; startCapture
     * returns early and refreshPreview does nothing while it is set.
     */
    public boolean starting = false;
    public boolean gameConnected = false;
    public boolean portrait = false;
    public File tempFile;
    public File pendingFile;
    public boolean captureActive;
    public VirtualScreenMirror sourceInfo;
    public GlEffectRenderer overlayRenderer;
    public DisplayChangeListener displayListener;
    /**
     * Aspect of the captured source, 16:9 until fitSourceAspect copies the real size from
     * sourceInfo; updateTransform uses only their ratio.
     */
    public int sourceWidth = 16;
    public int sourceHeight = 9;
    public boolean fillFrame;
    /**
     * Scale applied to the game source by updateTransform; scaleSelection keeps it between 0.3 and
     * 8.
     */
    public float zoom = 1f;
    /**
     * Centre of the game source as fractions of the frame; updateTransform passes 1 - centerY, so
     * the vertical axis is flipped there.
     */
    public float centerX = 0.5f, centerY = 0.5f;
    public boolean resumed, reconnecting;
    public int retryCount;
    public ConnectionCallback networkCallback;
    public ThermalStatusListener thermalListener;
    /**
     * Index into qualityPresets; 2 is the 720p 30fps row.
     */
    public int quality = 2, sentFrames;
    /**
     * Base bitrate in bits per second; targetBitrate scales it by bitrateFactor.
     */
    public int bitrate = 3000000;
    public float bitrateFactor = 1f;
    public BitrateAdapter bitrateController;
    public long startTimeMs, lastTickMs;
    public volatile boolean stopRequested;
    public String streamUrl = "";
    public Network activeNetwork;
    /**
     * -1 means no overlay is selected, in which case the game row is highlighted and
     * scaleSelection zooms the game source instead of a layer.
     */
    public int selectedLayer = -1;
    public final RefreshTask refreshTask = new RefreshTask(19, this);
    /**
     * Incremented by every rebuildScene and handed to each ActivityIndexHolder created in that
     * pass.
     */
    public int sceneGeneration;
    /**
     * Frame width over height; refreshPreview sets 9/16 or 16/9. Layer widths are percent of frame
     * width and heights percent of frame height, so this ratio converts one into the other.
     */
    public float aspectRatio = 0.5625f;
    /**
     * Static so the crash handler is chained only once per process, even when the activity is
     * recreated.
     */
    public static boolean crashHandlerInstalled;
    public JSONArray sceneBackup;
    /**
     * Holds sceneRenderer.gain while the game source is hidden; 0.8 is restored if the source is
     * unhidden before anything was saved.
     */
    public float savedAlpha = 0.8f;
    /**
     * Keeps the requested stream address across the microphone permission request and the capture
     * permission screen.
     */
    public String pendingUrl = "";

    /**
     * Matches sourceUrls entry by entry; the last two names have no preset address, so the user
     * supplies one.
     */
    public static final String[] sourceNames = {
        "YouTube",
        "Twitch",
        "Facebook",
        "Kick",
        "TikTok (sunucu adresini TikTok verir)",
        "Özel RTMP/RTMPS sunucu"
    };
    public static final String[] sourceUrls = {
        "rtmps://a.rtmps.youtube.com:443/live2",
        "rtmps://ingest.global-contribute.live-video.net:443/app",
        "rtmps://live-api-s.facebook.com:443/rtmp",
        "rtmps://fa723fc1b171.global-contribute.live-video.net:443/app",
        "",
        ""
    };
    public static final HashSet allowedUrls = new HashSet(
            Arrays.asList(sourceUrls));

    /**
     * One row per quality index, in the same order as qualityLabels and qualityHints; the first
     * three columns match each label's resolution and frame rate.
     */
    public static final int[][] qualityPresets = {
        {1920, 1080, 60, 8000000},
        {1920, 1080, 30, 6000000},
        {1280, 720, 30, 4000000},
        {1280, 720, 60, 5000000},
        {960, 540, 30, 1500000}
    };
    public static final String[] qualityLabels = {
        "Ultra · 1080p 60fps",
        "Yüksek · 1080p 30fps",
        "Standart · 720p 30fps",
        "Akıcı · 720p 60fps",
        "Düşük · 540p 30fps"
    };
    public static final String[] qualityHints = {
        "Fiber / güçlü Wi-Fi ve güçlü telefon",
        "İyi internet, orta-üst telefon",
        "Çoğu kullanıcı için önerilen",
        "Hızlı oyunlar, orta telefon",
        "Zayıf internet veya eski telefon"
    };

    public static final int[][] effectChoices = {
        {0, 1, 2, 4},
        {1, 2, 4},
        {2, 4},
        {3, 2, 4},
        {4}
    };
    /**
     * Index is OverlayItem.effect of a text layer and the spinner position in showTextLayerDialog,
     * so reordering these entries changes how saved layers are drawn.
     */
    public static final String[] effectNames = {
        "Beyaz / koyu zemin",
        "Mint / şeffaf zemin",
        "Pembe / koyu zemin",
        "Kadraj çerçeve",
        "Konturlu beyaz",
        "Gölgeli sarı",
        "Kırmızı bant",
        "Neon mint"
    };

    /**
     * Draws a text layer into a new ARGB bitmap sized to its wrapped lines, with a background,
     * frame, outline, shadow or glow chosen by layer.effect. Effects outside 0..7 are clamped
     * first, so 9 draws as 7 and -1 as 0.
     */
    public static Bitmap renderTextBitmap(OverlayItem layer) {
        int style = Math.max(0, Math.min(effectNames.length - 1, layer.effect));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextSize(46f);

        // Wrap the words into lines of at most 940 px
        String[] words = layer.text.split("\\s+");
        ArrayList<String> lines = new ArrayList<>();
        String pending = "";
        int maximumWidth = 940;
        // A word joins the current line unless the result is wider than 940 px; a single word
        // wider than that still gets a line of its own because an empty line never breaks, so the
        // bitmap can exceed 940 px plus padding.
        for (String word : words) {
            String next = pending.isEmpty() ? word : pending + " " + word;
            if (paint.measureText(next) > maximumWidth && !pending.isEmpty()) {
                lines.add(pending);
                pending = word;
            } else {
                pending = next;
            }
        }
        // Flushes the last line; text of only whitespace leaves lines empty and the bitmap falls
        // back to its 160 × 84 minimum.
        if (!pending.isEmpty()) {
            lines.add(pending);
        }

        float maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        // Example: one line measuring 300 px in style 0 gives width max(160, 300 + 56) = 356 and
        // height max(84, 30 + 60) = 90; style 3 reserves more room for its frame, giving 380 ×
        // 114.
        int padX = style == 3 ? 40 : 28;
        int width = Math.max(160, Math.round(maxWidth) + padX * 2);
        int topPad = style == 3 ? 54 : 30;
        int height = Math.max(84, topPad + lines.size() * 60);

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        // Inset by 4 px so the 6 px frame stroke of style 3 is not clipped at the bitmap edge.
        RectF shape = new RectF(4, 4, canvasBitmap.getWidth() - 4, canvasBitmap.getHeight() - 4);

        if (style == 0 || style == 2) {
            paint.setColor(0xB8101619);
            canvas.drawRoundRect(shape, 18, 18, paint);
        }
        if (style == 6) {
            paint.setColor(0xE6D93E50);
            canvas.drawRoundRect(shape, 10, 10, paint);
        }
        // Style 3 draws a translucent fill, a mint border and short white corner marks at top-left
        // and bottom-right, each 26 px long; the paint goes back to FILL afterwards so the text is
        // not stroked.
        if (style == 3) {
            paint.setColor(0x66101619);
            canvas.drawRoundRect(shape, 14, 14, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setColor(0xFF6FE5C5);
            canvas.drawRoundRect(shape, 14, 14, paint);
            paint.setStrokeWidth(3f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(shape.left + 10, shape.top + 10, shape.left + 36, shape.top + 10, paint);
            canvas.drawLine(shape.left + 10, shape.top + 10, shape.left + 10, shape.top + 36, paint);
            canvas.drawLine(shape.right - 10, shape.bottom - 10, shape.right - 36, shape.bottom - 10, paint);
            canvas.drawLine(shape.right - 10, shape.bottom - 10, shape.right - 10, shape.bottom - 36, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Text colour: pink for 2, mint for 1 and 7, yellow for 5, white otherwise.
        int color = Color.WHITE;
        if (style == 2) {
            color = 0xFFFF8DB6;
        } else if (style == 1 || style == 7) {
            color = 0xFF6FE5C5;
        } else if (style == 5) {
            color = 0xFFFFD54A;
        }
        // These shadow layers stay on the paint for every line drawn below.
        if (style == 5) {
            paint.setShadowLayer(8, 4, 4, 0xDD000000);
        }
        if (style == 7) {
            paint.setShadowLayer(18, 0, 0, 0xFF6FE5C5);
        }

        // First baseline at 62 px, 74 px under the frame of style 3, then 60 px per line, the same
        // 60 px per line used for the height.
        float baseline = style == 3 ? 74 : 62;
        for (String line : lines) {
            float lineWidth = paint.measureText(line);
            // Each line is centred on its own width, so lines of different length stay centred.
            float x = (canvasBitmap.getWidth() - lineWidth) / 2f;
            // Style 4 strokes the line in black 9 px wide first, and the fill drawn next sits on
            // top of that outline.
            if (style == 4) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(9f);
                paint.setColor(Color.BLACK);
                canvas.drawText(line, x, baseline, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(color);
            canvas.drawText(line, x, baseline, paint);
            // Style 7 draws the line a second time with the glow shadow still set.
            if (style == 7) {
                canvas.drawText(line, x, baseline, paint);
            }
            baseline += 60;
        }
        return canvasBitmap;
    }

    /**
     * Returns the AES key stored under alias streamKey in the Android keystore, creating it on
     * first use for GCM with no padding. Only a handle comes back; every keystore failure is
     * thrown to the caller, and saveStreamKey catches it.
     */
    public static SecretKey getOrCreateStreamKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias("streamKey")) {
            return (SecretKey) keyStore.getKey("streamKey", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("streamKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .build());
        return generator.generateKey();
    }

    // Keeps at least 5 % of the layer inside the frame
    public static void clampToFrame(OverlayItem layer) {
        // Example: a layer 30 wide can sit anywhere from x = -25 to x = 95, so at least 5 percent
        // of it stays visible.
        layer.x = Math.max(5f - layer.width, Math.min(95f, layer.x));
        layer.y = Math.max(5f - layer.height, Math.min(95f, layer.y));
    }

    /**
     * Reads only the image bounds first, then doubles the sample size until the longer side
     * divided by it is at most 1280. Example: 4000 × 3000 gives 2000, still too big, then 1000, so
     * it decodes at a quarter size, 1000 × 750. Returns null on out of memory or when the file
     * cannot be decoded, and loadLayers drops such layers.
     */
    public static Bitmap decodeScaledBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(0xFF101619);
        getWindow().setNavigationBarColor(0xFF101619);
        audioMixer = new AudioMixer(this, new SceneNotifier(15, this));
        // Restoring stops at the first bad value: layers and tracks added before the failure stay,
        // and everything later keeps its default.
        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            audioMixer.musicVolume = prefs.getFloat("music", 0.35f);
            audioMixer.duckingEnabled = prefs.getBoolean("duck", true);
            audioMixer.monitorEnabled = prefs.getBoolean("monitor", true);
            audioMixer.playbackMode = prefs.getInt("repeat", 2);
            loadLayers(new JSONArray(prefs.getString("scene", "[]")));
            JSONArray restoredTracks = new JSONArray(prefs.getString("playlist", "[]"));
            for (int i = 0; i < restoredTracks.length(); i++) {
                JSONObject item = restoredTracks.getJSONObject(i);
                audioMixer.tracks.add(new StringPair(
                        item.getString("uri"), item.getString("name")));
            }
        } catch (Exception ignored) {
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Root column: a header row, then a body row of three columns, the sources panel at 175
        // dp, the preview at weight 1 taking the rest, and the mixer at 185 dp.
        LinearLayout root = newColumn();
        root.setBackgroundColor(0xFF101619);
        root.setPadding(dp(8), dp(4), dp(8), dp(4));
        setContentView(root);

        LinearLayout header = newRow();
        root.addView(header);
        header.addView(newTextView(19, 0xFFEFF7F5, "◉ CUT CUT"));
        header.addView(newTextView(16, 0xFFFF5964, "LIVE"));
        statusText = newTextView(11, 0xFF6FE5C5, "OYUN STÜDYOSU · 0.2.8");
        header.addView(statusText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButton(header, "Sahneler", new LiveActionTask(this, 4));
        addButton(header, "Yatay / Dikey", new LiveActionTask(this, 11));
        addButton(header, "Ayarlar", new LiveActionTask(this, 17));

        LinearLayout body = newRow();
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        sourcesPanel = newColumn();
        sourcesPanel.setPadding(dp(5), 0, dp(5), 0);
        sourcesPanel.setBackground(roundedBackground(0xFF1B282E));
        body.addView(sourcesPanel, new LinearLayout.LayoutParams(
                dp(175), ViewGroup.LayoutParams.MATCH_PARENT));
        sourcesPanel.addView(newTextView(14, 0xFFEFF7F5, "KAYNAKLAR"));

        LinearLayout sourceButtons = newRow();
        sourcesPanel.addView(sourceButtons);
        addButton(sourceButtons, "+ Kaynak", new LiveActionTask(this, 18));

        ScrollView sourceScroll = new ScrollView(this);
        layerList = newColumn();
        sourceScroll.addView(layerList);
        sourcesPanel.addView(sourceScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout layerButtons = newRow();
        sourcesPanel.addView(layerButtons);
        addButton(layerButtons, "Yukarı", new LiveActionTask(this, 19));
        addButton(layerButtons, "Aşağı", new LiveActionTask(this, 20));
        addButton(layerButtons, "Göz", new LiveActionTask(this, 21));
        LinearLayout layerEditButtons = newRow();
        sourcesPanel.addView(layerEditButtons);
        addButton(layerEditButtons, "Düzenle", new LiveActionTask(this, 22));
        addButton(layerEditButtons, "Sil", new LiveActionTask(this, 23));

        previewPanel = newColumn();
        previewPanel.setPadding(dp(8), 0, dp(8), 0);
        body.addView(previewPanel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        previewPanel.addView(newTextView(14, 0xFFEFF7F5, "ANA ÖNİZLEME"));

        // The TextureView carries the captured picture and OverlayView sits in the same frame;
        // PreviewSurfaceListener listens for the preview surface.
        AspectRatioLayout previewFrame = new AspectRatioLayout(this, this);
        previewFrame.setBackground(roundedBackground(0xFF000000));
        previewView = new TextureView(this);
        overlayView = new OverlayView(this);
        previewFrame.addView(previewView);
        previewFrame.addView(overlayView);
        previewPanel.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        previewView.setSurfaceTextureListener(
                new PreviewSurfaceListener(1, this));

        LinearLayout previewButtons = newRow();
        previewPanel.addView(previewButtons);
        addButton(previewButtons, "Oyunu bağla", new LiveActionTask(this, 24));
        addButton(previewButtons, "Sığdır / Doldur", new LiveActionTask(this, 5));
        addButton(previewButtons, "−", new LiveActionTask(this, 6));
        addButton(previewButtons, "+", new LiveActionTask(this, 7));
        addButton(previewButtons, "Kamera çevir", new LiveActionTask(this, 8));

        LinearLayout outputButtons = newRow();
        previewPanel.addView(outputButtons);
        startButton = addButton(outputButtons, "● YAYINA BAŞLA", new LiveActionTask(this, 9));
        startButton.setBackgroundTintList(
                ColorStateList.valueOf(0xFFD93E50));
        saveMp4Button = addButton(outputButtons, "● MP4 KAYDET", new LiveActionTask(this, 10));

        mixerPanel = newColumn();
        mixerPanel.setPadding(dp(6), 0, dp(6), 0);
        mixerPanel.setBackground(roundedBackground(0xFF1B282E));
        body.addView(mixerPanel, new LinearLayout.LayoutParams(
                dp(185), ViewGroup.LayoutParams.MATCH_PARENT));
        mixerPanel.addView(newTextView(14, 0xFFEFF7F5, "SES MİKSERİ"));

        ScrollView mixerScroll = new ScrollView(this);
        LinearLayout mixerContent = newColumn();
        mixerScroll.addView(mixerContent);
        mixerPanel.addView(mixerScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        micStatusText = newTextView(10, 0xFFA6BABF, "Mikrofon beklemede");
        mixerContent.addView(micStatusText);
        // Slider values are percentages; Mic and Music start from the mixer's restored values,
        // while Game always starts at 80.
        addSlider(mixerContent, "Mic", Math.round(audioMixer.micGain * 100f), new LiveProgressListener(this, 0));
        addSlider(mixerContent, "Oyun", 80, new LiveProgressListener(this, 1));
        addSlider(mixerContent, "Müzik", Math.round(audioMixer.musicVolume * 100f),
                new LiveProgressListener(this, 2));
        CheckBox duckCheckbox = new CheckBox(this);
        duckCheckbox.setText("Konuşurken müziği kıs");
        duckCheckbox.setTextSize(10);
        duckCheckbox.setTextColor(0xFFEFF7F5);
        duckCheckbox.setChecked(audioMixer.duckingEnabled);
        duckCheckbox.setOnCheckedChangeListener(new LiveCheckChangeListener(this));
        mixerContent.addView(duckCheckbox);
        playlistLabel = newTextView(10, 0xFFEFF7F5, "Playlist boş");
        mixerContent.addView(playlistLabel);
        LinearLayout transport = newRow();
        mixerContent.addView(transport);
        addButton(transport, "+ MP3", new LiveActionTask(this, 12));
        playPauseButton = addButton(transport, "▶", new LiveActionTask(this, 13));
        addButton(transport, "⏭", new LiveActionTask(this, 14));
        LinearLayout playlistButtons = newRow();
        mixerContent.addView(playlistButtons);
        addButton(playlistButtons, "Playlist", new LiveActionTask(this, 15));
        addButton(playlistButtons, "Döngü", new LiveActionTask(this, 16));

        // Fills both lists once and starts the repeating refreshTask on the main thread.
        rebuildLayerList();
        updatePlaylistLabel();
        mainHandler.post(refreshTask);

        // A crash file from the previous run is read, then deleted before it is reported, so each
        // trace is handled only once; it is cut to 8000 characters.
        File crashFile = new File(getFilesDir(), "crash.txt");
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashLogHandler(crashFile, previous));
        }
        if (crashFile.exists()) {
            String crashTrace = "";
            try {
                crashTrace = new String(
                        Files.readAllBytes(crashFile.toPath()),
                        StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            crashFile.delete();
            if (!crashTrace.isEmpty()) {
                if (crashTrace.length() > 8000) {
                    crashTrace = crashTrace.substring(0, 8000);
                }
                // With the telemetry preference on (the default) the trace is sent at once;
                // otherwise a dialog lets the user choose, and LiveDialogClickListener receives
                // the trace.
                if (getSharedPreferences("telemetry", MODE_PRIVATE).getBoolean("enabled", true)) {
                    Telemetry.track(this, "crash", "trace", crashTrace);
                } else {
                    String traceToSend = crashTrace;
                    new AlertDialog.Builder(this)
                            .setTitle("Önceki oturum beklenmedik şekilde kapandı")
                            .setMessage("Hata raporunu geliştiriciyle paylaşabilirsin. "
                                    + "Rapor yalnızca sen paylaşırsan cihazdan çıkar.")
                            .setPositiveButton("Raporu paylaş",
                                    new LiveDialogClickListener(this, traceToSend, 0))
                            .setNegativeButton("Kapat", null)
                            .show();
                }
            }
        }
        // If registration fails, networkCallback stays null and onDestroy skips unregistering it.
        try {
            networkCallback = new ConnectionCallback(4, this);
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
            networkCallback = null;
        }
        // Thermal status listeners exist only from Android 10 (Q), and onDestroy applies the same
        // check before removing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener = new ThermalStatusListener(this);
            getSystemService(PowerManager.class)
                    .addThermalStatusListener(getMainExecutor(), thermalListener);
        }
        Telemetry.track(this, "app_open", "quality", String.valueOf(getSavedQuality()));

        LiveActionTask afterConsent = new LiveActionTask(this, 27);
        // Consent is requested at most once per process, guarded by ConsentState.asked, and only while
        // GameService is not running; otherwise the continuation runs immediately. The 8 second
        // delayed post and both consent callbacks share the same continuation and the one-element
        // done array.
        if (!ConsentState.asked && GameService.instance == null) {
            // Ask for consent once; the continuation also runs after 8 s at the latest
            ConsentState.asked = true;
            Handler handler = new Handler(Looper.getMainLooper());
            boolean[] done = {false};
            TextUpdateTask continuation = new TextUpdateTask(2, done, afterConsent);
            handler.postDelayed(new TaskRunner(5, continuation), 8000L);
            LiveForm consentInformation = (LiveForm) FormComponent.from(this).formProvider.get();
            RequestParameters requestParameters = new RequestParameters(18);
            LiveFormLauncher onSuccess = new LiveFormLauncher(this, consentInformation, continuation, done);
            LiveFormLauncher onFailure = new LiveFormLauncher(this, consentInformation, continuation, done);
            synchronized (consentInformation.requestLock) {
                consentInformation.requested = true;
            }
            consentInformation.parameters = requestParameters;
            FormComponent consentManager = consentInformation.component;
            ConsentRequest request = new ConsentRequest(consentManager, this, requestParameters, onSuccess, onFailure, 0);
            consentManager.executor.execute(request);
        } else {
            afterConsent.run();
        }
    }

    /**
     * Horizontal row by default, with children centred vertically.
     */
    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return row;
    }

    public final LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public final TextView newTextView(int sp, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    /**
     * Adds an equal-weight button 46 dp high with 2 dp margins to a row; the click is wrapped in
     * LiveClickListener together with the action, so every button shares the same click path.
     */
    public final Button addButton(LinearLayout row, String text,
            Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(11);
        button.setTextColor(0xFFEFF7F5);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(3), 0, dp(3), 0);
        button.setBackgroundTintList(
                ColorStateList.valueOf(0xFF1B282E));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, dp(46), 1);
        parameters.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(button, parameters);
        button.setOnClickListener(new LiveClickListener(this, action, 0));
        return button;
    }

    /**
     * Rounded fill with a 12 dp corner radius, used for panels, list rows and the preview frame.
     */
    public final GradientDrawable roundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Adds a labelled 0..100 seek bar and a percent label; PercentSeekListener updates that label
     * and forwards changes to listener, so value must already be a percentage.
     */
    public final void addSlider(LinearLayout parent, String label, int value,
            PercentListener listener) {
        LinearLayout row = newRow();
        row.addView(newTextView(12, 0xFFEFF7F5, label),
                new LinearLayout.LayoutParams(dp(78),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(100);
        seekBar.setProgress(value);
        row.addView(seekBar, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView percentText = newTextView(11, 0xFFA6BABF, value + "%");
        row.addView(percentText, new LinearLayout.LayoutParams(
                dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new PercentSeekListener(percentText, listener));
        parent.addView(row);
    }

    /**
     * Rebinds or resets the preview; it does nothing while paused, without a preview surface, or
     * while a capture is starting.
     */
    public final void refreshPreview() {
        if (!resumed || previewView == null || !previewView.isAvailable()
                || starting) {
            return;
        }
        // While the service still owns this same streamer, only the preview surface and its size
        // are handed to streamer.renderView, and the aspect and status text are left alone.
        if (gameConnected && GameService.instance != null
                && GameService.stream == streamer) {
            streamer.renderView.setPreviewSurface(new Surface(previewView.getSurfaceTexture()));
            streamer.renderView.width = previewView.getWidth();
            streamer.renderView.height = previewView.getHeight();
            return;
        }
        // The flag is stale when the service no longer owns the streamer, so the capture state is
        // cleared before falling back to the idle preview.
        if (gameConnected) {
            gameConnected = false;
            streamer = null;
            captureActive = false;
        }
        // Portrait gives 9/16 = 0.5625, landscape 16/9 ≈ 1.78; requestLayout lets the preview
        // frame resize to the new ratio.
        aspectRatio = portrait ? 9 / 16f : 16 / 9f;
        previewView.getParent().requestLayout();
        statusText.setText(GameService.instance != null
                ? "Arka planda yakalama açık · Ayarlar > Oyun yakalamayı durdur"
                : "Oyunu bağla ile oyun / ekran görüntüsünü seç");
        rebuildLayerList();
    }

    /**
     * Starts streaming on an existing capture or begins a new one. Order matters: the microphone
     * permission is required, the notification permission is only asked for, a running GameService
     * blocks, and only then does the capture permission screen open with request code 104.
     */
    public final void startCapture(String url) {
        if (starting) return;
        // GameService has gone away, so the connection flags are stale and are cleared before
        // deciding.
        if (gameConnected && GameService.instance == null) {
            gameConnected = false;
            streamer = null;
            captureActive = false;
        }
        // With a live capture an address starts the stream at once; an empty address keeps the
        // capture and does nothing else.
        if (gameConnected) {
            if (!url.isEmpty()) startStream(url);
            return;
        }
        // Saved before any permission request so onRequestPermissionsResult (code 78) can call
        // startCapture again with the same address.
        pendingUrl = url;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    78);
            return;
        }
        // Notification permission on Android 13+ is requested but not awaited; the flow continues
        // whatever the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    77);
        }
        if (GameService.instance != null) {
            showToast("Önce Ayarlar > Oyun yakalamayı durdur seçeneğini kullan.");
            return;
        }
        starting = true;
        statusText.setText("Android ekran yakalama izni bekleniyor…");
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 104);
        } catch (Exception e) {
            starting = false;
            showCaptureError("İzin ekranı", e);
        }
    }

    /**
     * Logs the stage and exception class to telemetry, then shows the message in the status line
     * and a dialog. A null or empty message falls back to the class name, and long messages are
     * cut to 350 characters.
     */
    public final void showCaptureError(String stage, Exception exception) {
        Telemetry.track(this, "capture_fail", "stage", stage,
                "error", exception.getClass().getSimpleName());
        String message = exception.getMessage();
        if (message == null || message.isEmpty()) {
            message = exception.getClass().getSimpleName();
        }
        if (message.length() > 350) message = message.substring(0, 350);
        statusText.setText(stage + ": " + message);
        new AlertDialog.Builder(this)
                .setTitle("Oyun yakalama başlatılamadı")
                .setMessage(stage + "\n" + message)
                .setPositiveButton("Tamam", null)
                .show();
    }

    /**
     * Undoes the streamer: the mixer is unsilenced, streamer.stopRecord() runs if streamer.isRecording() is true and
     * streamer.stopStream() if streamer.streaming is set, then streamer.release() is called. Errors are ignored so the
     * state reset below always happens, and every layer's source is dropped because it belonged
     * to the released streamer.
     */
    public final void releaseStreamer() {
        if (audioMixer != null) audioMixer.setMicActive(false);
        if (streamer != null) {
            try {
                if (streamer.isRecording()) streamer.stopRecord();
                if (streamer.streaming) streamer.stopStream();
                streamer.release();
            } catch (Exception ignored) {
            }
            streamer = null;
        }
        captureActive = false;
        if (startButton != null) {
            startButton.setText("Yayına başla");
            saveMp4Button.setText("MP4 kaydet");
        }
        for (Object object : layers) ((OverlayItem) object).source = null;
    }

    // Rebuilds the filter chain of the running stream from the current layers
    public final void rebuildScene() {
        // The running streamSession is finished and dropped before the filters are rebuilt.
        int generation = ++sceneGeneration;
        PreviewRenderer session = streamSession;
        if (session != null) {
            session.closeCamera();
            streamSession = null;
        }
        StreamSession stream = streamer;
        // Without a streamer and active capture nothing is rebuilt; only the list and the saved
        // preferences are refreshed.
        if (stream != null && captureActive) {
            BlockingQueue filterQueue = stream.renderView.filterQueue;
            // Base filter of type 2 with all handles at -1 and a quad of four vertices of five
            // floats each, corners at ±1: 20 floats × 4 bytes is the 80-byte direct buffer. The
            // position is reset to 0 so reading starts at the first vertex, and the filter is
            // queued on stream.renderView.filterQueue instead of being added with stream.renderView.addEffect.
            BasicFilter baseFilter = new BasicFilter(2);
            baseFilter.m = -1;
            baseFilter.n = -1;
            baseFilter.o = -1;
            baseFilter.p = -1;
            baseFilter.q = -1;
            baseFilter.r = -1;
            ((Buffer) (baseFilter.quad = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
                    .put(new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F,
                    0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F})).position(0);
            Matrix.setIdentityM(baseFilter.mvpMatrix, 0);
            Matrix.setIdentityM(baseFilter.textureMatrix, 0);
            filterQueue.add(new FilterCommand(5, baseFilter));
            // A new GlEffectRenderer is made on each rebuild when a game is connected, and
            // updateTransform gives it its crop before it is added.
            if (gameConnected) {
                overlayRenderer = new GlEffectRenderer();
                updateTransform();
                streamer.renderView.addEffect(overlayRenderer);
            }
            for (Object object : layers) {
                OverlayItem layer = (OverlayItem) object;
                // Cleared first so hidden or skipped layers keep no stale GL object.
                layer.source = null;
                Bitmap bitmap = layer.bitmap;
                // Height follows the bitmap's shape in frame percent. Example: width 30,
                // aspectRatio 16/9 and a 400 × 200 bitmap give 30 × 1.78 × 0.5 ≈ 26.7.
                if (bitmap != null && !bitmap.isRecycled() && layer.bitmap.getWidth() > 0) {
                    layer.height = layer.width * aspectRatio * layer.bitmap.getHeight() / layer.bitmap.getWidth();
                }
                if (!layer.visible) {
                    continue;
                }
                GlEffect filter;
                RenderView glInterface;
                if ("effect".equals(layer.type)) {
                    int effect = layer.effect;
                    // Effect 0 maps to filter type 0, effect 1 to type 3, and every other effect
                    // to type 1.
                    BasicFilter effectFilter = new BasicFilter(effect == 0 ? 0 : effect == 1 ? 3 : 1);
                    effectFilter.m = -1;
                    effectFilter.n = -1;
                    effectFilter.o = -1;
                    effectFilter.p = -1;
                    effectFilter.q = -1;
                    effectFilter.r = -1;
                    ((Buffer) (effectFilter.quad = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder())
                            .asFloatBuffer())
                            .put(new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F,
                            1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F})).position(0);
                    Matrix.setIdentityM(effectFilter.mvpMatrix, 0);
                    Matrix.setIdentityM(effectFilter.textureMatrix, 0);
                    filter = effectFilter;
                    glInterface = streamer.renderView;
                } else {
                    // A camera layer becomes a camera object only with a connected game, the
                    // camera permission and a service that allows it; otherwise it falls through
                    // and uses its bitmap if it has one.
                    if ("camera".equals(layer.type) && gameConnected
                            && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        GameService service = GameService.instance;
                        if (service != null && service.canUseCamera()) {
                            ActivityIndexHolder callback = new ActivityIndexHolder(this, generation);
                            SurfaceSource cameraObject = (SurfaceSource) (layer.source = new SurfaceSource(callback));
                            applyLayerTransform(layer);
                            streamer.renderView.addEffect(cameraObject);
                            continue;
                        }
                    }
                    Bitmap source = layer.bitmap;
                    if (source == null || source.isRecycled()) {
                        continue;
                    }
                    // The texture gets its own copy of the bitmap, so recycling layer.bitmap in
                    // applyScene or onDestroy does not affect what the stream draws.
                    EffectSource imageObject = new ImageSource();
                    layer.source = imageObject;
                    Bitmap copy = layer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    imageObject.image.bitmap = copy;
                    Log.i("ImageStreamObject", "finish load image");
                    imageObject.imageChanged = true;
                    applyLayerTransform(layer);
                    glInterface = streamer.renderView;
                    filter = layer.source;
                }
                glInterface.addEffect(filter);
            }
            // A 300 × 52 badge is drawn: a dark rounded panel, a red dot and white text.
            if (streamer != null) {
                // Small "live" badge in the top right corner
                Bitmap badge = Bitmap.createBitmap(300, 52, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(badge);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                paint.setColor(0x990D171D);
                canvas.drawRoundRect(0f, 0f, 300f, 52f, 12f, 12f, paint);
                paint.setColor(0xFFFF5964);
                canvas.drawCircle(24f, 26f, 8f, paint);
                paint.setTextSize(28f);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setColor(Color.WHITE);
                canvas.drawText("CutCut Live V1", 42f, 36f, paint);
                EffectSource badgeObject = new ImageSource();
                badgeObject.image.bitmap = badge;
                Log.i("ImageStreamObject", "finish load image");
                badgeObject.imageChanged = true;
                // Width is 30 percent of the frame in portrait and 14 in landscape, and the height
                // keeps the 52/300 shape: landscape gives 1.78 × 14 × 0.173 ≈ 4.3. x = 98.5 -
                // width puts its right edge at 98.5 percent, 1.5 from the top.
                float badgeWidth = portrait ? 30f : 14f;
                badgeObject.setSize(badgeWidth, aspectRatio * badgeWidth * 52f / 300f);
                Sprite sprite = badgeObject.sprite;
                PointF position = sprite.position;
                position.x = 98.5f - badgeWidth;
                position.y = 1.5f;
                float[] vertices = sprite.vertices();
                ((Buffer) badgeObject.vertices.put(vertices)).position(0);
                streamer.renderView.addEffect(badgeObject);
            }
        }
        // Runs whether or not a stream exists, so list and preferences always reflect the current
        // layers.
        rebuildLayerList();
        savePreferences();
    }

    /**
     * Example: track index 1 of 3 at 65,432 ms shows "2 / 3  name  ·  65 sn". An index outside the
     * list shows either the empty-playlist hint or the track count.
     */
    public final void updatePlaylistLabel() {
        if (playlistLabel == null) return;
        ArrayList tracks = audioMixer.getTracks();
        String text;
        if (audioMixer.currentIndex >= 0 && audioMixer.currentIndex < tracks.size()) {
            text = (audioMixer.currentIndex + 1) + " / " + tracks.size() + "  "
                    + ((StringPair) tracks.get(audioMixer.currentIndex)).value + "  ·  "
                    + (audioMixer.positionMs / 1000L) + " sn";
        } else if (tracks.isEmpty()) {
            text = "Playlist boş · MP3 / ses dosyası ekle";
        } else {
            text = tracks.size() + " parça hazır";
        }
        playlistLabel.setText(text);
        playPauseButton.setText(audioMixer.playing ? "Ⅱ" : "▶");
    }

    /**
     * Lists layers from the top of the stack down, labelled with index + 1, with a dot for visible
     * and a circle for hidden; the selected row is highlighted, and each row's SelectItemListener
     * receives its index. The game row always comes last.
     */
    public final void rebuildLayerList() {
        if (layerList == null) return;
        layerList.removeAllViews();
        for (int i = layers.size() - 1; i >= 0; i--) {
            OverlayItem layer = (OverlayItem) layers.get(i);
            String kind = "effect".equals(layer.type) ? "FX  " :
                    "text".equals(layer.type) ? "T  " : "▧  ";
            String label = (layer.visible ? "● " : "○ ") + (i + 1) + "  "
                    + kind + layer.name;
            TextView row = newTextView(12,
                    i == selectedLayer ? 0xFF6FE5C5 : 0xFFEFF7F5, label);
            row.setMaxLines(1);
            row.setBackground(roundedBackground(
                    i == selectedLayer ? 0xFF294139 : 0xFF1B282E));
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.bottomMargin = dp(3);
            layerList.addView(row, parameters);
            row.setOnClickListener(new SelectItemListener(this, i));
        }
        String gameRowText = gameConnected
                ? "▧  OYUN · dokun: sığdır / kaldır"
                : "OYUN · bağlanmayı bekliyor";
        int gameRowColor;
        // The game row is highlighted only while connected and with no overlay selected, which is
        // when scale and zoom act on the game source.
        if (!gameConnected) {
            gameRowColor = 0xFFA6BABF;
        } else if (selectedLayer < 0) {
            gameRowColor = 0xFF6FE5C5;
        } else {
            gameRowColor = 0xFFA6BABF;
        }
        TextView gameRow = newTextView(gameConnected ? 12 : 11,
                gameRowColor, gameRowText);
        if (gameConnected) {
            gameRow.setBackground(roundedBackground(
                    selectedLayer < 0 ? 0xFF294139 : 0xFF1B282E));
            gameRow.setPadding(dp(10), dp(10), dp(10), dp(10));
            gameRow.setOnClickListener(new ActionClickListener(this));
        }
        layerList.addView(gameRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (overlayView != null) overlayView.invalidate();
    }

    /**
     * Replaces the layers with a saved scene: old bitmaps are recycled first, then layers, hidden
     * state, fill, zoom and centre are read using the keys written by sceneToJson. A missing
     * "layers" array throws before hidden or zoom change.
     */
    public final void applyScene(JSONObject scene) throws JSONException {
        for (Object object : layers) {
            Bitmap bitmap = ((OverlayItem) object).bitmap;
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        layers.clear();
        loadLayers(scene.getJSONArray("layers"));
        boolean wasHidden = hidden;
        hidden = scene.optBoolean("hidden");
        // Game audio volume is only swapped when hidden actually changes, so reapplying a hidden
        // scene does not overwrite savedAlpha with 0.
        if (sceneRenderer != null && hidden != wasHidden) {
            if (hidden) {
                savedAlpha = sceneRenderer.gain;
                sceneRenderer.gain = 0;
            } else sceneRenderer.gain = savedAlpha;
        }
        fillFrame = scene.optBoolean("fill", fillFrame);
        zoom = (float) scene.optDouble("zoom", zoom);
        // Missing centre values reset to 0.5 instead of keeping the current ones, unlike fill and
        // zoom.
        centerX = (float) scene.optDouble("gx", 0.5);
        centerY = (float) scene.optDouble("gy", 0.5);
        selectedLayer = -1;
        // The scene is rebuilt before the transform, because rebuildScene creates the
        // overlayRenderer that updateTransform writes to.
        rebuildScene();
        if (fillFrame) {
            fitSourceAspect();
        } else {
            updateTransform();
        }
    }

    /**
     * Puts up a pause screen: it backs up the current scene, hides the game picture and its audio,
     * and adds a centred text layer with effect 7. Requires a connected game.
     */
    public final void addHintLayer() {
        if (!gameConnected) {
            showToast("Önce Oyunu bağla ile oyun görüntüsünü seç.");
            return;
        }
        try {
            sceneBackup = new JSONArray().put(sceneToJson("önce"));
        } catch (Exception ignored) {
            sceneBackup = null;
        }
        if (sceneRenderer != null) {
            savedAlpha = sceneRenderer.gain;
            sceneRenderer.gain = 0;
        }
        hidden = true;
        OverlayItem layer = new OverlayItem();
        layer.type = "text";
        layer.effect = 7;
        layer.text = "Kısa bir ara · birazdan döneceğiz";
        layer.name = layer.text;
        layer.bitmap = renderTextBitmap(layer);
        // Centred in both directions: landscape width 60 gives x = 20, and the height comes from
        // the bitmap shape just as in rebuildScene.
        layer.width = portrait ? 90 : 60;
        layer.x = (100 - layer.width) / 2f;
        layer.height = layer.width * aspectRatio * layer.bitmap.getHeight()
                / layer.bitmap.getWidth();
        layer.y = (100 - layer.height) / 2f;
        // At the 12-layer cap the bottom layer (index 0) is dropped to make room.
        if (layers.size() >= 12) layers.remove(0);
        layers.add(layer);
        selectedLayer = -1;
        rebuildScene();
        updateTransform();
        statusText.setText("☕ ARA · oyun ve oyun sesi gizli");
    }

    /**
     * Opens the text editor; a null existing means a new layer, so the 12-layer cap applies only
     * then. The spinner lists effectNames, so its position is the effect index used by
     * renderTextBitmap.
     */
    public final void showTextLayerDialog(OverlayItem existing) {
        if (existing == null && layers.size() >= 12) {
            showToast("En fazla 12 katman.");
            return;
        }
        LinearLayout content = newColumn();
        content.setPadding(dp(16), 0, dp(16), 0);
        EditText editText = new EditText(this);
        editText.setHint("Yayındaki yazın");
        if (existing != null) editText.setText(existing.text);
        content.addView(editText);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, effectNames));
        if (existing != null) spinner.setSelection(existing.effect);
        content.addView(spinner);
        new AlertDialog.Builder(this)
                .setTitle("Yazı katmanı")
                .setView(content)
                .setNegativeButton("İptal", null)
                .setPositiveButton("Ekle / Güncelle",
                        new TextOverlayDialogListener(this, editText, existing, spinner))
                .show();
    }

    /**
     * Clears the overlay selection so the game row shows as selected, then offers fit or fill,
     * centre and stop. The first label depends on fillFrame, and LiveMenuClickListener receives
     * the position.
     */
    public final void showSourceMenu() {
        selectedLayer = -1;
        rebuildLayerList();
        new AlertDialog.Builder(this)
                .setTitle("Oyun kaynağı")
                .setItems(new String[]{
                        fillFrame ? "Oyunun tamamını sığdır" : "Kadrajı doldur (kırp)",
                        "Ortala",
                        "Oyunu kaldır · yakalamayı durdur"
                }, new LiveMenuClickListener(0, this))
                .setNegativeButton("Kapat", null)
                .show();
    }

    /**
     * Asks for a scene name; LiveDialogClickListener with mode 5 receives the text field.
     */
    public final void showSaveSceneDialog() {
        EditText editText = new EditText(this);
        editText.setHint("Sahne adı · ör. Oyun, Sohbet, Bitiş");
        editText.setSingleLine();
        new AlertDialog.Builder(this)
                .setTitle("Sahneyi kaydet")
                .setView(editText)
                .setNegativeButton("İptal", null)
                .setPositiveButton("Kaydet", new LiveDialogClickListener(this, editText,
                        5))
                .show();
    }

    /**
     * Lists saved scene names in stored order; ItemClickListener gets the array and the names, so
     * the index picked matches the JSON entry.
     */
    public final void showDeleteSceneDialog() {
        JSONArray scenes = loadScenes();
        String[] names = new String[scenes.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = scenes.optJSONObject(i).optString("name");
        }
        new AlertDialog.Builder(this)
                .setTitle("Silinecek sahne")
                .setItems(names, new ItemClickListener(this, scenes, names, 0))
                .setNegativeButton("Kapat", null)
                .show();
    }

    /**
     * Corrupt or missing scene data gives an empty list instead of an error.
     */
    public final JSONArray loadScenes() {
        try {
            return new JSONArray(
                    getPreferences(MODE_PRIVATE).getString("scenes", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Serialises the current layers and game transform with the keys that applyScene reads back.
     */
    public final JSONObject sceneToJson(String name) throws JSONException {
        JSONArray layerArray = new JSONArray();
        for (Object object : layers) layerArray.put(((OverlayItem) object).toJson());
        return new JSONObject()
                .put("name", name)
                .put("layers", layerArray)
                .put("hidden", hidden)
                .put("fill", fillFrame)
                .put("zoom", zoom)
                .put("gx", centerX)
                .put("gy", centerY);
    }

    /**
     * Toasts are skipped once the activity is destroyed, so late background callbacks do not show
     * one.
     */
    public final void showToast(String text) {
        if (!isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // Scales the selected layer around its centre, or zooms the game source when nothing is selected
    public final void scaleSelection(float factor) {
        OverlayItem layer = selectedLayerOrNull();
        if (layer == null) {
            if (gameConnected) {
                fillFrame = false;
                // Zooming turns fill mode off, and zoom stays between 0.3 and 8.
                zoom = Math.max(0.3f, Math.min(8f, zoom * factor));
                updateTransform();
            }
            return;
        }
        if ("effect".equals(layer.type)) {
            return;
        }
        float oldX = layer.x;
        float oldWidth = layer.width;
        float middleY = layer.height / 2f + layer.y;
        // Scales around the centre: width 20 at x 40 with factor 1.5 becomes 30 at x = 10 + 40 -
        // 15 = 35, keeping the centre at 50. Width stays between 3 and 400, and the height scales
        // by the same ratio. Effect layers do not scale.
        float newWidth = Math.max(3f, Math.min(400f, oldWidth * factor));
        float ratio = newWidth / layer.width;
        layer.width = newWidth;
        float newHeight = layer.height *= ratio;
        layer.x = oldWidth / 2f + oldX - newWidth / 2f;
        layer.y = middleY - newHeight / 2f;
        clampToFrame(layer);
        applyLayerTransform(layer);
        savePreferences();
    }

    /**
     * Encrypts the key with the keystore AES-GCM key and stores it as Base64 IV, a colon, then
     * Base64 ciphertext with tag. The cipher picks a fresh IV on each init, so every save differs;
     * on any failure a toast appears and the earlier stored value stays.
     */
    public final void saveStreamKey(String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateStreamKey());
            byte[] encrypted = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
            getPreferences(MODE_PRIVATE).edit()
                    .putString("key", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                            + Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            showToast("Anahtar şifreli kaydedilemedi.");
        }
    }

    /**
     * Flips between fit and fill; zoom, centre and selection reset so the new mode starts from a
     * centred source.
     */
    public final void toggleFill() {
        if (!gameConnected) {
            showToast("Önce Oyunu bağla ile oyun görüntüsünü seç.");
            return;
        }
        fillFrame = !fillFrame;
        zoom = 1f;
        centerY = 0.5f;
        centerX = 0.5f;
        selectedLayer = -1;
        fitSourceAspect();
        rebuildLayerList();
        showToast(fillFrame
                ? "Oyun kadrajı dolduruyor. Boş alanı sürükle / iki parmakla büyüt-küçült."
                : "Oyunun tamamı kadraja sığdırıldı.");
    }

    /**
     * Pushes a layer's size, position and opacity into its GL object and rebuilds the vertex
     * buffer from the sprite; a hidden layer gets opacity 0. Without a GL object only the overlay
     * view is redrawn.
     */
    public final void applyLayerTransform(OverlayItem layer) {
        EffectSource object = layer.source;
        if (object != null) {
            object.setSize(layer.width, layer.height);
            EffectSource target = layer.source;
            Sprite sprite = target.sprite;
            PointF position = sprite.position;
            position.x = layer.x;
            position.y = layer.y;
            float[] vertices = sprite.vertices();
            ((Buffer) target.vertices.put(vertices)).position(0);
            layer.source.alpha = layer.visible ? layer.alpha : 0f;
        }
        overlayView.invalidate();
    }

    /**
     * Turns source aspect, frame aspect, zoom and centre into the renderer's crop. Example: a 1080
     * × 2400 source (0.45) in a 16/9 frame gives widthScale 0.45 / 1.78 ≈ 0.25 and heightScale 1,
     * so it fits the height with side bars.
     */
    public final void updateTransform() {
        GlEffectRenderer renderer = overlayRenderer;
        if (renderer != null) {
            // A hidden game source is shrunk to almost nothing
            float scale = hidden ? 0.0001f : zoom;
            float sourceAspect = (float) sourceWidth / sourceHeight;
            float frameAspect = aspectRatio;
            float widthScale;
            float heightScale;
            if (sourceAspect > frameAspect) {
                heightScale = frameAspect / sourceAspect;
                widthScale = 1f;
            } else {
                widthScale = sourceAspect / frameAspect;
                heightScale = 1f;
            }
            renderer.scaleOffset = new float[]{widthScale * scale, heightScale * scale, centerX, 1f - centerY};
        }
        if (overlayView != null) overlayView.invalidate();
    }

    /**
     * Example: 3,000,000 × 0.8 gives 2,400,000.
     */
    public final int targetBitrate() {
        return Math.round(bitrate * bitrateFactor);
    }

    /**
     * Gives null for -1 and for an index left past the end after layers were removed.
     */
    public final OverlayItem selectedLayerOrNull() {
        int index = selectedLayer;
        if (index >= 0 && index < layers.size()) {
            return (OverlayItem) layers.get(selectedLayer);
        }
        return null;
    }

    /**
     * Example: dp(8) at density 2.75 is 22 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Silences the mixer while the streamer has streamer.streaming set or streamer.isRecording() true, matching what
     * startStream and releaseStreamer do.
     */
    public final void syncMixerState() {
        AudioMixer mixer = audioMixer;
        StreamSession stream = streamer;
        mixer.setMicActive(stream != null && (stream.streaming || stream.isRecording()));
    }

    /**
     * Tears the capture down in order: listeners, then the streamer, the session and the service,
     * then every capture reference. wasCapturing is read first because gameConnected is cleared
     * below, and it chooses the messages.
     */
    public final void stopGameCapture() {
        boolean wasCapturing = gameConnected || GameService.instance != null;
        streamUrl = "";
        pendingUrl = "";
        if (displayListener != null) {
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        }
        displayListener = null;
        if (streamer != null) {
            try {
                if (streamer.isRecording()) streamer.stopRecord();
                if (streamer.streaming) streamer.stopStream();
            } catch (Exception ignored) {
            }
        }
        if (streamSession != null) {
            streamSession.closeCamera();
            streamSession = null;
        }
        Service service = GameService.instance;
        if (service != null) {
            service.stopSelf();
        }
        stopService(new Intent(this, GameService.class));
        gameConnected = false;
        starting = false;
        streamer = null;
        sourceInfo = null;
        overlayRenderer = null;
        bitrateController = null;
        sceneRenderer = null;
        captureActive = false;
        audioMixer.setMicActive(false);
        if (previewView != null) {
            // The preview is hidden with alpha 0 instead of being removed, so refreshPreview can
            // reuse its surface.
            previewView.setAlpha(0f);
        }
        if (startButton != null) {
            startButton.setText("Yayına başla");
            saveMp4Button.setText("MP4 kaydet");
        }
        refreshPreview();
        if (wasCapturing) {
            statusText.setText("Oyun yakalama durduruldu · yeniden başlatmak için Oyunu bağla");
        }
        showToast(wasCapturing ? "Oyun yakalama durduruldu."
                : "Açık bir oyun yakalama yok. Başlatmak için Oyunu bağla.");
    }

    /**
     * Copies the real source size, then in fill mode picks the zoom that covers the frame.
     * Example: 2400 × 1080 (2.22) in a 16/9 frame gives zoom 2.22 / 1.78 = 1.25; updateTransform
     * then scales heightScale 0.8 to 1.0 and widthScale to 1.25, cropping the sides. In fit mode
     * only a zoom below 0.3 is reset to 1.
     */
    public final void fitSourceAspect() {
        VirtualScreenMirror source = sourceInfo;
        if (source == null) {
            return;
        }
        sourceWidth = source.width;
        int height = sourceHeight = sourceInfo.height;
        if (fillFrame) {
            float sourceAspect = (float) sourceWidth / height;
            float frameAspect = aspectRatio;
            zoom = sourceAspect > frameAspect ? sourceAspect / frameAspect : frameAspect / sourceAspect;
        } else if (zoom < 0.3f) {
            zoom = 1f;
        }
        updateTransform();
    }

    /**
     * Opens the document picker for several files with read and persistable grants; it is refused
     * while streaming or recording, because the result would change layers or tracks mid-stream.
     */
    public final void pickFiles(String mimeType, int requestCode) {
        if (streamer != null && (streamer.streaming || streamer.isRecording())) {
            showToast("Dosya seçmeden önce yayını/kaydı durdur. "
                    + "Ekli katmanları yayında düzenleyebilirsin.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Handles four request codes: 104 the capture permission, 103 the MP4 export, 102 audio
     * tracks and 101 images for new layers. Only 104 acts on a cancelled result.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 104) {
            if (resultCode == RESULT_OK && data != null) {
                // Any earlier streamer is released before the service starts, and
                // GameService.captureCallback is set first so the service has somewhere to report.
                starting = true;
                releaseStreamer();
                statusText.setText("Oyun yakalama hazırlanıyor…");
                GameService.captureCallback = new ActivityHolder(this);
                try {
                    Intent serviceIntent = new Intent(this, GameService.class)
                            .putExtra("result", resultCode)
                            .putExtra("data", data);
                    startForegroundService(serviceIntent);
                } catch (Exception e) {
                    starting = false;
                    GameService.captureCallback = null;
                    showCaptureError("Yayın servisi", e);
                }
            } else {
                // Cancelling clears pendingUrl, so a later grant does not start streaming to an
                // old address.
                starting = false;
                pendingUrl = "";
                statusText.setText(
                        "Ekran yakalama izni iptal edildi. Oyunu bağla ile tekrar deneyebilirsin.");
            }
            return;
        }
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == 103) {
            Uri playlistUri = data.getData();
            File playlistFile = pendingFile;
            // Copies pendingFile into the picked document, so pendingFile must be set before the
            // picker opens; the work runs on backgroundExecutor.
            if (playlistUri != null && playlistFile != null) {
                backgroundExecutor.execute(
                        new ActivityTask(this, playlistFile, playlistUri, 1));
            }
            return;
        }

        ArrayList selectedUris = new ArrayList();
        // ClipData carries several picks, getData a single pick; both arrive as one list.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                selectedUris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selectedUris.add(data.getData());
        }
        for (Object object : selectedUris) {
            Uri uri = (Uri) object;
            // The persistable grant lets saved playlists and scenes reopen the same URIs after a
            // restart; a failure is ignored and the item is still used.
            try {
                getContentResolver().takePersistableUriPermission(uri,
                        data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            if (requestCode == 102) {
                AudioMixer mixer = audioMixer;
                StringPair track = new StringPair(uri.toString(), queryDisplayName(uri));
                // Tracks are added under the mixer's lock, and its notifier is notified inside it.
                synchronized (mixer) {
                    mixer.tracks.add(track);
                    mixer.notifier.onChanged();
                }
            } else if (requestCode == 101) {
                // At the cap the method returns, so the remaining picked images are dropped, not
                // just this one.
                if (layers.size() >= 12) {
                    showToast("En fazla 12 katman.");
                    return;
                }
                String displayName = queryDisplayName(uri);
                backgroundExecutor.execute(
                        new ActivityTask(this, uri, displayName, 2));
            }
        }
    }

    /**
     * Returns the provider's display name, or "Medya" when the query fails or has no row.
     */
    public final String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return "Medya";
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resumed must be set before refreshPreview, which returns early while it is false.
        resumed = true;
        refreshPreview();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 55 only refreshes the preview; code 78 resumes startCapture with the saved address
        // once the microphone is allowed.
        if (requestCode == 55) refreshPreview();
        if (requestCode == 78) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startCapture(pendingUrl);
            } else {
                showToast("Yayın sesi için mikrofon izni gerekli.");
            }
        }
    }

    @Override
    public final void onPause() {
        // Queued telemetry upload starts on every pause.
        Telemetry.startUpload(this);
        resumed = false;
        // Without a running game capture, music stops and the streamer is released; with one, the
        // service keeps everything running in the background.
        if (!gameConnected) {
            audioMixer.playing = false;
            releaseStreamer();
        }
        savePreferences();
        super.onPause();
    }

    /**
     * Stores layers, playlist and mixer settings under the keys onCreate reads; it does nothing
     * before audioMixer exists and ignores failures.
     */
    public final void savePreferences() {
        if (audioMixer == null) return;
        try {
            JSONArray layerArray = new JSONArray();
            JSONArray trackArray = new JSONArray();
            for (Object object : layers) layerArray.put(((OverlayItem) object).toJson());
            for (Object object : audioMixer.getTracks()) {
                StringPair track = (StringPair) object;
                trackArray.put(new JSONObject().put("uri", track.key).put("name", track.value));
            }
            getPreferences(MODE_PRIVATE).edit()
                    .putString("scene", layerArray.toString())
                    .putString("playlist", trackArray.toString())
                    .putFloat("music", audioMixer.musicVolume)
                    .putBoolean("duck", audioMixer.duckingEnabled)
                    .putBoolean("monitor", audioMixer.monitorEnabled)
                    .putInt("repeat", audioMixer.playbackMode)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends layers from JSON until 12 are held, existing layers included; missing values fall
     * back to x 6, y 6, w 30, h 15, alpha 1 and visible. Text layers are redrawn, image layers
     * decoded from their path and dropped if decoding fails, and other types get no bitmap here.
     */
    public final void loadLayers(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length() && layers.size() < 12; i++) {
            JSONObject item = json.getJSONObject(i);
            OverlayItem layer = new OverlayItem();
            layer.name = item.getString("name");
            layer.type = item.getString("type");
            layer.text = item.optString("text");
            layer.path = item.optString("path");
            layer.effect = item.optInt("effect");
            layer.x = (float) item.optDouble("x", 6);
            layer.y = (float) item.optDouble("y", 6);
            layer.width = (float) item.optDouble("w", 30);
            layer.height = (float) item.optDouble("h", 15);
            layer.alpha = (float) item.optDouble("alpha", 1);
            layer.visible = item.optBoolean("visible", true);
            if ("text".equals(layer.type)) {
                layer.bitmap = renderTextBitmap(layer);
            } else if ("image".equals(layer.type)) {
                layer.bitmap = decodeScaledBitmap(layer.path);
                if (layer.bitmap == null) continue;
            }
            layers.add(layer);
        }
    }

    @Override
    public final void onDestroy() {
        // Removes refreshTask and any pending posts so nothing runs on the dead activity.
        mainHandler.removeCallbacksAndMessages(null);
        if (displayListener != null) {
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        }
        displayListener = null;

        try {
            if (networkCallback != null) {
                getSystemService(ConnectivityManager.class)
                        .unregisterNetworkCallback(networkCallback);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
                getSystemService(PowerManager.class)
                        .removeThermalStatusListener(thermalListener);
            }
        } catch (Exception ignored) {
        }
        // Without a capture everything is released; with one, the service keeps running and only
        // GameService.activityGone is set.
        if (!gameConnected) {
            releaseStreamer();
            audioMixer.close();
        } else {
            // The capture keeps running in the service; tell it the activity is gone
            GameService.activityGone = true;
        }
        backgroundExecutor.shutdownNow();
        // Bitmaps are recycled last, after the executor has stopped taking work.
        for (Object object : layers) {
            Bitmap bitmap = ((OverlayItem) object).bitmap;
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public final void onBitrate(long bitrateBps) {
        StreamSession stream = streamer;
        BitrateAdapter adapter = bitrateController;
        if (stream != null && adapter != null) {
            RtmpSender sendQueue = stream.getStreamClient().client.sender;
            float queued = ((PriorityBlockingQueue) sendQueue.frames.queue).size();
            // The queue counts as congested when it is at least 20 % full
            boolean overloaded = queued >= (((PriorityBlockingQueue) sendQueue.frames.queue).remainingCapacity()
                    + queued) * 0.2f;
            int average = (int) (adapter.averageBitrate + bitrateBps) / 2;
            adapter.averageBitrate = average;
            if (++adapter.reportCount >= 5) {
                BitrateTarget controller = (BitrateTarget) adapter.controller;
                int maximum = adapter.maxBitrate;
                if (maximum != 0) {
                    if (average >= maximum) {
                        adapter.targetBitrate = maximum;
                    } else if (overloaded) {
                        adapter.targetBitrate = (int) (average * 0.8f);
                    } else if ((adapter.targetBitrate = (int) (average * 1.2f)) > maximum) {
                        adapter.targetBitrate = maximum;
                    }
                    controller.stream.setVideoBitrate(adapter.targetBitrate);
                    adapter.averageBitrate = 0;
                    adapter.reportCount = 0;
                }
            }
        }
        // The label is updated on the main thread for every report, whether or not a streamer
        // exists.
        mainHandler.post(new BitrateLabelUpdater(this, bitrateBps));
    }

    /**
     * Starts sending to url on the current streamer. Counters, retry state and the start time
     * reset first, the mixer is silenced, and the bitrate controller is seeded with targetBitrate
     * for both its target and its maximum. Throws IllegalStateException when streamer.streaming is already
     * set, so the caller must stop the stream first; streamer must not be null.
     */
    public final void startStream(String url) {
        sentFrames = 0;
        Telemetry.track(this, "stream_start", "quality", String.valueOf(quality),
                "portrait", String.valueOf(portrait));
        streamUrl = url;
        retryCount = 0;
        stopRequested = false;
        reconnecting = false;
        startTimeMs = SystemClock.elapsedRealtime();
        audioMixer.setMicActive(true);
        BitrateAdapter adapter = bitrateController;
        if (adapter != null) {
            adapter.averageBitrate = 0;
            adapter.reportCount = 0;
            adapter.targetBitrate = adapter.maxBitrate = targetBitrate();
            adapter.averageBitrate = 0;
            adapter.reportCount = 0;
        }
        app.live.action.ActivityHolder client = streamer.getStreamClient().client;
        client.retries = 6;
        client.maxRetries = 6;
        StreamSession stream = streamer;
        Intrinsics.checkNotNullParameter(url, "endPoint");
        if (stream.streaming) {
            throw new IllegalStateException("Stream already started, stopStream before startStream again");
        }
        stream.streaming = true;
        // The RTMP client gets width and height from the video encoder's width and height, and
        // rotation from its rotation, before connecting.
        Size size = new Size(stream.getVideoEncoder().width, stream.getVideoEncoder().height);
        int width = size.getWidth();
        int height = size.getHeight();
        app.live.action.ActivityHolder rtmpClient = stream.rtmpClient;
        VideoInfo videoInfo = rtmpClient.videoInfo;
        videoInfo.width = width;
        videoInfo.height = height;
        int rotation = stream.getVideoEncoder().rotation;
        rtmpClient.videoInfo.rotation = rotation;
        rtmpClient.connect(url, false);
        // The branch depends on stream.isRecording(): startStreamSources() when it is false, requestKeyFrame() when it is true.
        if (!stream.isRecording()) {
            stream.startStreamSources();
        } else {
            stream.requestKeyFrame();
        }
        startButton.setText("Yayını durdur");
    }

    /**
     * True only with a streamer whose streaming flag is set and a non-empty stream address.
     */
    public final boolean isStreamingNow() {
        return streamer != null && streamer.streaming && !streamUrl.isEmpty();
    }

    /**
     * Swaps the selected layer with its neighbour at selectedLayer + offset and keeps it selected;
     * nothing happens with no selection or at either end of the stack.
     */
    public final void moveSelectedLayer(int offset) {
        int current = selectedLayer;
        int target = offset + current;
        if (current >= 0 && target >= 0 && target < layers.size()) {
            Collections.swap(layers, selectedLayer, target);
            selectedLayer = target;
            rebuildScene();
        }
    }

    /**
     * Maps an error text to a user message by substring. Order matters: "SSL handshake timed out"
     * gives the timeout message, because timeout is checked before ssl. The raw text, cut to 80
     * characters, is appended in brackets unless it is empty or exactly "auth"; null gives the
     * generic message with no detail.
     */
    public static String describeStreamError(String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.US);
        String message;
        if (lower.contains("auth")) {
            message = "Sunucu yayın anahtarını reddetti. Anahtarı kontrol et.";
        } else if (lower.contains("unknownhost")
                || lower.contains("unable to resolve")) {
            message = "Sunucu adı bulunamadı. Adresi ve interneti kontrol et.";
        } else if (lower.contains("timeout") || lower.contains("timed out")) {
            message = "Sunucu yanıt vermiyor (zaman aşımı).";
        } else if (lower.contains("refused")) {
            message = "Sunucu bağlantıyı reddetti. Adres ve portu kontrol et.";
        } else if (lower.contains("ssl") || lower.contains("certificate")
                || lower.contains("handshake")) {
            message = "RTMPS güvenli bağlantı kurulamadı (sertifika/TLS).";
        } else if (lower.contains("malformed")) {
            message = "Yayın adresi hatalı.";
        } else if (lower.contains("ağ değişti")) {
            message = "Ağ değişti.";
        } else if (lower.contains("pipe") || lower.contains("reset")
                || lower.contains("closed") || lower.contains("network")) {
            message = "Bağlantı koptu. İnternet zayıf veya değişmiş olabilir.";
        } else {
            message = "Bağlantı kurulamadı / kesildi.";
        }
        return (lower.isEmpty() || lower.equals("auth")) ? message
                : message + " (" + (text.length() > 80 ? text.substring(0, 80) : text)
                + ")";
    }

    /**
     * Safe to call from any thread; StreamErrorTask runs on the main thread.
     */
    public final void showOnMainThread(String text) {
        mainHandler.post(new StreamErrorTask(this, text, 0));
    }

    /**
     * Stored quality clamped to 0..4, e.g. a stored 7 reads as 4; default 2.
     */
    public final int getSavedQuality() {
        return Math.max(0, Math.min(qualityPresets.length - 1,
                getPreferences(MODE_PRIVATE).getInt("quality", 2)));
    }
}
