package com.tallevo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans through the platform BluetoothLeScanner. Each OnScanResult gets its own ScanCallback, kept
 * in onScanResults.
 */
public class AugustBleScannerLegacy extends AugustBleScannerBase {

    /** Internal Logger. */
    private final static Logger LOG = LoggerFactory.getLogger(AugustBleScannerLegacy.class);
    /** The state of all active scans. */
    final Map<OnScanResult, ScanCallback> onScanResults = new HashMap<>();
    /** The Bluetooth scanner interface. */
    private final BluetoothAdapter bluetoothAdapter;

    // Forcing the use of the instance, DO NOT instantiate directly!
    AugustBleScannerLegacy(Context context) {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Stop all active Bluetooth scans.
     */
    private void stopScan() {
        // Stops every tracked scan, then empties the map. If the scanner is unavailable,
        // getBluetoothLeScanner has already cleared the map.
        synchronized (onScanResults) {
            final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
            if (bluetoothLeScanner == null) return;

            for (Map.Entry<OnScanResult, ScanCallback> entry : onScanResults.entrySet()) {
                bluetoothLeScanner.stopScan(entry.getValue());
            }

            onScanResults.clear();
        }
    }

    @Override
    public void stopScan(OnScanResult onScanResult) {
        synchronized (onScanResults) {
            final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
            if (bluetoothLeScanner == null) return;

            // The entry is removed before stopping. A callback with no entry returns without
            // touching the scanner.
            final ScanCallback scanCallback = onScanResults.remove(onScanResult);
            if (scanCallback == null) return;
            cancelScanTimeout();

            // The platform matches scans by ScanCallback instance, so this must be the same object
            // given to startScan.
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    private void startScan(List<ScanFilter> filters, ScanSettings settings, final OnScanResult onScanResult) {
        synchronized (onScanResults) {
            final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                // -1 is not a platform ScanCallback code; it marks the missing scanner.
                onScanResult.onScanFailed(-1);
                return;
            }

            final ScanCallback scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    AugustScanResult augustScanResult = new AugustScanResult(result);
                    onScanResult.onScanResult(augustScanResult);
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    // Batch results are not forwarded to onScanResult.
                    super.onBatchScanResults(results);
                }


                @Override
                public void onScanFailed(final int errorCode) {
                    onScanResult.onScanFailed(errorCode);
                }
            };

            // A second start for the same OnScanResult replaces its map entry and stops the
            // scan it replaces.
            final ScanCallback previousCallback = onScanResults.put(onScanResult, scanCallback);
            if (previousCallback != null) {
                bluetoothLeScanner.stopScan(previousCallback);
            }
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
        }
    }

    @Override
    public void startScan(final UUID[] serviceUUIDs, final OnScanResult onScanResult) {
        final List<ScanFilter> scanFilters = new ArrayList<>();
        if (serviceUUIDs == null || serviceUUIDs.length == 0) {
            LOG.error("Empty scan options");
            onScanResult.onScanFailed(-1);
            return;
        }

        for (UUID serviceUUID : serviceUUIDs) {
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(toParcelUuid(serviceUUID)).build());
        }

        // isScanning is true while this callback has a tracked scan. A new UUID scan therefore
        // stops only this callback's scan and cancels the pending timeout.
        if (isScanning(onScanResult)) {
            stopScan(onScanResult);
        }
        startScan(scanFilters, getScanSettings(), onScanResult);
        // Only this UUID variant schedules a timeout; startScan(String, OnScanResult) schedules
        // none.
        scheduleScanTimeout(onScanResult);
    }

    @Override
    void onScanTimeout(final OnScanResult onScanResult) {
        synchronized (this) {
            // The entry is removed before onScanTimeout runs, so the timed-out scan no longer
            // counts for this callback.
            stopScan(onScanResult);
            onScanResult.onScanTimeout();
        }
    }

    @Override
    public boolean isScanning(final OnScanResult onScanResult) {
        // Reports whether a scan is tracked for this callback.
        return onScanResults.containsKey(onScanResult);
    }

    @Override
    public void startScan(String deviceMac, OnScanResult augustScanResult) {
        // A null or empty address fails with -1 without starting a scan.
        if(TextUtils.isEmpty(deviceMac)) {
            augustScanResult.onScanFailed(-1);
            return;
        }

        final List<ScanFilter> scanFilter = new ArrayList<>();
        scanFilter.add(new ScanFilter.Builder().setDeviceAddress(deviceMac).build());
        startScan(scanFilter, getScanSettings(), augustScanResult);
    }

    /**
     * Return the scanner settings for the scanner.
     *
     * @return the scan settings
     */
    public ScanSettings getScanSettings() {
        final ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // setLegacy exists only from Android O. Passing false also reports extended
        // advertisements.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(false);
        }

        return builder.build();
    }

    @Override
    public boolean isScannerEnabled() {
        /** `getBluetoothLeScanner` can return `null`, if the BT adapter is unavailable. */
        return getBluetoothLeScanner() != null;
    }

    @Override
    public void cancelScanUnchecked() {
        LOG.info("cancelScan - Forcibly stopping the Bluetooth scan before it finishes");
        // cancelScanTimeout runs even when the scanner is unavailable.
        if (getBluetoothLeScanner() != null) {
            stopScan();
        }
        cancelScanTimeout();
    }

    /**
     * Get the Bluetooth Legacy scanner instance.
     *
     * @return the scanner, or null if unavailable
     */
    private BluetoothLeScanner getBluetoothLeScanner() {
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Every call has this side effect, including isScannerEnabled. When the scanner is
        // unavailable, tracked scans and the pending timeout are dropped.
        if (bluetoothLeScanner == null) {
            /** Clear the active scans to keep the current state sane, if the BLE scanner fails. */
            onScanResults.clear();
            /** Cancel any pending fail-safe pending-scan timeouts. */
            cancelScanTimeout();
        }

        return bluetoothLeScanner;
    }

}
