/*
 * Runs one of two jobs chosen by mode: mode 0 writes the recorder state code held in argument into
 * the activity's status line, and any other mode plays the mixer's track list on the calling
 * thread. In play mode argument is a token, and each step checks mixer.isActive(token) so that a
 * run whose token is no longer active stops. The track index, playback mode, position and playing
 * flag are read and changed under the mixer's lock, while the wait for buffered audio uses
 * bufferLock.
 */
package app.live;

import tr.com.qualavik.cutcut.live.LiveActivity;

import tasks.TextUpdateTask;

public final class LiveTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int argument;

    public LiveTask(final int argument, final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Shows the MP4 recorder state in the status line
                final LiveActivity activity = (LiveActivity) this.target;
                // Codes 1 to 5 map to STARTED, STOPPED, RECORDING, PAUSED and RESUMED; any other
                // code throws instead of writing text.
                final int i = this.argument;
                String emrText;
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            if (i != 4) {
                                if (i != 5) {
                                    throw null;
                                }
                                emrText = "RESUMED";
                            }
                            else {
                                emrText = "PAUSED";
                            }
                        }
                        else {
                            emrText = "RECORDING";
                        }
                    }
                    else {
                        emrText = "STOPPED";
                    }
                }
                else {
                    emrText = "STARTED";
                }
                activity.statusText.setText("MP4 kayıt: " + emrText);
                return;
            }
            default: {
                // Plays the track list while the token stays current
                final AudioMixer mixer = (AudioMixer) this.target;
                final int token = this.argument;
                try {
                    while (mixer.isActive(token)) {
                        StringPair track;
                        synchronized (mixer) {
                            // An index of -1 or one past the end of the list ends the run without
                            // changing any state.
                            if (mixer.currentIndex < 0 || mixer.currentIndex >= mixer.tracks.size()) {
                                return;
                            }
                            // Only the track reference is taken under the lock, so decoding runs
                            // without holding the mixer lock.
                            track = mixer.tracks.get(mixer.currentIndex);
                        }
                        mixer.decode(track, token);
                        // After decode returns, the loop waits in 40 ms steps until bufferedCount
                        // drops to zero, so the next track starts only once queued audio is
                        // drained; the timed wait also rechecks the token even if no notify
                        // arrives.
                        synchronized (mixer.bufferLock) {
                            while (mixer.bufferedCount > 0 && mixer.isActive(token)) {
                                mixer.bufferLock.wait(40L);
                            }
                        }
                        // A token that stops being active during the drain ends the run here,
                        // before the index is advanced.
                        if (!mixer.isActive(token)) {
                            return;
                        }
                        synchronized (mixer) {
                            // Playback mode 0 stops after the last track and mode 1 repeats the
                            // same track. Any other value advances and wraps, so with 3 tracks
                            // index 2 goes to 0.
                            if (mixer.playbackMode == 0 && mixer.currentIndex + 1 >= mixer.tracks.size()) {
                                mixer.playing = false;
                                mixer.positionMs = 0L;
                                mixer.currentIndex = -1;
                                mixer.notifier.onChanged();
                                return;
                            }
                            if (mixer.playbackMode != 1) {
                                mixer.currentIndex = (mixer.currentIndex + 1) % mixer.tracks.size();
                            }
                            // The position resets to zero for the next or repeated track, and
                            // listeners are told before the loop decodes it.
                            mixer.positionMs = 0L;
                            mixer.notifier.onChanged();
                        }
                    }
                    return;
                }
                catch (final InterruptedException ex) {
                    return;
                }
                catch (final Exception e) {
                    // Only the current token reports the failure, so a superseded run cannot clear
                    // the state of a newer one; the check and the clear share the mixer lock that
                    // playTrack holds while it starts a newer run.
                    synchronized (mixer) {
                        if (mixer.isActive(token)) {
                            mixer.playing = false;
                            mixer.currentIndex = -1;
                            final String text = "Müzik açılamadı: " + e.getClass().getSimpleName();
                            ((LiveActivity) mixer.notifier.owner).mainHandler.post(new TextUpdateTask(4, mixer.notifier, text));
                            mixer.notifier.onChanged();
                        }
                    }
                    return;
                }
            }
        }
    }
}
