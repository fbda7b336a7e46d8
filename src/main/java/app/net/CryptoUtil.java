/*
 * Three static text transforms over UTF-8 bytes, each passing null straight through as null.
 * encode is one-way, while encrypt and decrypt are inverses, so decrypt(encrypt(s)) gives s back.
 */
package app.net;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encodings the backend shares with the app (the server stand-in in stubs/server does the same):
 * encode = one-way MD5 hex of the UTF-8 text (account passwords at login and registration);
 * encrypt / decrypt = reversible Base64 of the UTF-8 text (device uid and password in the device
 * APIs, the passwords of forgetpwd).
 */
public class CryptoUtil {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // An MD5 digest is 16 bytes, so the result is always 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and formatting with %02x keep the leading zero and avoid sign
                // extension: byte -1 becomes "ff" and byte 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP leaves out line breaks, so the result fits into a single form field.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Null when text is null or not Base64. */
    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.i("aaaa", "decrypt: not base64");
            return null;
        }
    }
}
