// Stand-in for the streaming engine's pending action.
package app.stream;

public interface PendingAction {
    void perform();
}
