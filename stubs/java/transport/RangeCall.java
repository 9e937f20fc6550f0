// Stand-in for the streaming engine's call over a byte range; app.stream.Codec uses it as a
// parameter type only.
package transport;

public abstract class RangeCall {
}
