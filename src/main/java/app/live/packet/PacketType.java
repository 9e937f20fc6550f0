/*
 * Packet kinds: protocol control, connection and stream messages, video and audio.
 */
package app.live.packet;

public enum PacketType {
    PROTOCOL_CONTROL,
    OVER_CONNECTION,
    OVER_CONNECTION2,
    OVER_STREAM,
    VIDEO,
    AUDIO,
}
