// Stand-in for the streaming engine's audio frame: PCM (or encoded) bytes with a timestamp.
package app.audio.data;

public class AudioFrame {
    public final byte[] data;
    public final int size;
    public final long timestampUs;

    public AudioFrame(byte[] data, int size, long timestampUs) {
        this.data = data;
        this.size = size;
        this.timestampUs = timestampUs;
    }
}
