package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    /**
     * Called on each advertisement with every peripheral seen since the scan started.
     */
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
