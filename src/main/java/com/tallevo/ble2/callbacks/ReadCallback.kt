/*
 * Delivers a read result as a string, which may be null.
 */
package com.tallevo.ble2.callbacks

interface ReadCallback {
    fun onData(ret: String?)
}
