package com.tallevo;

import android.content.Context;

import com.tallevo.ble2.AugustBluetoothManager;

/**
 * The class that acts as the entry point into Ble interface.
 */
public class Ble {

    private final AugustBluetoothManager instance;

    /** Constructor */
    public Ble(Context context) {
        // Created once per Ble. getInstance always returns this same manager.
        instance = AugustBluetoothManager.createInstance(context);
    }

    /**
     * Get the Bluetooth manager instance.
     *
     * @return the AugustBluetoothManager created for this Ble
     */
    public AugustBluetoothManager getInstance() {
        return instance;
    }
}
