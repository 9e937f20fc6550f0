// Stand-in for the streaming engine's H.265 parameter sets (SPS, PPS and VPS without start codes).
package app.packet.video;

import app.packet.VideoPacket;

public class H265Packet extends VideoPacket {
    public byte[] sps;
    public byte[] pps;
    public byte[] vps;
}
