// Stand-in for the streaming engine's connection listener (the bitrate report).
package app.stream;

public interface ConnectionListener {
    /** Bits sent in the last second; called about once a second while connected. */
    void onBitrate(long bitrateBps);
}
