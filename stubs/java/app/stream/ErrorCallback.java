// Stand-in for the streaming engine's error callback.
package app.stream;

public interface ErrorCallback {
    void onError(Throwable error);
}
