package com.brarifen.mfa.util;

import com.brarifen.mfa.data.AccountDb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * Computes codes for the accounts in AccountDb: each account's Base32 secret, algorithm and digits
 * come from the database, TOTP codes from the clock's time and HOTP codes from the stored counter.
 */
public class OtpProvider implements OtpSource {
    private static final int DEFAULT_DIGITS = 6;
    private static final String DEFAULT_ALGORITHM = "SHA1";
    private static final long DEFAULT_INTERVAL = 30;

    private final AccountDb mAccountDb;
    private final TotpClock mTotpClock;
    private final TotpCounter mTotpCounter;

    public OtpProvider(AccountDb accountDb, TotpClock totpClock) {
        mAccountDb = accountDb;
        mTotpClock = totpClock;
        mTotpCounter = new TotpCounter(DEFAULT_INTERVAL);
    }

    /**
     * With a null type the account's stored type is used. A TOTP code counts time steps of the
     * account's stored interval; only an account without a valid stored interval falls back to
     * the step set by setInterval. An HOTP call increments the stored counter first and returns
     * the code of the new value, the value getCounter reads afterwards. Synchronized so that
     * concurrent HOTP calls never use the same counter value.
     */
    @Override
    public synchronized String getNextCode(String user, AccountDb.OtpType type)
            throws OtpSourceException {
        if (user == null) {
            throw new OtpSourceException("No account name");
        }
        if (type == null) {
            type = mAccountDb.getType(user);
            if (type == null) {
                throw new OtpSourceException("Unknown OTP type stored for account " + user);
            }
        }
        PasscodeGenerator generator = newPasscodeGenerator(user);
        try {
            if (type == AccountDb.OtpType.HOTP) {
                if (mAccountDb.getCounter(user) == null) {
                    throw new OtpSourceException("No such account: " + user);
                }
                mAccountDb.incrementCounter(user);
                Integer counter = mAccountDb.getCounter(user);
                if (counter == null) {
                    throw new OtpSourceException("Account removed while counting: " + user);
                }
                return generator.generateResponseCode(counter.longValue());
            }
            TotpCounter counter = mTotpCounter;
            Integer interval = mAccountDb.getInterval(user);
            if (interval != null && interval > 0 && interval != mTotpCounter.getTimeStep()) {
                counter = new TotpCounter(interval, mTotpCounter.getStartTime());
            }
            long seconds = Utilities.millisToSeconds(mTotpClock.currentTimeMillis());
            return generator.generateResponseCode(counter.getValueAtTime(seconds));
        } catch (GeneralSecurityException e) {
            throw new OtpSourceException("Cannot compute the code for " + user, e);
        }
    }

    /**
     * Signs the UTF-8 bytes of the challenge with the account's key and returns the truncated
     * signature as a code of the account's number of digits.
     */
    @Override
    public String respondToChallenge(String email, String challenge) throws OtpSourceException {
        if (challenge == null) {
            throw new OtpSourceException("No challenge");
        }
        try {
            return newPasscodeGenerator(email)
                    .generateResponseCode(challenge.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new OtpSourceException("Cannot sign the challenge for " + email, e);
        }
    }

    @Override
    public int enumerateAccounts(Collection<String> out) {
        return mAccountDb.getNames(out);
    }

    /** Sets the time step of the shared TOTP counter. A value below 1 is ignored. */
    @Override
    public void setInterval(int interval) {
        if (interval > 0) {
            mTotpCounter.setTimeStep(interval);
        }
    }

    @Override
    public TotpClock getTotpClock() {
        return mTotpClock;
    }

    @Override
    public TotpCounter getTotpCounter() {
        return mTotpCounter;
    }

    /**
     * Builds a generator from the account's stored secret, algorithm (SHA1 when none is stored)
     * and digits (6 when none is stored).
     *
     * @throws OtpSourceException if the account has no secret, or it is not valid Base32 or not
     *     usable as a key
     */
    private PasscodeGenerator newPasscodeGenerator(String user) throws OtpSourceException {
        String secret = mAccountDb.getSecret(user);
        if (secret == null || secret.isEmpty()) {
            throw new OtpSourceException("No secret stored for account " + user);
        }
        String algorithm = mAccountDb.getAlgorithmDataColumn(user);
        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = DEFAULT_ALGORITHM;
        }
        Integer digits = mAccountDb.getDigits(user);
        if (digits == null || digits < 1) {
            digits = DEFAULT_DIGITS;
        }
        PasscodeGenerator.Signer signer = AccountDb.getSigningOracle(secret, algorithm);
        if (signer == null) {
            throw new OtpSourceException("Invalid secret for account " + user);
        }
        try {
            return new PasscodeGenerator(signer, digits);
        } catch (IllegalArgumentException e) {
            throw new OtpSourceException("Unsupported number of digits for account " + user, e);
        }
    }
}
