// Stand-in for the streaming engine's frame-rate counter.
package app.stream;

public class FrameRateCounter {
    /** Start of the current one-second window (elapsedRealtime). */
    public long windowStart;
}
