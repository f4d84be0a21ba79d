package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * A beacon found by the scan: what it advertises, and the connection that configures it.
 */
public class MTPeripheral {
    public final MTFrameHandler mMTFrameHandler;
    public final MTConnectionHandler mMTConnectionHandler;

    MTPeripheral(BluetoothDevice device) {
        mMTFrameHandler = new MTFrameHandler(device.getAddress());
        mMTConnectionHandler = new MTConnectionHandler(device);
    }
}
