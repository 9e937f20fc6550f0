// Stand-in for the streaming engine's call over a byte range: a frame resumed with the result.
package transport;

import async.Callback;
import coroutine.Frame;

public abstract class RangeCall extends Frame {
    public RangeCall(Callback completion) {
        super(completion);
    }
}
