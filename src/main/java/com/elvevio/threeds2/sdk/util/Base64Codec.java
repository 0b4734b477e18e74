/*
 * Converts bytes to and from char arrays of padded standard Base64 through java.util.Base64.
 */
package com.elvevio.threeds2.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, padded) between bytes and characters.
 */
public class Base64Codec {

    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(char[] data) {
        // Non-ASCII characters become '?', which the decoder rejects.
        return Base64.getDecoder().decode(new String(data).getBytes(StandardCharsets.US_ASCII));
    }
}
