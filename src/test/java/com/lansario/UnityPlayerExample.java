/*
 * Plays the game's calls in order on one activity. It prints whether the process was killed before
 * and after the ReadyToClose delay, and every log line recorded in between.
 */
package com.lansario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Does the Unity game's part: the host has started AarApplication as the game, and this makes the
 * calls that the game's C# scripts make with its player activity. Run: mvn -q test -Dtest=UnityPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UnityInitializer initializer = UnityInitializer.getInstance(activity);
        initializer.CurrentLoadedScene(activity, "MainMenu", "Untagged", "Player");
        initializer.ReadyToClose(activity, 2000);
        System.out.println("Process ended before the delay: " + ShadowProcess.wasKilled(Process.myPid()));
        // The close runs only once the looper is idled through the full delay. So the first print
        // is expected to show false and the second true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.println("Process ended after the delay: " + ShadowProcess.wasKilled(Process.myPid()));
    }
}
