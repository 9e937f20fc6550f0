package app.live;

import android.graphics.Bitmap;

import app.effects.EffectSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One overlay layer, where x, y, width and height are percentages of the video frame; a new item
 * starts as a 30 by 15 box at 6,6.
 */
public final class OverlayItem {
    public String name;
    public String type;
    public int effect;
    public Bitmap bitmap;
    public EffectSource source;
    public String text = "";
    public String path = "";
    public float x = 6.0f;
    public float y = 6.0f;
    public float width = 30.0f;
    public float height = 15.0f;
    public float alpha = 1.0f;
    public boolean visible = true;

    /**
     * Serializes everything but the bitmap and effect source, with width and height under the keys
     * w and h.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("name", this.name).put("type", this.type).put("text", this.text).put("path", this.path).put("effect", this.effect).put("x", this.x).put("y", this.y);
        return put.put("w", this.width).put("h", this.height).put("alpha", this.alpha).put("visible", this.visible);
    }
}
