/*
 * Replaces the default uncaught-exception handler. On any uncaught exception it logs the thread
 * name and the stack trace through Global, then kills the current process.
 */
package com.lansario;

import android.content.Context;
import android.util.Log;

import com.lansario.utilities.Global;

/**
 * Ends the process on any uncaught exception, before Android can show its crash dialog.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static void setHandler(Context context) {
        // No earlier default handler is kept, so none runs after this one.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Global.Log("Uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(throwable));
        Global.killCurrentProcess();
    }
}
