package com.brarifen.mfa.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Turns a moving factor into a numeric code with the HMAC-based dynamic truncation of RFC 4226
 * (HOTP). TOTP uses the same steps with the time step count as the moving factor.
 */
public class PasscodeGenerator {
    /** The most digits a code can have: the truncated value is below 2^31, ten digits at most. */
    private static final int MAX_PASSCODE_LENGTH = 10;

    /** Signs data with the account's secret key, normally an HMAC. */
    public interface Signer {
        byte[] sign(byte[] data) throws GeneralSecurityException;
    }

    private final Signer mSigner;
    private final int mCodeLength;

    /**
     * @param signer signs the moving factor with the account's key
     * @param passCodeLength number of digits of each code, from 1 to 10
     */
    public PasscodeGenerator(Signer signer, int passCodeLength) {
        if (signer == null) {
            throw new IllegalArgumentException("No signer");
        }
        if (passCodeLength < 1 || passCodeLength > MAX_PASSCODE_LENGTH) {
            throw new IllegalArgumentException("Code length must be 1 to " + MAX_PASSCODE_LENGTH
                    + ": " + passCodeLength);
        }
        mSigner = signer;
        mCodeLength = passCodeLength;
    }

    /**
     * Generates the code for a counter value (HOTP) or time step count (TOTP). The value is
     * signed as 8 bytes, most significant byte first, as RFC 4226 prescribes.
     *
     * @param state the counter value
     * @return the code, zero-padded to the configured number of digits
     * @throws GeneralSecurityException if signing fails
     */
    public String generateResponseCode(long state) throws GeneralSecurityException {
        byte[] value = ByteBuffer.allocate(8).putLong(state).array();
        return generateResponseCode(value);
    }

    /**
     * Signs the challenge and truncates the signature to a code.
     *
     * @param challenge the bytes to sign
     * @return the code, zero-padded to the configured number of digits
     * @throws GeneralSecurityException if signing fails or gives fewer than 4 bytes
     */
    public String generateResponseCode(byte[] challenge) throws GeneralSecurityException {
        byte[] hash = mSigner.sign(challenge);
        if (hash == null || hash.length < 4) {
            throw new GeneralSecurityException("Signature too short to truncate");
        }
        // RFC 4226 dynamic truncation: the low 4 bits of the last byte choose where 4 bytes are
        // read. A signature shorter than 20 bytes (HMAC-MD5 gives 16) could point past its end,
        // so the offset is held to the last 4 bytes.
        int offset = Math.min(hash[hash.length - 1] & 0xf, hash.length - 4);
        int truncated = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        long modulus = 1;
        for (int i = 0; i < mCodeLength; i++) {
            modulus *= 10;
        }
        String code = Long.toString(truncated % modulus);
        StringBuilder padded = new StringBuilder(mCodeLength);
        for (int i = code.length(); i < mCodeLength; i++) {
            padded.append('0');
        }
        return padded.append(code).toString();
    }
}
