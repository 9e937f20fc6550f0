// Stand-in for the install-profile writer's entry point. A runtime profile can be installed only by
// the system on a phone, so start writes nothing: it reports RESULT_NOT_WRITTEN through the callback
// on the executor. The SIGNATURE_ values are plain format tags, one for each group of SDK levels.
package app.service;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;

public final class AssetSupport {

    public static final byte[] SIGNATURE_26 = {'2', '6', 0};
    public static final byte[] SIGNATURE_27 = {'2', '7', 0};
    public static final byte[] SIGNATURE_28 = {'2', '8', 0};
    public static final byte[] SIGNATURE_31 = {'3', '1', 0};

    public static final int RESULT_NOT_WRITTEN = 0;

    /** Logs what it is told. */
    public static final AudioCapture DEFAULT_CALLBACK = new AudioCapture() {
        @Override
        public void onAssetCompressed() {
            Log.d("ProfileInstaller", "profile asset is compressed");
        }

        @Override
        public void onResult(int code, Object data) {
            Log.d("ProfileInstaller", "result " + code + (data == null ? "" : " " + data));
        }
    };

    private AssetSupport() {
    }

    public static void start(Context context, Executor executor, AudioCapture callback, boolean force) {
        executor.execute(() -> callback.onResult(RESULT_NOT_WRITTEN, null));
    }
}
