/*
 * Contract for BLE scanners: start scans by service UUIDs or by device address, stop them per
 * callback, and query scan state.
 */
package com.tallevo.ble;

import java.util.UUID;

public interface AugustBleScanner {

    boolean isScannerEnabled();

    void startScan(UUID[] serviceUUIDs, OnScanResult onScanResult);

    void stopScan(OnScanResult onScanResult);

    void cancelScanUnchecked();

    boolean isScanning(OnScanResult onScanResult);

    void startScan(String address, OnScanResult onScanResult);
}
