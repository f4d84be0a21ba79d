/*
 * Status codes for Jupiter OTA responses, numbered 0x00 to 0x0B without gaps. The commands, states
 * and parsing come from JovianOtaProtocol.
 */
package com.tallevo.proto;

public class JupiterOtaProtocol extends JovianOtaProtocol {

    /*
     * Status returned from a command in the Jupiter OTA protocol
     */
    public enum Status {
        OK(0x00),
        /**
         * Same names as EuropaOtaProtocol.Status but one lower from here on, since this table has
         * no in-progress code.
         */
        UNSUPPORTED_COMMAND(0x01),
        ILLEGAL_STATE(0x02),
        VERIFICATION_FAILED(0x03),
        INVALID_IMAGE(0x04),
        INVALID_IMAGE_SIZE(0x05),
        MORE_DATA(0x06),
        INVALID_APPID(0x07),
        INVALID_VERSION(0x08),
        INVALID_COMMAND(0x09),
        MEMORY_FAILURE(0x0A),
        TOO_MUCH_DATA(0x0B);

        private final byte byteValue;

        Status(int b) { this.byteValue = (byte) b; }

        /**
         * Only the low byte of other is compared, so signed and unsigned readings of a status
         * match.
         */
        public boolean isEqualTo(int other) { return this.byteValue == (byte) other; }

        public boolean isNotEqualTo(int other) { return this.byteValue != (byte) other; }

    }
}
