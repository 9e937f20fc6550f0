// Stand-in for the streaming engine's video encoder: plain, keeps its settings and produces no frames.
package app.video;

import media.MediaEncoder;

public class VideoEncoder extends MediaEncoder {
    public final VideoEncoderListener listener;
    /** Width, height and rotation in degrees. */
    public int width = 1280, height = 720, rotation;
    public int bitrate = 4000000;

    public VideoEncoder(VideoEncoderListener listener) {
        super("VideoEncoder");
        this.listener = listener;
    }

    /** Plain: no codec to ask. */
    public void requestKeyFrame() {
    }
}
