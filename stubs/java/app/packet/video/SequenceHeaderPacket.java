// Stand-in for the streaming engine's single sequence header (a codec configuration sent as is).
package app.packet.video;

import app.packet.VideoPacket;

public class SequenceHeaderPacket extends VideoPacket {
    public byte[] header;
}
