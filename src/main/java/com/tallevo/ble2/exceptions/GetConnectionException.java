package com.tallevo.ble2.exceptions;

import com.tallevo.ble2.AugustBluetoothManager;

/**
 * Exceptions that can happen when connecting to a device.  Check the error member to know more details.
 */
public class GetConnectionException extends BluetoothConnectionException {
    protected AugustBluetoothManager.GetConnectionError error;

    public GetConnectionException(AugustBluetoothManager.GetConnectionError error) {
        // super must come first, so the message is built before the null check. A null error is
        // then rejected with IllegalArgumentException.
        super(String.format("GetConnection failed with error %s", error));
        if (error == null) {
            throw new IllegalArgumentException("GetConnectionError is null inside GetConnectionException constructor");
        }
        this.error = error;
    }

    public AugustBluetoothManager.GetConnectionError getError() {
        return error;
    }
}
