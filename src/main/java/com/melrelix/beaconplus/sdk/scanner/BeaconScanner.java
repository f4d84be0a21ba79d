/*
 * Runs one process-wide Bluetooth LE scan and forwards each reported device, signal strength and
 * raw advertisement bytes to a single listener. getInstance creates the instance once, storing the
 * first caller's Context, which the constructor uses to pick scan filters by Android version and
 * settings with an optional batching delay. startScan fetches the adapter's LE scanner afresh and
 * starts it with those filters, settings and the shared callback; stopScan stops whichever scanner
 * the last startScan fetched.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 扫描广播，提供基础的扫描，停止扫描方法和回调
 */
public class BeaconScanner {

    private static volatile BeaconScanner instance;
    /**
     * Static so the constructor can read it; set only on the first getInstance, so later Context
     * arguments are ignored.
     */
    private static Context context;
    public BluetoothLeScanner leScanner;
    private List<ScanFilter> filters = new ArrayList<>();
    private ScanResultListener listener;
    private ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (listener != null)
                listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Called instead of onScanResult when the report delay is nonzero; each result in the
            // batch is forwarded one by one.
            super.onBatchScanResults(results);
            for (int i = 0; i < results.size(); i++) {
                ScanResult scanResult = results.get(i);
                if (listener != null)
                    listener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures go no further than the base class; the listener is not told.
            super.onScanFailed(errorCode);
        }
    };
    private ScanSettings settings;

    private BeaconScanner() {
        // API 28 and up scans only for these five service UUIDs; API 27 uses one empty filter that
        // matches everything; below 27 the list stays empty, so no filtering is applied.
        if (Build.VERSION.SDK_INT >= 28) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build();
            filters.add(filter);
            ScanFilter filter64 = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).build();
            filters.add(filter64);
            ScanFilter filtergw = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb")).build();
            filters.add(filtergw);
            ScanFilter filterFFAA = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb")).build();
            filters.add(filterFFAA);
            ScanFilter filterff1 = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).build();
            filters.add(filterff1);
        } else if (Build.VERSION.SDK_INT >= 27) {
            ScanFilter scanFilter = new ScanFilter.Builder().build();
            filters = Collections.singletonList(scanFilter);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        boolean isSupportBatchScanResults = adapter.isOffloadedScanBatchingSupported();
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A 600 ms delay makes the system deliver batches to onBatchScanResults; it applies only
        // above API 28 with hardware batching, otherwise 0 gives one onScanResult per
        // advertisement.
        builder.setReportDelay(Build.VERSION.SDK_INT > 28 && isSupportBatchScanResults ? 600 : 0);
        settings = builder.build();

    }

    public static BeaconScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (BeaconScanner.class) {
                if (instance == null) {
                    // The Context must be assigned before construction, since the constructor
                    // reads it.
                    BeaconScanner.context = context;
                    instance = new BeaconScanner();
                }
            }
        }
        return instance;
    }

    /**
     * 开始扫描蓝牙
     */
    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        leScanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null when Bluetooth is off, in which case nothing starts
        // and no error is raised.
        if (leScanner != null) {
            leScanner.startScan(filters, settings, callback);
        }
    }

    /**
     * 设置回调
     *
     * @param l ScanResultListener
     */
    public void setListener(ScanResultListener l) {
        this.listener = l;
    }

    public void stopScan() {
        // Uses the scanner from the last startScan; if none was obtained, this does nothing.
        if (leScanner != null && callback != null)
            leScanner.stopScan(callback);
    }

}
