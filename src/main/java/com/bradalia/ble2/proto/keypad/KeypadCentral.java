package com.bradalia.ble2.proto.keypad;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the JNI accessible calls in libaugustKeypadComm
 */
public class KeypadCentral {

    /** Internal Logger. */
    final private static Logger LOG = LoggerFactory.getLogger(KeypadCentral.class);


    /**
     * Initialize the ASL core state machine.
     *
     * @param asl_state_machine an sizeof_asl_state_machine() sized ByteBuffer
     * @param cmd_queue         an sizeof_ak_command_queue() sized ByteBuffer
     * @param crypto_state      an sizeof_asl_crypto_state() sized ByteBuffer
     * @param asl_key           an sizeof_asl_key() sized ByteBuffer
     * @return an Error
     */
    public static native KeypadConstants.AslError asl_state_machine_init(ByteBuffer asl_state_machine,
                                                  ByteBuffer cmd_queue,
                                                  ByteBuffer crypto_state,
                                                  ByteBuffer asl_key);

    /**
     * Event Handler for ASL events.
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param event             Event that occur during a bluetooth connection
     * @param data              ByteBuffer of data, if available
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_step(ByteBuffer asl_state_machine, KeypadConstants.AslEvent event, ByteBuffer data);

    /**
     * Parse the TLV packet for AkCommandFrame payload
     *
     * @param state_machine     KeypadCentral state machine
     * @param tlv_packet        raw tlv packet
     * @param out_frame_payload reference to a buffer that will be set with the decrypted frame payload
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_state_command_parse_packet(ByteBuffer state_machine, ByteBuffer tlv_packet, ByteBuffer out_frame_payload);

    /**
     * Get the current Keypad Central state.
     *
     * @param asl_state_machine KeypadCentral state machine
     * @return the current state.
     */
    public static native KeypadConstants.AkState getAkState(ByteBuffer asl_state_machine);

    /**
     * Queue a hang up of the central.
     *
     * @param asl_state_machine KeypadCentral state machine
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_queue_hangup(ByteBuffer asl_state_machine);

    /**
     * Set parameters for sending commands.
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param key               parameter to set
     * @param value             value of the parameter
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_set_params(ByteBuffer asl_state_machine, KeypadConstants.AkParam key, int value);

    /**
     * Send the lock's handshake key
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param handshakeKey      the lock's handshake key
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_set_lock_handshake_key(ByteBuffer asl_state_machine, ByteBuffer handshakeKey);

    /**
     * Send the keypad's handshake key
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param handshakeKey      the keypad's handshake key
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_set_keypad_handshake_key(ByteBuffer asl_state_machine, ByteBuffer handshakeKey);

    /**
     * Set lock uuid
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param uuid              an sizeof_lock_uuid() sized ByteBuffer
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_set_lock_uuid(ByteBuffer asl_state_machine, ByteBuffer uuid);

    /**
     * Send a fingerprint command
     *
     * @param asl_state_machine KeypadCentral state machine
     * @param command           fingerprint command
     * @param timeout           command timeout
     * @param fingerprintID     id of the fingerprint
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_central_set_fingerprint(ByteBuffer asl_state_machine, KeypadConstants.AkParam command, int timeout, long fingerprintID);

    /**
     * Holds the four buffers given to asl_state_machine_init. Size each one with its matching
     * sizeof_ method in KeypadConstants. The same asl_state_machine buffer is then passed to every
     * later KeypadCentral call.
     */
    public static class StateMachineHolder {
        public ByteBuffer asl_state_machine;
        public ByteBuffer ak_command_queue;
        public ByteBuffer asl_crypto_state;
        public ByteBuffer asl_key;
    }

    /**
     * Copies the key and both IVs out of a crypto-state buffer. Reading starts at the buffer's
     * current position and advances it.
     */
    public static class AslCryptoState {
        public byte key[];
        public byte encrypt_iv[];
        public byte decrypt_iv[];

        /**
         * Reads key, encrypt_iv and decrypt_iv in that order, each sizeof_asl_key() bytes long.
         * Fewer than three times that many remaining bytes makes get throw
         * BufferUnderflowException.
         */
        public AslCryptoState(ByteBuffer aslCryptoStateBuffer) {
            // With a 16-byte key size, key takes bytes 0-15, encrypt_iv 16-31 and decrypt_iv
            // 32-47, counted from the starting position. This call also initializes
            // KeypadConstants, which loads the native library.
            aslCryptoStateBuffer.get(key = new byte[KeypadConstants.sizeof_asl_key()]);
            aslCryptoStateBuffer.get(encrypt_iv = new byte[KeypadConstants.sizeof_asl_key()]);
            aslCryptoStateBuffer.get(decrypt_iv = new byte[KeypadConstants.sizeof_asl_key()]);
        }
    }
}
