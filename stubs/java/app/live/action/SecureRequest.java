// Stand-in for the streaming engine's request that reads key-store secrets: a frame resumed with
// the result.
package app.live.action;

import async.Callback;
import coroutine.Frame;

public abstract class SecureRequest extends Frame {
    public SecureRequest(Callback completion) {
        super(completion);
    }
}
