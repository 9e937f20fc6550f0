/*
 * Runs one of two jobs, chosen by the constructor used. Kind 0 passes an offset and payload to an
 * AssetStreamLoader's listener. Kind 1 times a TCP connect to a host and port, then posts a status
 * message to a LiveActivity's main handler. The two kinds share the fields, so value and payload
 * mean different things in each.
 */
package app.service;

import android.os.SystemClock;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

import tr.com.qualavik.cutcut.live.LiveActivity;

import app.live.StreamErrorTask;

/**
 * Kind 0 forwards a result to the loader's listener; kind 1 tries a TCP connection to a host and
 * posts the outcome back to the activity.
 */
public final class ConnectTask implements Runnable {
  public final int kind;

  public final Object target;

  public final int value;

  public final Serializable payload;

  public ConnectTask(AssetStreamLoader target, int value, Serializable serialized) {
    this.kind = 0;
    this.target = target;
    this.value = value;
    this.payload = serialized;
  }

  /**
   * The host goes in payload and the port in value, which run reads back as the connect port.
   */
  public ConnectTask(LiveActivity activity, String host, int port) {
    this.kind = 1;
    this.target = activity;
    this.payload = host;
    this.value = port;
  }

    @Override
  public final void run() {
      int port = this.value;
      switch (this.kind) {
      case 0:
        AssetStreamLoader loader = (AssetStreamLoader)target;
        loader.listener.onResult(port, payload);
        return;
      default:
        String str = (String)payload;
        final LiveActivity liveActivity = (LiveActivity)target;
        liveActivity.getClass();
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        try (final Socket socket = new Socket()) {
          // The connect gives up after 5000 ms; the elapsed time in the success message also
          // includes socket creation.
          socket.connect(new InetSocketAddress(str, port), 5000);
          str = "\u2713 Sunucuya ulaşıldı \u00b7 " + (SystemClock.elapsedRealtime() - elapsedRealtime) + " ms";
        }
        catch (Exception ex) {
          str = "\u2717 " + LiveActivity.describeStreamError(ex.getClass().getSimpleName() + " " + ex.getMessage());
        }
        liveActivity.mainHandler.post(new StreamErrorTask(liveActivity, str, 1));
        break;
    }
  }
}
