/*
 * Checks AARError's two factories against live threads. The main-thread form carries only the main
 * thread as its cause. The all-threads form, given a name, chains the main thread first and then
 * each thread of that name. Every cause message starts with a thread name and " (state = ", which
 * the tests use to read the names back.
 */
package com.lansario.aarwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AARErrorTest {
    private final String mainName = Looper.getMainLooper().getThread().getName() + " (state = ";

    @Test
    public void mainThreadErrorCarriesOnlyTheMainThread() {
        AARError error = AARError.createMainThreadError(5000);
        assertEquals("Not Responding for at least 5000 ms.", error.getMessage());
        assertEquals(0, error.getStackTrace().length);
        assertTrue(error.getCause().getMessage().startsWith(mainName));
        assertNull(error.getCause().getCause());
    }

    @Test
    public void allThreadsErrorChainsNamedThreadsUnderTheMainThread() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // Each thread counts down before blocking, so after the await all three are alive and
        // parked on release when the error is built.
        CountDownLatch waiting = new CountDownLatch(3);
        for (String name : new String[]{"twin", "twin", "other"}) {
            Thread thread = new Thread(() -> {
                waiting.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }, name);
            thread.start();
        }
        waiting.await();

        AARError error = AARError.createAllThreadsError(1, "twin", false);
        release.countDown();
        List<String> chain = new ArrayList<>();
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            chain.add(cause.getMessage().substring(0, cause.getMessage().indexOf(" (")));
        }
        assertTrue(error.getCause().getMessage().startsWith(mainName));
        // chain.get(0) matches itself because the main thread's name is checked through
        // startsWith. The assert fixes the length at three and the order, and shows that other is
        // left out.
        assertEquals(List.of(chain.get(0), "twin", "twin"), chain);
    }
}
