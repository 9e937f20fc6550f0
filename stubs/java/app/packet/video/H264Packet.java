// Stand-in for the streaming engine's H.264 parameter sets (SPS and PPS without start codes).
package app.packet.video;

import app.packet.VideoPacket;

public class H264Packet extends VideoPacket {
    public byte[] sps;
    public byte[] pps;

    /** The AVCDecoderConfigurationRecord built from sps and pps. */
    public byte[] configRecord() {
        byte[] record = new byte[11 + sps.length + pps.length];
        record[0] = 1;
        record[1] = sps[1];
        record[2] = sps[2];
        record[3] = sps[3];
        record[4] = (byte) 0xFF;
        record[5] = (byte) 0xE1;
        record[6] = (byte) (sps.length >> 8);
        record[7] = (byte) sps.length;
        System.arraycopy(sps, 0, record, 8, sps.length);
        int p = 8 + sps.length;
        record[p] = 1;
        record[p + 1] = (byte) (pps.length >> 8);
        record[p + 2] = (byte) pps.length;
        System.arraycopy(pps, 0, record, p + 3, pps.length);
        return record;
    }
}
