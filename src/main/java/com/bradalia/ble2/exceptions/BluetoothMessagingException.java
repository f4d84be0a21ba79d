/*
 * BluetoothException subtype for failures while building or reading Bluetooth messages, including
 * wrapping a JSONException.
 */
package com.bradalia.ble2.exceptions;

import org.json.JSONException;

public class BluetoothMessagingException extends BluetoothException {

    public BluetoothMessagingException(String description) {
        super(description);
    }

    public BluetoothMessagingException(String description, Object... args) {
        super(description, args);
    }

    /**
     * The JSONException is the lone format argument, so its toString text replaces %s in the
     * message.
     */
    public BluetoothMessagingException(JSONException e) {
        super("JSONException while processing Bluetooth packet %s", e);
    }
}
