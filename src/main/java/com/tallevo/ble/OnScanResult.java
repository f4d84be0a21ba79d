/*
 * Callbacks a scanner fires per result, on timeout, or on failure.
 */
package com.tallevo.ble;

public interface OnScanResult {
    void onScanResult(AugustScanResult scanResult);

    void onScanTimeout();

    void onScanFailed(int errorCode);
}
