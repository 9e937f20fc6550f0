/*
 * Handles two kinds of button click, chosen by mode. Mode 0 runs the payload as a Runnable and
 * turns any exception into a toast naming its class. Every other mode reads the payload as an
 * EditText holding a streaming server address, checks it, and starts a connection test on the
 * activity's background executor.
 */
package app.live;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import app.service.ConnectTask;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveClickListener implements View.OnClickListener {
    public final int mode;
    public final LiveActivity activity;
    public final Object payload;
    public LiveClickListener(LiveActivity a, Object o, int mode) { this.mode = mode; activity = a; payload = o; }
    @Override
    public final void onClick(View v) {
        LiveActivity a = activity;
        switch (mode) {
            case 0: {
                Runnable action = (Runnable) payload;
                try {
                    action.run();
                } catch (Exception e) {
                    a.showToast("İşlem tamamlanamadı: " + e.getClass().getSimpleName());
                }
            }
            break;
            default:
                // test the entered RTMP/RTMPS server address
                Uri u = Uri.parse(((EditText) payload).getText().toString().trim());
                String h = u.getHost();
                // A missing host, or any scheme other than rtmp or rtmps, is rejected before a
                // port is worked out.
                if (h == null || !("rtmp".equals(u.getScheme()) || "rtmps".equals(u.getScheme())))
                    a.showToast("Geçerli RTMP/RTMPS adresi gir.");
                else {
                    int p = u.getPort() > 0 ? u.getPort() : "rtmps".equals(u.getScheme()) ? 443 : 1935;
                    a.showToast("Sunucu test ediliyor…");
                    a.backgroundExecutor.execute(new ConnectTask(a, h, p));
                }
        }
    }
}
