package app.live;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Touch layer over the preview that draws a frame around the selected overlay, lets one finger
 * drag it and lets two fingers pinch-scale it. Touch-down picks the selection, moves update
 * positions in percent of the view, and gesture end saves preferences. With nothing selected and
 * gameConnected set, one-finger drags move the activity's center point instead.
 */
public final class OverlayView extends View {
    public final LiveActivity activity;
    public final Paint cb;
    /**
     * Selection held before the last touch-down cleared it; -1 until the first touch.
     */
    public int pendingIdx;
    public float oX;
    public float oY;
    /**
     * 0 allows a one-finger drag, a positive value is the last two-finger distance, and -1 after a
     * finger lifts blocks dragging until the next touch-down.
     */
    public float pinchD;
    public float tX;
    public float tY;

    public OverlayView(LiveActivity activity) {
        super(activity);
        // Flag 3 combines anti-aliasing (1) and bitmap filtering (2).
        this.cb = new Paint(3);
        this.pendingIdx = -1;
        this.activity = activity;
    }

    // Draws a frame around the selected overlay
    @Override
    public final void onDraw(Canvas canvas) {
        OverlayItem overlayItem = activity.selectedLayerOrNull();
        if (overlayItem != null && overlayItem.visible && !"effect".equals(overlayItem.type)) {
            Paint p = this.cb;
            p.setColor(-9443899);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(activity.dp(2.0f));
            float width = getWidth();
            float height = getHeight();
            // Percent to pixels: x 6 and width 30 on a 1000-pixel view give left 60 and right 360.
            canvas.drawRect((overlayItem.x / 100.0f) * width, (overlayItem.y / 100.0f) * height, ((overlayItem.x + overlayItem.width) / 100.0f) * width, ((overlayItem.y + overlayItem.height) / 100.0f) * height, p);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float hypot;
        int action = event.getActionMasked();
        // Action codes follow MotionEvent: 0 down, 5 pointer down, 6 pointer up, 2 move, 1 up, 3
        // cancel.
        if (action == 0) {
            // Select the topmost visible overlay under the finger
            float eventX = (event.getX() * 100.0f) / getWidth();
            float eventY = (event.getY() * 100.0f) / getHeight();
            this.pendingIdx = activity.selectedLayer;
            activity.selectedLayer = -1;
            // Scans from the last layer, so later layers win where they overlap; a miss leaves no
            // selection.
            int i = activity.layers.size() - 1;
            while (true) {
                if (i < 0) {
                    break;
                }
                OverlayItem item = (OverlayItem) activity.layers.get(i);
                if (!item.visible || "effect".equals(item.type)) {
                    i--;
                } else if (eventX >= item.x && eventX <= item.x + item.width && eventY >= item.y && eventY <= item.y + item.height) {
                    activity.selectedLayer = i;
                    break;
                } else {
                    i--;
                }
            }
            this.tX = event.getX();
            this.tY = event.getY();
            OverlayItem selected = activity.selectedLayerOrNull();
            // Drag origin: the item's percent position, or the activity center when nothing is
            // selected.
            this.oX = selected != null ? selected.x : activity.centerX;
            this.oY = selected != null ? selected.y : activity.centerY;
            activity.rebuildLayerList();
            // Keeps the parent from taking over the drag; this is released again at gesture end.
            getParent().requestDisallowInterceptTouchEvent(true);
            this.pinchD = 0.0f;
        } else if (action == 5 && event.getPointerCount() > 1) {
            // A second finger restores the previous selection for pinch scaling
            if (activity.selectedLayer < 0 && this.pendingIdx >= 0) {
                if (this.pendingIdx < activity.layers.size()) {
                    activity.selectedLayer = this.pendingIdx;
                    activity.rebuildLayerList();
                }
            }
            this.pinchD = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        } else if (action == 6) {
            this.pinchD = -1.0f;
        } else if (action == 2) {
            if (event.getPointerCount() > 1) {
                hypot = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                float f = this.pinchD;
                if (f > 0.0f) {
                    // Scale arrives as the ratio between consecutive move events, so a distance
                    // going from 200 to 220 pixels gives 1.1.
                    activity.scaleSelection(hypot / f);
                }
                this.pinchD = hypot;
            } else if (this.pinchD == 0.0f) {
                OverlayItem selected = activity.selectedLayerOrNull();
                float w = event.getX() - this.tX;
                float width = getWidth();
                float dy = event.getY() - this.tY;
                float height = getHeight();
                if (selected != null) {
                    // The offset is measured from touch-down, not from the last move: 100 pixels
                    // across a 1000-pixel view adds 10 to the starting x.
                    selected.x = this.oX + ((w / width) * 100.0f);
                    selected.y = this.oY + ((dy / height) * 100.0f);
                    LiveActivity.clampToFrame(selected);
                    activity.applyLayerTransform(selected);
                } else if (activity.gameConnected) {
                    // The center moves by a fraction of the view, not by percent, and is clamped
                    // to -0.5..1.5.
                    activity.centerX = Math.max(-0.5f, Math.min(1.5f, this.oX + (w / width)));
                    activity.centerY = Math.max(-0.5f, Math.min(1.5f, this.oY + (dy / height)));
                    activity.updateTransform();
                }
            }
        } else if (action == 1 || action == 3) {
            // Preferences are written once per gesture, not on every move.
            activity.savePreferences();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
}
