package app.logging;

import java.io.Serializable;

import app.logging.api.Logger;

/**
 * Logger that drops every message; INSTANCE is a shared instance, and toString appends "(NOP)" to
 * the class name.
 */
public final class NopLogger implements Logger, Serializable {
    public static final NopLogger INSTANCE = new NopLogger();

    @Override
    public final void log(String message) {
    }

    @Override
    public final String toString() {
        return getClass().getName().concat("(NOP)");
    }
}
