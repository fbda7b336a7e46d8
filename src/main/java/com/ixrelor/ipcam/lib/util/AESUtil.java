/*
 * Turns a Base64 push payload into text, trimming surrounding whitespace first; only Base64
 * decoding happens here.
 */
package com.ixrelor.ipcam.lib.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Push payload decoding. The payload of a push message is the message JSON in Base64.
 */
public class AESUtil {

    /**
     * Returns the UTF-8 text of a Base64 string, or null when it is null or not Base64.
     */
    public static String decode64(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(payload.trim(), Base64.DEFAULT);
            // Bytes that are not valid UTF-8 become replacement characters rather than an error.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.i("aaaa", "decode64 failed:" + e.toString());
            return null;
        }
    }
}
