package com.brarifen.mfa.testability;

import android.content.Context;

import com.brarifen.mfa.NoOpOptionalFeatures;
import com.brarifen.mfa.OptionalFeatures;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.util.OtpProvider;
import com.brarifen.mfa.util.OtpSource;
import com.brarifen.mfa.util.TotpClock;

/**
 * Holds the app-wide objects: one AccountDb and one OtpSource, created on first use from the
 * context given to configure. All methods are synchronized, since services and network threads
 * ask for them too.
 */
public final class DependencyInjector {
    private static Context sContext;
    private static AccountDb sAccountDb;
    private static OtpSource sOtpProvider;
    private static OptionalFeatures sOptionalFeatures;

    private DependencyInjector() {
    }

    /**
     * Sets the context the objects are created from; AuthenticatorApplication calls it at start.
     * Calling it again with the same application context changes nothing. A different context (a
     * new process's application, or a new test) closes the old database and drops the old
     * objects, which are then created anew from the new context.
     */
    public static synchronized void configure(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (applicationContext == sContext) {
            return;
        }
        close();
        sContext = applicationContext;
    }

    /**
     * Returns the accounts database, opening it on first use.
     *
     * @throws IllegalStateException if configure has not been called
     */
    public static synchronized AccountDb getAccountDb() {
        if (sAccountDb == null) {
            if (sContext == null) {
                throw new IllegalStateException("DependencyInjector.configure was not called");
            }
            sAccountDb = new AccountDb(sContext);
        }
        return sAccountDb;
    }

    /** Returns the code source, created on first use over getAccountDb() and the system clock. */
    public static synchronized OtpSource getOtpProvider() {
        if (sOtpProvider == null) {
            sOtpProvider = new OtpProvider(getAccountDb(), new TotpClock());
        }
        return sOtpProvider;
    }

    /** Returns the optional features of this build. */
    public static synchronized OptionalFeatures getOptionalFeatures() {
        if (sOptionalFeatures == null) {
            sOptionalFeatures = new NoOpOptionalFeatures();
        }
        return sOptionalFeatures;
    }

    /**
     * Closes the database and forgets every object and the context, so the next configure starts
     * afresh. For tests, whose runs share these static fields.
     */
    public static synchronized void close() {
        if (sAccountDb != null) {
            sAccountDb.close();
        }
        sAccountDb = null;
        sOtpProvider = null;
        sOptionalFeatures = null;
        sContext = null;
    }
}
