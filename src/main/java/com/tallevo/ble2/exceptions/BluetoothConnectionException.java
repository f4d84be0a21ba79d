package com.tallevo.ble2.exceptions;

import com.bradalia.ble2.exceptions.BluetoothException;

/**
 * The connection to the device is missing, dropped or in the wrong state.
 */
public class BluetoothConnectionException extends BluetoothException {
    public BluetoothConnectionException(String message) {
        super(message);
    }

    /**
     * Passes the format string and its arguments on to BluetoothException unchanged.
     */
    public BluetoothConnectionException(String str, Object... args) {
        super(str, args);
    }
}
