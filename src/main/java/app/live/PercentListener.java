/*
 * Receives a seek bar percentage after a user-made change.
 */
package app.live;

public interface PercentListener {
    void onProgress(int i);
}
