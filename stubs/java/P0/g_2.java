// Stand-in for the streaming engine's connection listener (the bitrate report).
package P0;

public interface g_2 {
    /** Bits sent in the last second; called about once a second while connected. */
    void b(long bitrateBps);
}
