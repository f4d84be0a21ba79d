/*
 * Signals a BluetoothException caused by a timeout, passing a plain message or a format string
 * with arguments to the parent.
 */
package com.tallevo.ble2.exceptions;

import com.bradalia.ble2.exceptions.BluetoothException;

/**
 * Timeout exception.
 */
public class BluetoothTimeoutException extends BluetoothException {
    public BluetoothTimeoutException(String message) {
        super(message);
    }

    public BluetoothTimeoutException(String str, Object... args) {
        super(str, args);
    }
}
