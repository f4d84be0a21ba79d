/*
 * Resets a lock over an active connection and then reports the reset to the server. resetLock
 * first calls sendResetToLock, which fetches the lock's capabilities, stores the id and three
 * flags in fields, maps the flags to a ResetLockType and sends that type's command list in order.
 * Only when every command succeeds does sendResetToServer call factoryResetLock with the stored
 * id. resetLockAsync wraps the same flow in a CompletableFuture. The fields are rewritten on each
 * reset call, so concurrent resets on one instance share them.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

/**
 * The connection is checked with isConnected, supplies the lock id and carries every reset
 * command.
 */
class LockResetter internal constructor(private val lockConnection: Connection) {

  private val remoteDataRepo: RemoteDataRepo = August.remoteRepo
  /**
   * Set only when the server returns a non-null lock section, and read only inside
   * getCapabilities.
   */
  private lateinit var capabilities: LockCapabilitiesResponse

  /**
   * Assigned before the capability fetch, so it stays initialized even when that fetch fails;
   * sendResetToLock uses isInitialized on it to reject a lock whose id was null.
   */
  private lateinit var lockId: String
  /**
   * Read only by sendResetToLock, which packs these three flags into ResetCapabilities.
   */
  private var isStandalone: Boolean = false
  private var supportsGNP: Boolean = false
  private var hostLockRequiresAuthorization: Boolean = false

  companion object {
    private val TAG: String = LockResetter::class.java.simpleName
    // Capabilities defaults
    private const val GNPKey = "GNP"
    /**
     * These hold the values the patterns in toResetLockType compare against; all three are true,
     * so each negated name stands for false in a Triple.
     */
    private var IS_STANDALONE = true
    private var SUPPORTS_GNP = true
    private var HOST_LOCK_REQUIRES_AUTHORIZATION = true

    @Suppress("ErrorMessageConstant")
    internal class LockResetterError(message: String) : Error("LockResetterError: $message")

    internal data class ResetCapabilities(
      val isStandalone: Boolean,
      val supportsGNP: Boolean,
      val hostLockRequiresAuthorization: Boolean
    ) {
      /**
       * Matches the flag triple against four fixed patterns by Triple equality. For example,
       * (false, true, true) gives UnityLock and (true, true, false) gives GNPCombinedLock, while
       * any other combination, such as (true, true, true), gives DefaultLock. Every branch returns
       * Success.
       */
      fun toResetLockType(): AuResult<ResetLockType> {
        return when (Triple(isStandalone, supportsGNP, hostLockRequiresAuthorization)) {
          Triple(
            IS_STANDALONE, !SUPPORTS_GNP, !HOST_LOCK_REQUIRES_AUTHORIZATION
          ) -> AuResult.Success(ResetLockType.AugustLock)
          Triple(
            !IS_STANDALONE, SUPPORTS_GNP, HOST_LOCK_REQUIRES_AUTHORIZATION
          ) -> AuResult.Success(ResetLockType.UnityLock)
          Triple(
            !IS_STANDALONE, SUPPORTS_GNP, !HOST_LOCK_REQUIRES_AUTHORIZATION
          ) -> AuResult.Success(ResetLockType.LUnityLock)
          Triple(
            IS_STANDALONE, SUPPORTS_GNP, !HOST_LOCK_REQUIRES_AUTHORIZATION
          ) -> AuResult.Success(ResetLockType.GNPCombinedLock)
          else -> AuResult.Success(ResetLockType.DefaultLock)
        }
      }
    }

    /**
     * The lock family chosen here decides which command list getSoftResetCommands and
     * getHardResetCommands build.
     */
    sealed class ResetLockType {
      object AugustLock : ResetLockType()
      object LUnityLock : ResetLockType()
      object UnityLock : ResetLockType()
      object GNPCombinedLock : ResetLockType()

      object DefaultLock : ResetLockType()
    }
  }

  private suspend fun getCapabilities() {
    System.out.print("Retrieving capabilities from server")
    // When the id is null, this returns before lockId is assigned, so the isInitialized check in
    // sendResetToLock fails the reset unless an earlier call already set it.
    lockConnection.lock.id.let { deviceId ->
      if (deviceId == null) {
        Log.e(TAG, "device id is null")
        return@getCapabilities
      }

      lockId = deviceId

      val result = remoteDataRepo.getDeviceCapabilities("lock", deviceId)
      when (result) {
        is AuResult.Success -> {
          val lockCapabilities = result.value.lock
          if (lockCapabilities != null) {
            capabilities = lockCapabilities
            System.out.print("Successfully retrieved capabilities: " + capabilities)
            // Missing fields count as false. If the fetch fails, the flags keep their earlier
            // values, which are all false on first use and map to DefaultLock. A lock with no id
            // is refused by sendResetToLock.
            isStandalone = capabilities.standalone ?: false
            // GNP support is true only when the protocol list contains the exact string GNP.
            supportsGNP = capabilities.supportedProtocols?.contains(GNPKey) ?: false
            hostLockRequiresAuthorization = capabilities.hostLockRequiresAuthorization ?: false
          } else {
            Log.e(
              TAG,
              "The 'lock' capabilities could not be found.  " +
                "Please make sure you are providing a valid Lock's id."
            )
          }
        }
        else -> Log.e(TAG, "Unable to retrieve lock capabilities")
      }
    }
  }

  /**
   * Fails at once when disconnected. Capabilities are fetched again on every call, so the flags
   * follow the server's latest successful answer.
   */
  private suspend fun sendResetToLock(lockResetType: LockResetType): AuResult<Unit> {
    if (!lockConnection.isConnected) {
      return AuResult.Failure(
        LockResetterError("Lock connection must be active to reset lock.")
      )
    }
    getCapabilities()
    if (!::lockId.isInitialized) {
      return AuResult.Failure(LockResetterError("Lock id is required to reset lock."))
    }

    val resetLockType =
      ResetCapabilities(
          isStandalone,
          supportsGNP,
          hostLockRequiresAuthorization,
        )
        .toResetLockType()

    return when (resetLockType) {
      is AuResult.Failure<*> -> resetLockType
      is AuResult.Success -> {
        val commands =
          when (lockResetType) {
            LockResetType.SoftReset -> getSoftResetCommands(resetLockType.value)
            LockResetType.HardReset -> getHardResetCommands(resetLockType.value)
          }
        // Commands go out one at a time in list order. The first failed send returns immediately,
        // leaving later commands unsent while earlier ones have already been sent.
        commands.forEach { command ->
          Log.i(TAG, "Sending reset command: $command")
          val result = lockConnection.send(command)
          when (result) {
            is AuResult.Success -> Log.i(TAG, "Successfully sent reset command: $command")
            else -> {
              Log.e(TAG, "Error sending reset command: $command")
              return AuResult.Failure(LockResetterError("Failed to send reset command: $command"))
            }
          }
        }
        AuResult.Success(Unit)
      }
    }
  }

  /**
   * A soft reset puts the type-specific command first, then one FactoryResetDefault whose flags
   * are OR-ed into a single params value. For UnityLock this gives two commands, ResetUnityStorage
   * and then the combined reset, while AugustLock gives only the combined one.
   */
  fun getSoftResetCommands(resetLockType: ResetLockType): List<Command> {
    val additionalCommands: List<Command> =
      when (resetLockType) {
        ResetLockType.AugustLock -> mutableListOf()
        ResetLockType.UnityLock ->
          mutableListOf(Command.FactoryResetDefault(FactoryResetFlag.ResetUnityStorage.params))
        ResetLockType.LUnityLock -> mutableListOf(Command.UnityHostFactoryReset)
        ResetLockType.GNPCombinedLock -> mutableListOf(Command.UnityHostFactoryReset)
        ResetLockType.DefaultLock -> mutableListOf(Command.UnityHostFactoryReset)
      }

    val commands =
      listOf(
        Command.FactoryResetDefault(
          FactoryResetFlag.ResetOfflineKeys.params or
            FactoryResetFlag.ResetParamsDefaults.params or
            FactoryResetFlag.ResetHomekitKeys.params or
            FactoryResetFlag.ResetWifi.params or
            FactoryResetFlag.ResetRegist.params
        )
      )
    return additionalCommands + commands
  }

  /**
   * The hard reset lists differ only in which commands are included. AugustLock sends just
   * ResetParamsDefaults, and GNPCombinedLock skips the ResetUnityStorage step that the other three
   * types send.
   */
  fun getHardResetCommands(resetLockType: ResetLockType): List<Command> {
    return when (resetLockType) {
      ResetLockType.AugustLock ->
        listOf(Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params))
      ResetLockType.UnityLock,
      ResetLockType.LUnityLock,
      ResetLockType.DefaultLock ->
        listOf(
          Command.UnityHostFactoryReset,
          Command.FactoryResetDefault(FactoryResetFlag.ResetUnityStorage.params),
          Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params)
        )
      ResetLockType.GNPCombinedLock ->
        listOf(
          Command.UnityHostFactoryReset,
          Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params)
        )
    }
  }

  /**
   * Reached only after sendResetToLock succeeded, which ensures lockId is initialized. A Success
   * carrying false is handled the same way as a failed call.
   */
  private suspend fun sendResetToServer(lockResetType: LockResetType): AuResult<Unit> {
    Log.i(TAG, "Sending reset command to server with soft: $lockResetType")
    val result = remoteDataRepo.factoryResetLock(lockId, lockResetType)
    return when (result) {
      is AuResult.Success ->
        if (result.value) {
          Log.i(TAG, "Successfully sent reset command to server with soft: $lockResetType")
          AuResult.Success(Unit)
        } else {
          Log.e(TAG, "Error sending reset command to server with soft: $lockResetType")
          AuResult.Failure(LockResetterError("Failed to send reset command to server"))
        }
      else -> {
        Log.e(TAG, "Error sending reset command to server with soft: $lockResetType")
        AuResult.Failure(LockResetterError("Failed to send reset command to server"))
      }
    }
  }

  /**
   * The server is told only after every lock command was sent. If the server call fails, the
   * lock-side commands have already gone out.
   */
  suspend fun resetLock(lockResetType: LockResetType): AuResult<Unit> {
    val lockResult = sendResetToLock(lockResetType)
    return when (lockResult) {
      is AuResult.Success -> sendResetToServer(lockResetType)
      else -> lockResult
    }
  }

  /**
   * Runs resetLock in GlobalScope, so the coroutine is not bound to any caller's lifecycle; the
   * future completes with the same AuResult.
   */
  fun resetLockAsync(lockResetType: LockResetType): CompletableFuture<AuResult<Unit>> =
    GlobalScope.future { resetLock(lockResetType) }
}
