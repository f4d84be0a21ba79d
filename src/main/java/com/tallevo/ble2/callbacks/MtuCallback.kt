/*
 * Reports an MTU value through a single integer callback.
 */
package com.tallevo.ble2.callbacks

interface MtuCallback {
    fun onMtu(mtu: Int)
}
