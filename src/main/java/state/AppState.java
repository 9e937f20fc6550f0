package state;

/** Process-wide stop flag; TaskRunner kind 5 drops its update once it is set. */
public final class AppState {
    public static boolean stopped;
}
