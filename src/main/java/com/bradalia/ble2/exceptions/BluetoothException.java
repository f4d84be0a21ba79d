/*
 * Checked exception for Bluetooth failures, with a constructor that builds its message through
 * String.format.
 */
package com.bradalia.ble2.exceptions;

public class BluetoothException extends Exception {
    private static final long serialVersionUID = 1L;

    public BluetoothException(String description) {
        super(description);
    }

    /**
     * A call with only a string binds to the one-argument constructor, so no formatting runs and a
     * literal % stays as written.
     */
    public BluetoothException(String description, Object... args) {
        super(String.format(description, args));
    }
}
