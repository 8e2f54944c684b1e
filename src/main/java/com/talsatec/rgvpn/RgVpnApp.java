/*
 * Runs once per process start to initialize DiagLog and wrap the default uncaught-exception
 * handler.
 */
package com.talsatec.rgvpn;

import android.app.Application;
import android.util.Log;

/**
 * Application-level crash capture. Every uncaught exception on any thread is
 * appended to the diagnostic log (tag CRASH) together with its stack trace
 * before the previous handler runs.
 */
public final class RgVpnApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // init comes first so that crashes can be logged, since DiagLog.add does nothing before
        // init.
        DiagLog.init(this);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            DiagLog.add("CRASH", thread.getName() + ": " + Log.getStackTraceString(error));
            // Chaining keeps the earlier handler's usual crash handling; without one, the error is
            // only logged.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
