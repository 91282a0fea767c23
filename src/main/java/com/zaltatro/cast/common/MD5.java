/*
 * Turns a string into MD5 hex text with the platform's MessageDigest.
 */
package com.zaltatro.cast.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private MD5() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s, 32 characters.
     */
    public static String hexdigest(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so byte -1 prints as "ff" and 15 as
                // "0f".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; rethrowing it
            // unchecked spares callers a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
