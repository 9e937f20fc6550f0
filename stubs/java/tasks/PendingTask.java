// Stand-in for the streaming engine's queued job run by TaskRunner kind 1.
package tasks;

public interface PendingTask {
    void process();
}
