/*
 * Tests UnityInitializer under Robolectric as the game drives it. Each test simulates a fresh
 * launch: endProcess stops the watch thread, clears both singletons, the default handler and the
 * recorded kills, and then onCreate runs again. Process death is checked through ShadowProcess,
 * which records a kill instead of ending the JVM. The watch thread runs on real time, while delays
 * posted to the main looper run only when a test idles it.
 */
package com.lansario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import com.lansario.pref.AppPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityInitializerTest {
    private Application app;
    private UnityInitializer initializer;

    /** Each test starts as a new process would, though static singletons outlive a test. */
    @Before
    public void launch() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        endProcess();
        app.onCreate();
        initializer = UnityInitializer.getInstance(app);
    }

    private void endProcess() throws InterruptedException {
        // Interrupting and joining waits until the previous watch thread has ended, so it cannot
        // end the process during the next test.
        Thread watch = ReflectionHelpers.getField(UnityInitializer.getInstance(app), "watch");
        watch.interrupt();
        watch.join();
        ReflectionHelpers.setStaticField(UnityInitializer.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowProcess.clearKilledProcesses();
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void launchInstallsHandlerAndWatchdogForTheGame() throws InterruptedException {
        assertTrue(app instanceof AarApplication);
        // isFirstBoot is expected at 2 after the first launch, which gets a 2800 ms budget. The
        // relaunch below reads the stored 2 and is expected to get 3800 ms.
        assertEquals(2, app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("isFirstBoot", 1));
        assertEquals(2800L, (long) ReflectionHelpers.getField(initializer, "timeoutMs"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        assertTrue(ReflectionHelpers.<Thread>getField(initializer, "watch").isAlive());

        endProcess();
        assertEquals(3800L, (long) ReflectionHelpers.getField(UnityInitializer.getInstance(app), "timeoutMs"));
    }

    @Test
    public void blockedMainThreadEndsProcessOnceBudgetIsSpent() throws InterruptedException {
        // About 3.5 s of sleeps, longer than the 2800 ms budget, with the looper idled between
        // them so that each tick runs. The watch thread must not treat this as a stall.
        for (int i = 0; i < 35; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(killed());

        // The main thread is the test's, so it is blocked until the test idles it again; the first
        // launch's 2800 ms budget would not be spent yet.
        initializer.updateWaitTime(500);
        Thread.sleep(2000);
        assertTrue(killed());
    }

    @Test
    public void readyToCloseEndsProcessAfterLastDelayUnlessCancelled() {
        // A 60 s budget keeps the watch thread from ending the process while the looper sits
        // paused, so only ReadyToClose can end it here.
        initializer.updateWaitTime(60_000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zero delay with a null activity must neither throw nor end the process, as the later
        // assertFalse shows.
        initializer.ReadyToClose(null, 0);
        initializer.ReadyToClose(activity, 1000);
        idleFor(600);
        // Calling again at 600 ms restarts the delay. The process is still alive at 600 + 999 ms
        // and ends at 1600 ms, not at 1000 ms.
        initializer.ReadyToClose(activity, 1000);
        idleFor(999);
        assertFalse(killed());
        idleFor(1);
        assertTrue(killed());

        ShadowProcess.clearKilledProcesses();
        initializer.ReadyToClose(activity, 1000);
        // Cancelling right after scheduling drops the close, so 5000 ms of idling leaves the
        // process alive.
        initializer.CancelToClose(activity);
        idleFor(5000);
        assertFalse(killed());
    }

    @Test
    public void scenesInstallHandlerThatEndsProcessOnUncaughtCrash() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        initializer.CurrentLoadedScene(activity, "Level1", "tag", "target");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(null);
        initializer.SetHandler(activity);

        // CrashCatch is expected to log only the message of a division by zero, as the first
        // Lansario log line, and not to end the process.
        initializer.CrashCatch(activity);
        assertEquals("/ by zero", ShadowLog.getLogsForTag("Lansario").get(0).msg);
        assertFalse(killed());
        try {
            initializer.Crash(activity);
            fail();
        } catch (RuntimeException e) {
            // What Android's runtime does with an exception that escapes the main looper
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
        }
        assertTrue(killed());
    }

    @Test
    public void otherPackageGetsNeitherHandlerNorWatchdog() throws InterruptedException {
        // After a clean end, the first getInstance comes from a context that reports
        // com.other.game. That package is installed so the package manager knows it.
        endProcess();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.game";
        shadowOf(app.getPackageManager()).installPackage(info);
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.game";
            }
        };

        UnityInitializer otherInitializer = UnityInitializer.getInstance(other);
        otherInitializer.SetHandler(Robolectric.buildActivity(Activity.class).setup().get());
        // The singleton keeps the first caller's outcome. The game's own app then gets the same
        // instance, with no handler and a watch thread that was never started.
        assertSame(otherInitializer, UnityInitializer.getInstance(app));
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(Thread.State.NEW, ReflectionHelpers.<Thread>getField(otherInitializer, "watch").getState());
    }
}
