// Stand-in for SafeDK's Logger, which the game's build injects and no registry serves: it only
// writes the message to Android's log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
