/*
 * Resets a lock in two stages. First it fetches the lock's capabilities from the remote repo and
 * classifies them into one of four reset lock types. It then sends a context-dependent list of
 * reset commands over the live connection, one at a time, and finally asks the server to
 * factory-reset the lock. getCapabilities stores the capability flags in fields that
 * sendResetToLock reads right afterwards, so the fetch must run before classification. resetLock
 * chains the connection step and the server step and stops at the first failure.
 */
package com.tallevo.ble.connection

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.data.capabilities.DeviceCapabilitiesResponse
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult

/**
 * resetType is only passed to the server call, while resetContext only chooses which command list
 * goes over the connection.
 */
class LockResetter(
    private val lockConnection: Connection,
    private val lockID: String,
    private val resetType: Companion.LockResetType,
    private val resetContext: Companion.LockResetContext,
) {

    /**
     * Assigned only when the capability fetch succeeds, and read only inside getCapabilities after
     * that assignment.
     */
    private lateinit var capabilities: LockCapabilitiesResponse
    /**
     * These three flags start false and are overwritten only by a successful fetch. After a failed
     * first fetch they stay all false, which classifies as unsupported. After a failed later fetch
     * they keep the previous values.
     */
    private var isStandalone: Boolean = false
    private var supportsGNP: Boolean = false
    private var hostLockRequiresAuthorization: Boolean = false

    companion object {
        /**
         * Matched exactly against the entries of supportedProtocols.
         */
        private const val GNPKey = "GNP"

        sealed class LockResetType {
            object HardReset : LockResetType()
            object SoftReset : LockResetType()
        }

        sealed class LockResetContext {
            object LockSetup : LockResetContext()
            object FactoryReset : LockResetContext()
        }

        /**
         * Extends Error rather than Exception, and in this class it is only wrapped in
         * AuResult.Failure, never thrown.
         */
        class LockResetterError(message: String) : Error("LockResetterError: $message")

        sealed class ResetLockType {
            object AugustLock : ResetLockType()
            object UnityLock : ResetLockType()
            object LUnityLock : ResetLockType()
            object GNPCombinedLock : ResetLockType()
        }

        data class ResetCapabilities(
            val isStandalone: Boolean,
            val supportsGNP: Boolean,
            val hostLockRequiresAuthorization: Boolean,
        ) {
            /**
             * Identify lock type
             */
            fun toResetLockType(): AuResult<ResetLockType> {
                // Only four of the eight flag combinations are accepted. For example, standalone
                // true, GNP true and no host authorization gives GNPCombinedLock. Combinations
                // such as (true, true, true) or all false fall to the failure branch.
                return when
                    (Triple(isStandalone, supportsGNP, hostLockRequiresAuthorization)) {
                    Triple(true, false, false) -> {
                        AuResult.Success(ResetLockType.AugustLock)
                    }
                    Triple(false, true, true) -> {
                        AuResult.Success(ResetLockType.UnityLock)
                    }
                    Triple(false, true, false) -> {
                        AuResult.Success(ResetLockType.LUnityLock)
                    }
                    Triple(true, true, false) -> {
                        AuResult.Success(ResetLockType.GNPCombinedLock)
                    }
                    else -> AuResult.Failure(LockResetterError("Unsupported lock capabilities"))
                }
            }
        }
    }

    private val remoteDataRepo: RemoteDataRepo = August.remoteRepo

    private suspend fun getCapabilities() {
        print("Retrieving capabilities from server")
        when (val result = remoteDataRepo.getDeviceCapabilities("lock", lockID)) {
            is AuResult.Success -> {
                capabilities = (result.value as DeviceCapabilitiesResponse).lock
                print("Successfully retrieved capabilities: $capabilities")

                // A null capability counts as false, and supportsGNP is true only when the
                // protocol list exists and contains the GNP key.
                isStandalone = capabilities.standalone ?: false
                supportsGNP = capabilities.supportedProtocols?.contains(GNPKey) ?: false
                hostLockRequiresAuthorization =
                    capabilities.hostLockRequiresAuthorization ?: false
            }

            else -> {
                // The failure is only logged and not returned, so the caller goes on to classify
                // whatever the flags hold.
                Log.e("LockResetter", "Unable to retrieve lock capabilities")
            }
        }
    }

    /**
     * Send reset command to the lock via bluetooth
     */
    @Deprecated("Please use the `resetLock()` method as this will be removed from subsequent builds.")
    suspend fun sendResetToLock(): AuResult<Unit> {
        // The connection is checked before the network fetch, so a disconnected lock fails without
        // contacting the server.
        if (!lockConnection.isConnected()) {
            return AuResult.Failure(LockResetterError("Lock connection must be active to reset lock."))
        }
        getCapabilities()
        val resetCapabilities =
            ResetCapabilities(isStandalone, supportsGNP, hostLockRequiresAuthorization)
        when (val result = resetCapabilities.toResetLockType()) {
            is AuResult.Failure<*> -> return result
            is AuResult.Success -> {
                val resetLockType = result.value
                val commandsToSend = when (resetContext) {
                    LockResetContext.FactoryReset -> getFactoryResetCommands(resetLockType)
                    LockResetContext.LockSetup -> getLockSetupCommands(resetLockType)
                }
                // Commands are sent in list order. A failed send returns from sendResetToLock
                // itself, which works because forEach is inline. Commands already sent are not
                // undone.
                commandsToSend.forEach { command ->
                    Log.i("LockResetter", "Sending reset command: $command")
                    when (lockConnection.send(command)) {
                        is AuResult.Success -> {
                            Log.i("LockResetter", "Successfully sent reset command: $command")
                        }

                        else -> {
                            // The log tag here differs from the "LockResetter" tag used elsewhere
                            // in this class.
                            Log.e("LockResser", "Error sending reset command: $command")
                            return AuResult.Failure(LockResetterError("Failed to send reset commmand: $command"))
                        }
                    }
                }
            }
        }
        return AuResult.Success(Unit)
    }

    // Commands to reset lock based on lock type
    private fun getFactoryResetCommands(resetLockType: ResetLockType): List<Command> {
        return when (resetLockType) {
            ResetLockType.AugustLock -> {
                listOf(
                    Command.FactoryResetDefault
                )
            }
            // Both Unity variants get the same three-command factory sequence, with the host reset
            // first and the default reset last.
            ResetLockType.UnityLock, ResetLockType.LUnityLock -> {
                listOf(
                    Command.UnityHostFactoryReset,
                    Command.FactoryResetUnityStorage,
                    Command.FactoryResetDefault
                )
            }
            // The combined lock skips the Unity storage reset that the Unity variants receive.
            ResetLockType.GNPCombinedLock -> {
                listOf(
                    Command.UnityHostFactoryReset,
                    Command.FactoryResetDefault
                )
            }
        }
    }

    private fun getLockSetupCommands(resetLockType: ResetLockType): List<Command> {
        // A mutable list is built per type, then the five common commands are appended. For
        // example, LUnityLock yields 2 + 5 = 7 commands, UnityLock yields 6, and AugustLock yields
        // only the 5 common ones.
        val baseCommands = when (resetLockType) {
            ResetLockType.AugustLock -> {
                mutableListOf<Command>()
            }
            ResetLockType.UnityLock -> {
                mutableListOf(
                    Command.FactoryResetUnityStorage,
                )
            }
            ResetLockType.LUnityLock, ResetLockType.GNPCombinedLock -> {
                mutableListOf(
                    Command.UnityHostFactoryReset,
                    Command.FactoryResetUnityStorage
                )
            }
        }
        // No matter the lock type we need to send all of these ones
        return baseCommands + listOf(
            Command.FactoryResetOfflineKeys,
            Command.FactoryResetParamDefaults,
            Command.FactoryResetHomeKitKeys,
            Command.FactoryResetWiFi,
            Command.FactoryResetRegist
        )
    }

    // Call the dedicated endpoint to factory reset the lock or lock side
    @Deprecated("Please use the `resetLock()` method as this will be removed from subsequent builds.")
    suspend fun sendResetToServer(): AuResult<Unit> {
        Log.i("LockResetter", "Sending reset command to server with soft: $resetType")
        // The repo's success value is cast to Boolean, and a false result is treated the same as a
        // repo failure.
        return when (val result = remoteDataRepo.factoryResetLock(lockID, resetType)) {
            is AuResult.Success -> {
                if (result.value as Boolean) {
                    Log.i(
                        "LockResetter",
                        "Successfully sent reset command to server with soft: $resetType"
                    )
                    AuResult.Success(Unit)
                } else {
                    Log.e(
                        "LockResetter",
                        "Error sending reset command to server with soft: $resetType"
                    )
                    AuResult.Failure(LockResetterError("Failed to send reset command to server"))
                }
            }

            else -> {
                Log.e(
                    "LockResetter",
                    "Error sending reset command to server with soft: $resetType"
                )
                AuResult.Failure(LockResetterError("Failed to send reset command to server"))
            }
        }
    }

    /**
     * Resets the lock over the connection and, if that succeeds, on the server
     *
     * @return AuResult<Unit>
     */
    suspend fun resetLock(): AuResult<Unit> {
        // The server is told to reset only after every connection command succeeded, so a failed
        // connection reset leaves the server state untouched.
        return when (val result = sendResetToLock()) {
            is AuResult.Success -> {
                sendResetToServer()
            }
            else -> result
        }
    }
}
