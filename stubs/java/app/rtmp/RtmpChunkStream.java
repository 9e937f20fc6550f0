// Stand-in for the streaming engine's RTMP chunk layer: messages split into chunks both ways, and
// AMF0 values.
package app.rtmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RtmpChunkStream {
    // message types
    public static final int SET_CHUNK_SIZE = 1, USER_CONTROL = 4, AUDIO = 8, VIDEO = 9, DATA = 18,
            COMMAND = 20;

    /** One whole message as read. */
    public static final class Message {
        public final int type;
        public final int streamId;
        public final byte[] body;

        Message(int type, int streamId, byte[] body) {
            this.type = type;
            this.streamId = streamId;
            this.body = body;
        }
    }

    // What a chunk stream id remembers from the last full header, and the message being put together.
    private static final class Header {
        int length, type, streamId;
        boolean extended;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    private final DataInputStream in;
    private final OutputStream out;
    private final Map<Integer, Header> headers = new HashMap<>();
    private int readChunkSize = 128;
    private int writeChunkSize = 128;
    private long bytesWritten;

    public RtmpChunkStream(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public synchronized long bytesWritten() {
        return bytesWritten;
    }

    /** Sends Set Chunk Size and uses that size from then on. */
    public synchronized void setChunkSize(int size) throws IOException {
        byte[] body = {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size};
        write(2, SET_CHUNK_SIZE, 0, 0, body);
        writeChunkSize = size;
    }

    /** Writes one message: a type 0 header, then type 3 headers between chunks. csid is 2..63. */
    public synchronized void write(int csid, int type, int streamId, int timestamp, byte[] body)
            throws IOException {
        boolean extended = timestamp >= 0xFFFFFF;
        out.write(csid);
        write24(extended ? 0xFFFFFF : timestamp);
        write24(body.length);
        out.write(type);
        // the message stream id is little-endian
        out.write(streamId);
        out.write(streamId >>> 8);
        out.write(streamId >>> 16);
        out.write(streamId >>> 24);
        int headerBytes = extended ? 16 : 12;
        if (extended) {
            write32(timestamp);
        }
        for (int offset = 0; ; ) {
            int n = Math.min(writeChunkSize, body.length - offset);
            out.write(body, offset, n);
            offset += n;
            if (offset >= body.length) {
                break;
            }
            out.write(0xC0 | csid);
            headerBytes += 1;
            if (extended) {
                write32(timestamp);
                headerBytes += 4;
            }
        }
        out.flush();
        bytesWritten += headerBytes + body.length;
    }

    /** Reads the next whole message. Set Chunk Size is applied here and not returned. */
    public Message read() throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int format = first >>> 6;
            int csid = first & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            Header header = headers.get(csid);
            if (header == null) {
                headers.put(csid, header = new Header());
            }
            if (format < 3) {
                // Timestamps and deltas are read and dropped, as is the extended field below, so a
                // returned Message carries no timestamp although every RTMP message has one.
                int timestamp = read24();
                if (format < 2) {
                    header.length = read24();
                    header.type = in.readUnsignedByte();
                }
                if (format == 0) {
                    header.streamId = in.readUnsignedByte() | in.readUnsignedByte() << 8
                            | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
                }
                header.extended = timestamp == 0xFFFFFF;
            }
            if (header.extended) {
                in.readInt();
            }
            byte[] data = new byte[Math.min(readChunkSize, header.length - header.body.size())];
            in.readFully(data);
            header.body.write(data, 0, data.length);
            if (header.body.size() < header.length) {
                continue;
            }
            byte[] body = header.body.toByteArray();
            header.body.reset();
            if (header.type == SET_CHUNK_SIZE && body.length >= 4) {
                readChunkSize = (body[0] & 0x7F) << 24 | (body[1] & 0xFF) << 16 | (body[2] & 0xFF) << 8
                        | (body[3] & 0xFF);
                continue;
            }
            return new Message(header.type, header.streamId, body);
        }
    }

    private int read24() throws IOException {
        return in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
    }

    private void write24(int value) throws IOException {
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private void write32(int value) throws IOException {
        out.write(value >>> 24);
        write24(value);
    }

    /** AMF0 encoding of String, Number, Boolean, null, and Map (as an object). */
    public static byte[] amf0(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            writeAmf0(out, value);
        }
        return out.toByteArray();
    }

    private static void writeAmf0(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (bits >>> shift));
            }
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(2);
            // Every string goes out as marker 2 with a 16-bit length field; AMF0's long-string
            // marker 12, meant for text over 65535 bytes, is never written.
            writeUtf(out, (String) value);
        } else {
            // Any value that is not null, a Number, a Boolean or a String is cast to Map, so lists
            // are not written as AMF0 strict arrays (marker 10), although decodeAmf0 reads them.
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeUtf(out, (String) entry.getKey());
                writeAmf0(out, entry.getValue());
            }
            out.write(0);
            out.write(0);
            out.write(9);
        }
    }

    private static void writeUtf(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >>> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Decodes AMF0 values: numbers as Double, objects and ECMA arrays as Map, strict arrays as List. */
    public static List<Object> decodeAmf0(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        List<Object> values = new ArrayList<>();
        while (in.available() > 0) {
            values.add(readAmf0(in, in.readUnsignedByte()));
        }
        return values;
    }

    private static Object readAmf0(DataInputStream in, int marker) throws IOException {
        switch (marker) {
            case 0:
                return in.readDouble();
            case 1:
                return in.readUnsignedByte() != 0;
            case 2:
                return readUtf(in, in.readUnsignedShort());
            case 3:
            case 8: {
                if (marker == 8) {
                    in.readInt();
                }
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    String key = readUtf(in, in.readUnsignedShort());
                    int next = in.readUnsignedByte();
                    if (next == 9) {
                        return map;
                    }
                    map.put(key, readAmf0(in, next));
                }
            }
            case 5:
            case 6:
                return null;
            case 10: {
                List<Object> list = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) {
                    list.add(readAmf0(in, in.readUnsignedByte()));
                }
                return list;
            }
            case 12:
                return readUtf(in, in.readInt());
            // Markers left out here, among them AMF0's reference (7), date (11), XML document (15)
            // and typed object (16), end decoding with this exception rather than a value.
            default:
                throw new IOException("Unsupported AMF0 type " + marker);
        }
    }

    private static String readUtf(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
