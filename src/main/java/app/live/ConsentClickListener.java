/*
 * Dialog button handler that records in the given preferences that the notice was seen, then runs
 * onDone. Mode 0 also starts telemetry upload; any other mode turns telemetry off and deletes the
 * log.
 */
package app.live;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ConsentClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final SharedPreferences prefs;
  public final Activity activity;
  public final LiveActionTask onDone;

  public ConsentClickListener(SharedPreferences sp, Activity act, LiveActionTask onDone, int k) {
    mode = k;
    prefs = sp;
    activity = act;
    this.onDone = onDone;
  }

  @Override
  public final void onClick(DialogInterface di, int which) {
    switch (mode) {
      case 0:
        prefs.edit().putBoolean("noticed", true).apply();
        // startUpload checks noticed in the telemetry store, so it only starts when prefs is that
        // same store.
        Telemetry.startUpload(activity);
        onDone.run();
        break;

      default:
        prefs.edit().putBoolean("noticed", true).apply();
        Telemetry.setEnabled(activity, false);
        onDone.run();
    }
  }

}
