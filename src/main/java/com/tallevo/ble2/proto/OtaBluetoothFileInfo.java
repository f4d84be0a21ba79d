/*
 * Builds or parses a fixed 68-byte record holding a serial number, a 16-byte lock id and a 16-byte
 * handshake key, each followed by a checksum. The three-argument constructor validates and encodes
 * its inputs. The byte-array constructor decodes a record and throws BluetoothException at the
 * first failed checksum, checking serial, then lock id, then key. Both use a little-endian
 * ByteBuffer at fixed offsets: serial at 0 with an 8-bit checksum at 11, lock id at 16 with its
 * checksum at 32, and key at 48 with a 32-bit checksum at 64. Bytes 12–15 and 33–47 are left zero
 * when building and ignored when parsing.
 */
package com.tallevo.ble2.proto;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.util.Data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class OtaBluetoothFileInfo {

    private static final Logger LOG = LoggerFactory.getLogger(OtaBluetoothFileInfo.class);

    /**
     * The key's 16 bytes plus its 4-byte checksum, starting at 48, end exactly at 68, which the
     * building constructor checks.
     */
    public static final int NUM_BYTES = 68;

    public static final int INDEX_SERIAL_NUMBER = 0;
    public static final int MIN_CHARS_SERIAL_NUMBER = 10;
    /**
     * This is also the width of the serial field, so a 10-character serial gets one zero pad byte
     * before its checksum at offset 11.
     */
    public static final int MAX_CHARS_SERIAL_NUMBER = 11;

    public static final int INDEX_LOCK_ID = 16;
    public static final int NUM_BYTES_LOCK_ID = 16;

    public static final int INDEX_HANDSHAKE_KEY = 48;
    public static final int NUM_BYTES_HANDSHAKE_KEY = 16;

    protected String serialNumber;
    protected String lockId;
    protected byte[] handshakeKey;
    /**
     * The encoded record; when parsing, this is the caller's array itself, not a copy.
     */
    protected byte[] bytes;

    public OtaBluetoothFileInfo(String serialNumber, String lockId, byte[] handshakeKey) {
        if (serialNumber == null) {
            throw new IllegalArgumentException("serialNumber is null inside OtaBluetoothFileInfo");
        }
        if (serialNumber.length() < MIN_CHARS_SERIAL_NUMBER || serialNumber.length() > MAX_CHARS_SERIAL_NUMBER) {
            throw new IllegalArgumentException(String.format("serialNumber %s is invalid inside OtaBluetoothFileInfo. Serial numbers must be between %d and %d characters", serialNumber, MIN_CHARS_SERIAL_NUMBER,
                    MAX_CHARS_SERIAL_NUMBER));
        }
        // Only the length is checked: 32 hex characters give the 16 bytes of NUM_BYTES_LOCK_ID.
        // The hex content goes straight to Data.hexToBytes.
        if (lockId == null || lockId.length() != 32) {
            throw new IllegalArgumentException(String.format("lockId %s is invalid inside OtaBluetoothFileInfo. lockId must be %d hex characters", lockId, NUM_BYTES_LOCK_ID * 2));
        }
        if (handshakeKey == null || handshakeKey.length != NUM_BYTES_HANDSHAKE_KEY) {
            throw new IllegalArgumentException(String.format("handshakeKey is invalid inside OtaBluetoothFileInfo. handshakeKey must be %d bytes", NUM_BYTES_HANDSHAKE_KEY));
        }

        this.serialNumber = serialNumber;
        this.lockId = lockId;
        // Kept by reference, so later changes the caller makes to the array show through
        // getHandshakeKey.
        this.handshakeKey = handshakeKey;
        // A new array starts all zero, and those zeros fill the gap bytes that are never written.
        this.bytes = new byte[NUM_BYTES];
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Write serialNumber
        ((Buffer) buf).position(INDEX_SERIAL_NUMBER);
        byte[] serialNumberBytes = serialNumber.getBytes(StandardCharsets.UTF_8);
        buf.put(serialNumberBytes);
        for (int i = serialNumberBytes.length; i < MAX_CHARS_SERIAL_NUMBER; i++) {
            buf.put((byte) 0);
        }
        // The checksum covers only the unpadded serial bytes. Zero padding adds nothing to the
        // 8-bit sum, so the parser, which sums all 11 bytes, gets the same result.
        buf.put(compute8bitChecksum(serialNumberBytes));

        // Write lockID
        ((Buffer) buf).position(INDEX_LOCK_ID);
        byte[] lockIdBytes = Data.hexToBytes(lockId);
        buf.put(lockIdBytes);
        buf.put(compute8bitChecksum(lockIdBytes));

        // Write handshake key and its 32-bit checksum
        ((Buffer) buf).position(INDEX_HANDSHAKE_KEY);
        buf.put(handshakeKey);
        // Written little-endian into bytes 64–67, which leaves the position at 68.
        buf.putInt(compute32bitChecksum(handshakeKey));

        // Because AssertionError is thrown directly, this layout check runs whether or not Java
        // assertions are enabled.
        if (buf.position() != NUM_BYTES) {
            throw new AssertionError(String.format("OtaBluetoothFileInfo constructed the byte array incorrectly.  bytes.position = %d, should be %d", buf.position(), NUM_BYTES));
        }
    }

    /**
     * Checks checksums and throws BluetoothException if the checksum is invalid.
     *
     * @param bytes the byte array we're reading from
     * @throws BluetoothException if a checksum is invalid
     */
    public OtaBluetoothFileInfo(byte[] bytes) throws BluetoothException {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes array is null inside OtaBluetoothFileInfo constructor");
        }
        if (bytes.length != NUM_BYTES) {
            throw new IllegalArgumentException("bytes.size = " + bytes.length + " is not allowed. OtaBluetoothFileInfo only knows how to parse byte arrays of size " + NUM_BYTES);
        }

        this.bytes = bytes;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Read and verify serial number
        ((Buffer) buf).position(INDEX_SERIAL_NUMBER);
        byte[] serialNumberBytes = new byte[MAX_CHARS_SERIAL_NUMBER];
        buf.get(serialNumberBytes);
        // All 11 bytes are decoded, padding included, so a 10-character serial comes back with a
        // trailing NUL character.
        this.serialNumber = new String(serialNumberBytes, StandardCharsets.UTF_8);
        // The get above advanced past the field, so this byte is offset 11.
        byte serialNumberChecksum = buf.get();
        if (!isValid8bitChecksum(serialNumberBytes, serialNumberChecksum)) {
            throw new BluetoothException("Serial number checksum was 0x%s, should be 0x%s", Integer.toHexString(serialNumberChecksum),
                    Integer.toHexString(compute8bitChecksum(serialNumberBytes)));
        }

        // Read and verify lockId
        ((Buffer) buf).position(INDEX_LOCK_ID);
        byte[] lockIdBytes = new byte[NUM_BYTES_LOCK_ID];
        buf.get(lockIdBytes);
        this.lockId = Data.bytesToHex(lockIdBytes);
        byte lockIdChecksum = buf.get();
        if (!isValid8bitChecksum(lockIdBytes, lockIdChecksum)) {
            throw new BluetoothException("LockId checksum was 0x%s, should be 0x%s", Integer.toHexString(lockIdChecksum), Integer.toHexString(compute8bitChecksum(lockIdBytes)));
        }

        // Read and verify handshake key and its 32-bit checksum
        ((Buffer) buf).position(INDEX_HANDSHAKE_KEY);
        handshakeKey = new byte[NUM_BYTES_HANDSHAKE_KEY];
        buf.get(handshakeKey);
        // Read little-endian from offset 64, matching how the building constructor wrote it.
        int handshakeKeyChecksum = buf.getInt();
        if (!isValid32bitChecksum(handshakeKey, handshakeKeyChecksum)) {
            throw new BluetoothException("Handshake key checksum was 0x%s, should be 0x%s", Integer.toHexString(handshakeKeyChecksum),
                    Integer.toHexString(compute32bitChecksum(handshakeKey)));
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLockId() {
        return lockId;
    }

    public byte[] getHandshakeKey() {
        return handshakeKey;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Computes the 2's complement of the unsigned 8-bit sum of all bytes.
     */
    static byte compute8bitChecksum(byte[] bytes) {
        // Example: {0x01, 0x02, 0xFF} sums to 0x102, which the mask keeps as 0x02. The checksum is
        // 0xFE, and 0x02 + 0xFE = 0x100 masks to 0. An empty array gives 0.
        int checksum = 0;
        for (byte b : bytes) {
            checksum += (b & 0xFF);
            checksum &= 0xFF;
        }
        // ~checksum + 1 negates the int, so after masking the result is 256 minus the sum, or 0
        // when the sum is 0.
        byte twoscomplement = (byte) ((~checksum + 1) & 0xFF);

        if (!isValid8bitChecksum(bytes, twoscomplement)) {
            throw new AssertionError(String.format(
                    "Checksum 0x%s is was computed incorrectly on byte array 0x%s. This is a programmer error that needs to be fixed",
                    Integer.toHexString(twoscomplement), Data.bytesToHex(bytes)));
        }

        return twoscomplement;
    }

    /**
     * Checks that the unsigned 8-bit sum of all bytes plus the checksum is zero.
     */
    static boolean isValid8bitChecksum(byte[] bytes, byte twoscomplement) {
        int checksum = 0;
        for (byte b : bytes) {
            checksum += (b & 0xFF);
            checksum &= 0xFF;
        }

        // Adding the checksum byte to a matching sum brings the low 8 bits back to zero.
        checksum += (twoscomplement & 0xFF);
        checksum &= 0xFF;
        return checksum == 0;
    }

    /**
     * Computes the 2's complement of the sum of the little-endian 32-bit words.
     */
    static int compute32bitChecksum(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        // Uses absolute reads 4 bytes apart. If the length is not a multiple of 4, the last getInt
        // runs past the buffer and throws IndexOutOfBoundsException. The 16-byte key gives four
        // words.
        for (int i = 0; i < bytes.length; i += Integer.BYTES) {
            int fileVersion = buf.getInt(i);
            // Int overflow wraps, so the sum is taken modulo 2^32 and the check still balances.
            sum += fileVersion;
        }
        // Example: words 1, 2, 3 and 4 sum to 10, so the checksum is -10 (0xFFFFFFF6), and 10 +
        // -10 = 0.
        int checksum = ~sum + 1;

        if (!isValid32bitChecksum(bytes, checksum)) {
            throw new AssertionError(String.format(
                    "Checksum 0x%s was computed incorrectly on byte array 0x%s. This is a programmer error that needs to be fixed",
                    Integer.toHexString(checksum), Data.bytesToHex(bytes)));
        }
        return checksum;
    }

    /**
     * Checks that the sum of the little-endian 32-bit words plus the checksum is zero.
     */
    static boolean isValid32bitChecksum(byte[] bytes, int twoscomplement) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int sum = 0;
        for (int i = 0; i < bytes.length; i += Integer.BYTES) {
            sum += buf.getInt(i);
        }
        // Also uses wrapping int addition, so a correct checksum brings any sum to exactly zero.
        return (sum + twoscomplement == 0);
    }

}
