package com.bradalia.ble2.proto.keypad;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the JNI representation of the HAL.
 */
public abstract class KeypadHAL {

    /**
     * Internal Logger.
     */
    final private static Logger LOG = LoggerFactory.getLogger(KeypadHAL.class);

    /**
     * Write data to the characteristic - this is encrypted data.
     *
     * @param buffer data to write
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError ak_hal_write_char(ByteBuffer buffer);

    /**
     * Get hardware generated entropy.
     *
     * @return a random value
     */
    abstract public int ak_hal_trng();

    /**
     * Notify Business Logic ASL handshake data can be sent.
     */
    abstract public void ak_hal_lock_uuid_set();

    /**
     * Notify Business Logic ASL handshake data can be sent.
     */
    abstract public void ak_hal_lock_handshake_key_set();

    /**
     * Notify Business Logic ASL handshake data can be sent.
     */
    abstract public void ak_hal_keypad_handshake_key_set();

    /**
     * Finished configuration notification.
     */
    abstract public void ak_hal_configuration_complete();

    /**
     * Call when the JNI has hung up.
     */
    abstract public void ak_hal_terminate_connection();

    /**
     * Given a 16-long byte array key and an initial vector, encrypt the input data.
     *
     * @param asl_key           pointer to a 16 byte array
     * @param iv                pointer to the initial vector
     * @param input_output_data pointer to the original data to be replaced
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError asl_hal_aes128_cbc_encrypt(ByteBuffer asl_key, ByteBuffer iv, ByteBuffer input_output_data);

    /**
     * @param asl_key           pointer to a 16 byte array
     * @param iv                pointer to the initial vector
     * @param input_output_data pointer to the original data to be replaced
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError asl_hal_aes128_cbc_decrypt(ByteBuffer asl_key, ByteBuffer iv, ByteBuffer input_output_data);

    /**
     * @param asl_key     pointer to a 16 byte array
     * @param input_data  pointer to the input data
     * @param output_data pointer to the output data
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError asl_hal_aes128_ecb_encrypt(ByteBuffer asl_key, ByteBuffer input_data, ByteBuffer output_data);

    /**
     * @param asl_key     pointer to a 16 byte array
     * @param input_data  pointer to the input data
     * @param output_data pointer to the output data
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError asl_hal_aes128_ecb_decrypt(ByteBuffer asl_key, ByteBuffer input_data, ByteBuffer output_data);

    /**
     * Send OTA data characteristic
     *
     * @param data ByteBuffer
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError ak_hal_write_ota_data_char(ByteBuffer data);

    /**
     * Send OTA command characteristic
     *
     * @param data ByteBuffer
     * @return an AslError representing the success of the operation
     */
    abstract public KeypadConstants.AslError ak_hal_write_ota_command_char(ByteBuffer data);

    /**
     * Initialize the Java level callbacks and apply the pointers to the JNI.
     */
    public native void initCallbackPointers();

    /**
     * Clean up the static pointers to assist in GC.
     */
    public native void cleanupCallbackPointers();
}
