package com.brarifen.mfa.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener, on the main thread, how much of the current TOTP time step is left and when
 * a new time step begins. It runs from startAndNotifyListener until stop.
 */
public class TotpCountdownTask {
    private final TotpCounter mCounter;
    private final TotpClock mClock;
    private final long mRemainingTimeNotificationPeriod;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;

    private Listener mListener;
    /** Time step value seen at the last tick, or null before the first tick. */
    private Long mLastSeenCounterValue;
    private boolean mStopped;

    /** Receives the countdown notifications. */
    public interface Listener {
        /**
         * Called at every tick.
         *
         * @param millisRemaining milliseconds left until the next time step begins
         */
        void onTotpCountdown(long millisRemaining);

        /** Called at the first tick and whenever a new time step has begun. */
        void onTotpCounterValueChanged();
    }

    /**
     * @param counter counter whose time step is counted down; its step may change while running
     * @param clock source of the current time
     * @param remainingTimeNotificationPeriod milliseconds between two onTotpCountdown calls
     */
    public TotpCountdownTask(TotpCounter counter, TotpClock clock,
                             long remainingTimeNotificationPeriod) {
        if (remainingTimeNotificationPeriod < 1) {
            throw new IllegalArgumentException("Period must be positive: "
                    + remainingTimeNotificationPeriod);
        }
        mCounter = counter;
        mClock = clock;
        mRemainingTimeNotificationPeriod = remainingTimeNotificationPeriod;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Notifies the listener at once, on the calling thread (onTotpCounterValueChanged, then
     * onTotpCountdown), and then schedules the following ticks on the main thread.
     */
    public void startAndNotifyListener() {
        if (mStopped) {
            throw new IllegalStateException("Task already stopped");
        }
        tick();
    }

    /** Cancels the scheduled ticks. The listener gets no notification after this. */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mTick);
    }

    /** One tick: notifies the listener and schedules the next tick. */
    private void tick() {
        if (mStopped) {
            return;
        }
        long now = mClock.currentTimeMillis();
        long counterValue = mCounter.getValueAtTime(Utilities.millisToSeconds(now));
        if (mLastSeenCounterValue == null || mLastSeenCounterValue != counterValue) {
            if (mListener != null) {
                mListener.onTotpCounterValueChanged();
            }
            if (mStopped) {
                return;
            }
            // The listener may have changed the counter's time step, so the value is read again
            // and the new step is not mistaken for a change at the next tick.
            counterValue = mCounter.getValueAtTime(Utilities.millisToSeconds(now));
            mLastSeenCounterValue = counterValue;
        }
        long millisRemaining = Utilities.secondsToMillis(
                mCounter.getValueStartTime(counterValue + 1)) - now;
        if (mListener != null) {
            mListener.onTotpCountdown(millisRemaining);
        }
        if (mStopped) {
            return;
        }
        // The next tick comes after one period, or right when the next time step begins if that
        // is sooner, so the new codes show without delay.
        mHandler.postDelayed(mTick, Math.max(1, Math.min(mRemainingTimeNotificationPeriod,
                millisRemaining)));
    }
}
