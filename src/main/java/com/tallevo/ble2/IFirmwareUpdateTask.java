package com.tallevo.ble2;

import com.tallevo.util.Progress;

/**
 * Method to update the firmware on a Bluetooth peripheral
 */
public interface IFirmwareUpdateTask extends Progress.ListenableStep, Runnable {
    /**
     * Whether update succeeded
     * @return true if update did succeed, false otherwise
     */
    boolean didUpdateSucceed();
}
