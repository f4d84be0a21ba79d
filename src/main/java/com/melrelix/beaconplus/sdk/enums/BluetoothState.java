package com.melrelix.beaconplus.sdk.enums;

/**
 * The phone's Bluetooth as MTCentralManager reports it.
 */
public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
