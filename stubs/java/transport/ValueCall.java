// Stand-in for the streaming engine's call that returns a single value: a frame resumed with the result.
package transport;

import async.Callback;
import coroutine.Frame;

public abstract class ValueCall extends Frame {
    public ValueCall(Callback completion) {
        super(completion);
    }
}
