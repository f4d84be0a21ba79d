package com.tallevo.ble;

import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.ParcelUuid;

import com.tallevo.util.ThreadUtil;

import java.util.Locale;
import java.util.UUID;

public abstract class AugustBleScannerBase implements AugustBleScanner {

    /** Scan timeout. */
    static final long SCAN_DURATION_MS = 10000;
    /** Singleton scanner instance. */
    private static AugustBleScannerBase augustBleScanner;
    /** Threaded runnable that handles the scan timeout. */
    private Runnable scanTimeout;

    /**
     * The first call fixes which implementation is used. Later calls return that same instance and
     * ignore both arguments.
     */
    public static AugustBleScanner getInstance(Context context, boolean isAndroid8) {
        if(augustBleScanner == null) {
            if(isAndroid8) {
                augustBleScanner = new AugustBleScannerV2();
            } else {
                augustBleScanner = new AugustBleScannerLegacy(context);
            }
        }
        return augustBleScanner;
    }

    /**
     * Codes that are not ScanCallback failures fall through to the default branch. For example,
     * the -1 used inside the scanners becomes "Error--1".
     */
    public static String getStringScanErrorCode(int errorCode) {
        /** Map the error code from the Android interface to the Java representation. */
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            default:
                return String.format(Locale.getDefault(),"Error-%d", errorCode);
        }
    }

    ParcelUuid toParcelUuid(UUID uuid) {
        return new ParcelUuid(uuid);
    }

    /**
     * Cancels only the timeout most recently stored by scheduleScanTimeout.
     */
    protected void cancelScanTimeout() {
        ThreadUtil.cancel(scanTimeout);
    }

    /**
     * Only one timeout is tracked. Scheduling again overwrites the field, so an earlier runnable
     * can no longer be cancelled through it.
     */
    protected void scheduleScanTimeout(final OnScanResult onScanResult) {
        scanTimeout = () -> onScanTimeout(onScanResult);
        // After 10000 ms on the main thread, this calls onScanTimeout for this callback.
        ThreadUtil.runLaterOnMainThread(scanTimeout, SCAN_DURATION_MS);
    }


    /**
     * Indicate whether the Bluetooth scanner is enabled and ready to use.
     *
     * @return true if supported and ready for use
     */
    public abstract boolean isScannerEnabled();

    /**
     * Begins a Bluetooth scan for the given service UUIDs.
     *
     * @param serviceUUIDS array of service UUIDs, one filter per UUID
     */
    public abstract void startScan(final UUID[] serviceUUIDS, final OnScanResult onScanResult);

    /**
     * Stop the Bluetooth scan for the given callback.
     */
    public abstract void stopScan(OnScanResult onScanResult);

    /**
     * Forcibly stop the Bluetooth scan before it finishes - stops ALL the scans.
     */
    public abstract void cancelScanUnchecked();

    /**
     * Called when the scan times out. Delegates timeout behavior to subclasses.
     */
    abstract void onScanTimeout(OnScanResult onScanResult);

    /**
     * Indicates whether there is an active Bluetooth scan for the given callback.
     */
    public abstract boolean isScanning(final OnScanResult onScanResult);

    public abstract void startScan(String deviceMac, OnScanResult augustScanResult);
}
