// Stand-in for the install-profile writer's executor. Kind 1 runs each task at once on the calling
// thread.
package app.common;

import java.util.concurrent.Executor;

public final class Dispatcher implements Executor {

    public Dispatcher(int kind) {
    }

    @Override
    public final void execute(Runnable task) {
        task.run();
    }
}
