/*
 * Shared over-the-air update protocol: command codes, device states, characteristic UUIDs and
 * decoding of response packets into JSON. parseResponsePacket turns a reply into a map whose
 * "status" is the first byte, and GET_PROGRESS adds the firmware version, a byte count and a CRC.
 * Subclasses supply their own Status tables for reading that byte.
 */
package com.tallevo.proto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class JovianOtaProtocol {
    /**
     * Not a Commands constant; parseResponsePacket checks it before Commands.valueOf, which would
     * otherwise throw for it.
     */
    public static final String CMD_OTA_SEND_DATA = "jupiterOtaSendData";
    public enum Commands {
        PREPARE_DOWNLOAD,
        DOWNLOAD,
        VERIFY,
        FINISH,
        ABORT,
        GET_PROGRESS,
        PAUSE_OTA,
        RESUME_OTA,
        GET_STATE;

        public byte getByteValue() {
            // Wire values start at 1, so PREPARE_DOWNLOAD is 1 and GET_STATE is 9, and reordering
            // the constants changes what is sent.
            return (byte) (this.ordinal() + 1);
        }
    }

    /**
     * The order matches the codes decoded by responseCodeToStartState, from 0 for IDLE through 8
     * for TRANSFER_COMPLETE.
     */
    public enum States {
        IDLE,
        READY_FOR_DOWNLOAD,
        DATA_TRANSFER,
        VERIFIED,
        ABORTED,
        PAUSED,
        PAUSED_VERIFIED,
        SIGNATURE_TRANSFER,
        TRANSFER_COMPLETE
    }

    public static class Uuids {
        public static final UUID otaCommandCharacteristic = UUID.fromString("bd4ac615-0b45-11e3-8ffd-0800200c9a66");
        public static final UUID otaDataCharacteristic = UUID.fromString("bd4ac616-0b45-11e3-8ffd-0800200c9a66");
    }

    /**
     * The device responds to OTA commands with several different kinds of response packets.
     * This method converts a response packet to a JSON object based on the command string that
     * generated it.
     * Most commands have a one byte response; GET_PROGRESS may have a multi-byte response.
     */
    public static JSONObject parseResponsePacket(String commandStr, byte[] responsePacket) {
        if (commandStr == null || commandStr.length() == 0) {
            throw new IllegalArgumentException("commandStr cannot be empty");
        }
        if (responsePacket == null || responsePacket.length == 0) {
            throw new IllegalArgumentException("responsePacket cannot be empty");
        }
        Map<String, Long> jsonMap = new HashMap<>();
        // Masking reads the byte as unsigned, so 0xF0 becomes 240, not -16.
        jsonMap.put("status", responsePacket[0] & 0xFFL);

        if (commandStr.equals(CMD_OTA_SEND_DATA)) {
            return new JSONObject(jsonMap);
        }

        // valueOf throws IllegalArgumentException for any name that is not a Commands constant.
        Commands command = Commands.valueOf(commandStr);

        switch (command) {
            case GET_STATE:
            case ABORT:
            case RESUME_OTA:
            case PAUSE_OTA:
            case FINISH:
            case VERIFY:
            case DOWNLOAD:
            case PREPARE_DOWNLOAD:

                return new JSONObject(jsonMap);
            case GET_PROGRESS:
                // A one-byte progress reply carries only the status.
                if (responsePacket.length == 1) {
                    return new JSONObject(jsonMap);
                }

                // Bytes 1 to 3 hold the major, minor and patch version numbers.
                long major = responsePacket[1] & 0xFFL;
                jsonMap.put("major", major);
                long minor  = responsePacket[2] & 0xFFL;
                jsonMap.put("minor", minor);
                long patch  = responsePacket[3] & 0xFFL;
                jsonMap.put("patch", patch);

                // Bytes 4–7 and 8–11 are little-endian 32-bit values, masked to stay non-negative:
                // 10 27 00 00 gives 10000, and FF FF FF FF gives 4294967295 rather than -1.
                // copyOfRange fills zeros for bytes past the packet end, as long as the range
                // starts within the packet.
                long sentBytes = ByteBuffer.wrap(Arrays.copyOfRange(responsePacket, 4, 8)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                long partCrc = ByteBuffer.wrap(Arrays.copyOfRange(responsePacket, 8, 12)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;

                jsonMap.put("sent_bytes", sentBytes);
                jsonMap.put("part_crc", partCrc);
                return new JSONObject(jsonMap);
            default:
                throw new IllegalArgumentException("unable to build json for response packet");
        }
    }

    /**
     * Maps a device state code to a States constant; codes outside 0 to 8 throw
     * IllegalArgumentException.
     */
    public static States responseCodeToStartState(int responseCode) throws IllegalArgumentException {
        switch (responseCode) {
            case 0:
                return States.IDLE;
            case 1:
                return States.READY_FOR_DOWNLOAD;
            case 2:
                return States.DATA_TRANSFER;
            case 3:
                return States.VERIFIED;
            case 4:
                return States.ABORTED;
            case 5:
                return States.PAUSED;
            case 6:
                return States.PAUSED_VERIFIED;
            case 7:
                return States.SIGNATURE_TRANSFER;
            case 8:
                return States.TRANSFER_COMPLETE;
            default:
                throw new IllegalArgumentException("unsupported response");
        }
    }
}
