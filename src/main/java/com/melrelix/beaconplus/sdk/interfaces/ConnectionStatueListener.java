package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface ConnectionStatueListener {
    /**
     * getPasswordListener is set only with PASSWORDVALIDATING: the connection waits until the
     * password is given to it.
     */
    void onUpdateConnectionStatus(ConnectionStatus connectionStatus, GetPasswordListener getPasswordListener);

    /**
     * The connection could not go on (wrong password, a read that failed); it stays open.
     */
    void onError(MTException mtException);
}
