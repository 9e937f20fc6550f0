// Stand-in for the streaming engine's frame info: when the frame plays and whether it is a key frame.
package app.media;

public class FrameInfo {
    public final long timestampUs;
    public final boolean keyFrame;

    public FrameInfo(int offset, int size, long timestampUs, boolean keyFrame) {
        this.timestampUs = timestampUs;
        this.keyFrame = keyFrame;
    }
}
