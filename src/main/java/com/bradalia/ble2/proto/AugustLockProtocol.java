/*
 * Gives Java access to a native command library through static methods only, with no instance
 * state. The static initializer loads the library when the class is first initialized, before any
 * native method can run. The two prepare methods create direct buffers. Every native method except
 * the two parse methods takes such a buffer as its first argument, and the parse methods read
 * received bytes from one buffer and write into another. Every native method returns a one-byte
 * status, and validateResult turns any status other than StatusOK into a
 * BluetoothMessagingException.
 */
package com.bradalia.ble2.proto;

import com.bradalia.ble2.exceptions.BluetoothMessagingException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AugustLockProtocol {

    /**
     * Status codes the native methods return as a byte. validateResult switches on a byte using
     * these int constants as case labels, so any value added here must stay within -128..127 or
     * its case will not compile.
     */
    public static final int StatusOK = 0;
    public static final int StatusInvalidParameter = 1;
    public static final int StatusNotImplemented = 2;
    public static final int StatusMissingParameter = 3;
    public static final int StatusInvalidChecksum = 4;

    private static final Logger LOG = LoggerFactory.getLogger(AugustLockProtocol.class);

    /**
     * Allocates a new zero-filled direct buffer of capacity 18, with position 0, limit 18 and
     * big-endian order. Direct memory matters because JNI's GetDirectBufferAddress yields an
     * address only for direct buffers; a heap buffer from ByteBuffer.allocate gives null there.
     * Each call returns fresh memory, so separate commands never share bytes.
     */
    public static ByteBuffer prepareCommandBuffer() {
        return ByteBuffer.allocateDirect(18);
    }

    /**
     * Same kind of buffer as prepareCommandBuffer, with capacity 108 instead of 18.
     */
    public static ByteBuffer prepareCommandBufferForWifiSetupParam() {
        return ByteBuffer.allocateDirect(108);
    }

    /**
     * Returns normally only when result is 0; any other value logs at error level and throws.
     * Codes 1 to 4 put the constant's name in the message, and any other code puts its decimal
     * text there; for example, (byte)0xFF arrives as -1 and the message is "-1", since Java bytes
     * are signed.
     */
    public static void validateResult(final byte result) throws BluetoothMessagingException {
        if (result != StatusOK) {
            switch (result) {
                case StatusInvalidParameter: {
                    LOG.error("StatusInvalidParameter means that AugustLockComm JNI function failed");
                    throw new BluetoothMessagingException("StatusInvalidParameter");
                }
                case StatusNotImplemented: {
                    LOG.error("StatusNotImplemented means that AugustLockComm JNI function failed");
                    throw new BluetoothMessagingException("StatusNotImplemented");
                }
                case StatusMissingParameter: {
                    LOG.error("StatusMissingParameter means that AugustLockComm JNI function failed");
                    throw new BluetoothMessagingException("StatusMissingParameter");
                }
                case StatusInvalidChecksum: {
                    LOG.error("StatusInvalidChecksum means that checksum is invalid");
                    throw new BluetoothMessagingException("StatusInvalidChecksum");
                }
                // Catches everything outside 0..4, including negative values; for example, a
                // status byte 0x80 is -128 here.
                default: {
                    // SLF4J fills {} with the boxed byte, so the log shows the same signed decimal
                    // as the exception message.
                    LOG.error("Status {} means that AugustLockComm JNI function failed", result);
                    throw new BluetoothMessagingException(Integer.toString(result));
                }
            }
        }
    }

    static {
        // Runs once, at class initialization, and maps the name to a platform file through
        // System.mapLibraryName, e.g. a lib-prefixed .so on Linux. If loading fails,
        // UnsatisfiedLinkError propagates unwrapped because it is an Error, and later use of the
        // class throws NoClassDefFoundError, so the buffer helpers and validateResult fail too.
        System.loadLibrary("augustLockComm");
    }

    /**
     * Unless the library registers its functions itself, each native method links on first call by
     * JNI's short name, Java_com_bradalia_ble2_proto_AugustLockProtocol_ followed by the method
     * name. Renaming a method, the class or its package then fails only at that call, with
     * UnsatisfiedLinkError. The short name carries no parameter types, so a changed Java parameter
     * type still links.
     */
    public static native byte augLockCmdGetParameter(ByteBuffer outputBuffer,
                                                     String parameter);

    public static native byte augLockCmdCalibrateLock(ByteBuffer outputBuffer);

    /**
     * Each byte crosses as a signed 8-bit jbyte, so a value above 127 must be cast and keeps its
     * bits; for example, (byte)200 is -56 in Java.
     */
    public static native byte augLockCmdCalibrateMag(
            ByteBuffer outputBuffer,
            byte fieldToEarthMeanMagnitude,
            byte minMagnitude,
            byte maxMagnitude,
            byte slidingWindowMinRange,
            byte slidingWindowMaxRange
    );

    public static native byte augLockCmdCalibrateHPS(
            ByteBuffer outputBuffer,
            int lockUnlockStateCycleCount
    );

    public static native byte augLockCmdCalibrateDPS(
            ByteBuffer outputBuffer,
            int lockUnlockStateCycleCount
    );

    /**
     * Unlike the builders, the first buffer here is the input and the second the output; swapping
     * them still compiles because both are ByteBuffer.
     */
    public static native byte parseResponsePacket(
            ByteBuffer inputBuffer,
            ByteBuffer outputBuffer
    );

    /**
     * Same argument order as parseResponsePacket, with the second buffer named for secrets.
     */
    public static native byte parseSecurityResponsePacket(
            ByteBuffer inputBuffer,
            ByteBuffer secrets
    );

    public static native byte augLockCmdUnlock(ByteBuffer output);

    /**
     * Deprecation only makes the compiler warn at call sites; the native binding still links and
     * runs.
     */
    @Deprecated
    public static native byte augLockCmdGetLockEvent(ByteBuffer output);

    /**
     * A String reaches native code as a jstring, which the native side has to convert itself, for
     * example with GetStringUTFChars.
     */
    public static native byte augLockCmdGetStatus(ByteBuffer output, final String parameterName);

    public static native byte augLockCmdSecurityInitializationCommandWithIndex(ByteBuffer outputBuffer,
                                                                               final int dataSize,
                                                                               final int index,
                                                                               final byte totalNumberOfFrames);

    /**
     * The key travels in its own buffer; the Java declaration fixes no length for it.
     */
    public static native byte augLockCmdSecurityWriteLowerHandshakeKeyBytes(
            ByteBuffer output,
            ByteBuffer key
    );

    public static native byte augLockCmdSecurityWriteUpperHandshakeKeyBytes(
            ByteBuffer output,
            ByteBuffer key
    );

    public static native byte augLockCmdSecuritySendMobileKeyWithIndex(
            ByteBuffer outputBuffer,
            final int index,
            final int keyId,
            final byte totalNumberOfFrames
    );

    public static native byte augLockCmdSecurityDeleteHandshakeKey(ByteBuffer output, int index);

    public static native byte augLockCmdSecurityCommitHandshakeKey(
            ByteBuffer output,
            ByteBuffer name,
            int index
    );

    public static native byte augLockCmdSecurityTerminate(ByteBuffer output);

    public static native byte augLockCmdSecurityTerminateBeforeAuthorized(ByteBuffer output);

    public static native byte augLockValidateSecurityChecksum(ByteBuffer output);

    public static native byte augLockCmdZWave(ByteBuffer output, byte mode);

    public static native byte augLockCmdNop(ByteBuffer output);

    public static native byte augLockCmdGetLog(ByteBuffer output);

    public static native byte augLockCmdLock(ByteBuffer output);

    public static native byte augLockCmdLockWithOptype(ByteBuffer output, byte opType);

    public static native byte augLockCmdUnlockKey(ByteBuffer output, ByteBuffer key);

    public static native byte augLockCmdUnlatch(ByteBuffer output);

    public static native byte augSetAccessSchedule(
            ByteBuffer outputBuffer,
            final byte index,
            final byte counts,
            final byte dayOfWeek,
            final int startTime,
            final int endTime
    );

    /**
     * Differs in declaration from augSetAccessSchedule only by taking index as an int instead of a
     * byte, so index values past 255 can be expressed, which no byte encoding can carry.
     */
    public static native byte augSetAccessScheduleSlotTwobytes(
            ByteBuffer outputBuffer,
            final int index,
            final byte counts,
            final byte dayOfWeek,
            final int startTime,
            final int endTime
    );

    /**
     * length is a byte, so lengths above 127 must be passed as negative Java bytes; name and value
     * travel as separate buffers.
     */
    public static native byte augLockSetUnityParameters(
            ByteBuffer output,
            ByteBuffer name,
            ByteBuffer value,
            byte length
    );

    public static native byte augLockGetUnityParameters(
            ByteBuffer output,
            ByteBuffer names,
            byte length
    );

    public static native byte augLockEnterCredentialLearnMode(
            ByteBuffer outputBuffer,
            final byte scheduleId,
            final byte configId,
            final byte hasConfig,
            final ByteBuffer config
    );

    public static native byte augLockRemoveCredential(
            ByteBuffer outputBuffer,
            final byte scheduleId,
            final byte configId
    );

    public static native byte augLockExtModuleSerial(ByteBuffer output);

    public static native byte augLockExtModuleCommand(ByteBuffer output, byte command);

    public static native byte augLockInitOTAResetAssetStore(ByteBuffer output, byte value);

    /**
     * type and subtype are signed 16-bit shorts, while length and crc are ints; a CRC above
     * Integer.MAX_VALUE is passed as a negative int with the same 32 bits.
     */
    public static native byte augLockInitOTACreateAsset(
            ByteBuffer output,
            short type,
            short subtype,
            int length,
            int crc
    );

    /**
     * subtype is a byte here, though augLockInitOTACreateAsset takes it as a short.
     */
    public static native byte augLockInitOTASetAndModifyCurrent(
            ByteBuffer output,
            byte subtype,
            int offset,
            ByteBuffer data
    );

    public static native byte augLockInitOTAQueryStatus(ByteBuffer output);

    public static native byte augLockOTAProgram(ByteBuffer output);

    /**
     * offset is a byte, so it can take only 256 distinct values, -128..127 in Java.
     */
    public static native byte augLockOTAWriteSlice(
            ByteBuffer output,
            byte offset,
            ByteBuffer sliceData
    );

    public static native byte augLockGetUnityLockFWVersions(ByteBuffer output);

    public static native byte augLockGetUnityHostLockInfo(ByteBuffer output);

    public static native byte augLockUnityHostFactoryReset(ByteBuffer output);

    public static native byte augLockFactoryReset(ByteBuffer output, byte debug);

    public static native byte augLockGetUnityKeyCode(ByteBuffer output, int keyCode);

    public static native byte augLockCmdGetIoState(ByteBuffer output, int ioType, int ioId);

    /**
     * offsetInMillis is a 64-bit jlong, so the Java side does not truncate millisecond values.
     */
    public static native byte augLockCmdSetRTC(ByteBuffer output, long offsetInMillis);

    /**
     * tzHour, tzMinutes and blacklistEntryAsInt are signed bytes in -128..127, while something_tm
     * and something_flash pass 64 bits each.
     */
    public static native byte augLockCmdSetTimeZone(ByteBuffer output,
                                                    byte tzHour,
                                                    byte tzMinutes,
                                                    byte blacklistEntryAsInt,
                                                    long something_tm,
                                                    long something_flash);

    /**
     * ssid_size and pwd_size are sent beside the ssid and pwd buffers without any Java-side check
     * against those buffers; some_short_1 and some_short_2 are declared byte.
     */
    public static native byte augLockWifiSetupParams(
            ByteBuffer output,
            ByteBuffer ssid,
            ByteBuffer pwd,
            byte some_short_1,
            byte some_short_2,
            byte ssid_size,
            byte pwd_size
    );

    public static native byte augLockCmdWiFiSetup(
            ByteBuffer output,
            byte methodId,
            ByteBuffer data
    );

    public static native byte augLockCmdSetKeypadKey(ByteBuffer output, ByteBuffer userCode);

    public static native byte augLockCmdClearKeypadKey(
            ByteBuffer output,
            ByteBuffer name,
            int index
    );

    /**
     * Each SlotTwobytes keypad method takes its plain counterpart's arguments plus a byte counts;
     * this one also gains an int index that augLockCmdSetKeypadKey lacks.
     */
    public static native byte augLockCmdSetKeypadKeySlotTwobytes(
            ByteBuffer output,
            ByteBuffer userCode,
            int index,
            byte counts
    );

    public static native byte augLockCmdClearKeypadKeySlotTwoBytes(
            ByteBuffer output,
            ByteBuffer name,
            int index,
            byte counts
    );

    public static native byte augLockCmdCommitKeypad(
            ByteBuffer output,
            ByteBuffer name,
            int index
    );

    public static native byte augLockCmdCommitKeypadSlotTwobytes(
            ByteBuffer output,
            ByteBuffer name,
            int index,
            byte counts
    );

    public static native byte augLockCmdClearAllKeypadKeys(ByteBuffer output);

    public static native byte augLockCmdSetKeypadScheduleAlways(ByteBuffer output);

    public static native byte augLockCmdClearIOConfig(ByteBuffer output, int ioType, int id);

    public static native byte augLockCmdSetOutputConfig(
            ByteBuffer output,
            int ioType,
            int ioId,
            int ioMode
    );

    public static native byte augLockCmdSetInputConfig(
            ByteBuffer output,
            int ioType,
            int ioId,
            int ioMode,
            int debounce_time
    );

    /**
     * paramName reaches native code as a jstring and paramValue as a 32-bit int.
     */
    public static native byte augLockCmdSetParameter(
            ByteBuffer output,
            String paramName,
            int paramValue
    );

    public static native byte augLockCmdSetKeypadSchedule(
            ByteBuffer output,
            byte type,
            int dayOfWeek_AccessTime,
            int duration
    );

    public static native byte augLockCmdWifiReset(ByteBuffer output);

    public static native byte augLockCmdReboot(ByteBuffer output, int reboot_flags);

    public static native byte augLockCmdReconnect(ByteBuffer output);

    /**
     * address_type is an int and the address a separate buffer, so the Java side fixes no address
     * length.
     */
    public static native byte augLockCmdSetClientBLEAddress(
            ByteBuffer output,
            int address_type,
            ByteBuffer address
    );
}
