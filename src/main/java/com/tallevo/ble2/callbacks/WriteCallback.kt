/*
 * Signals that a write was sent, carrying no data or status.
 */
package com.tallevo.ble2.callbacks

interface WriteCallback {
    fun onSent()
}
