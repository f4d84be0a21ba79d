/*
 * Scans nearby locks over Bluetooth and turns the outcome into a ProvisioningScannerResult. With
 * no serial number, any non-empty set of scanned lock ids is a success. With a serial number, the
 * scanned ids also go to the remote repository, and its match response picks either success or a
 * specific failure code.
 */
package com.tallevo.provisioning

import android.util.Log
import com.tallevo.August
import com.tallevo.ble.AugustScanResult
import com.tallevo.ble.ScanFinishedCallback
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.ScanOptions
import com.tallevo.network.AuResult
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import java.util.SortedSet
import kotlinx.coroutines.suspendCancellableCoroutine

class LockProvisioningScanner() {
    private val TAG = LockProvisioningScanner::class.java.simpleName

    internal suspend fun scanForDevice(
        serialNumber: String? = null
    ): ProvisioningScannerResult{
        // A null serial number skips the server check, so any nearby lock counts; a non-null one
        // always goes through the match request.
        return serialNumber?.let {
            scanForDeviceBySerialNum(it)
        } ?: scanForNearbyAvailableDevice()
    }

    private suspend fun scanForNearbyAvailableDevice(): ProvisioningScannerResult{
        return when(val scanAllNearbyDevicesResult = scanAllNearbyDevices()) {
            is AuResult.Success -> {
                val scanResults = scanAllNearbyDevicesResult.value
                Log.i(TAG, "scan all nearby devices successfully, found ${scanResults.size} locks")
                val lockIds = scanResults.map{
                    it.lockId
                }
                // An empty scan and a failed scan both report NO_DEVICES_FOUND, so callers cannot
                // tell them apart.
                if (lockIds.isEmpty()) ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
                else ProvisioningScannerResult.Success(lockIds)
            }
            is AuResult.Failure<*> -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }
    }

    private suspend fun scanForDeviceBySerialNum(serialNumber: String): ProvisioningScannerResult {
        // Every non-success from the scan becomes NO_DEVICES_FOUND, so the server is only asked
        // when at least one lock id was seen.
        val result = scanForNearbyAvailableDevice().let {
            if( it is ProvisioningScannerResult.Success)
                ProvisioningScannerResult.Success(it.availableLockIds)
            else
                ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }

        if( result is ProvisioningScannerResult.Success ) {
            // A failed match request is reported as SERVER_ERROR, kept apart from the scan's
            // NO_DEVICES_FOUND.
            return when (val matchResult = August.remoteRepo.advertisingLockIdsMatch(serialNumber, result.availableLockIds)) {
                is AuResult.Success -> {
                    serialNumberMatchRelationship(result.availableLockIds, matchResult.value)
                }
                is AuResult.Failure<*> -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.SERVER_ERROR)
            }
        }

        return ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
    }

    /**
     * Cancels any scan already running, then starts an all-locks scan; the caller stays suspended
     * until onScanFinished resumes it with the sorted results.
     */
    suspend fun scanAllNearbyDevices(): AuResult<Set<AugustScanResult>> = suspendCancellableCoroutine { continuation ->
        AugustBluetoothManager.getInstance().cancelScan()
        AugustBluetoothManager.getInstance().scanForDevices(ScanOptions.AllLocks(object : ScanFinishedCallback {
            override fun onScanFinished(results: SortedSet<AugustScanResult>) {
                continuation.resume(AuResult.Success(results)) { throwable ->
                    AuResult.Failure(Error("scan for device error: $throwable"))
                }
            }
        }))
    }

    /**
     * For example, matched=true with registered=false gives Success with every scanned id, not
     * just the matched one; matched=false gives NO_DEVICES_FOUND; matched and registered is
     * decided by ownership.
     */
    private fun serialNumberMatchRelationship(scanResultLockIds: List<String>, matchResponse: AdvertisingLockIdsMatchResponse): ProvisioningScannerResult{
        return if( matchResponse.matched ){
            if(matchResponse.registered) isLockOwned(matchResponse.isOwner)
            else ProvisioningScannerResult.Success(scanResultLockIds)
        } else ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
    }

    /**
     * Both outcomes are failures: isOwnedByUser true gives DEVICE_PROVISIONED_TO_USER, false gives
     * DEVICE_ALREADY_PROVISIONED.
     */
    private fun isLockOwned(isOwnedByUser: Boolean): ProvisioningScannerResult{
        return if( isOwnedByUser ) ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_PROVISIONED_TO_USER)
        else ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_ALREADY_PROVISIONED)
    }
}
