package com.brarifen.mfa.util;

import java.io.ByteArrayOutputStream;

/**
 * Decodes Base32 text with the RFC 4648 alphabet, A-Z and 2-7, as used for OTP secrets.
 */
public class Base32String {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Thrown when the text holds a character that is not part of the Base32 alphabet. */
    @SuppressWarnings("serial")
    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    private Base32String() {
    }

    /**
     * Decodes Base32 text to bytes. Letters may be in either case. Spaces, other whitespace and
     * dashes are separators and are skipped, and '=' padding is accepted only at the end. Bits
     * left over after the last full byte are dropped, so "" and a single character both give an
     * empty array. Example: "MZXW6===" and "mzxw 6" both give the bytes of "foo".
     *
     * @param encoded the Base32 text
     * @return the decoded bytes
     * @throws DecodingException if the text holds a character outside the alphabet, or '=' that
     *     is followed by anything other than more '='
     */
    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("No Base32 text");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length() * 5 / 8);
        int buffer = 0;
        int bitsInBuffer = 0;
        boolean paddingSeen = false;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (Character.isWhitespace(c) || c == '-') {
                continue;
            }
            if (c == '=') {
                paddingSeen = true;
                continue;
            }
            // Only ASCII letters are folded, so no other script's letter can stand in for one.
            if (c >= 'a' && c <= 'z') {
                c = (char) (c - 'a' + 'A');
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0 || paddingSeen) {
                throw new DecodingException("Illegal character: " + c);
            }
            // At most 12 bits are ever pending, so the mask keeps every bit still needed.
            buffer = ((buffer << 5) | value) & 0xfff;
            bitsInBuffer += 5;
            if (bitsInBuffer >= 8) {
                bitsInBuffer -= 8;
                out.write((buffer >> bitsInBuffer) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
