package com.bradalia.ble2.proto.keypad;

import java.util.UUID;

/**
 * The static block runs only when KeypadConstants itself is initialized. Nested types such as
 * AslError or AkParam do not trigger it. Calling one of the sizeof_ methods below is enough to
 * load the library before any native call in KeypadCentral, KeypadHAL or KeypadOTA.
 */
public class KeypadConstants {
    static {
        // Load the native keypad communication library
        System.loadLibrary("augustKeypadComm");
    }

    /**
     * Name to UUID lookup.
     */
    public static class Uuids {

        /* AKS - Gen Keypad Security Service */
        public static final UUID secureService =
                UUID.fromString("52e4c6be-0f96-425c-8900-ddcef680f636");

        /* AKS - Secure Write Characteristic */
        public static final UUID secureWriteCharacteristic =
                UUID.fromString("52e4c6be-0f96-425c-8910-ddcef680f636");

        /* AKS - Secure Read Characteristic (Indicate) */
        public static final UUID secureReadCharacteristic =
                UUID.fromString("52e4c6be-0f96-425c-8920-ddcef680f636");

        /* OTA - Service */
        public static final UUID otaService =
                UUID.fromString("a86abc2d-d44c-442e-99f7-80059a873e36");

        /* OTA - Command characteristic */
        public static final UUID otaCommandCharacteristic =
                UUID.fromString("1bd19c14-b78a-4e0f-aeb5-8e0352bac382");

        /* OTA - Data characteristic */
        public static final UUID otaDataCharacteristic =
                UUID.fromString("279f9dab-79be-4663-af1d-24407347af13");

        /* OTA - App Info Characteristic */
        public static final UUID otaAppInfoCharacteristic =
                UUID.fromString("6aa5711b-0376-44f1-bca1-8647b48bdb55");

        /* GATT - Configuration Descriptor */
        public static final UUID configurationDescriptor =
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * ASL Errors
     */
    public enum AslError {
        /**
         * Only ASL_SUCCESS reports success. AK_OTA_MORE_DATA means an OTA transfer still expects
         * packets, not that it failed. Every other constant is a failure.
         */
        ASL_SUCCESS,
        /** Returned input pointer is NULL */
        ASL_ERR_NULL_POINTER,

        /**
         * A checksum check failed while authenticating/authorizing
         * the connected lock and keypad BLE peer.
         */
        ASL_ERR_INVALID_CHECKSUM,

        /** An unexpected asl packet was received */
        ASL_ERR_UNEXPECTED_PACKET,

        /** During bonding, session setup, etc..., an unexpected error occurred */
        ASL_ERR_SESSION_FAILED,

        /** Unhandled ASL events */
        ASL_ERR_EVENT_NOT_HANDLED,

        /**
         * The central action queue has overflowed. Should never occur; indicates an
         * internal logic error.
         */
        ASL_ERR_QUEUE_OVERFLOW,

        /**
         * The central action queue has underflowed.
         */
        ASL_ERR_QUEUE_UNDERFLOW,

        /** There are no available outgoing messages to send. */
        ASL_ERR_NO_MESSAGES,

        /** Insufficient memory resources to fulfill an allocation operation */
        ASL_ERR_INSUFFICIENT_MEMORY,

        /** Invalid packet received. */
        ASL_ERR_PACKET,

        /** Generic error */
        ASL_ERR_GENERIC,

        /** More packets expected */
        AK_OTA_MORE_DATA,

        /** Unknown OTA operation received */
        AK_OTA_ERR_UNSUPPORTED_COMMAND,

        /** Unexpected packet encountered */
        AK_OTA_ERR_ILLEGAL_STATE,

        /** Verification failed */
        AK_OTA_ERR_VERIFICATION_FAILED,

        /** Invalid image */
        AK_OTA_ERR_INVALID_IMAGE,

        /** Invalid Image Size */
        AK_OTA_ERR_INVALID_IMAGE_SIZE,

        /** AppID in binary file does not match */
        AK_OTA_ERR_INVALID_APPID,

        /** We've received more packets than expected */
        AK_OTA_ERR_TOO_MUCH_DATA,

        /** We've received less packets than expected */
        AK_OTA_ERR_TOO_SHORT,

        /** Session aborted */
        AK_OTA_ERR_ABORTED

    }

    /**
     * Asl Events
     */
    public enum AslEvent {
        /**
         * Passed to ak_central_step or ak_ota_step. The SEC events concern the secure
         * characteristics, and the DATA events concern the OTA characteristics.
         */
        ASL_EVENT_CONNECTION,         /**< incoming connection */
        ASL_EVENT_WRITE_SEC,         /**< incoming data from RX char */
        ASL_EVENT_INDICATE_SEC,   /**< incoming acknowledgement for TX char */
        ASL_EVENT_WRITE_DATA,         /**< incoming data from OTA WRITE char */
        /**
         * ASL_EVENT_COUNT below only counts the events above it; it is not an event to pass to a
         * step function.
         */
        ASL_EVENT_INDICATE_DATA,  /**< incoming acknowledgement for OTA INDICATE char */
        /** Number of events */
        ASL_EVENT_COUNT
    }

    /**
     * Asl Params
     */
    public enum AkParam {
        /**
         * Keys for ak_central_set_params.
         */
        IR_30CM_AVG,

        IR_30CM_STDDEV,

        IR_50CM_AVG,

        IR_50CM_STDDEV,

        ALS_AVG,

        /**
         * Its ordinal is 5, equal to the number of constants above it. The constants after it lie
         * beyond this count.
         */
        AK_PARAMS_COUNT,

        AK_AUDIO_VOLUME,

        AK_LED_BRIGHTNESS,

        AK_DOORBELL_ENABLE,

        AK_ALS_ENABLE,

        AK_GET_FW_VERSION,

        /**
         * These two are the fingerprint commands taken by the command argument of
         * ak_central_set_fingerprint.
         */
        AK_FINGERPRINT_REGISTER,

        AK_FINGERPRINT_REMOVE,

        AK_FACTORY_RESET
    }


    /**
     * OTA States
     */
    public enum AkOtaState {
        /** We are in an undefined state. Initialize this state machine with `ak_ota_init`. */
        AK_OTA_STATE_IDLE,
        /** Connection established, prepare */
        AK_OTA_STATE_PREPARE,
        /** Start of download. */
        AK_OTA_STATE_DOWNLOAD,
        /** Id/Version exchange state */
        AK_OTA_STATE_ID_VERSION_TRANSFER,
        /** Data transfer state */
        AK_OTA_STATE_DATA_TRANSFER,
        /** Signature transfer state */
        AK_OTA_STATE_RSA_SIGNATURE_TRANSFER,
        /** Verify image state */
        AK_OTA_STATE_VERIFY,
        /** Program image state */
        AK_OTA_STATE_PROGRAM,
        /** Update completed and successful */
        AK_OTA_STATE_COMPLETED,
        /** Session aborted on next connect, restart */
        AK_OTA_STATE_ABORT
    }

    /**
     * Asl States
     */
    public enum AkState {
        /**
         * KeypadCentral.getAkState returns one of these for the buffer prepared by
         * asl_state_machine_init.
         */
        AK_STATE_INIT,
        AK_STATE_M2K,
        AK_STATE_K2M,
        AK_STATE_CHALLENGE,  /**< we've sent a challenge and are waiting for a response */
        AK_STATE_RESPONSE,   /**< we've handled a challenge and our response is buffered */
        AK_STATE_AUTHENTICATED,/**< Authenticated successfully and waiting for a command */
        AK_STATE_COMMAND,
        AK_STATE_ERROR,
        AK_STATE_SETUP_COMPLETE
    }

    /**
     * Returns the size of a lock uuid suitable for use with ak_central_set_lock_uuid.
     * The memory for the lock uuid must be at least this many bytes long.
     */
    public static native int sizeof_lock_uuid();

    /**
     * Returns the memory needed for the ak_central_state_t.
     * The memory for the state must be at least this many bytes long.
     */
    public static native int sizeof_asl_state_machine();

    /**
     * Returns the memory needed for the ak_ota_state_machine_t.
     * The memory for the state must be at least this many bytes long.
     */
    public static native int sizeof_ak_ota_state_machine();

    /**
     * Returns the size of queue command buffer.
     */
    public static native int sizeof_ak_command_queue();

    /**
     * Get this size for custom asl_key buffers
     */
    public static native int sizeof_asl_key();

    /**
     * Get this size for custom asl_crypto_state buffers
     */
    public static native int sizeof_asl_crypto_state();

}
