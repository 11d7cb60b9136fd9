package com.obrazo.alarmnew.bluetooth.safeclick.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Countdown timer whose callbacks run on the given looper instead of the UI thread.
 */
public abstract class NonUICountDownTimer {
    /**
     * What identifies this timer's messages on the handler; cancel() removes them by this value.
     */
    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;

    private long mStopTimeInFuture;

    private boolean mCancelled = false;

    private Handler mHandler;

    public NonUICountDownTimer(Looper looper, long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {

                // The handler takes the same lock as cancel() and start(). Once cancel() returns,
                // a message already taken off the queue sees mCancelled and does nothing.
                synchronized (NonUICountDownTimer.this) {
                    if (mCancelled) {
                        return;
                    }

                    // elapsedRealtime() keeps counting through deep sleep and ignores wall-clock
                    // changes, so changing the device time does not stretch or shorten the
                    // countdown.
                    final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < mCountdownInterval) {
                        // no tick, just delay until done
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        // Example with a 1000 ms interval: if onTick takes 300 ms, the next tick
                        // is 700 ms later. If it takes 2300 ms, the delay is -1300, then -300,
                        // then 700, so the missed ticks are skipped.
                        long lastTickStart = SystemClock.elapsedRealtime();

                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += mCountdownInterval;

                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        };
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        mCancelled = true;
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public final synchronized NonUICountDownTimer start() {
        // Clearing the flag lets a cancelled timer be started again. The stop time is recomputed
        // from now.
        mCancelled = false;
        // A zero or negative duration calls onFinish at once on the caller's thread, not the
        // looper's, and there are no ticks.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        // The first message is not delayed, so the first onTick comes almost at once with close to
        // the full duration left.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The approximate time until the timer finishes, in
     *                            milliseconds
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();
}
