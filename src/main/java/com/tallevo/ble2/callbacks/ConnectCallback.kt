/*
 * Reports connection outcomes as three separate notifications: connected, disconnected or failure.
 */
package com.tallevo.ble2.callbacks

interface ConnectCallback {
    fun connected()
    fun disconnected()
    fun fail()
}
