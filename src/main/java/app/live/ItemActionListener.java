package app.live;

import android.content.DialogInterface;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Applies the chosen dialog entry to the audio track at a fixed index: 0 plays it, 1 and 2 move it
 * one place up or down, and 3 removes it. Removal is done here under the mixer's lock, and an
 * index outside the list is ignored.
 */
public final class ItemActionListener implements DialogInterface.OnClickListener {
    public final LiveActivity activity;
    public final int index;

    public ItemActionListener(LiveActivity liveActivity, int i) {
        this.activity = liveActivity;
        this.index = i;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            this.activity.audioMixer.playTrack(this.index);
        }
        if (which == 1) {
            this.activity.audioMixer.moveTrack(this.index, this.index - 1);
        }
        if (which == 2) {
            this.activity.audioMixer.moveTrack(this.index, this.index + 1);
        }
        if (which == 3) {
            AudioMixer mixer = this.activity.audioMixer;
            int index = this.index;
            // Remove the track; stop playback if it was the current one
            synchronized (mixer) {
                if (index >= 0) {
                    if (index < mixer.tracks.size()) {
                        // Checked before removal, because afterwards the indices of later tracks
                        // shift.
                        boolean wasCurrent = index == mixer.currentIndex;
                        mixer.tracks.remove(index);
                        if (wasCurrent) {
                            mixer.stopDecoder();
                            mixer.playing = false;
                            mixer.currentIndex = -1;
                            mixer.positionMs = 0L;
                        } else if (index < mixer.currentIndex) {
                            mixer.currentIndex--;
                        }
                        // Listeners are told only when a track was actually removed.
                        mixer.notifier.onChanged();
                    }
                }
            }
        }
    }
}
