package com.brarifen.mfa.util;

/** TOTP counter with configurable time step. */
public class TotpCounter {
    /**
     * Not final because setTimeStep can replace it after construction.
     */
    private long mTimeStep;
    private final long mStartTime;

    /** Constructor to set time step and set start time to zero. */
    public TotpCounter(long timeStep) {
        this(timeStep, 0);
    }

    /**
     * Constructor w/ time step and start time.
     *
     * @param timeStep the time step which represents the TOTP code validity time length
     * @param startTime the start time
     */
    public TotpCounter(long timeStep, long startTime) {
        // A step below 1 is rejected because getValueAtTime divides by it, and zero would throw
        // ArithmeticException.
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }
        assertValidTime(startTime);
        mTimeStep = timeStep;
        mStartTime = startTime;
    }

    /** Set the TOTP code validity time length. */
    public void setTimeStep(long timeStep) {
        mTimeStep = timeStep;
    }

    /** Get the TOTP code validity time length. */
    public long getTimeStep() {
        return mTimeStep;
    }

    /** Get the start time. */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Get the number of time steps since start time.
     *
     * @param timeValue the time to evaluate
     * @return number of time steps since start time.
     */
    public long getValueAtTime(long timeValue) {
        assertValidTime(timeValue);
        long diff = timeValue - mStartTime;
        if (diff >= 0) {
            // Example: step 30, start 0, time 59 gives 1.
            return diff / mTimeStep;
        } else {
            // Java division truncates toward zero, so this rounds down instead. Example: step 30,
            // diff -1 gives (-1 - 29) / 30 = -1, not 0.
            return (diff - (mTimeStep - 1)) / mTimeStep;
        }
    }

    /**
     * Get the code start time.
     *
     * @param counter the time step counter value
     * @return the TOTP code start time
     */
    public long getValueStartTime(long counter) {
        // Inverse of getValueAtTime. Example: counter 2, step 30, start 0 gives 60.
        return mStartTime + (counter * mTimeStep);
    }

    /**
     * Check if time is less than zero.
     *
     * @param timeValue the time to check
     */
    private static void assertValidTime(long timeValue){
        if (timeValue < 0) {
            throw new IllegalArgumentException("Negative time: " + timeValue);
        }
    }
}
