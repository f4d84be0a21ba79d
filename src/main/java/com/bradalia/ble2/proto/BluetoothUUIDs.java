/*
 * UUID constants for the Bluetooth Device Information service and its standard characteristics,
 * for finding the service over GATT and reading the manufacturer, model, serial and version
 * values. UUID.fromString parses hex without regard to case, so the mixed upper- and lower-case
 * digits here do not affect equals or hashCode.
 */
package com.bradalia.ble2.proto;

import java.util.UUID;

public class BluetoothUUIDs {
    // Primary Services
    public final static UUID DEVICE_INFORMATION_SERVICE =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");


    // Characteristics
    public final static UUID MANUFACTURER_NAME_CHARACTERISTIC =
            UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public final static UUID MODEL_NUMBER_CHARACTERISTIC =
            UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public final static UUID SERIAL_NUMBER_CHARACTERISTIC =
            UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_VERSION_CHARACTERISTIC =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID SOFTWARE_VERSION_CHARACTERISTIC =
            UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_VERSION_CHARACTERISTIC =
            UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
}
