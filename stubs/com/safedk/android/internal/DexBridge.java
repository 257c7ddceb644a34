// Stand-in for SafeDK's DexBridge, which the game's build injects and no registry serves: it does
// nothing, so that the application starts as without SafeDK.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
