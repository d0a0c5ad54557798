package com.example.myandroid;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: writes the thread, the exception and its stack trace to a
 * crash file, then hands the exception on to the handler that was the default before, so the app
 * still ends as it would.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    final CellTracker tracker;
    final Thread.UncaughtExceptionHandler previousHandler;

    CrashHandler(CellTracker cellTracker) {
        tracker = cellTracker;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A handler from an earlier instance of the activity is skipped, so one crash gives one
        // file.
        previousHandler = handler instanceof CrashHandler ? ((CrashHandler) handler).previousHandler : handler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        tracker.openCrashFile("crash");
        tracker.writeCrashString("Thread: " + thread.getName() + "\n");
        tracker.writeCrashString("Exception: " + throwable + "\n");
        tracker.writeCrashString(trace.toString());
        tracker.closeCrashFile();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
