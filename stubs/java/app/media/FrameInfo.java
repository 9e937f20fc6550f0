// Stand-in for the streaming engine's frame info: where the frame lies in its buffer and when it plays.
package app.media;

public class FrameInfo {
    public final int offset;
    public final int size;
    public final long timestampUs;
    public final boolean keyFrame;

    public FrameInfo(int offset, int size, long timestampUs, boolean keyFrame) {
        this.offset = offset;
        this.size = size;
        this.timestampUs = timestampUs;
        this.keyFrame = keyFrame;
    }
}
