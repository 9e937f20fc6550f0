/*
 * Holds a chunk's byte array together with a size value and a compressed flag, all set at
 * construction.
 */
package app.service;

public final class ChunkData {

    public final int size;

    public final byte[] data;

    public final boolean compressed;

    public ChunkData(int size, boolean compressed, byte[] data) {
        this.size = size;
        this.data = data;
        this.compressed = compressed;
    }
}
