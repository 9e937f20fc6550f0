package app.logging;

import app.common.QueueLogSink;
import app.logging.api.Logger;
import org.slf4j.event.LoggingEvent;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Forwards each message to a delegate once one is set. Until then it either discards messages
 * through NopLogger, when useNopLogger is true, or hands them to a QueueLogSink. That sink is
 * created on first use and holds this logger and the shared queue.
 */
public final class DelegatingLogger implements Logger {
    /**
     * Volatile so that a delegate set from another thread is seen by later log calls.
     */
    public volatile Logger delegate;
    /**
     * Null until hasLogMethod first runs, then holds its answer for every later call.
     */
    public Boolean hasLogMethodCache;
    public Method logMethod;
    public QueueLogSink fallback;
    public final LinkedBlockingQueue queue;
    public final boolean useNopLogger;

    public DelegatingLogger(LinkedBlockingQueue queue, boolean useNopLogger) {
        this.queue = queue;
        this.useNopLogger = useNopLogger;
    }

    /**
     * Requires delegate to be set, because its class is looked up by reflection; a found
     * log(LoggingEvent) method is kept in logMethod.
     */
    public final boolean hasLogMethod() {
        Boolean cached = this.hasLogMethodCache;
        if (cached != null) {
            return cached;
        }
        try {
            this.logMethod = this.delegate.getClass().getMethod("log", LoggingEvent.class);
            this.hasLogMethodCache = Boolean.TRUE;
        } catch (NoSuchMethodException e) {
            this.hasLogMethodCache = Boolean.FALSE;
        }
        return this.hasLogMethodCache;
    }

    @Override
    public final void log(String message) {
        Logger logger;
        if (this.delegate != null) {
            logger = this.delegate;
        } else if (this.useNopLogger) {
            logger = NopLogger.INSTANCE;
        } else {
            // No delegate yet: queue messages until one is set
            if (this.fallback == null) {
                QueueLogSink queueLogSink = new QueueLogSink(23);
                queueLogSink.adapter = this;
                queueLogSink.queue = this.queue;
                this.fallback = queueLogSink;
            }
            logger = this.fallback;
        }
        logger.log(message);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any two DelegatingLogger instances are equal, which matches the constant hashCode below.
        return obj != null && DelegatingLogger.class == obj.getClass();
    }

    @Override
    public final int hashCode() {
        return 1170925077;
    }
}
