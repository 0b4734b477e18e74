/*
 * Turns bytes into upper-case hex text, two characters per byte.
 */
package com.elvevio.threeds2.sdk.util.location;

/**
 * Upper-case hexadecimal text of a byte array.
 */
public class HexEncoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // & 0xF drops the sign extension, so byte 0xAB gives 'A' and then 'B'.
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }
}
