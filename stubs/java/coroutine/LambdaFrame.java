// Stand-in for the streaming engine's suspend-lambda frame: create() makes a fresh frame for each call.
package coroutine;

import async.Callback;

public abstract class LambdaFrame extends Frame {
    public LambdaFrame(int arity, Callback completion) {
        super(completion);
    }

    public abstract Callback create(Callback completion, Object value);
}
