// Stand-in for the app-measurement client's event host: runs the queued tasks in order on one
// thread of its own, against a ServiceProxy whose binder is the local stand-in service
// (ServiceProxy.LocalService), which keeps every transaction it reads.
package app.lifecycle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventHost {

    public final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EventHost");
        thread.setDaemon(true);
        return thread;
    });

    public volatile IAppMeasurementService service;

    public EventHost() {
        this.service = new ServiceProxy(new ServiceProxy.LocalService());
    }

    public final void enqueue(TaskBase task) {
        this.worker.execute(task);
    }
}
