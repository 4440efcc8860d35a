package com.es.CEdev.logging;

import android.content.Context;
import android.util.Log;

/**
 * Reports an uncaught exception through the Logger, then hands it to the handler that was
 * installed before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    private final Context context;

    public CrashHandler(Thread.UncaughtExceptionHandler previous, Context context) {
        this.previous = previous;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        new Logger(context).log("CrashHandler", 'e', Log.getStackTraceString(throwable), true);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
