package com.brarifen.mfa.util;

import com.brarifen.mfa.data.AccountDb;

import java.util.Collection;

/** Source of OTP codes. */
public interface OtpSource {
    /**
     * Returns a code for the given account.
     *
     * @param user the account name
     * @param type use TOTP or HOTP
     * @return the next code
     * @throws OtpSourceException if the next code cannot be generated
     */
    public String getNextCode(String user, AccountDb.OtpType type) throws OtpSourceException;

    /** 
     * Sign the given challenge with the stored secret key.
     * @param email the account whose secret we will use to sign
     * @param challenge the challenge to be signed
     * @return the signed challenge
     * @throws OtpSourceException if the challenge cannot be signed 
     */
    public String respondToChallenge(String email, String challenge) throws OtpSourceException;

    /**
     * Returns all account names.
     *
     * @param out the collection to add the account names to
     * @return the number of accounts enumerated
     */
    public int enumerateAccounts(Collection<String> out);

    /** Sets the interval at which new codes are generated. */
    public void setInterval(int interval);

    /** Returns the clock which is used to calculate the correct code. */
    public TotpClock getTotpClock();

    /** Returns the counter which is used to calculate the correct code. */
    public TotpCounter getTotpCounter();
}
