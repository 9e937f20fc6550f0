// Stand-in for the streaming engine's video parameter-set packet (the codec configuration sent
// before the frames).
package app.packet;

import java.nio.ByteBuffer;

public abstract class VideoPacket {
    /**
     * Skips the Annex-B start code of a NAL unit: headerLength bytes, or with -1 the
     * 00 00 01 / 00 00 00 01 code found at the buffer's position.
     */
    public static ByteBuffer stripHeader(int headerLength, ByteBuffer buffer) {
        ByteBuffer out = buffer.duplicate();
        int p = out.position();
        int skip = headerLength;
        if (skip < 0) {
            boolean zeros = out.remaining() >= 3 && out.get(p) == 0 && out.get(p + 1) == 0;
            if (zeros && out.remaining() >= 4 && out.get(p + 2) == 0 && out.get(p + 3) == 1) {
                skip = 4;
            } else if (zeros && out.get(p + 2) == 1) {
                skip = 3;
            } else {
                skip = 0;
            }
        }
        out.position(p + skip);
        return out.slice();
    }
}
