/*
 * Runs BLE scans through the Nordic compat scanner and keeps one ScanCallback for each
 * OnScanResult in scanResultCallbacks; every change to that map happens under the map's monitor.
 * Each start first stops any scan already tracked for the same OnScanResult. It then registers a
 * new callback, which passes single results on as AugustScanResult and failures by their code, and
 * schedules the base class's 10000 ms timeout. Stopping removes the map entry before it stops the
 * platform scan, so isScanning turns false at once. On timeout the scan is stopped and the
 * caller's onScanTimeout runs.
 */
package com.tallevo.ble;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scans through the compat BluetoothLeScannerCompat. isScanning is tracked per callback.
 */
public class AugustBleScannerV2 extends AugustBleScannerBase {

    private final static Logger LOG = LoggerFactory.getLogger(AugustBleScannerV2.class);

    /** Cached scan callbacks per scan. */
    final Map<OnScanResult, ScanCallback> scanResultCallbacks = new HashMap<>();

    AugustBleScannerV2() {

    }

    /**
     * Stop all active Bluetooth scans.
     */
    private void stopScan() {
        // Java monitors are reentrant, so the nested stopScan calls take this same lock again
        // without blocking.
        synchronized (scanResultCallbacks) {
            // Iterate over a copy, stopScan(OnScanResult) removes entries from the map
            for (Map.Entry<OnScanResult, ScanCallback> onScanResultsSet : new ArrayList<>(scanResultCallbacks.entrySet())) {
                stopScan(onScanResultsSet.getKey());
            }
        }
    }

    @Override
    public void stopScan(OnScanResult onScanResult) {
        synchronized (scanResultCallbacks) {
            final BluetoothLeScannerCompat bluetoothLeScanner = getBluetoothLeScanner();

            // Removing first means a callback that is unknown or already stopped returns here
            // without touching the scanner or the timeout.
            final ScanCallback scanCallback = scanResultCallbacks.remove(onScanResult);
            if (scanCallback == null) return;

            // The base keeps only the most recently scheduled timeout runnable, so this cancels
            // that one.
            cancelScanTimeout();
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    private void startScan(List<ScanFilter> filters, ScanSettings settings, final OnScanResult onScanResult) {
        synchronized (scanResultCallbacks) {
            final BluetoothLeScannerCompat bluetoothLeScanner = getBluetoothLeScanner();

            final ScanCallback scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    AugustScanResult augustScanResult = new AugustScanResult(result);
                    onScanResult.onScanResult(augustScanResult);
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    /** Batch results are not expected; report them as a failure. */
                    onScanResult.onScanFailed(-1);
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    onScanResult.onScanFailed(errorCode);
                }
            };

            // This must run before the put below; in the other order it would remove and stop the
            // callback just registered. With no earlier scan for this OnScanResult, it returns at
            // the map check.
            stopScan(onScanResult);

            scanResultCallbacks.put(onScanResult, scanCallback);
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
            // Posts onScanTimeout to the main thread after SCAN_DURATION_MS and replaces the
            // base's stored runnable.
            scheduleScanTimeout(onScanResult);
        }
    }

    @Override
    public void startScan(final UUID[] serviceUUIDs, final OnScanResult onScanResult) {
        final List<ScanFilter> scanFilters = new ArrayList<>();

        if (serviceUUIDs == null || serviceUUIDs.length == 0) {
            LOG.error("Empty scan options");
            // The code -1 has no named case in getStringScanErrorCode, so it formats as
            // "Error--1".
            onScanResult.onScanFailed(-1);
            return;
        }

        for (UUID serviceUUID : serviceUUIDs) {
            // One filter is built for each UUID; for example, two UUIDs give two filters.
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(toParcelUuid(serviceUUID)).build());
        }

        // The timeout is scheduled by startScan(List, ScanSettings, OnScanResult)
        startScan(scanFilters, getScanSettings(), onScanResult);
    }

    @Override
    void onScanTimeout(final OnScanResult onScanResult) {
        // Locks this object, not the map; stopScan then takes the map lock itself.
        synchronized (this) {
            stopScan(onScanResult);
            // Runs after stopScan, so by the time the caller is notified, isScanning is already
            // false for it.
            onScanResult.onScanTimeout();
        }
    }

    @Override
    public boolean isScanning(final OnScanResult onScanResult) {
        synchronized (scanResultCallbacks) {
            return scanResultCallbacks.containsKey(onScanResult);
        }
    }

    /**
     * True while any callback has a tracked scan; it reads the map without taking the map's lock.
     */
    boolean isScanning() {
        return !scanResultCallbacks.isEmpty();
    }

    @Override
    public void startScan(String deviceMac, OnScanResult augustScanResult) {
        final List<ScanFilter> scanFilter = new ArrayList<>();
        // The address goes straight into the filter, and the shared private start also schedules
        // the timeout for this scan.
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
        // Aggressive matching with one advertisement per match keeps the number of advertisements
        // needed before a result low.
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        return builder.build();
    }

    @Override
    public boolean isScannerEnabled() {
        return getBluetoothLeScanner() != null;
    }

    @Override
    public void cancelScanUnchecked() {
        LOG.info("cancelScan - Forcibly stopping the Bluetooth scan before it finishes");
        if (getBluetoothLeScanner() != null) {
            // Stops every tracked scan; the timeout is cancelled afterwards whether or not a
            // scanner came back.
            stopScan();
        }
        cancelScanTimeout();
    }

    /**
     * Get the compat Bluetooth scanner instance.
     *
     * @return the scanner
     */
    private BluetoothLeScannerCompat getBluetoothLeScanner() {
        // Fetched on every start, stop and enabled check rather than cached in a field.
        return BluetoothLeScannerCompat.getScanner();
    }

}
