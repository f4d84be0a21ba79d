package com.tallevo.ble2.exceptions;

/**
 * Any exception that's the fault of the backend server.
 */
public class BackendServerException extends Exception {
    private static final long serialVersionUID = 1;

    public BackendServerException(String message) {
        super(message);
    }

    /**
     * A call with only a message binds to the String constructor, so no formatting happens.
     */
    public BackendServerException(String str, Object... args) {
        super(String.format(str, args));
    }
}
