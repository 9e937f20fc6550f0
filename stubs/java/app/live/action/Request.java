// Stand-in for the streaming engine's request: a frame resumed with the result.
package app.live.action;

import async.Callback;
import coroutine.Frame;

public abstract class Request extends Frame {
    public Request(Callback completion) {
        super(completion);
    }
}
