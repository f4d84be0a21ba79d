/*
 * Registers a lock with the cloud and then completes its module registration. provisionDevice
 * scans for the given serial number and, if the scan succeeds, adds the lock to a house through
 * the global August.remoteRepo, turning every failure into a ProvisionScannerErrorCode.
 * finalizeModuleRegistration runs on the injected dispatcher. It fetches capabilities for the
 * connected lock and continues only when standalone is false. It then reads host lock info over
 * the connection, saves that info on the cloud lock record and updates capabilities, stopping at
 * the first failure. The helpers log each repo result and return it unchanged.
 */
package com.tallevo.provisioning

import androidx.annotation.VisibleForTesting
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble2.proto.UnityHostLockInfo
import com.tallevo.data.RemoteDataRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustInternalOperationException.InternalOperationErrorCode
import com.tallevo.model.Lock
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The scanner is used only by provisionDevice, and the dispatcher only by
 * finalizeModuleRegistration.
 */
class ProvisioningManager(
  private val lockProvisioningScanner: LockProvisioningScanner,
  private val remoteDataRepo: RemoteDataRepo,
  private val coroutineDispatcher: CoroutineDispatcher,
) {

  companion object {

    val TAG = "ProvisioningManager"
    const val LOCK_IDENTIFIER = "lock"
  }

  suspend fun provisionDevice(withSerialNumber: String, deviceName: String?, houseId: String?): ProvisioningManagerResult {
    // An empty serial fails with ILLEGAL_PARAMETERS before any scan, while a null device name or
    // house id is passed on as is.
    if (withSerialNumber.isEmpty()) return ProvisioningManagerResult.Failure(ProvisionScannerErrorCode.ILLEGAL_PARAMETERS)

    // The lock ids found by a successful scan are forwarded to the add-lock request.
    return when (val scannerRes = lockProvisioningScanner.scanForDevice(withSerialNumber)) {
      is ProvisioningScannerResult.Success ->
        addLockToHouseResult(withSerialNumber = withSerialNumber, availableLockIds = scannerRes.availableLockIds, deviceName = deviceName, houseId = houseId)
      is ProvisioningScannerResult.Failure -> ProvisioningManagerResult.Failure(scannerRes.errorCode)
    }
  }

  private suspend fun addLockToHouse(
    houseId: String?,
    withSerialNumber: String,
    availableLockIds: List<String>,
    deviceName: String?,
  ): AuResult<LockInfoResponse> {
    // This calls August.remoteRepo, not the constructor's remoteDataRepo, so a stubbed
    // remoteDataRepo does not affect this path. A successful result with a null value throws here.
    // On failure the original error is replaced by a generic Error.
    return when (val addLockToHouseResult = August.remoteRepo.addLockToHouse(AddLockToHouseParams(houseId, withSerialNumber, availableLockIds, deviceName))) {
      is AuResult.Success -> AuResult.Success(addLockToHouseResult.value!!)
      is AuResult.Failure<*> -> AuResult.Failure(Error("add lock to house error"))
    }
  }

  private suspend fun addLockToHouseResult(houseId: String?, withSerialNumber: String, availableLockIds: List<String>, deviceName: String?): ProvisioningManagerResult {
    // Every add-lock failure becomes SERVER_ERROR, so callers cannot tell network failures from
    // rejected requests.
    return when (val addLockToHouseResult = addLockToHouse(withSerialNumber = withSerialNumber, availableLockIds = availableLockIds, deviceName = deviceName, houseId = houseId)) {
      is AuResult.Success -> ProvisioningManagerResult.Success(addLockToHouseResult.value)
      is AuResult.Failure<*> -> ProvisioningManagerResult.Failure(ProvisionScannerErrorCode.SERVER_ERROR)
    }
  }

  suspend fun finalizeModuleRegistration(lockConnection: Connection): AuResult<LockCapabilitiesResponse> {
    // The block's value is the result of updateLockCapabilities, and each earlier exit uses
    // return@withContext to leave with a Failure.
    return withContext(coroutineDispatcher) {
      // A lock without an id fails with SETTING_VALUE_IS_NULL before any network or device call.
      val lockId = lockConnection.lock.id ?: run {
        return@withContext AuResult.Failure(
          AugustInternalOperationException(
            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
            "Lock Id is null Cannot Perform Unity Module Registration",
          ),
        )
      }

      // Get Lock Capabilities Object

      when (val lockCapabilitiesResult = getLockCapabilities(lockId)) {
        is AuResult.Success -> {
          val lockCapabilitiesResponse = lockCapabilitiesResult.value.lockCapabilitiesResponse ?: run {
            return@withContext AuResult.Failure(
              AugustInternalOperationException(
                InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                "lockCapabilitiesResponse is null for  Lock $lockId",
              ),
            )
          }
          // A missing standalone flag is a failure, not an assumed false.
          val isStandAlone = lockCapabilitiesResponse.standalone ?: run {
            return@withContext AuResult.Failure(
              AugustInternalOperationException(
                InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                "isStandalone Property is null in Lock Capabilities Cannot Register Unity Module for Lock $lockId",
              ),
            )
          }

          // Standalone locks end as a Failure carrying NO_UPDATE_NEEDED, so callers must inspect
          // the error code to separate this case from real errors.
          if (isStandAlone) {
            return@withContext AuResult.Failure(
              AugustInternalOperationException(
                InternalOperationErrorCode.NO_UPDATE_NEEDED,
                "No Need to Register the Module it a Standalone Lock for lockID $lockId",
              ),
            )
          }

          // Send Get Unity Host Info Command and parse the Unity Host Lock Info from the response

          when (val sendUnityInfoCommandResult = sendUnityInfoCommand(lockConnection)) {
            is AuResult.Success -> {
              // Save Unity Host Lock Info to Cloud
              val updateHostLockInfoResult = updateHostLockInfoToLock(lockCapabilitiesResult.value.lock, sendUnityInfoCommandResult.value)
              // If the host info cannot be saved, capabilities are not updated, and the Lock
              // returned on success is discarded.
              if (updateHostLockInfoResult is AuResult.Failure<*>) {
                return@withContext updateHostLockInfoResult
              }
              // Provision Lock Capabilities
              updateLockCapabilities(lockCapabilitiesResult.value.lock)
            }
            is AuResult.Failure<*> -> {
              // A failure from the lock connection is returned unchanged.
              return@withContext sendUnityInfoCommandResult
            }
          }
        }
        is AuResult.Failure<*> -> {
          return@withContext lockCapabilitiesResult
        }
      }
    }
  }

  @VisibleForTesting
  internal suspend fun getLockCapabilities(lockId: String): AuResult<LockCapabilitiesModel> {
    return when (val res = remoteDataRepo.getLockCapabilitiesFromLockId(lockID = lockId)) {
      is AuResult.Success -> {
        Log.d(TAG, "Get LockCapabilities for Lock ID Success ${res.value}")
        res
      }
      is AuResult.Failure<*> -> {
        Log.e(TAG, "Get LockCapabilities Failed for Lock ID $lockId : ", res.error)
        res
      }
    }
  }

  @VisibleForTesting
  internal suspend fun sendUnityInfoCommand(lockConnection: Connection): AuResult<UnityHostLockInfo> {
    // The reply is read as a JsonObject shaped like {"payload":{"unityHostInfo":{...}}}. A reply
    // of another type or with either key missing throws instead of returning a Failure.
    return when (val res = lockConnection.send(Command.SendGetUnityHostLockInfo)) {
      is AuResult.Success -> {
        Log.d(TAG, "Send Unity Info Command Success ${res.value}")
        val jsonPayload = res.value as JsonObject
        val unityHostInfo = jsonPayload["payload"].asJsonObject["unityHostInfo"].asJsonObject
        val result = UnityHostLockInfo(unityHostInfo)
        AuResult.Success(value = result)
      }
      is AuResult.Failure<*> -> {
        Log.e(TAG, "Send Unity Info Command Failed: ", res.error)
        res
      }
    }
  }

  @VisibleForTesting
  internal suspend fun updateHostLockInfoToLock(lock: Lock, unityHostLockInfo: UnityHostLockInfo): AuResult<Lock> {
    // Only productID and productTypeID are sent, wrapped as
    // {"hostLockInfo":{"productID":…,"productTypeID":…}}.
    val unityHostLockInfoJson = JsonObject().apply {
      addProperty("productID", unityHostLockInfo.productID)
      addProperty("productTypeID", unityHostLockInfo.productTypeID)
    }
    val payload = JsonObject().apply {
      add("hostLockInfo", unityHostLockInfoJson)
    }

    // A null lock id returns a Failure without calling the repo, even though the payload has
    // already been built.
    val lockId = lock.id ?: run {
      return AuResult.Failure(error = Error("Lock id is null"))
    }

    return when (val res = remoteDataRepo.updateLock(id = lockId, body = payload)) {
      is AuResult.Success -> {
        Log.d(TAG, "updateHostLockInfoToLock is Success ${res.value}")
        res
      }
      is AuResult.Failure<*> -> {
        Log.d(TAG, "updateHostLockInfoToLock  Failed: ", res.error)
        res
      }
    }
  }

  @VisibleForTesting
  internal suspend fun updateLockCapabilities(lock: Lock): AuResult<LockCapabilitiesResponse> {
    // The whole Lock is passed to the repo, and this result becomes the final result of
    // finalizeModuleRegistration.
    return when (val res = remoteDataRepo.updateCapabilitiesWithHostLockInfo(lock = lock)) {
      is AuResult.Success -> {
        Log.d(TAG, "updateLockCapabilities Success ${res.value}")
        res
      }
      is AuResult.Failure<*> -> {
        Log.e(TAG, "updateLockCapabilities Failed: ", res.error)
        res
      }
    }
  }
}
