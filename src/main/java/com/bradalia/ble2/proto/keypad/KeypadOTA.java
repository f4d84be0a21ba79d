package com.bradalia.ble2.proto.keypad;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the JNI accessible calls for the Over The Air (OTA) process libaugustKeypadComm.
 */
public class KeypadOTA {

    /** Internal Logger. */
    final private static Logger LOG = LoggerFactory.getLogger(KeypadOTA.class);

    /**
     * Initialize the OTA state machine.
     *
     * @param akOTAStateMachine an sizeof_ak_ota_state_machine() sized ByteBuffer
     * @param assetPack         an ota binary bundle represented as a ByteBuffer
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_ota_init(ByteBuffer akOTAStateMachine, ByteBuffer assetPack);

    /**
     * Step through the OTA process steps.
     *
     * @param akOTAStateMachine an sizeof_ak_ota_state_machine() sized ByteBuffer
     * @param aslEvent an incoming BLE event
     * @param akSessionByteBuffer byte buffer contains method specific data
     * @return an Error
     */
    public static native KeypadConstants.AslError ak_ota_step(ByteBuffer akOTAStateMachine, KeypadConstants.AslEvent aslEvent, ByteBuffer akSessionByteBuffer);

    /**
     * Get the current OTA state.
     *
     * @param akOTAStateMachine an sizeof_ak_ota_state_machine() sized ByteBuffer
     * @return an AkOtaState
     */
    public static native KeypadConstants.AkOtaState getAkOtaState(ByteBuffer akOTAStateMachine);

    /**
     * Pairs the OTA state-machine buffer with the bundle passed to ak_ota_init as assetPack. Size
     * ak_ota_state_machine with sizeof_ak_ota_state_machine(). The same buffer goes to every
     * ak_ota_step and getAkOtaState call.
     */
    public static class StateMachineHolder {
        public ByteBuffer ak_ota_state_machine;
        public ByteBuffer asset;
    }

}
