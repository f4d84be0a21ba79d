/*
 * Groups service and characteristic UUID pairs, each tagged with a type, and looks a pair up by
 * type.
 */
package com.tallevo.ble2

import java.util.UUID

data class ServiceUUID(val servicePairs: Array<ServicePair>) {
    data class ServicePair(val service: UUID, val characteristic: UUID, val serviceType: ServiceType)
    enum class ServiceType {
        WRITE, READ, SECURE_WRITE, SECURE_READ, OTA_COMM, OTA_DATA
    }

    /**
     * The first pair with the type wins, and null is returned if none has it.
     */
    fun getService(serviceType: ServiceType) = servicePairs.firstOrNull { it.serviceType == serviceType }
}
