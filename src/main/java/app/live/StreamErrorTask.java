/*
 * Reacts to a stream failure on kind 0 either by scheduling a reconnect through the streamer's
 * client or, when retries are used up or refused, by classifying the error, reporting it and
 * tearing the stream down; other kinds only toast the message. It reads and updates the retry
 * counters, the stream URL and the UI widgets held on the activity.
 */
package app.live;

import android.os.SystemClock;

import java.util.Locale;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class StreamErrorTask implements Runnable {
    public final int kind;
    public final LiveActivity activity;
    public final String message;

    public StreamErrorTask(final LiveActivity activity, final String message, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final LiveActivity activity = this.activity;
                final String message = this.message;
                // Retries with growing delay, at most six times
                if (activity.streamer != null && !activity.streamUrl.isEmpty() && !activity.stopRequested && activity.retryCount < 6) {
                    // The delay doubles from 2 s on each retry and caps at 30 s: retryCount 0, 1,
                    // 2, 3 gives 2, 4, 8, 16 s, and 4 or 5 gives 30 s because 32 s exceeds the
                    // cap.
                    final long min = Math.min(30000L, 2000L << activity.retryCount);
                    ++activity.retryCount;
                    // The counter sentFrames counts reconnect attempts and is reported as
                    // reconnects on failure.
                    ++activity.sentFrames;
                    // If retry returns false, the code falls through to the final failure path.
                    if (activity.streamer.getStreamClient().retry(min, message)) {
                        activity.statusText.setText(LiveActivity.describeStreamError(message) + " · " + min / 1000L + " sn sonra yeniden bağlanılıyor (" + activity.retryCount + "/6)");
                        return;
                    }
                }
                final String errorText = LiveActivity.describeStreamError(message);
                final String lowerCase = ((message == null) ? "" : message.toLowerCase(Locale.US));
                // Sorts the failure into a reason for telemetry
                String s;
                if (lowerCase.contains("auth")) {
                    s = "auth";
                }
                else if (!lowerCase.contains("unknownhost") && !lowerCase.contains("resolve")) {
                    if (lowerCase.contains("timeout") || lowerCase.contains("timed out")) {
                        s = "timeout";
                    }
                    else if (!lowerCase.contains("refused")) {
                        if (!lowerCase.contains("ssl") && !lowerCase.contains("certificate") && !lowerCase.contains("handshake")) {
                            if (lowerCase.contains("malformed")) {
                                s = "url";
                            }
                            else if (!lowerCase.contains("pipe") && !lowerCase.contains("reset") && !lowerCase.contains("closed") && !lowerCase.contains("network")) {
                                s = "other";
                            }
                            else {
                                s = "network";
                            }
                        }
                        else {
                            s = "tls";
                        }
                    }
                    else {
                        s = "refused";
                    }
                }
                else {
                    s = "dns";
                }
                // The seconds value is the elapsed time since startTimeMs in whole seconds, for
                // example 95400 ms gives 95.
                Telemetry.track(activity, "stream_fail", "reason", s, "seconds", String.valueOf((SystemClock.elapsedRealtime() - activity.startTimeMs) / 1000L), "reconnects", String.valueOf(activity.sentFrames));
                // Clearing streamUrl also blocks later retries, because the retry check needs a
                // non-empty URL.
                activity.streamUrl = "";
                if (activity.streamer != null && activity.streamer.streaming) {
                    activity.streamer.stopStream();
                }
                // An ongoing recording is handled by running LiveActionTask kind 10 directly on
                // this thread.
                if (activity.streamer != null && activity.streamer.isRecording()) {
                    new LiveActionTask(activity, 10).run();
                }
                activity.syncMixerState();
                activity.startButton.setText("Yayına başla");
                activity.statusText.setText(errorText);
                activity.showToast(errorText);
                return;
            }
            default: {
                this.activity.showToast(this.message);
            }
        }
    }
}
