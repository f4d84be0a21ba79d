package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface SetFrameCallback {
    /**
     * error is never null: on success it says what was written.
     */
    void onCompleted(boolean success, MTException error);
}
