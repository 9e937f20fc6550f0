/*
 * Records an uncaught throwable to a log file, then passes it to the handler that was in place
 * before. The write is attempted first and the hand-off second.
 */
package app.live;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** Writes uncaught crashes to file + chains to platform handler. */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final File logFile;
    public final Thread.UncaughtExceptionHandler previousHandler;
    public CrashLogHandler(File logFile, Thread.UncaughtExceptionHandler previousHandler) {
        this.logFile = logFile;
        this.previousHandler = previousHandler;
    }

    @Override public final void uncaughtException(Thread thread, Throwable throwable) {
        File file = logFile;
        // FileWriter is opened without append, so each crash replaces the previous log. Any write
        // failure is swallowed so the hand-off below still runs.
        try (PrintWriter printWriter = new PrintWriter(new FileWriter(file))) {
            printWriter.println("CutCut Live 0.2.8 · Android " + Build.VERSION.RELEASE + " · " + Build.MANUFACTURER + " " + Build.MODEL + " · " + new Date());
            throwable.printStackTrace(printWriter);
        } catch (Exception unused) { }
        // With no earlier handler stored, nothing follows the write.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = previousHandler;
        if (uncaughtExceptionHandler2 != null) {
            uncaughtExceptionHandler2.uncaughtException(thread, throwable);
        }
    }
}
