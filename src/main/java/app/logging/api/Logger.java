package app.logging.api;

/**
 * A sink for log messages.
 */
public interface Logger {

    public void log(String message);
}
