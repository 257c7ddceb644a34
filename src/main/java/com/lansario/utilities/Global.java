/*
 * Static helpers that write debug-level logs under the Lansario tag, unless a tag is given, and
 * kill the current process by its own pid.
 */
package com.lansario.utilities;

import android.os.Process;

public class Global {
    private static final String TAG = "Lansario";

    public static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }

    public static void Log(String message) {
        Log(TAG, message);
    }

    public static void Log(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
