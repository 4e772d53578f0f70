package com.brarifen.mfa.util;

/**
 * Clock that TOTP codes and the countdown are computed from. Tests may subclass it to fix the
 * time.
 */
public class TotpClock {
    /** Returns the current time in milliseconds since the epoch. */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
