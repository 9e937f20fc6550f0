// Stand-in for the streaming engine's encoded media frame handed to the RTMP sender.
package app.media;

import java.nio.ByteBuffer;

public class MediaFrame {
    public final ByteBuffer data;
    public final FrameInfo info;
    public final MediaType type;

    public MediaFrame(ByteBuffer data, FrameInfo info, MediaType type) {
        this.data = data;
        this.info = info;
        this.type = type;
    }
}
