/*
 * Shows a seek bar's progress as "N%" in a label and forwards changes to a PercentListener.
 */
package app.live;

import android.widget.SeekBar;
import android.widget.TextView;

public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView lbl;
    public final PercentListener cb;

    public PercentSeekListener(TextView textView, PercentListener percentListener) {
        this.lbl = textView;
        this.cb = percentListener;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        this.lbl.setText(i + "%");
        // Only user-made changes reach the callback, so setting progress from code updates the
        // label alone.
        if (z) {
            this.cb.onProgress(i);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
