// Stand-in for the streaming engine's request that reads key-store secrets; app.stream.Codec uses
// it as a parameter type only.
package app.live.action;

public abstract class SecureRequest {
}
