/*
 * Scan results flow from the BeaconScanner singleton into onScanResult, which keeps one
 * MTPeripheral per device address, feeds it the rssi and scan record, and hands the listener a
 * snapshot of every peripheral seen since the last startScan. startService makes this object the
 * scanner's listener and registers the Bluetooth state receiver; stopService undoes both.
 * Connecting is handed to each peripheral's own MTConnectionHandler, always with the kept
 * application context.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.scanner.BeaconScanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The SDK's entry: scans for beacons through BeaconScanner, keeps a peripheral a MAC, and
 * connects to them. startService must come before startScan, or scan results are dropped.
 */
public class MTCentralManager implements ScanResultListener {
    /**
     * Process-wide single instance; getInstance is synchronized so two first calls racing still
     * build only one.
     */
    private static MTCentralManager instance;
    private final Context context;
    private final BeaconScanner scanner;
    /**
     * Insertion order follows first sighting, so listeners get peripherals in discovery order.
     */
    private final LinkedHashMap<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener mtCentralManagerListener;
    private OnBluetoothStateChangedListener bluetoothChangedListener;

    /**
     * Passes Bluetooth turning on or off to the listener.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // A missing extra reads as ERROR and is ignored, as are the TURNING_ON and TURNING_OFF
            // states; only settled on or off reaches the listener.
            if (bluetoothChangedListener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF))
                bluetoothChangedListener.onStateChanged(state == BluetoothAdapter.STATE_ON
                        ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
        }
    };

    private MTCentralManager(Context context) {
        this.context = context;
        // The scanner gets the same application context that getInstance passed in.
        scanner = BeaconScanner.getInstance(context);
    }

    /**
     * Only the first call's context is kept (its application context).
     */
    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null)
            instance = new MTCentralManager(context.getApplicationContext());
        return instance;
    }

    public BluetoothState getBluetoothState(Context context) {
        // Uses the context passed here, not the kept one; a device with no adapter reports not
        // supported.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null)
            return BluetoothState.BluetoothStateNotSupported;
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        bluetoothChangedListener = listener;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        mtCentralManagerListener = listener;
    }

    public void startService() {
        scanner.setListener(this);
        // stopService must come after this, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void stopService() {
        // Scanning stops before the listener is cleared, so no result arrives after stopService
        // returns.
        scanner.stopScan();
        scanner.setListener(null);
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Forgets the peripherals of earlier scans.
     */
    public void startScan() {
        // A beacon seen before this call must be sighted again to be listed; MTPeripheral objects
        // callers already hold keep working.
        peripherals.clear();
        scanner.startScan();
    }

    public void stopScan() {
        scanner.stopScan();
    }

    public void connect(MTPeripheral peripheral, ConnectionStatueListener listener) {
        // The peripheral's handler opens GATT with the kept application context, not any caller's
        // context.
        peripheral.mMTConnectionHandler.connect(context, listener);
    }

    public void disconnect(MTPeripheral peripheral) {
        peripheral.mMTConnectionHandler.disconnect();
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Keyed by MAC address: two results from the same address update one MTPeripheral rather
        // than adding a second.
        MTPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new MTPeripheral(device);
            peripherals.put(device.getAddress(), peripheral);
        }
        peripheral.mMTFrameHandler.update(rssi, scanRecord);
        // The listener gets a new list on every result, so it can keep or change it without
        // touching the map.
        if (mtCentralManagerListener != null)
            mtCentralManagerListener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
    }
}
