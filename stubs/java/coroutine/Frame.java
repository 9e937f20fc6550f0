// Stand-in for the streaming engine's suspended-call frame: a continuation that resumes its
// caller's completion.
package coroutine;

import async.Callback;

public abstract class Frame implements Callback {
    public final Callback completion;

    public Frame(Callback completion) {
        this.completion = completion;
    }
}
