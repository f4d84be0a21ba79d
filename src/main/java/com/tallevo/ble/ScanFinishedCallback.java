package com.tallevo.ble;

import java.util.SortedSet;

/**
 * A callback for calling back with the results of a Bluetooth scan
 */
public interface ScanFinishedCallback {
    /**
     * With natural ordering, results sort strongest signal first and keep one entry per device.
     */
    void onScanFinished(SortedSet<AugustScanResult> scanResults);
}
