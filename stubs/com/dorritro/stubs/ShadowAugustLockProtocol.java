package com.dorritro.stubs;

import com.bradalia.ble2.proto.AugustLockProtocol;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the lock maker's native library augustLockComm (not here), whose functions
 * AugustLockProtocol declares native: under Robolectric, with com.bradalia.ble2.proto among the
 * instrumented packages and this class among the shadows, those native methods run these instead
 * (and Robolectric makes the class's System.loadLibrary a no-op). Only the functions the lock calls
 * call are here: they write command packets into the caller's 18-byte buffer and turn the lock's
 * decrypted responses into the JSON text the SDK reads, in the format of {@link LockPackets}; each
 * returns the library's status byte.
 */
@Implements(value = AugustLockProtocol.class, isInAndroidSdk = false)
public class ShadowAugustLockProtocol {

    private static byte write(ByteBuffer out, ByteBuffer packet) {
        byte[] bytes = LockPackets.seal(packet);
        for (int i = 0; i < bytes.length; i++) out.put(i, bytes[i]);
        return AugustLockProtocol.StatusOK;
    }

    private static ByteBuffer command(String name) {
        return LockPackets.packet(LockPackets.COMMAND, LockPackets.indexOf(LockPackets.COMMANDS, name));
    }

    private static ByteBuffer security(String name) {
        return LockPackets.packet(LockPackets.SECURITY, LockPackets.indexOf(LockPackets.SECURITY_COMMANDS, name));
    }

    private static byte[] bytes(ByteBuffer buffer, int from, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) bytes[i] = buffer.get(from + i);
        return bytes;
    }

    private static byte parse(ByteBuffer input, ByteBuffer output, byte kind) {
        byte[] packet = bytes(input, 0, input.capacity());
        if (!LockPackets.sumHolds(packet)) return AugustLockProtocol.StatusInvalidChecksum;
        String text;
        try {
            boolean security = packet[0] == LockPackets.SECURITY_RESPONSE;
            text = security == (kind == LockPackets.SECURITY_RESPONSE) ? LockPackets.render(packet) : null;
        } catch (Exception e) {
            text = null;
        }
        if (text == null) return AugustLockProtocol.StatusInvalidParameter;
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < utf8.length; i++) output.put(i, utf8[i]);
        output.put(utf8.length, (byte) 0);
        return AugustLockProtocol.StatusOK;
    }

    @Implementation
    protected static byte parseResponsePacket(ByteBuffer inputBuffer, ByteBuffer outputBuffer) {
        return parse(inputBuffer, outputBuffer, LockPackets.RESPONSE);
    }

    @Implementation
    protected static byte parseSecurityResponsePacket(ByteBuffer inputBuffer, ByteBuffer secrets) {
        return parse(inputBuffer, secrets, LockPackets.SECURITY_RESPONSE);
    }

    @Implementation
    protected static byte augLockCmdNop(ByteBuffer output) {
        return write(output, command("Nop"));
    }

    @Implementation
    protected static byte augLockCmdLock(ByteBuffer output) {
        return write(output, command("Lock"));
    }

    @Implementation
    protected static byte augLockCmdUnlock(ByteBuffer output) {
        return write(output, command("Unlock"));
    }

    @Implementation
    protected static byte augLockCmdUnlatch(ByteBuffer output) {
        return write(output, command("Unlatch"));
    }

    @Implementation
    protected static byte augLockCmdGetStatus(ByteBuffer output, String parameterName) {
        int status = LockPackets.indexOf(LockPackets.STATUSES, parameterName);
        if (status < 0) return AugustLockProtocol.StatusInvalidParameter;
        return write(output, command("GetStatus").put((byte) status));
    }

    @Implementation
    protected static byte augLockCmdGetLog(ByteBuffer output) {
        return write(output, command("GetLog"));
    }

    @Implementation
    protected static byte augLockCmdSetRTC(ByteBuffer output, long offsetInMillis) {
        return write(output, command("SetRTC").putLong(offsetInMillis));
    }

    @Implementation
    protected static byte augLockCmdSetTimeZone(ByteBuffer output, byte tzHour, byte tzMinutes, byte blacklistEntryAsInt,
                                                long something_tm, long something_flash) {
        return write(output, command("TimeZone_Info").put(tzHour).put(tzMinutes).put(blacklistEntryAsInt)
            .putInt((int) something_tm).putInt((int) something_flash));
    }

    @Implementation
    protected static byte augLockCmdSetKeypadKey(ByteBuffer output, ByteBuffer userCode) {
        return write(output, command("KeyCode_Set").put(bytes(userCode, 0, 7)));
    }

    @Implementation
    protected static byte augLockCmdSetKeypadSchedule(ByteBuffer output, byte type, int dayOfWeek_AccessTime, int duration) {
        return write(output, command("KeyCode_Access").put(type).putInt(dayOfWeek_AccessTime).putInt(duration));
    }

    @Implementation
    protected static byte augLockCmdCommitKeypad(ByteBuffer output, ByteBuffer name, int index) {
        return write(output, command("KeyCode_Commit").put(bytes(name, 0, 7)).putShort((short) index));
    }

    @Implementation
    protected static byte augLockCmdClearKeypadKey(ByteBuffer output, ByteBuffer name, int index) {
        return write(output, command("KeyCode_Clear").put(bytes(name, 0, 7)).putShort((short) index));
    }

    @Implementation
    protected static byte augLockCmdClearAllKeypadKeys(ByteBuffer output) {
        return write(output, command("KeyCode_ClearAll"));
    }

    @Implementation
    protected static byte augLockGetUnityHostLockInfo(ByteBuffer output) {
        return write(output, command("UnityHostLockInfo"));
    }

    /** The phone's half of the key exchange: its two randoms and the key slot it speaks with. */
    @Implementation
    protected static byte augLockCmdSecuritySendMobileKeyWithIndex(ByteBuffer outputBuffer, int index, int keyId,
                                                                   byte totalNumberOfFrames) {
        return write(outputBuffer, security("SEC_MOBILE_TO_LOCK_KEY_EXCHANGE").putInt(index).putInt(keyId)
            .put(totalNumberOfFrames));
    }

    @Implementation
    protected static byte augLockCmdSecurityInitializationCommandWithIndex(ByteBuffer outputBuffer, int dataSize, int index,
                                                                          byte totalNumberOfFrames) {
        return write(outputBuffer, security("SEC_INITIALIZATION_COMMAND").putInt(dataSize).putInt(index)
            .put(totalNumberOfFrames));
    }

    @Implementation
    protected static byte augLockCmdSecurityWriteUpperHandshakeKeyBytes(ByteBuffer output, ByteBuffer key) {
        return write(output, security("SEC_WRITE_HK_UPPER_BYTES").put(bytes(key, 0, 8)));
    }

    @Implementation
    protected static byte augLockCmdSecurityWriteLowerHandshakeKeyBytes(ByteBuffer output, ByteBuffer key) {
        return write(output, security("SEC_WRITE_HK_LOWER_BYTES").put(bytes(key, 8, 8)));
    }

    @Implementation
    protected static byte augLockCmdSecurityCommitHandshakeKey(ByteBuffer output, ByteBuffer name, int index) {
        return write(output, security("SEC_COMMIT_HK_BYTES").putShort((short) index));
    }

    @Implementation
    protected static byte augLockCmdSecurityDeleteHandshakeKey(ByteBuffer output, int index) {
        return write(output, security("SEC_HK_BLANK_BYTES").putShort((short) index));
    }

    @Implementation
    protected static byte augLockCmdSecurityTerminate(ByteBuffer output) {
        return write(output, security("SEC_TERMINATE_CONNECTION"));
    }

    @Implementation
    protected static byte augLockCmdSecurityTerminateBeforeAuthorized(ByteBuffer output) {
        return write(output, security("SEC_TERMINATE_CONNECTION"));
    }
}
