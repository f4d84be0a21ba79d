/*
 * Common view of a cached lock or keypad: its id, its type, a settable Bluetooth address, and a
 * JSON form.
 */
package com.tallevo.ble2;

import org.json.JSONException;
import org.json.JSONObject;

public interface PeripheralInfo {
    enum PeripheralType {
        Lock,
        Keypad
    }

    String getPeripheralId();
    PeripheralType getPeripheralType();

    String getBluetoothAddress();
    void setBluetoothAddress(String bluetoothAddress);

    JSONObject toJson() throws JSONException;
}
