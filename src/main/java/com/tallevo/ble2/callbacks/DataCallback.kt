/*
 * Receives incoming bytes, possibly null, with the service pair they came from, through one method
 * per channel kind.
 */
package com.tallevo.ble2.callbacks

import com.tallevo.ble2.ServiceUUID

interface DataCallback {
    fun onReadData(servicePair: ServiceUUID.ServicePair, data: ByteArray?)

    fun onSecurityReadData(servicePair: ServiceUUID.ServicePair, data: ByteArray?)

    fun onOtaData(servicePair: ServiceUUID.ServicePair, data: ByteArray?)

    fun onOtaComm(servicePair: ServiceUUID.ServicePair, data: ByteArray?)
}
