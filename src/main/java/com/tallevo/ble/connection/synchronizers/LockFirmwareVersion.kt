/*
 * Queries the remote repository for firmware updates matching the connected lock's current
 * firmware versions.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.ble.connection.Connection
import com.tallevo.network.AuResult

class LockFirmwareVersion(private val mLockConnection: Connection) {

    @Suppress("UNUSED")
    suspend fun checkForUpdates(): AuResult<FirmwareUpdateInfoResponse>? {
        // Returns null, not a failure, when the lock has no id.
        val lockId = mLockConnection.lock.id ?: return null
        return August.remoteRepo.checkForFirmwareUpdates(lockId, mLockConnection.lock.firmwareVersions)
    }
}
