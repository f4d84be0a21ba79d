/*
 * Checked exception carrying only a message, passed to listeners' onError.
 */
package com.melrelix.beaconplus.sdk.exception;

public class MTException extends Exception {
    public MTException(String message) {
        super(message);
    }
}
