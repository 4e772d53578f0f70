package com.brarifen.mfa.util;

/** Exception representing a problem when generating an OTP code. */
@SuppressWarnings("serial")
public class OtpSourceException extends Exception {
    public OtpSourceException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for callers to inspect.
     */
    public OtpSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
