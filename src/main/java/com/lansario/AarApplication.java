/*
 * Application subclass that enables multidex as soon as the base context is attached, then in
 * onCreate runs a logging and DexBridge hook before the platform onCreate and finally creates the
 * shared UnityInitializer, which sets up the main-thread watchdog.
 */
package com.lansario;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class AarApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes kept in secondary dex files load when
        // onCreate and the initializer run.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/lansario/AarApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        UnityInitializer.getInstance(getApplicationContext()).StartListening("application_","-1","-1");
    }
}
