/*
 * Watches the main looper from a separate thread. Each round posts a tick if none is pending and
 * sleeps one interval; while the tick is still unrun, the interval is added to the waited time. A
 * report is postponed while the interceptor returns a positive value, and also while a debugger is
 * attached or awaited, unless ignoreDebugger is set. The interceptor, the listener and the
 * interruption listener must all be set before start, since run calls them without a null check.
 */
package com.lansario.aarwatch;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * A watchdog thread: it posts a tick to the main looper and counts, every interval, how long the
 * tick has waited. Once the interceptor finds no time left, the listener gets an AARError, once for
 * each block of the main thread.
 */
public class AARWatch extends Thread {

    public interface AARListener {
        void onAppNotResponding(AARError error);
    }

    public interface InterruptionListener {
        void onInterrupted(InterruptedException exception);
    }

    public interface AARInterceptor {
        /** Returns how much time is left before a report, the main thread blocked for duration ms. */
        long intercept(long duration);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long interval;
    private AARListener aarListener;
    private InterruptionListener interruptionListener;
    private AARInterceptor aarInterceptor;
    private boolean reportAllThreads;
    private boolean ignoreDebugger;

    /**
     * This thread writes it when posting and the main thread writes it when the tick runs, so it
     * is volatile for each side to see the other's write.
     */
    private volatile boolean tickPending;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickPending = false;
        }
    };

    public AARWatch(long interval) {
        this.interval = interval;
        setName("|AAR-Watch|");
    }

    public void setReportAllThreads() {
        reportAllThreads = true;
    }

    public void setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
    }

    public void setAARListener(AARListener listener) {
        aarListener = listener;
    }

    public void setInterruptionListener(InterruptionListener listener) {
        interruptionListener = listener;
    }

    public void setAARInterceptor(AARInterceptor interceptor) {
        aarInterceptor = interceptor;
    }

    @Override
    public void run() {
        long waited = 0;
        boolean reported = false;
        while (true) {
            if (!tickPending) {
                waited = 0;
                reported = false;
                tickPending = true;
                mainHandler.post(tick);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                interruptionListener.onInterrupted(e);
                return;
            }
            if (!tickPending || reported) {
                continue;
            }
            // Waited time grows only in whole intervals. With a 500 ms interval and the tick still
            // unrun after three sleeps, intercept gets 1500.
            waited += interval;
            if (aarInterceptor.intercept(waited) > 0) {
                continue;
            }
            // This runs after the interceptor, so the interceptor still sees every waited time
            // while a debugger is attached.
            if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                continue;
            }
            aarListener.onAppNotResponding(reportAllThreads
                    ? AARError.createAllThreadsError(waited, "", false)
                    : AARError.createMainThreadError(waited));
            reported = true;
        }
    }
}
