/*
 * Runs NonUICountDownTimer on a HandlerThread named "timer" and records each callback with the
 * name of the thread it ran on. Each test starts the thread and builds a timer with a 1000 ms
 * interval on its looper. It then waits for the record to grow while AppTest.advance moves time
 * forward.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class NonUICountDownTimerTest {

    /**
     * The list is written from the timer thread and read by the test thread, hence the
     * copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final HandlerThread thread = new HandlerThread("timer");

    private NonUICountDownTimer timer(long millis) {
        thread.start();
        return new NonUICountDownTimer(thread.getLooper(), millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                calls.add("tick " + Thread.currentThread().getName());
            }

            @Override
            public void onFinish() {
                calls.add("finish " + Thread.currentThread().getName());
            }
        };
    }

    @Test
    public void ticksAndFinishesOnItsOwnLooper() {
        // With 2000 ms and a 1000 ms interval, one tick comes right after start and another after
        // the first 1000 ms. The finish comes after the second 1000 ms.
        timer(2000).start();
        AppTest.waitFor(() -> calls.size() == 1);
        AppTest.advance(Duration.ofMillis(1000));
        AppTest.waitFor(() -> calls.size() == 2);
        AppTest.advance(Duration.ofMillis(1000));
        AppTest.waitFor(() -> calls.size() == 3);
        assertEquals(List.of("tick timer", "tick timer", "finish timer"), calls);
    }

    @Test
    public void cancelStopsIt() throws Exception {
        NonUICountDownTimer timer = timer(2000).start();
        AppTest.waitFor(() -> calls.size() == 1);
        timer.cancel();
        AppTest.advance(Duration.ofMillis(3000));
        // The short real sleep gives the looper thread time to run anything still queued before
        // the check.
        Thread.sleep(100);
        assertEquals(List.of("tick timer"), calls);
    }

    @Test
    public void aZeroDurationFinishesAtOnceOnTheCaller() {
        // A zero duration calls onFinish before start returns, on the calling thread, with no
        // tick.
        timer(0).start();
        assertEquals(List.of("finish " + Thread.currentThread().getName()), calls);
    }
}
