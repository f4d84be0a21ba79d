/*
 * Static conversions between bytes, hex strings and unsigned big-endian ints, used by the frame
 * parsers.
 */
package com.melrelix.beaconplus.sdk.Utils;

public class Tools {

    /**
     * Two hex characters a byte, either case.
     */
    public static byte[] hexStringToByte(String hex) {
        // An odd-length string drops its last character; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * Upper case, no separators.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }

    /**
     * Big-endian, unsigned.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xFF);
        return value;
    }
}
