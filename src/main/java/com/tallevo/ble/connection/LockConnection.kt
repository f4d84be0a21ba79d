/*
 * Drives one Bluetooth session with a lock through suspend functions that wrap the callback-based
 * agent API in cancellable continuations. open runs getAgent, which puts the lock's address and
 * first loaded offline key into the peripheral cache, installs a handshake selector and HTTP
 * interface, and then asks the shared manager for a connection. The returned agent is stored in
 * bleAgent and queried for the lock state. send and sendArray require isConnected and then route
 * each Command through executeCommand, whose when maps the command type to an agent call and
 * resumes the continuation with an AuResult. close releases the connection with the callback kept
 * from getAgent and clears both fields, so later commands need open again.
 */
package com.tallevo.ble.connection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.configurators.AbsUnityParameter
import com.tallevo.ble.configurators.OptionalBooleanParameter
import com.tallevo.ble.configurators.OptionalIntParameter
import com.tallevo.ble.configurators.OptionalShortParameter
import com.tallevo.ble.configurators.UnityParameter
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.supporting.CommandWrapper
import com.tallevo.ble.connection.supporting.CredentialProvider
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.AugustBleManagerV2
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.AugustEncryption
import com.tallevo.ble2.LockAction
import com.tallevo.ble2.LockActionResult
import com.tallevo.ble2.LockInfo
import com.tallevo.ble2.PeripheralInfoCache
import com.tallevo.ble2.exceptions.BackendServerException
import com.tallevo.connection.OnlineHandshakeCallbacks
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustInternalOperationException.InternalOperationErrorCode
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Represents a connection between the app and the lock.
 */
class LockConnection constructor(lock: Lock, dispatcher: CoroutineDispatcher) : Connection, CoroutineScope {

    /**
     * Secondary constructor for callers that give no dispatcher; every withContext block in this
     * class then runs on Dispatchers.IO.
     */
    constructor(lock: Lock) : this(lock, Dispatchers.IO)

    /**
     * The context holds only the dispatcher and no Job, so withContext(coroutineContext) switches
     * threads but keeps the caller's Job, and with it the caller's cancellation.
     */
    override val coroutineContext: CoroutineContext = dispatcher

    /**
     * Set by open on success and cleared by close. isConnected reads it, and executeCommand fails
     * with "it is not connected" while it is null.
     */
    internal var bleAgent: AugustBluetoothAgent? = null
    /**
     * Read only by getAgent, which runs the security handshake on it when both it and its
     * encryption are non-null.
     */
    private var connection: AugustBluetoothConnection? = null

    override val lock: Lock = lock
    /**
     * Kept from getAgent so that close can hand the same callback object to releaseConnection.
     */
    internal var callback: AugustBluetoothManager.GetConnectionCallback? = null

    /**
     * Returns a Failure from getAgent unchanged. Otherwise the agent is stored in bleAgent before
     * getStatus runs, because getStatus throws IllegalStateException unless isConnected, which
     * reads bleAgent, is already true.
     */
    override suspend fun open(): AuResult<LockPosition> {
        Log.d(TAG, "Opening connection for $lock. First we'll check if the lock is already connected.")

        August.augustBluetoothManager

        // Exceptions from getStatus, from the JSON lookups or from LockPosition.valueOf are not
        // caught here and reach the caller. A lockState string that names no LockPosition constant
        // makes valueOf throw IllegalArgumentException.
        return withContext(coroutineContext) {
            val agentResult = getAgent()
            // Only a Failure reaches the unchecked cast. It carries an error rather than an agent
            // value, so type erasure lets the same object be returned as AuResult<LockPosition>.
            @Suppress("UNCHECKED_CAST")
            val agentSuccess = agentResult as? AuResult.Success<AugustBluetoothAgent>
                ?: return@withContext agentResult as AuResult<LockPosition>
            bleAgent = agentSuccess.value
            val status = getStatus(bleAgent!!)
            // The lock reports its state as payload.lockState, as for Command.GetStatus.
            AuResult.Success(LockPosition.valueOf(status.getJSONObject("payload").getString("lockState")))
        }
    }

    /**
     * Suspends until the manager's GetConnectionCallback fires. A manager error becomes
     * AuResult.Failure whose message is the error's name, and success casts the agent to
     * AugustBluetoothAgent. The handshake step before that can still throw.
     */
    @Throws(BluetoothException::class, BackendServerException::class, InterruptedException::class)
    internal suspend fun getAgent(): AuResult<AugustBluetoothAgent> {
        Log.d(TAG, "Getting ble agent for $lock")

        // Need to save the lock keys for handshake
        PeripheralInfoCache.createInstance()
        // A new LockInfo is put for this lock id, then read back through getLockInfo and filled
        // with the MAC address and, when one is loaded, the handshake key and its slot.
        PeripheralInfoCache.getInstance().putPeripheralInfo(LockInfo(lock.id))
        val lockInfo: LockInfo = PeripheralInfoCache.getInstance().getLockInfo(lock.id)
        lockInfo.bluetoothAddress = lock.macAddress
        // This is null when the lock has no offline keys object or nothing is loaded. No handshake
        // key is set in that case, and the cache entry carries only the address.
        val loadedKeys = lock.offlineKeys?.loaded

        if (loadedKeys != null) {
            Log.d(TAG, "$lock has offline keys loaded")
            // Only the first loaded key is used. For example, with keys for slot 1 and then slot 3
            // in the list, the slot 1 key is set and the other is ignored. An empty list gives
            // null, and no key is set.
            val offlineKey: OfflineKey? = if (loadedKeys.isNotEmpty()) loadedKeys[0] else null

            if (offlineKey != null) {
                Log.d(TAG, "Setting handshake key for slot: ${offlineKey.slot}")
                lockInfo.setHandshakeKey(offlineKey.key, offlineKey.slot)
            }
        }

        Log.d(TAG, "Setting handshake selector")
        AugustEncryption.setHandshakeSelector(object : AugustEncryption.HandshakeSelector {
            // This is set on the shared AugustEncryption, so it applies to every lock id and
            // replaces any earlier selector. The offline handshake is chosen whenever a key is set.
            override fun useOfflineHandshake(lockId: String?): Boolean = true
        })

        Log.d(TAG, "Setting HTTP interface")
        // Set on the AugustEncryption class rather than on this connection, like the selector
        // above, so it covers every connection that class serves.
        AugustEncryption.setHttpInterface(OnlineHandshakeCallbacks.getInstance())

        // The local copy lets the compiler treat the id as non-null inside the block. With a null
        // id the handshake step is skipped, but the connection request below still runs with
        // lock.id.
        val id = lock.id
        if (id != null) {
            // The security handshake runs only when connection and its encryption are both
            // non-null; otherwise the code goes straight to the connection request.
            connection?.let {
                it.encryption?.let { encryption ->
                    encryption.securityHandshake(connection!!, id)
                }
            }
        }

        // Bridges the callback API: the coroutine stays suspended until the manager invokes the
        // callback, and cancelling the caller ends the wait.
        return suspendCancellableCoroutine<AuResult<AugustBluetoothAgent>> { cancellableContinuation ->
            Log.d(TAG, "Getting ble connection")
            // Stored in the field before getConnection is called, so that close later releases the
            // connection with this same callback object.
            this.callback = AugustBluetoothManager.GetConnectionCallback { agent, error ->
                if (error == null) {
                    cancellableContinuation.resume(AuResult.Success(agent as AugustBluetoothAgent))
                } else {
                    Log.d(TAG, "Failed to get ble connection for $lock")
                    // Only the error's name is kept as the exception message; the error object
                    // itself is not passed on.
                    cancellableContinuation.resume(AuResult.Failure(Exception(error.name)))
                }
            }
            // Asks for the connection as a LOCK peripheral of type Europa, using this lock's id.
            August.augustBluetoothManager.getConnection(
                lock.id,
                AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, LockInfo.LockType.Europa),
                this.callback
            )
        }
    }

    /**
     * Wraps sendGetDoorAndLockState. It resumes with the JSON result, or throws the callback's
     * error instead of wrapping it in AuResult as executeCommand does.
     */
    @Throws(BluetoothException::class)
    internal suspend fun getStatus(augustBluetoothAgent: AugustBluetoothAgent): JSONObject {
        // The guard looks at bleAgent and its disabled flag, while the request itself goes to the
        // agent passed in.
        if (!isConnected) {
            Log.d("", "ble is $bleAgent")
            throw IllegalStateException("it is not connected")
        }

        return suspendCancellableCoroutine<JSONObject> { continuation ->
            augustBluetoothAgent.sendGetDoorAndLockState(AugustBluetoothConnection.ResponseCallback { result, error ->
                if (error != null) continuation.resumeWithException(error) else continuation.resume(result)
            })
        }
    }

    /**
     * Same request and result handling as getStatus, but it first switches to the connection's
     * dispatcher. It sends sendGetDoorAndLockState, whereas the GetDoorState command in
     * executeCommand calls sendGetDoorState.
     */
    suspend fun getDoorState(augustBluetoothAgent: AugustBluetoothAgent): JSONObject {
        return withContext(coroutineContext) {
            if (!isConnected) {
                Log.d(TAG, "ble is $bleAgent")
                throw IllegalStateException("it is not connected")
            }
            suspendCancellableCoroutine<JSONObject> { cancellableContinuation ->
                augustBluetoothAgent.sendGetDoorAndLockState(AugustBluetoothConnection.ResponseCallback { result, error ->
                    if (error != null) cancellableContinuation.resumeWithException(error) else cancellableContinuation.resume(result)
                })
            }
        }
    }

    /**
     * Has no effect when isConnected is false, so a second close changes nothing. An agent that
     * reports isDisabled is therefore neither released nor cleared here. When connected, it
     * releases through the manager with the stored callback and then clears both fields.
     */
    override suspend fun close() {
        withContext(coroutineContext) {
            if (isConnected) {
                bleAgent?.let {
                    August.augustBluetoothManager.releaseConnection(lock.id, callback)
                }
                bleAgent = null
                callback = null
            }
        }
    }

    /**
     * Runs a one-element batch through sendArray and takes out that command's entry. A Failure
     * from sendArray, such as not connected, is returned as is. The entry is looked up by the same
     * command object that sendArray stored.
     */
    override suspend fun send(command: Command): AuResult<Any> {
        return when (val result = sendArray(arrayOf(command))) {
            is AuResult.Success -> result.value[command] ?: AuResult.Failure(IllegalStateException("no result for the command"))
            is AuResult.Failure<*> -> result
        }
    }

    /**
     * Runs the commands in order, each after the previous one has finished, and stops at the first
     * failure. Even then the result is Success, holding entries up to and including the failed
     * command. For example, with [Lock, GetStatus, Unlock] where GetStatus fails, the map holds
     * Lock→Success and GetStatus→Failure, and Unlock is never sent.
     */
    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<Any>>> {

        // Keyed by command, so two equal commands in one batch share a key and the later result
        // replaces the earlier one.
        val result = mutableMapOf<Command, AuResult<Any>>()

        // Checked once before the loop and not again between commands. executeCommand itself only
        // tests bleAgent for null.
        if (!isConnected) {
            return AuResult.Failure(IllegalStateException("it is not connected"))
        }

        for (command in commands) {
            val commandResult = executeCommand(command)
            result[command] = commandResult

            if (commandResult is AuResult.Success) {
                Log.d(TAG, "Sent command succeed $command")
            } else if (commandResult is AuResult.Failure<*>) {
                return AuResult.Success(result)
            }
        }

        return AuResult.Success(result)
    }

    /**
     * Maps one Command to its agent request and returns the outcome as AuResult. Each branch
     * resumes the continuation either directly or through a callback; until that happens the
     * caller stays suspended. A CommandWrapper is unwrapped recursively, so nested wrappers reduce
     * to the innermost command.
     */
    private suspend fun executeCommand(command: Command): AuResult<Any> {
        if (command is CommandWrapper) {
            return executeCommand(command.command)
        }

        Log.i(TAG, "Executing command: $command")

        return withContext(coroutineContext) {
            suspendCancellableCoroutine<AuResult<Any>> { cancellableContinuation ->
                val handler = BleResponseHandler(cancellableContinuation)
                val lockHandler = LockActionResponseHandler(cancellableContinuation)

                // bleAgent is read once, so a close that clears the field later does not change
                // the agent used below. A null agent resumes with the not-connected Failure, and
                // the lambda returns without sending anything.
                val agent = bleAgent ?: run {
                    cancellableContinuation.resume(AuResult.Failure(IllegalStateException("it is not connected")))
                    return@suspendCancellableCoroutine
                }

                // LoopBack echoes its value without any Bluetooth traffic. Lock, Unlock and
                // Unlatch give Success holding the LockAction unless the result is FAILED. JSON
                // requests give Success with a Gson JsonObject, or Failure with the callback
                // error.
                when (command) {
                    is Command.LoopBack<*> -> cancellableContinuation.resume(AuResult.Success<Any>(command.value))
                    is Command.Lock -> agent.sendLockAction(LockAction.LOCK, LockActionResult.ResultCallback(lockHandler))
                    is Command.Unlock -> agent.sendLockAction(LockAction.UNLOCK, LockActionResult.ResultCallback(lockHandler))
                    is Command.Unlatch -> agent.sendLockAction(LockAction.UNLATCH, LockActionResult.ResultCallback(lockHandler))
                    is Command.GetStatus -> agent.sendGetDoorAndLockState(AugustBluetoothConnection.ResponseCallback(handler))
                    is Command.GetDoorState -> agent.sendGetDoorState(AugustBluetoothConnection.ResponseCallback(handler))

                    is Command.GetSetting -> when (command.parameter) {
                        is UnityParameter<*> -> agent.sendGetUnityParams(
                            setOf(command.parameter.parameterIndex),
                            AugustBluetoothConnection.ResponseCallback(handler)
                        )

                        else -> agent.sendGetParameter(command.parameter.name, AugustBluetoothConnection.ResponseCallback(handler))
                    }

                    is Command.SetSetting -> when (command.parameter) {
                        is UnityParameter<*> -> agent.sendSetUnityParams(
                            mapOf(Pair(command.parameter.parameterIndex, command.parameter.parameterValue.lockCommValue)),
                            AugustBluetoothConnection.ResponseCallback(handler)
                        )

                        else -> {
                            // Marshals a non-unity parameter for sendSetParameter. A boolean
                            // becomes 1 when true and 0 otherwise, so a null boolean is sent as 0
                            // and never reaches the null check below. The other types supply
                            // marshalledValue, which may be null.
                            val value = when (command.parameter) {
                                is OptionalBooleanParameter -> if (command.parameter.value == true) 1 else 0
                                is OptionalIntParameter -> command.parameter.marshalledValue
                                is OptionalShortParameter -> command.parameter.marshalledValue
                                is AbsUnityParameter<*> -> command.parameter.marshalledValue
                            }

                            // A null value is not sent. It goes through handler as a
                            // SETTING_VALUE_IS_NULL error, and bleResponse turns that into a
                            // Failure that resumes the continuation.
                            if (value == null) {
                                val message = "Cannot set a null value for parameter " + command.parameter

                                Log.e(
                                    TAG,
                                    message
                                )

                                handler.invoke(
                                    null, AugustInternalOperationException(
                                        InternalOperationErrorCode.SETTING_VALUE_IS_NULL, message
                                    )
                                )
                            } else agent.sendSetParameter(
                                command.parameter.name,
                                value,
                                AugustBluetoothConnection.ResponseCallback(handler)
                            )
                        }
                    }

                    is Command.GetTelemetry -> agent.sendGetStatus(command.value, AugustBluetoothConnection.ResponseCallback(handler))
                    is Command.ResetMagnetometer -> agent.sendMagnetometerCalibrationReset(AugustBluetoothConnection.ResponseCallback(handler))

                    is Command.CalibrateMagnetometer -> agent.sendMagnetometerCalibrationUpdate(
                        command.doorPosition.doorState,
                        command.lockPosition.lockState,
                        command.manual,
                        AugustBluetoothConnection.ResponseCallback(handler)
                    )

                    is Command.CommitMagnetometerCalibration -> agent.sendMagnetometerCalibrationComplete(AugustBluetoothConnection.ResponseCallback(handler))

                    is Command.NoOp -> try {
                        // Success is reported as soon as sendNoOp returns without throwing, with
                        // Boolean true as the value. A BluetoothException becomes a Failure
                        // wrapping an Error with a fixed message, and the exception itself is
                        // dropped.
                        agent.sendNoOp()
                        cancellableContinuation.resume(AuResult.Success<Any>(true))
                    } catch (e: BluetoothException) {
                        cancellableContinuation.resume(AuResult.Failure(Error("Failed to send NoOp to ble agent")))
                    }

                    is Command.UnityHostFactoryReset -> agent.sendUnityHostFactoryReset(AugustBluetoothConnection.ResponseCallback(handler))
                    is Command.FactoryResetDefault -> agent.sendFactoryReset(
                        command.factoryResetParam,
                        AugustBluetoothConnection.ResponseCallback(handler)
                    )

                    is Command.SetEntryCodeSchedule, is Command.SetCredentialSchedule -> {
                        // Both schedule commands expose their credential through
                        // CredentialProvider, and the cast relies on that.
                        val scheduleCredential = (command as CredentialProvider).credential.accessSchedule

                        val accessTypeCode = AccessSchedule.computeEntryCodeAccessType(scheduleCredential)
                        // Both halves of this pair are unwrapped with !!, so a null half throws
                        // NullPointerException out of executeCommand and up through sendArray.
                        val accessScheduleSet = AccessSchedule.computeCredentialTimes(scheduleCredential)
                        val result = agent.sendSetKeycodeSchedule(
                            accessTypeCode,
                            accessScheduleSet.first!!,
                            accessScheduleSet.second!!,
                            AugustBluetoothConnection.ResponseCallback(handler)
                        )

                        // A null return from sendSetKeycodeSchedule resumes with
                        // SETTING_VALUE_IS_NULL. On a non-null return the continuation is left for
                        // handler to resume when the lock answers.
                        if (result == null) {
                            Log.e(
                                TAG,
                                "Schedule required to set the schedule for a keycode"
                            )
                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "Schedule required to set the schedule for a keycode"
                                    )
                                )
                            )
                        }
                    }

                    is Command.SetEntryCode, is Command.SetCredential -> {
                        // Set Keycode
                        val credentialType: Credential.Type? = (command as CredentialProvider).credential.type

                        // Pin and AssociatedPin send the credential's pin. For the biometric and
                        // RFID types and for Other, bleResponse turns the empty JSONObject into an
                        // empty Gson JsonObject, so the caller gets Success without any request
                        // reaching the lock.
                        if (credentialType != null) {
                            try {
                                if (credentialType == Credential.Type.Pin || credentialType == Credential.Type.AssociatedPin) {
                                    agent.sendSetKeycode(
                                        (command as CredentialProvider).credential.pin,
                                        AugustBluetoothConnection.ResponseCallback { result, error ->
                                            cancellableContinuation.resume(bleResponse(result, error))
                                        }
                                    )
                                } else if (credentialType == Credential.Type.Face || credentialType == Credential.Type.Fingerprint || credentialType == Credential.Type.Rfid || credentialType == Credential.Type.RfidHid) {
                                    Log.d(TAG, "SET credential for credential type ${credentialType} is currently unsupported.")

                                    // Unsupported types complete with an empty response
                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                } else if (credentialType is Credential.Type.Other) {
                                    Log.w(
                                        TAG,
                                        "Attempted to SET a credential of an unknown credential type ${credentialType}. Ignoring request."
                                    )

                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                }
                            } catch (e: BluetoothException) {
                                // Catches a BluetoothException thrown while the request is being
                                // issued. A failure reported later arrives through the callback as
                                // a bleResponse Failure.
                                cancellableContinuation.resume(AuResult.Failure(e))
                            }
                        } else {
                            // A null credential type fails with SETTING_VALUE_IS_NULL before
                            // anything is sent.
                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "Credential type is required to SET credential"
                                    )
                                )
                            )
                        }
                    }

                    is Command.CommitEntryCode, is Command.CommitCredential -> {
                        // Commit Keycode
                        val credentialType: Credential.Type? = (command as CredentialProvider).credential.type

                        // Slot -1 counts as no slot, so a commit needs both a real slot and a
                        // type. For example, slot 3 with type Pin sends the pin to slot 3, while
                        // slot -1 with type Pin fails without a request.
                        if ((command as CredentialProvider).credential.slot != -1 && credentialType != null) {
                            try {
                                if (credentialType == Credential.Type.Pin || credentialType == Credential.Type.AssociatedPin) {
                                    agent.sendSetCommitKeycode(
                                        (command as CredentialProvider).credential.pin,
                                        (command as CredentialProvider).credential.slot,
                                        AugustBluetoothConnection.ResponseCallback { result, error ->
                                            cancellableContinuation.resume(bleResponse(result, error))
                                        }
                                    )
                                } else if (credentialType == Credential.Type.Face || credentialType == Credential.Type.Fingerprint || credentialType == Credential.Type.Rfid || credentialType == Credential.Type.RfidHid) {
                                    Log.d(TAG, "COMMIT credential for credential type ${credentialType} is currently unsupported.")

                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                } else if (credentialType is Credential.Type.Other) {
                                    Log.w(
                                        TAG,
                                        "Attempted to COMMIT a credential of an unknown credential type ${credentialType}. Ignoring request."
                                    )

                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                }
                            } catch (e: BluetoothException) {
                                cancellableContinuation.resume(AuResult.Failure(e))
                            }
                        } else {
                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "Slot and credential type are required to COMMIT credential"
                                    )
                                )
                            )
                        }
                    }

                    is Command.DeleteEntryCode, is Command.DeleteCredential -> {
                        // Clear Keycode
                        val credential: Credential = (command as CredentialProvider).credential
                        val credentialType: Credential.Type? = credential.type

                        // Same rule as for commit: slot -1 or a null type fails before any
                        // request. For a PIN, the pin is sent along with the slot when clearing.
                        if (credential.slot != -1 && credentialType != null) {
                            try {
                                if (credentialType == Credential.Type.Pin || credentialType == Credential.Type.AssociatedPin) {
                                    agent.sendClearKeyCode(
                                        (command as CredentialProvider).credential.pin,
                                        (command as CredentialProvider).credential.slot,
                                        AugustBluetoothConnection.ResponseCallback { result, error ->
                                            cancellableContinuation.resume(bleResponse(result, error))
                                        }
                                    )
                                }
                                else if (credentialType == Credential.Type.Fingerprint || credentialType == Credential.Type.Face ||
                                    credentialType == Credential.Type.Rfid || credentialType == Credential.Type.RfidHid) {
                                    Log.d(TAG, "DELETE credential for credential type ${credentialType} is currently unsupported.")

                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                }
                                else if (credentialType is Credential.Type.Other) {
                                    Log.w(TAG, "Attempted to DELETE a credential of an unknown credential type ${credentialType}. Ignoring request.")

                                    cancellableContinuation.resume(bleResponse(JSONObject(), null))
                                }
                            } catch (e: BluetoothException) {
                                cancellableContinuation.resume(AuResult.Failure(e))
                            }
                        } else {
                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "Slot and credential type are required to DELETE credential"
                                    )
                                )
                            )
                        }
                    }

                    is Command.DeleteAllEntryCodes, is Command.DeleteAllPinCredentials -> {
                        // Both delete-all commands clear the keycodes with one request. A
                        // BluetoothException thrown at once resumes here; otherwise handler
                        // resumes when the lock answers.
                        try {
                            agent.sendClearAllKeyCodes(
                                AugustBluetoothConnection.ResponseCallback(
                                    handler
                                )
                            )
                        } catch (e: BluetoothException) {
                            cancellableContinuation.resume(AuResult.Failure(e))
                        }
                    }

                    is Command.DeleteHandshakeKey -> {
                        try {
                            // This call takes no callback and runs inside the continuation block
                            // on the dispatcher thread. Success, with the string "Success", is
                            // reported once it returns without throwing.
                            agent.sendDeleteHandshakeKeyAndWait(command.slot)

                            cancellableContinuation.resume(AuResult.Success<Any>("Success"))
                        } catch (e: BluetoothException) {
                            // The BluetoothException is replaced by HANDSHAKE_KEY_DELETE_FAILURE,
                            // and its own message is not kept.
                            Log.e(TAG, "Failed to delete handshake key from slot")

                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.HANDSHAKE_KEY_DELETE_FAILURE,
                                        "Failed to delete handshake key from slot"
                                    )
                                )
                            )
                        }
                    }

                    is Command.WriteHandshakeKey -> {
                        try {
                            // Same pattern as the delete. On failure the message gives the key's
                            // length and slot, never the key bytes; for example, 16 bytes to slot
                            // 2 gives "Failed to write handshake key with byte count = 16 to slot
                            // 2".
                            agent.sendWriteHandshakeKeyAndWait(command.bytes, command.slot)

                            cancellableContinuation.resume(AuResult.Success<Any>("Success"))
                        } catch (e: BluetoothException) {
                            val message = ("Failed to write handshake key with byte count = "
                                    + command.bytes.size) + " to slot " + command.slot

                            Log.e(TAG, message)

                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.HANDSHAKE_KEY_WRITE_FAILURE,
                                        message
                                    )
                                )
                            )
                        }
                    }

                    is Command.GetNumLockEvents -> {
                        try {
                            // The status comes back untyped, and only an Int counts as success. A
                            // Long, a String or null is reported as LOCK_EVENT_COUNT_READ_FAILURE.
                            val countObject = agent.sendGetStatusAndWait("LOCK_EVENTS_UNREAD")

                            if (countObject is Int) cancellableContinuation.resume(AuResult.Success(countObject))
                            else {
                                Log.e(TAG, "Failed to retrieve lock events")
                                cancellableContinuation.resume(
                                    AuResult.Failure(
                                        AugustInternalOperationException(
                                            InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE,
                                            "Failed to retrieve lock events"
                                        )
                                    )
                                )
                            }
                        } catch (e: BluetoothException) {
                            Log.e(TAG, "Failed to retrieve lock events due to a BluetoothException")

                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE,
                                        "Failed to retrieve lock events due to a BluetoothException"
                                    )
                                )
                            )
                        }
                    }

                    is Command.GetLockEvent -> {
                        try {
                            // A null log response becomes LOCK_EVENT_READ_FAILURE. Any non-null
                            // value, whatever its type, is returned as Success.
                            val response = agent.sendGetLogAndWait()

                            if (response != null) cancellableContinuation.resume(AuResult.Success(response))
                            else {
                                // The response is always null at this point, so the message reads
                                // "Failed to retrieve lock events (response=null)".
                                val errorMessage = "Failed to retrieve lock events (response=$response)"
                                Log.e(TAG, errorMessage)

                                cancellableContinuation.resume(
                                    AuResult.Failure(
                                        AugustInternalOperationException(
                                            InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                        } catch (e: BluetoothException) {
                            Log.e(TAG, "Failed to retrieve lock events due to BluetoothException")

                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE,
                                        "Failed to retrieve lock events due to BluetoothException"
                                    )
                                )
                            )
                        }
                    }


                    is Command.SendWifiCredentials -> {
                        try {
                            // The answer's payload.error string decides the result: only
                            // "COMM_SUCCESS" is success, and the value returned is the SSID rather
                            // than the response. Any other string becomes
                            // Failure(Error(thatString)). A missing payload or error key throws
                            // JSONException, which escapes because only BluetoothException is
                            // caught.
                            val response = agent.sendWifiCredentials(command.ssid, command.password)

                            response?.let {
                                val responseEntry = (response.getJSONObject("payload").getString("error"))
                                if (responseEntry == "COMM_SUCCESS") {
                                    cancellableContinuation.resume(AuResult.Success(command.ssid))
                                } else {
                                    cancellableContinuation.resume(AuResult.Failure(Error(responseEntry)))
                                }
                            }
                                ?: cancellableContinuation.resume(AuResult.Failure(Error("Pushing credentials failed to receive a response")))
                        } catch (e: BluetoothException) {
                            cancellableContinuation.resume(AuResult.Failure(e))
                        }
                    }

                    is Command.SetRTC -> {
                        try {
                            // The time from the command is passed on unchanged, and success
                            // carries Unit because the call returns nothing to report.
                            agent.sendSetClockAndWait(command.time)

                            cancellableContinuation.resume(AuResult.Success<Any>(Unit))
                        } catch (e: BluetoothException) {
                            cancellableContinuation.resume(AuResult.Failure(e))
                        }
                    }

                    is Command.AdjustTimeZone -> {
                        try {
                            // The initial offset, both transition offsets and both transition
                            // times go in one call, in this order. Success carries Unit.
                            agent.sendSetTimeZoneOffsetAndWait(
                                command.timeZoneOffsets.timeZoneOffsetInitial,
                                command.timeZoneOffsets.timeZoneOffsetTransition1,
                                command.timeZoneOffsets.timeZoneOffsetTransition2,
                                command.timeZoneOffsets.transitionTime1,
                                command.timeZoneOffsets.transitionTime2
                            )

                            cancellableContinuation.resume(AuResult.Success<Any>(Unit))
                        } catch (e: BluetoothException) {
                            cancellableContinuation.resume(AuResult.Failure(e))
                        }
                    }

                    is Command.SendGetUnityHostLockInfo -> {
                        try {
                            // Unlike most branches, this one catches any Exception and keeps its
                            // message text in a LOCK_OPERATION_COMMAND_FAILURE. A null message
                            // becomes the string "null" through toString.
                            agent.sendGetUnityHostLockInfo(AugustBluetoothConnection.ResponseCallback(handler))
                        } catch (e: Exception) {
                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.LOCK_OPERATION_COMMAND_FAILURE,
                                        e.message.toString()
                                    )
                                )
                            )
                        }
                    }

                    else -> cancellableContinuation.resume(
                        AuResult.Failure(
                            AugustInternalOperationException(
                                InternalOperationErrorCode.UNSUPPORTED_COMMAND, "Unsupported command $command"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Function object handed to ResponseCallback. It resumes with bleResponse, so a JSON reply
     * becomes Success with a Gson JsonObject and an error becomes Failure.
     */
    private class BleResponseHandler constructor(
        private val continuation: CancellableContinuation<AuResult<Any>>
    ) : (JSONObject?, Throwable?) -> Unit {
        override fun invoke(jsonResult: JSONObject?, error: Throwable?) {
            continuation.resume(bleResponse(jsonResult, error))
        }
    }

    /**
     * Adapter for LockActionResult.ResultCallback. lockResponse turns the action and its result
     * into Success holding the action, or into Failure with the result's error string.
     */
    private class LockActionResponseHandler constructor(
        private val continuation: CancellableContinuation<AuResult<Any>>
    ) : (LockAction, LockActionResult) -> Unit {
        override fun invoke(lockAction: LockAction, lockActionResult: LockActionResult) {
            continuation.resume(lockResponse(lockAction, lockActionResult))
        }
    }

    /**
     * Returns getAgent's result without storing the agent in bleAgent, so isConnected stays as it
     * was.
     */
    @Throws(BluetoothException::class, BackendServerException::class, InterruptedException::class)
    internal suspend fun getAgentForTest(): AuResult<AugustBluetoothAgent> {
        return getAgent()
    }

    /**
     * Fingerprint credentials use the two-byte commands. Every command sends the Fingerprint type,
     * and set and commit send DEFAULT_FINGERPRINT_CODE instead of any code on the credential.
     */
    suspend fun executeRegister400BioFingerprintCommands(command: Command): AuResult<Any> {
        Log.d(
            TAG, "Command Sent is $command"
        )

        // Any exception escaping the continuation block or the suspension is caught and returned
        // as a LOCK_UNKNOWN_ERROR Failure. That includes CancellationException, so a cancelled
        // call returns a Failure value instead of rethrowing.
        return withContext(coroutineContext) {
            try {
                suspendCancellableCoroutine<AuResult<Any>> { cancellableContinuation ->
                    val handler = BleResponseHandler(cancellableContinuation)

                    // Read once. A null agent resumes with the not-connected Failure, and the next
                    // block is skipped by its own null check.
                    val agent = bleAgent

                    if (agent == null) {
                        cancellableContinuation.resume(AuResult.Failure(IllegalStateException("it is not connected")))
                    }

                    // Set and schedule resume through their own lambdas, and commit and delete
                    // through handler. All four go through bleResponse, so their results have the
                    // same form.
                    if (agent != null) {
                        // Register Credentials, special case for Fingerprints
                        try {
                            // SetKeypadKeySlot
                            if (command is Command.SetCredential) {
                                agent.sendSetKeypadKeySlotTwoBytes(
                                    DEFAULT_FINGERPRINT_CODE,
                                    command.credential.slot,
                                    Credential.Type.Fingerprint,
                                    AugustBluetoothConnection.ResponseCallback { result, error ->
                                        cancellableContinuation.resume(bleResponse(result, error))
                                    }
                                )
                            }
                            // Set Keycode Schedule
                            else if (command is Command.SetCredentialSchedule) {
                                // Both schedule times use DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME,
                                // which is 0, and the access-type byte is a fixed constant. The
                                // credential's own access schedule is not read.
                                agent.sendSetKeycodeScheduleTwoBytes(
                                    command.credential.slot,
                                    Credential.Type.Fingerprint,
                                    (-128).toByte(),
                                    DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME,
                                    DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME,
                                    AugustBluetoothConnection.ResponseCallback { result, error ->
                                        cancellableContinuation.resume(bleResponse(result, error))
                                    }
                                )
                            }
                            // Commit Keycode
                            else if (command is Command.CommitCredential) {
                                agent.sendSetCommitKeycodeTwoBytes(
                                    DEFAULT_FINGERPRINT_CODE,
                                    command.credential.slot,
                                    Credential.Type.Fingerprint,
                                    AugustBluetoothConnection.ResponseCallback(handler)
                                )
                            }
                            // Keycode Delete
                            else if (command is Command.DeleteCredential) {
                                agent.sendSetKeycodeClearTwoBytes(
                                    command.credential.slot,
                                    Credential.Type.Fingerprint,
                                    AugustBluetoothConnection.ResponseCallback(handler)
                                )
                            }
                            // Invalid Bluetooth Command
                            else {
                                // Any other command, Lock for example, fails with
                                // UNSUPPORTED_COMMAND without a request.
                                cancellableContinuation.resume(
                                    AuResult.Failure(
                                        AugustInternalOperationException(
                                            InternalOperationErrorCode.UNSUPPORTED_COMMAND, "Invalid Bluetooth Command"
                                        )
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // An exception thrown by any of the two-byte calls is wrapped as
                            // LOCK_UNKNOWN_ERROR with the exception kept as the cause, so its
                            // stack stays available.
                            Log.e(
                                TAG, "Error Sending 400 Bio Commands due to ${e.message}"
                            )

                            cancellableContinuation.resume(
                                AuResult.Failure(
                                    AugustInternalOperationException(
                                        InternalOperationErrorCode.LOCK_UNKNOWN_ERROR,
                                        e.toString(),
                                        e
                                    )
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Error due to exception $e"
                )

                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.LOCK_UNKNOWN_ERROR, e.toString(), e
                    )
                )
            }
        }
    }

    /**
     * True only while an agent is stored and it does not report isDisabled. Before open and after
     * close, bleAgent is null and this is false.
     */
    override val isConnected: Boolean
        get() = bleAgent != null && !bleAgent!!.isDisabled

    /**
     * Checks readiness in order: context present, fine location permission, Bluetooth permission,
     * then the adapter being on. The first failing step's Failure is returned; for example, a
     * denied location permission returns "runtime android.permission.ACCESS_FINE_LOCATION
     * permission wasn't granted" without the Bluetooth permission being checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun isConnected(context: Context?): AuResult<Boolean> {

        if (context == null) return AuResult.Failure(IllegalStateException("The library is not initialized"))

        // Check runtime permissions
        var permissionResult = checkLocationPermission(context)
        if (permissionResult is AuResult.Failure<*>) return permissionResult
        permissionResult = checkBluetoothPermission(context)
        if (permissionResult is AuResult.Failure<*>) return permissionResult

        // check if BLE is on
        val status = AugustBleManagerV2.getInstance().on
        // Reads the on flag from the AugustBleManagerV2 singleton. false yields "BLE is off" even
        // when both permissions are granted.
        if (!status) return AuResult.Failure(IllegalStateException("BLE is off"))

        August.augustBluetoothManager

        return AuResult.Success(true)
    }

    private fun checkLocationPermission(context: Context): AuResult<Boolean> {
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun checkBluetoothPermission(context: Context): AuResult<Boolean> {
        return checkPermission(context, Manifest.permission.BLUETOOTH)
    }

    /**
     * Only PERMISSION_GRANTED counts as success. Any other answer becomes a Failure whose message
     * names the permission string.
     */
    private fun checkPermission(context: Context, permission: String): AuResult<Boolean> {
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            AuResult.Success(true)
        } else AuResult.Failure(IllegalStateException("runtime $permission permission wasn't granted"))
    }

    companion object {
        /**
         * The class's simple name, "LockConnection", used as the log tag for the whole class.
         */
        internal val TAG: String = LockConnection::class.java.simpleName

        const val DEFAULT_FINGERPRINT_CODE = "0000"
        private const val DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME = 0

        /**
         * Converts org.json output to Gson by going through the JSON string. The error wins, so a
         * non-null error yields Failure even when a result is present. A null result with no error
         * gives Success holding null, because Gson returns null for a null string.
         */
        internal fun bleResponse(result: JSONObject?, error: Throwable?): AuResult<JsonObject> {
            return if (error == null) {
                val response = Gson().fromJson(result?.toString(), JsonObject::class.java)
                AuResult.Success(response)
            } else {
                AuResult.Failure(error)
            }
        }

        /**
         * Anything but the exact string "FAILED" counts as success, compared case-sensitively, so
         * "failed" and null both give Success. The value is the requested LockAction, not the
         * result.
         */
        private fun lockResponse(lockAction: LockAction, lockActionResult: LockActionResult): AuResult<Any> {
            return if (lockActionResult.result != "FAILED") {
                AuResult.Success(lockAction)
            } else {
                AuResult.Failure(Throwable(lockActionResult.errorString))
            }
        }
    }
}
