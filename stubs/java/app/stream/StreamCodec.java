// Stand-in for the streaming engine's tunnel codec: the stream operations are Codec's.
package app.stream;

public abstract class StreamCodec extends Codec {
}
