/*
 * Handles a tap on a dialog list item in one of two ways chosen by kind: kind 0 deletes the tapped
 * scene from a JSON array and saves what remains to preferences, and any other kind records a
 * telemetry event and opens a link. The fields are set once in the constructor and read on each
 * click.
 */
package app.live;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

import org.json.JSONArray;

import tr.com.qualavik.cutcut.live.LiveActivity;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object data;
    public final Serializable extra;

    public ItemClickListener(final Activity activity, final Object data, final Serializable extra, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final Activity activity = this.activity;
        final Object data = this.data;
        final Serializable extra = this.extra;
        // Kind 0 expects data to be a JSONArray and extra a String[] of labels in the same order;
        // other kinds expect data as an id String and extra as a URL String.
        switch (this.kind) {
            default: {
                // Opens the chosen news link
                final String url = (String) extra;
                Telemetry.track(activity, "news_click", "id", (String)data);
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                catch (final Exception ex) {}
                return;
            }
            case 0: {
                // Removes the chosen scene and saves the rest
                final LiveActivity liveActivity = (LiveActivity)activity;
                final JSONArray elements = new JSONArray();
                for (int i = 0; i < ((JSONArray)data).length(); ++i) {
                    // The value which is the tapped row, so for rows a, b, c and which 1 the saved
                    // array is a, c.
                    if (i != which) {
                        elements.put(((JSONArray)data).opt(i));
                    }
                }
                liveActivity.getPreferences(Context.MODE_PRIVATE).edit().putString("scenes", elements.toString()).apply();
                liveActivity.showToast(((String[])extra)[which] + " silindi.");
                return;
            }
        }
    }
}
