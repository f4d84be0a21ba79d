/*
 * Status codes for Europa OTA responses. The commands, states and response parsing are inherited
 * from JovianOtaProtocol.
 */
package com.tallevo.proto;

public class EuropaOtaProtocol extends JovianOtaProtocol {
    /*
     * Status returned from a command in an EUROPA OTA protocol
     */
    public enum Status {
        OK(0x00),
        /**
         * Europa has this code at 0x01, so from UNSUPPORTED_COMMAND on the values are one higher
         * than the same names in JupiterOtaProtocol.Status. Compare a raw status only against the
         * enum of the protocol in use.
         */
        AUG_EUR_OTA_STATUS_IN_PROGRESS(0x01),
        UNSUPPORTED_COMMAND(0x02),
        ILLEGAL_STATE(0x03),
        VERIFICATION_FAILED(0x04),
        INVALID_IMAGE(0x05),
        INVALID_IMAGE_SIZE(0x06),
        MORE_DATA(0x07),
        INVALID_APPID(0x08),
        INVALID_VERSION(0x09),
        SAME_VERSION(0x0A),
        INVALID_COMMAND(0x0B),
        MEMORY_FAILURE(0x0C),
        TOO_MUCH_DATA(0x0D),
        AUG_EUR_OTA_STATUS_VERIFICATION_PENDING(0x0E),
        AUG_EUR_OTA_STATUS_INVALID_SIGNATURE(0x0F),
        AUG_EUR_OTA_STATUS_NVMS_FAILURE(0x10),
        AUG_EUR_OTA_STATUS_IMAGE_HEADER_WRITE_FAILED(0x11),
        AUG_EUR_OTA_STATUS_PATCH_TASK_START_FAILED(0x12),
        AUG_EUR_OTA_STATUS_BSPATCH_INIT_FAILED(0x13),

        /**
         * Codes jump from 0x13 to 0x20 here.
         */
        AUG_EUR_OTA_STATUS_BSPATCH_BAD_DIFF_LEN(0x20),
        AUG_EUR_OTA_STATUS_BSPATCH_BAD_EXTRA_LEN(0x21),
        AUG_EUR_OTA_STATUS_BSPATCH_TOO_MUCH_DATA(0x22),
        AUG_EUR_OTA_STATUS_BSPATCH_INVALID_LEN(0x23),
        AUG_EUR_OTA_STATUS_BSPATCH_INVALID_CTRL(0x24),
        AUG_EUR_OTA_STATUS_BSPATCH_INVALID_DIFF_LEN(0x25),
        AUG_EUR_OTA_STATUS_BSPATCH_INVALID_EXTRA_LEN(0x26),
        AUG_EUR_OTA_STATUS_CONFLATE_INVALID_SOURCE(0x27),
        AUG_EUR_OTA_STATUS_CONFLATE_CANNOT_WRITE(0x28);

        private final byte byteValue;

        Status(int b) { this.byteValue = (byte) b; }

        /**
         * Both sides are cut to a byte, so only the low 8 bits of other count. A status read as
         * signed -16 and one read as unsigned 240 compare the same.
         */
        public boolean isEqualTo(int other) { return this.byteValue == (byte) other; }

        public boolean isNotEqualTo(int other) { return this.byteValue != (byte) other; }

    }

}
