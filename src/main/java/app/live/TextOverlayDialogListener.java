package app.live;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Spinner;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Dialog confirm handler that creates a text overlay, or updates the given one, from the trimmed
 * input capped at 150 characters; blank input changes nothing. It renders the text bitmap, sizes
 * and clamps the item, then rebuilds the scene.
 */
public final class TextOverlayDialogListener implements DialogInterface.OnClickListener {
    public final LiveActivity activity;
    public final EditText textInput;
    public final OverlayItem existing;
    public final Spinner effectSpinner;

    public TextOverlayDialogListener(LiveActivity activity, EditText editText, OverlayItem overlayItem, Spinner spinner) {
        this.activity = activity;
        this.textInput = editText;
        this.existing = overlayItem;
        this.effectSpinner = spinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = this.textInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (text.length() > 150) {
            text = text.substring(0, 150);
        }
        OverlayItem overlayItem = this.existing;
        if (overlayItem == null) {
            overlayItem = new OverlayItem();
        }
        overlayItem.type = "text";
        overlayItem.text = text;
        overlayItem.name = text;
        overlayItem.effect = this.effectSpinner.getSelectedItemPosition();
        Bitmap bitmap = overlayItem.bitmap = LiveActivity.renderTextBitmap(overlayItem);
        if (this.existing == null) {
            // New text is centered horizontally near the bottom
            overlayItem.width = Math.min(90.0f, (bitmap.getWidth() * 75.0f) / 1024.0f + 6.0f);
            overlayItem.x = (100.0f - overlayItem.width) / 2.0f;
            overlayItem.y = 76.0f;
            activity.layers.add(overlayItem);
            // The new layer is appended, which makes it the first one hit-tested by OverlayView,
            // and it becomes the selection.
            activity.selectedLayer = activity.layers.size() - 1;
        }
        // Height in percent keeps the bitmap's proportions on screen: width 43.5, ratio 1.78 and a
        // 512x128 bitmap give 43.5*1.78*0.25 ≈ 19.4. Edited items keep their width and position,
        // and only their height is recomputed.
        overlayItem.height = (overlayItem.width * activity.aspectRatio) * overlayItem.bitmap.getHeight() / overlayItem.bitmap.getWidth();
        LiveActivity.clampToFrame(overlayItem);
        activity.rebuildScene();
    }
}
