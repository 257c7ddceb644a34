/*
 * Kills the app's own process when the main thread stays blocked too long, or after a scheduled
 * delay, through one shared instance. The constructor configures an AARWatch whose interceptor
 * measures blocking against timeoutMs and whose error and interrupt listeners both kill the
 * process. It installs the exception handler and starts the watch only when the package check
 * passes. ReadyToClose and CancelToClose schedule and cancel a delayed kill on a UI-thread
 * Handler, and several public methods deliberately crash, block or stall the UI thread.
 */
package com.lansario;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.lansario.aarwatch.AARError;
import com.lansario.aarwatch.AARWatch;
import com.lansario.pref.AppPreferences;
import com.lansario.utilities.Global;

public class UnityInitializer {
    private static UnityInitializer instance;
    private Context context;
    private AARWatch watch;
    private Handler handler;
    /**
     * Compared by exact string equality with the running package name in isValidPackage.
     */
    private final String[] packageNames = new String[]{"gangs.town.grand.hero.openworld"};
    /**
     * Blocking budget read by the interceptor: 3800 ms normally, 2800 ms on a first boot, or
     * whatever updateWaitTime last set.
     */
    private long timeoutMs = 3800L;

    /**
     * Takes effect on the next interceptor call, since intercept reads the field each time; there
     * is no range check, so a budget of 0 makes intercept return minus the blocked duration.
     */
    public void updateWaitTime(long milliseconds){
        this.timeoutMs = milliseconds;
    }

    /**
     * One shared instance so removeCallbacks in ReadyToClose and CancelToClose can find the
     * Runnable that was posted.
     */
    private Runnable killRunnable = new Runnable() {
        @Override
        public void run() {
            Global.killCurrentProcess();
        }
    };

    private UnityInitializer(Context context){
        this.context = context;
        AppPreferences appPrefs = AppPreferences.getInstance(context);
        // Defaults to 1 when the key is absent, so the first construction with empty preferences
        // takes the 2800 ms budget and stores 2, and later launches keep 3800 ms.
        int isFirstBoot = appPrefs.getInt("isFirstBoot",1);
        if (isFirstBoot == 1){
            timeoutMs = 2800L;
            appPrefs.putInt("isFirstBoot", 2);
        }
        watch = new AARWatch(500L);
        watch.setReportAllThreads();
        watch.setIgnoreDebugger(true);
        watch.setAARListener(
                new AARWatch.AARListener() {
                    @Override
                    public void onAppNotResponding(AARError error) {
                        Global.killCurrentProcess();
                    }
                });

        watch.setInterruptionListener(
                new AARWatch.InterruptionListener() {
                    @Override
                    public void onInterrupted(InterruptedException exception) {
                        Global.killCurrentProcess();
                    }
                });

        // Remaining time before the watchdog reports, given how long the main thread has been blocked
        watch.setAARInterceptor(
                new AARWatch.AARInterceptor() {
                    @Override
                    public long intercept(long duration) {
                        // With the 3800 ms budget and 1000 ms blocked, this returns 2800; after
                        // 3800 ms blocked it reaches 0, and beyond that it goes negative.
                        return timeoutMs - duration;
                    }
                }
        );
        // The listeners and interceptor are set either way, but for any other package neither the
        // exception handler nor the watch is started.
        if(!isValidPackage()){
            return;
        }
        // A null activity makes installHandler register directly on this thread with the stored
        // context.
        installHandler(null);
        watch.start();
    }

    private void installHandler(final Activity activity){
        if(!isValidPackage()){
            return;
        }
        // With an activity, registration is posted to its UI thread; without one it runs on the
        // caller's thread, and it is skipped when context is null.
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyExceptionHandler.setHandler(context);
                }
            });
        }else if(context != null){
            MyExceptionHandler.setHandler(context);
        }
    }

    // True if this app is one of the listed packages; a failed lookup also counts as valid
    private boolean isValidPackage(){
        try {
            // Flag 0 asks for no extra package details; only packageName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            for (String packageName : packageNames) {
                if(info.packageName.equals(packageName)){
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {}
        return true;
    }

    /**
     * The context from the first call is kept for good; contexts passed on later calls are
     * ignored.
     */
    public static UnityInitializer getInstance(Context context) {
        if (instance == null){
            instance = new UnityInitializer(context);
        }
        return instance;
    }

    /**
     * Runs on the UI thread, like ReadyToClose, so both touch handler from one thread; clearing
     * handler makes the next ReadyToClose create a new one. A null activity makes this a no-op.
     */
    public void CancelToClose(Activity activity){
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handler != null){
                    try {
                        handler.removeCallbacks(killRunnable);
                    } catch (Exception e) {}
                    handler = null;
                }
            }
        });
    }

    public void Crash(Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unchecked and uncaught here, so it reaches whatever default uncaught-exception
                // handler is installed.
                throw new RuntimeException("aaaBoom");
            }
        });
    }

    public void CrashCatch(Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division by zero raises ArithmeticException, which is caught and its
                    // message logged, so nothing propagates.
                    int aaaBoom = 6/0;
                }catch (Exception e){
                    Global.Log(e.getMessage());
                }
            }
        });
    }

    /**
     * Only reinstalls the exception handler on the activity's UI thread; the scene arguments are
     * not used.
     */
    public void CurrentLoadedScene(Activity unityPlayerActivity,String name,String tag,String target){
        installHandler(unityPlayerActivity);
    }

    public void DeadLock(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LockerThread takes lock and never releases it, so the delayed callback below
                // blocks the main thread on the same monitor if the locker got there first.
                new LockerThread(activity).start();
                // Created on the UI thread, so the callback runs there one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            Global.Log("AARaaaFailed","There should be a dead lock before this message");
                        }
                    }
                }, 1000);
            }
        });
    }

    public void InfiniteLoop(Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Spins forever on the UI thread, so the main thread never handles another
                // message.
                while (true){
                }
            }
        });
    }

    /**
     * The delay is in milliseconds; a second call removes any pending kill before posting, so only
     * the latest delay counts. A Handler created here binds to the UI thread's Looper.
     */
    public void ReadyToClose(Activity activity,final long delay){
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handler == null){
                    handler = new Handler();
                }else{
                    try {
                        handler.removeCallbacks(killRunnable);
                    } catch (Exception e) {}
                }
                handler.postDelayed(killRunnable,delay);
            }
        });
    }

    public void SaveStatistics(String category,String action,int value1,int value2,String label,int value3,int value4,float value5,String deviceId,String appVersion,int playerId,int level){
    }

    public String GetStatistics(){
        return "_";
    }

    public void SetHandler(Activity activity){
        installHandler(activity);
    }

    public void TestSleep(Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeping 8 seconds blocks the UI thread for longer than either the 3800 or
                    // the 2800 ms budget.
                    Thread.sleep(8000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void StartListening(String updateId, String latest, String version){
    }

    public void PostNonFatalError(String errorText, boolean keepUserData) {}

    /**
     * Monitor shared by LockerThread and the delayed callback posted in DeadLock.
     */
    private final Object lock = new Object();

    public class LockerThread extends Thread {
        private Activity activity;
        LockerThread(Activity activity){
            setName("APP: Locker");
            this.activity = activity;
        }
        public void run() {
            synchronized (lock) {
                // Keeps lock held forever while repeatedly posting TestSleep, so the UI thread
                // keeps queuing 8-second sleeps.
                while (true) {
                    TestSleep(activity);
                }
            }
        }
    }

}
