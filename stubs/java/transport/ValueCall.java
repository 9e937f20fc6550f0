// Stand-in for the streaming engine's call that returns a single value; app.stream.Codec uses it
// as a parameter type only.
package transport;

public abstract class ValueCall {
}
