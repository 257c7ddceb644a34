/*
 * Builds an Error describing a main-thread stall that carries captured thread stack traces instead
 * of its own. One factory snapshots only the main thread; the other snapshots the main thread plus
 * filtered other threads and chains them as causes. Each snapshot becomes a SnapshotThrowable
 * whose stack trace is the recorded one, so printed traces show where the threads were, not where
 * the error was built.
 */
package com.lansario.aarwatch;

import android.os.Looper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class AARError extends Error {

    /**
     * Blocked time in milliseconds, also put into the message; it is supplied by callers of the
     * factories.
     */
    public final long duration;

    private AARError(StackSnapshot.SnapshotThrowable snapshotThrowable, long duration) {
        super("Not Responding for at least " + duration + " ms.", snapshotThrowable);
        this.duration = duration;
    }

    static AARError createMainThreadError(long duration) {
        final Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] stackTrace = mainThread.getStackTrace();
        StackSnapshot snapshot = new StackSnapshot(describeThread(mainThread), stackTrace);
        // The null cause leaves a chain holding only the main thread.
        StackSnapshot.SnapshotThrowable snapshotThrowable = snapshot.new SnapshotThrowable(null);
        return new AARError(snapshotThrowable, duration);
    }

    static AARError createAllThreadsError(long duration, String threadNamePrefix, boolean includeEmptyStackTraces) {
        final Thread mainThread = Looper.getMainLooper().getThread();
        // Other threads are ordered by name, then id, descending, and the main thread sorts after
        // all of them. Threads with the same name keep an entry each.
        Map<Thread, StackTraceElement[]> threadsAndStackTraces = new TreeMap<>(new Comparator<Thread>() {
            @Override
            public int compare(Thread t0, Thread t1) {
                if (t0 == t1) {
                    return 0;
                } else if (t0 == mainThread) {
                    return 1;
                } else if (t1 == mainThread) {
                    return -1;
                } else {
                    int byName = t1.getName().compareTo(t0.getName());
                    return byName != 0 ? byName : Long.compare(t1.getId(), t0.getId());
                }
            }
        });
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Because && binds tighter than ||, the main thread is always kept, while other
            // threads need the name prefix and, unless includeEmptyStackTraces is set, a non-empty
            // trace.
            if (entry.getKey() == mainThread
                    || entry.getKey().getName().startsWith(threadNamePrefix)
                    && (includeEmptyStackTraces || entry.getValue().length > 0)) {
                threadsAndStackTraces.put(entry.getKey(), entry.getValue());
            }
        }
        // Reads the main trace directly if getAllStackTraces did not include it, so the main
        // thread is always in the chain.
        if (!threadsAndStackTraces.containsKey(mainThread)) {
            threadsAndStackTraces.put(mainThread, mainThread.getStackTrace());
        }
        // Chain one throwable per thread, the main thread ending up outermost
        StackSnapshot.SnapshotThrowable last = null;
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadsAndStackTraces.entrySet()) {
            // Each new throwable wraps the previous one as its cause, and since the main thread
            // sorts last it becomes the outermost; threads named B and A plus main give main
            // caused by A caused by B.
            last = (new StackSnapshot(describeThread(entry.getKey()), entry.getValue())).new SnapshotThrowable(last);
        }
        return new AARError(last, duration);
    }

    private static String describeThread(Thread thread) {
        return thread.getName() + " (state = " + thread.getState() + ")";
    }

    /**
     * Skips capturing where this error was constructed and leaves an empty trace, so only the
     * causes' recorded traces appear.
     */
    @Override
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[]{});
        return this;
    }

    private static class StackSnapshot implements Serializable {

        private final String threadName;

        private final StackTraceElement[] stackTrace;

        private StackSnapshot(String threadName, StackTraceElement[] stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        private class SnapshotThrowable extends Throwable {

            private SnapshotThrowable(SnapshotThrowable cause) {
                // The enclosing snapshot's thread name and state become the message.
                super(threadName, cause);
            }

            @Override
            public Throwable fillInStackTrace() {
                // Invoked from the Throwable constructor; it swaps the current call stack for the
                // snapshot's recorded trace.
                setStackTrace(stackTrace);
                return this;
            }
        }
    }
}
