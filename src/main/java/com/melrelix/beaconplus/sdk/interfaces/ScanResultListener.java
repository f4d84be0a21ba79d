package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    /**
     * @param scanRecord the advertisement's raw bytes
     */
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
