/*
 * Formats a byte as two uppercase hex digits; the mask stops negative bytes from sign-extending.
 */
package com.torrazo.template_utilities;

public class Utils {

    /**
     * @param b
     * @return the byte as two hex digits, e.g. "A1" for (byte) 0xA1
     */
    public static String byte2hexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }
}
