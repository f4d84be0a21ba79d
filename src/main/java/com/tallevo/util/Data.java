/*
 * Converts byte arrays to and from uppercase hex text, copies part of an array or a ByteBuffer's
 * contents into a new array, and copies one stream into another in 4096-byte chunks.
 */
package com.tallevo.util;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Collection of helper functions for manipulating byte arrays
 */
public class Data {
    private static final Logger LOG = LoggerFactory.getLogger(Data.class);
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * A null input returns null and an empty one returns "" before the work goes to the ranged
     * overload.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        byte[] hexChars = new byte[length * 2];
        for ( int j = 0; j < length; j++) {
            // Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes 255 and then
            // "FF" (high nibble first, then low nibble).
            int v = bytes[offset + j] & 0xFF;
            hexChars[j * 2] = (byte) hexArray[v >>> 4];
            hexChars[j * 2 + 1] = (byte) hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters makes one byte: "1F" gives (1 << 4) + 15 = 31.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Return a new byte [] that is a subset of another byte []
     */
    public static byte[] extractBytes(byte[] src, int offset, int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(src, offset, bytes, 0, len);
        return bytes;
    }

    /**
     * Return a byte [] with the contents of a ByteBuffer, from its start up to its limit.
     */
    public static byte[] extractBytes(ByteBuffer byteBuffer) {
        ((Buffer) byteBuffer).rewind();
        // Rewinding first makes the copy run from index 0 to the limit, whatever was read before;
        // the position ends at the limit.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        return bytes;
    }

    /**
     * Returns false and logs instead of throwing; neither stream is closed here.
     */
    public static boolean copyStreams(InputStream inStream, OutputStream outStream) {
        boolean success = false;
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = inStream.read(buf)) != -1) {
                // Only len bytes are written because the last read may fill just part of the
                // buffer.
                outStream.write(buf, 0, len);
            }
            success = true;
        } catch (Throwable e) {
            LOG.error("Error copying streams", e);
        }
        return success;
    }

}
