/*
 * Passes the held lock connection to the provisioning manager's module-registration finalization
 * and returns its capabilities result unchanged, adding no state or logic of its own.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.ble.connection.Connection
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult

class UnityHostLockInfoSynchronizer (private val lockConnection: Connection) {

    suspend fun syncUnityHostLockInfo(): AuResult<LockCapabilitiesResponse> {
        return August.provisioningManager.finalizeModuleRegistration(lockConnection)
    }
}
