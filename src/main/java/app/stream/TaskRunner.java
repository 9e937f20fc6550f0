package app.stream;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

import tr.com.qualavik.cutcut.live.GameService;
import tr.com.qualavik.cutcut.live.LiveActivity;

import app.live.ActivityIndexHolder;
import app.live.AudioMixer;
import app.live.RemoteNoticeTask;
import app.live.VirtualScreenMirror;
import camera.PreviewRenderer;
import gl.PreviewSurface;
import media.MediaEncoder;
import network.ConnectionCallback;
import support.SceneNotifier;
import state.AppState;
import tasks.PendingTask;
import tasks.TextUpdateTask;
import app.util.GlUtil;

/**
 * Runs one of several jobs chosen by kind. The target must have the type that kind casts it to, or
 * run throws ClassCastException.
 */
public final class TaskRunner implements Runnable {

   public final Object target;
   public final int kind;

   public TaskRunner(final int kind, final Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0: {
            final TunnelStream stream = (TunnelStream)this.target;

            try {
               // keeps the catch below valid when sendRequest does not declare IOException
               if (false) {
                  throw (IOException) null;
               }
               stream.sendRequest("close/" + stream.sessionId, stream.endpoint, new byte[] {0});
               Log.i("TcpTunneledSocket", "Close success");
            } catch (IOException ex) {
               Log.e("TcpTunneledSocket", "Close request failed: " + ex.getMessage());
            } finally {
               // The reset runs whether or not the close request succeeded, so the stream never
               // keeps the old session id.
               stream.sequence.set(0L);
               stream.sessionId = "";
            }

            return;
         }
         case 1: {
            final PendingTask pendingTask = (PendingTask)this.target;
            pendingTask.process();
            return;
         }
         case 2: {
            final MediaEncoder encoder = (MediaEncoder)this.target;

            // An IllegalStateException is reported but does not stop the loop. Only running
            // turning false ends it.
            while (encoder.running) {
               try {
                  encoder.drain();
               } catch (IllegalStateException ex2) {
                  Log.i(encoder.tag, "Encoding error", ex2);
                  encoder.reportError(ex2);
               }
            }

            return;
         }
         case 3: {
            final PreviewSurface surface = (PreviewSurface)this.target;
            final SurfaceTexture texture = surface.texture;
            final ActivityIndexHolder holder = surface.holder;
            final LiveActivity activity = holder.activity;
            // Ignores surfaces whose holder index no longer matches the current scene generation, and
            // skips the work once capture is inactive.
            if (holder.index == activity.sceneGeneration && activity.captureActive) {
               try {
                  final PreviewRenderer renderer = new PreviewRenderer(activity);
                  (activity.streamSession = renderer).width = 640;
                  renderer.height = 480;
                  renderer.fps = 24;
                  renderer.setResolution(640, 480);
                  activity.streamSession.attach(texture);
                  GameService.cameraLayer = activity.streamSession;
               } catch (Exception ex3) {
                  activity.showToast("Kamera katman\u0131 a\u00e7\u0131lamad\u0131.");
               }

               return;
            }
            return;
         }
         case 4: {
            final StreamSession session = (StreamSession)this.target;

            session.stopStream(false);
            return;
         }
         case 5: {
            // Updates are dropped once AppState.stopped is set.
            if (!AppState.stopped) {
               final TextUpdateTask updateTask = (TextUpdateTask)this.target;
               updateTask.run();
               return;
            }

            return;
         }
         case 6: {
            final VirtualScreenMirror virtualScreenMirror = (VirtualScreenMirror)this.target;
            virtualScreenMirror.applySize();
            return;
         }
         case 7: {
            final LiveActivity liveActivity = (LiveActivity)((SceneNotifier)this.target).owner;
            liveActivity.savePreferences();
            liveActivity.updatePlaylistLabel();
            return;
         }
         case 8: {
            final LiveActivity liveActivity = (LiveActivity)((ConnectionCallback)this.target).owner;
            // The status text changes only while streaming.
            if (liveActivity.isStreamingNow()) {
               liveActivity.statusText.setText("\u0130nternet koptu \u00b7 a\u011f bekleniyor, yay\u0131n otomatik devam edecek\u2026");
            }
            return;
         }
         case 9: {
            final AudioMixer mixer = (AudioMixer)this.target;
            // One 882-byte buffer is reused for every mix call.
            final byte[] buffer = new byte[882];
         restart:
            while (true) {
               long deadline = SystemClock.elapsedRealtime();
               while (!mixer.closed) {
                  // Passes skipped while the mic is active still advance deadline, so the timing holds.
                  synchronized (mixer.monitorLock) {
                     if (!mixer.micActive) {
                        mixer.mix(buffer, false);
                     }
                  }
                  // deadline moves a fixed 10 ms per pass, so time spent mixing comes out of the
                  // sleep. For example, a 4 ms mix leaves about a 6 ms sleep.
                  deadline += 10L;
                  final long remaining = deadline - SystemClock.elapsedRealtime();
                  if (remaining > 0L) {
                     // Each sleep is capped at 20 ms.
                     SystemClock.sleep(Math.min(20L, remaining));
                  } else {
                     // too far behind schedule: start timing again from now
                     if (remaining < -100L) {
                        continue restart;
                     }
                     // Between 0 and 100 ms behind, the next mix runs at once without sleeping, to
                     // catch up.
                     continue;
                  }
               }
               return;
            }
         }
         default: {
            final Activity activity = (Activity)this.target;
            try {
               String s = new String(GlUtil.download("https://updates.example/app/feed.json", 262144), "UTF-8");
               // org.json rejects text that starts with a byte-order mark, so the mark is stripped
               // before parsing.
               if (s.startsWith("\uFEFF")) {
                  s = s.substring(1);
               }
               activity.runOnUiThread(new RemoteNoticeTask(activity, new JSONObject(s), 0));
            } catch (final Exception ex4) {}
            return;
         }
      }
   }
}
