// Stand-in for the app-measurement client's queued task: stamps the time it was made and, when run
// on the EventHost's thread, performs its call to the service.
package app.lifecycle;

import android.os.RemoteException;
import android.util.Log;

public abstract class TaskBase implements Runnable {

    /** Wall-clock time when the event happened (the task was made). */
    public final long timestamp;
    /** Whether a failed call is logged. */
    public final boolean logFailure;

    public TaskBase(EventHost host, boolean logFailure) {
        this.timestamp = System.currentTimeMillis();
        this.logFailure = logFailure;
    }

    public abstract void execute() throws RemoteException;

    @Override
    public final void run() {
        try {
            execute();
        } catch (RemoteException | RuntimeException e) {
            if (this.logFailure) {
                Log.w("EventHost", "measurement call failed", e);
            }
        }
    }
}
