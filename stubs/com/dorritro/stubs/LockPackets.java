package com.dorritro.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the lock maker's packet format, which its native library (augustLockComm) and its
 * lock firmware share and which is not here. Three stand-ins speak it: ShadowAugustLockProtocol
 * (the phone's library), StandInLock (the lock) and LockRestServer (the server's side of the online
 * handshake).
 *
 * <p>A packet is 18 bytes: [0] kind, [1] code (an index into the name tables below), [2..15]
 * arguments, little-endian, [16..17] the 16-bit sum of bytes 0..15. The SDK encrypts only the first
 * 16 bytes (AES/CBC, zero IV, one cipher chain per direction and channel), so the sum stays in
 * clear and tells a packet opened with the wrong key.
 */
public final class LockPackets {
    public static final int SIZE = 18;
    public static final byte COMMAND = 1, RESPONSE = 2, ACKNOWLEDGE = 3, SECURITY = 4, SECURITY_RESPONSE = 5;

    public static final String[] COMMANDS = {"Nop", "Lock", "Unlock", "Unlatch", "GetStatus", "GetLog", "SetRTC",
        "TimeZone_Info", "KeyCode_Set", "KeyCode_Access", "KeyCode_Commit", "KeyCode_Clear", "KeyCode_ClearAll",
        "UnityHostLockInfo"};
    public static final String[] SECURITY_COMMANDS = {"SEC_MOBILE_TO_LOCK_KEY_EXCHANGE", "SEC_LOCK_TO_MOBILE_KEY_EXCHANGE",
        "SEC_INITIALIZATION_COMMAND", "SEC_INITIALIZATION_RESPONSE", "SEC_WRITE_HK_UPPER_BYTES",
        "SEC_RESPONSE_HK_UPPER_BYTES", "SEC_WRITE_HK_LOWER_BYTES", "SEC_RESPONSE_HK_LOWER_BYTES", "SEC_COMMIT_HK_BYTES",
        "SEC_RESPONSE_HK_COMMIT_BYTES", "SEC_HK_BLANK_BYTES", "SEC_RESPONSE_HK_BLANK_BYTES", "SEC_TERMINATE_CONNECTION",
        "SEC_RESPONSE_TERMINATE_CONNECTION", "SEC_ERROR_KEY_FAILURE"};
    public static final String[] STATUSES = {"LOCK_STATE", "DOOR_STATE", "DOOR_LOCK_STATE", "LOCK_EVENTS_UNREAD", "RTC",
        "BAT_LEVEL"};
    public static final String[] LOCK_STATES = {"UnknownStaticPosition", "Init", "Calibrating", "Unlocking", "Unlocked",
        "Locking", "Locked", "Unlatching", "Unlatched"};
    public static final String[] DOOR_STATES = {"Unknown", "Init", "Open", "Closed", "Ajar"};
    public static final String[] ERRORS = {"COMM_SUCCESS", "UNKNOWN", "WRONG_KEY", "KEYCODE_SLOT_IN_USE",
        "KEYCODE_EXISTING_KEY", "KEYCODE_INVALID_ACCESS", "EMPTY_LOG"};

    private LockPackets() {}

    public static int indexOf(String[] table, String name) {
        return Arrays.asList(table).indexOf(name);
    }

    /** A packet of that kind and code, its arguments filled by the caller, little-endian. */
    public static ByteBuffer packet(byte kind, int code) {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(kind).put((byte) code);
        return b;
    }

    /** The packet's bytes with its sum written at 16..17. */
    public static byte[] seal(ByteBuffer packet) {
        byte[] bytes = Arrays.copyOf(packet.array(), SIZE);
        int sum = sum(bytes);
        bytes[16] = (byte) sum;
        bytes[17] = (byte) (sum >> 8);
        return bytes;
    }

    public static boolean sumHolds(byte[] bytes) {
        int sum = sum(bytes);
        return bytes.length == SIZE && bytes[16] == (byte) sum && bytes[17] == (byte) (sum >> 8);
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += bytes[i] & 0xFF;
        return sum & 0xFFFF;
    }

    public static ByteBuffer args(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).position(2);
    }

    /** AES/CBC with a zero IV over a 16-byte key, as the SDK's AugustEncryption keeps per direction. */
    public static Cipher cipher(int mode, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the first 16 bytes through the cipher, continuing its chain; the last two stay as they are. */
    public static byte[] crypt(Cipher cipher, byte[] packet) {
        byte[] out = packet.clone();
        System.arraycopy(cipher.update(packet, 0, 16), 0, out, 0, 16);
        return out;
    }

    /** The session key both ends build from the phone's and the lock's randoms. */
    public static byte[] sessionKey(int mRand1, int mRand2, int lRand1, int lRand2) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(mRand1).putInt(mRand2).putInt(lRand1).putInt(lRand2).array();
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    /** A keypad code as the SDK packs it: two digits a byte, high nibble first, 0xF filling. */
    public static String pin(byte[] packed) {
        StringBuilder pin = new StringBuilder();
        for (byte b : packed) {
            for (int nibble : new int[] {(b >> 4) & 0xF, b & 0xF}) {
                if (nibble == 0xF) return pin.toString();
                pin.append(nibble);
            }
        }
        return pin.toString();
    }

    /**
     * The text the maker's library makes of a response the lock sent (the packet in clear): data
     * responses as {header: {magic, command}, payload}, security responses as {command, rand1,
     * rand2}. Null when the packet is no response this format knows.
     */
    public static String render(byte[] p) throws JSONException {
        ByteBuffer a = args(p);
        int code = p[1] & 0xFF;
        if (p[0] == SECURITY_RESPONSE && code < SECURITY_COMMANDS.length) {
            JSONObject json = new JSONObject().put("command", SECURITY_COMMANDS[code]);
            if (code == 1 || code == 3) json.put("rand1", a.getInt()).put("rand2", a.getInt());
            return json.toString();
        }
        if ((p[0] != RESPONSE && p[0] != ACKNOWLEDGE) || code >= COMMANDS.length) return null;
        String command = COMMANDS[code];
        JSONObject payload = new JSONObject();
        if (command.equals("GetStatus")) {
            String status = STATUSES[a.get()];
            payload.put("status", status);
            switch (status) {
                case "LOCK_STATE": payload.put("value", LOCK_STATES[a.get()]); break;
                case "DOOR_STATE": payload.put("value", DOOR_STATES[a.get()]); break;
                case "DOOR_LOCK_STATE": payload.put("lockState", LOCK_STATES[a.get()]).put("doorState", DOOR_STATES[a.get()]); break;
                case "RTC": payload.put("value", a.getLong()); break;
                default: payload.put("value", a.getInt());
            }
        } else {
            payload.put("error", ERRORS[a.get()]);
            if (command.equals("GetLog") && payload.getString("error").equals("COMM_SUCCESS")) {
                payload.put("event", LOCK_STATES[a.get()]).put("dateTime", a.getInt() & 0xFFFFFFFFL).put("slot", a.getShort());
            } else if (command.equals("UnityHostLockInfo")) {
                int productInfo = a.getInt();
                int firmware = a.getInt();
                byte[] model = new byte[5];
                a.get(model);
                payload.put("unityHostInfo", new JSONObject().put("productInfo", productInfo)
                    .put("hostFirmwareVersion", firmware).put("modelID", new String(model, StandardCharsets.US_ASCII).trim()));
            }
        }
        JSONObject header = new JSONObject().put("magic", p[0] == RESPONSE ? "Response" : "Acknowledge").put("command", command);
        return new JSONObject().put("header", header).put("payload", payload).toString();
    }
}
