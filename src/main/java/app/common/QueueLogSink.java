package app.common;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;

import app.logging.api.Logger;

/**
 * Kind 23: records each message as a SubstituteLoggingEvent on queue until the adapter gets a
 * delegate. Built by DelegatingLogger, which sets adapter and queue.
 */
public final class QueueLogSink implements Logger {

    /** The logger the events are recorded for. */
    public Logger adapter;

    public LinkedBlockingQueue queue;

    public QueueLogSink(int kind) {
    }

    @Override
    public final void log(String message) {
        SubstituteLoggingEvent event = new SubstituteLoggingEvent();
        event.setTimeStamp(System.currentTimeMillis());
        // log(String) carries no level of its own.
        event.setLevel(Level.INFO);
        // The event's logger slot only takes an slf4j SubstituteLogger, so the adapter is named by
        // its class.
        event.setLoggerName(this.adapter.getClass().getName());
        event.setThreadName(Thread.currentThread().getName());
        event.setMessage(message);
        this.queue.add(event);
    }
}
