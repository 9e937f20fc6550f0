// Stand-in for the streaming engine's suspended-call frame: a continuation made with its caller's
// completion.
package coroutine;

import async.Callback;

public abstract class Frame implements Callback {
    public Frame(Callback completion) {
    }
}
