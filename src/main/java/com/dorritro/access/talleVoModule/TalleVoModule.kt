/*
 * Bridges a React Native JavaScript layer to a Bluetooth lock SDK: each exported method runs as a
 * coroutine on the main dispatcher and reports back either through a Promise or through
 * "lockStatusUpdated" events that carry lockId, status and errors. All methods share one
 * connection field. connectToLock sets it, along with the role, before toggleLock can use it,
 * while the credential and wipe methods reuse it when a peripheral is connected and otherwise open
 * a fresh one. The companion list syncingLocks marks locks that are mid-toggle so that the
 * disconnect methods leave their link up, and status values are the integers looked up in
 * LockPositionMap.
 */
package com.dorritro.access.talleVoModule

import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.ConnectionFactory
import com.tallevo.ble.connection.decorators.ReportOperationDecorator
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.LockLogSynchronizer
import com.tallevo.ble.operators.OperatorV1
import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.data.CredentialsRepo
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.dorritro.access.utils.sendEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The JavaScript side reaches this native module under the name returned by getName.
 */
class TalleVoModule(internal val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "TalleVo"
    }

    /**
     * Passed to ConnectionFactory by connectToLock and connectToLockUsingOnlineKey, while the
     * credential and wipe methods create their connections without decorators.
     */
    private val decorators: Array<Class<out Connection>> = arrayOf(ReportOperationDecorator::class.java)
    /**
     * Reading this before any method assigns it throws, which is why the disconnect methods check
     * isInitialized first.
     */
    internal lateinit var connection: Connection
    internal lateinit var dataRepo: RemoteDataRepo
    internal lateinit var entryCodeRepo: CredentialsRepo
    /**
     * Set by connectToLock and reset to "UNKNOWN" by disconnectFromLock; toggleLock reads it, so a
     * toggle before any connect throws and is reported as an error event.
     */
    private lateinit var currentRole: String

    /**
     * Every status update for JavaScript goes out under the single event name "lockStatusUpdated".
     */
    private fun sendLockEvent(params: WritableMap?) {
        reactApplicationContext.sendEvent("lockStatusUpdated", params)
    }

    companion object {
        /**
         * Held in the companion, so every instance of the module shares it, and reading it before
         * assignment throws.
         */
        lateinit var augustAccessToken: String
        /**
         * Holds lock ids for the duration of a toggle; because an ArrayList keeps duplicates, each
         * remove call drops only one occurrence.
         */
        val syncingLocks: ArrayList<String> = arrayListOf()
    }

    /**
     * Returns the launched Job rather than a value, so JavaScript gets no completion signal from
     * this call.
     */
    @ReactMethod
    fun config(accessToken: String, apiKey: String) = GlobalScope.launch(Dispatchers.Main) {
        configureAugust(accessToken)
    }

    @ReactMethod
    fun toggleLock(lockId: String, role: String) = GlobalScope.launch(Dispatchers.Main) {
        try {
            // The lookup uses the stored currentRole and remote = false, not the role argument.
            val lock = getLock(reactApplicationContext, lockId, currentRole, false).lock

            val params = Arguments.createMap()
            params.putString("lockId", lockId)

            val operator = OperatorV1(lock, connection)

            // The position read here decides which transitional status, if any, is announced
            // before the toggle runs.
            val currentPosition = operator.check().resolve<LockPosition>()

            // Locked announces Unlocking and Unlocked announces Locking, so the UI shows progress;
            // any other position sends no interim event and leaves the id out of syncingLocks.
            if (currentPosition == LockPosition.Locked) {
                syncingLocks.add(lockId)
                params.putInt("status", LockPositionMap[LockPosition.Unlocking]!!)
                params.putNull("errors")
                sendLockEvent(params.copy())
            }

            if (currentPosition == LockPosition.Unlocked) {
                syncingLocks.add(lockId)
                params.putInt("status", LockPositionMap[LockPosition.Locking]!!)
                params.putNull("errors")
                sendLockEvent(params.copy())
            }

            // A Failure produces a null status and the failure's string as errors, and a Success
            // produces the code of the new position.
            when (val toggleResponse = operator.toggle()) {
                is AuResult.Failure<*> -> {
                    params.putNull("status")
                    params.putString("errors", toggleResponse.toString())
                }

                is AuResult.Success -> {
                    val lockPosition: LockPosition = toggleResponse.value
                    params.putInt("status", LockPositionMap[lockPosition]!!)
                    params.putNull("errors")
                    // Only non-GUEST roles upload the lock's event log after a successful toggle.
                    if (role != "GUEST") {
                        LockLogSynchronizer(lockConnection = connection).uploadLockEvents()
                    }
                }
            }
            sendLockEvent(params.copy())
            // The id stays in syncingLocks for 2000 ms after the final event, so a disconnect
            // requested right away does not drop the link.
            delay(2000)
            syncingLocks.remove(lockId)
        } catch (e: Throwable) {
            // The id is removed here as well; otherwise later disconnects would keep skipping this
            // lock.
            syncingLocks.remove(lockId)
            val params = Arguments.createMap()
            params.putString("lockId", lockId)
            params.putNull("status")
            params.putString("errors", e.localizedMessage)
            sendLockEvent(params.copy())

        }
    }

    /**
     * Replacing the offline keys with four empty lists forces the open to rely on online keys, and
     * the shared connection field is reassigned.
     */
    suspend fun connectToLockUsingOnlineKey(lock: Lock): AuResult<LockPosition> {
        lock.offlineKeys = OfflineKeys(
            listOf(),
            listOf(),
            listOf(),
            listOf()
        )

        connection = ConnectionFactory.createLockConnection(lock, decorators)
        return connection.open()
    }

    @ReactMethod
    fun connectToLock(lockId: String, role: String, remote: Boolean = false) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The close is launched, not awaited, so on the main dispatcher it runs only once
                // this coroutine suspends.
                closeAnyExistingConnection()
                currentRole = role

                val lock = getLock(reactApplicationContext, lockId, role, remote).lock
                val params = Arguments.createMap()
                params.putString("lockId", lockId)

                // Network state is sampled once, before connecting, and handed to
                // connectLockForRole.
                val offlineMode = !isOnline(reactApplicationContext)

                // When the system adapter is on but the SDK's Bluetooth manager still reports it
                // as disabled, the manager is enabled before connecting.
                if (BluetoothAdapter.getDefaultAdapter().state == BluetoothAdapter.STATE_ON && AugustBluetoothManager.getInstance().state == AugustBluetoothManager.State.BluetoothDisabled) {
                    AugustBluetoothManager.getInstance().enable()
                }

                connection = ConnectionFactory.createLockConnection(lock, decorators)
                val connectionResult = connection.open()

                // Stays at this value only if a Success never assigns it.
                var lockPosition: LockPosition = LockPosition.valueOf("unknown")

                if (connectionResult is AuResult.Success) {
                    lockPosition = connectionResult.value
                }

                // Offline keys failed, retry the connection with online keys only
                if (connectionResult is AuResult.Failure<*>) {
                    // The failed connection is closed before connectToLockUsingOnlineKey replaces
                    // it.
                    connection.close()

                    val onlineResult = connectToLockUsingOnlineKey(lock)
                    Log.d("AUGUST_SDK_MODULE", "Switch to online communication")
                    if (onlineResult is AuResult.Success) {
                        lockPosition = onlineResult.value
                    }

                    if (onlineResult is AuResult.Failure<*>) {
                        // With both attempts failed, the method reports the online error and
                        // returns before the nearby event and the role sync.
                        connection.close()

                        params.putNull("status")
                        params.putString("errors", onlineResult.error.localizedMessage)
                        sendLockEvent(params.copy())
                        return@launch
                    }
                }

                // Any Unknown position (whatever the lock reported) is looked up as the map's
                // Unknown entry. Another position with no entry in LockPositionMap throws here, and
                // the catch below reports it.
                params.putInt("status", LockPositionMap[if (lockPosition is LockPosition.Unknown) LockPosition.valueOf("unknown") else lockPosition]!!)
                params.putNull("errors")
                sendLockEvent(params.copy())

                // The nearby event is sent only after one of the two opens succeeded.
                sendLockIsNearby(lockId)

                // Runs in a fresh IO scope that is tied to nothing, so exceptions from
                // connectLockForRole escape the surrounding catch.
                CoroutineScope(Dispatchers.IO).launch {
                    connectLockForRole(role, offlineMode, lockId)
                }
            } catch (e: Throwable) {
                val params = Arguments.createMap()
                params.putString("lockId", lockId)
                params.putNull("status")
                params.putString("errors", e.localizedMessage)
                sendLockEvent(params.copy())

            }
        }

    /**
     * Always reports isNearby as true; callers invoke it only after a successful connect.
     */
    private fun sendLockIsNearby(lockId: String) {
        val params = Arguments.createMap()
        params.putString("lockId", lockId)
        params.putBoolean("isNearby", true)
        params.putNull("errors")
        reactApplicationContext.sendEvent("isLockNearby", params)
    }

    @ReactMethod
    fun closeAnyExistingConnection() = GlobalScope.launch(Dispatchers.Main) {
        try {
            // Skips the disconnect while the connected lock is mid-toggle; the drop acts on the
            // manager, not on one lock id.
            if (::connection.isInitialized && !syncingLocks.contains(connection.lock.id)) {
                AugustBluetoothManager.getInstance().disconnectByDroppingConnection()
            }
        } catch (e: Exception) {
            println(e.localizedMessage)
        }
    }

    @ReactMethod
    fun disconnectFromLock(lockId: String) = GlobalScope.launch(Dispatchers.Main) {
        currentRole = "UNKNOWN"
        try {
            // The check uses the connected lock's id, not the lockId argument.
            if (::connection.isInitialized && !syncingLocks.contains(connection.lock.id)) {
                AugustBluetoothManager.getInstance().disconnectByDroppingConnection()
            }
        } catch (e: Exception) {
            println(e.localizedMessage)
        }
    }

    @ReactMethod
    fun getCredentialsForLock(lockId: String, promise: Promise) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val credentials = Arguments.createArray()
                // Only LOADED credentials are pushed, and any failure rejects with a generic
                // message instead of the cause.
                entryCodeRepo.getCredentials(lockId).resolve<Map<Credential.State, List<Credential>>>()
                    .filter {
                        it.key == Credential.State.LOADED
                    }
                    .flatMap {
                        it.value
                    }
                    .forEach {
                        credentials.pushMap(it.toMap())
                    }

                promise.resolve(credentials)
            } catch (e: Throwable) {
                promise.reject(Error("Could not get pin codes"))
            }
        }

    @ReactMethod
    fun removeCredentialForUser(lockId: String, userId: String, promise: Promise) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The entry codes searched below come from this repository copy of the lock, not
                // from the device.
                val lock = dataRepo.lock(lockId).resolve<Lock>()
                // An existing peripheral link is reused, while a new connection has no decorators
                // and is closed if it fails to open.
                if (!isConnectedToPeripheral()) {
                    connection = ConnectionFactory.createLockConnection(device = lock)
                    val openSuccess = connection.open()
                    if (openSuccess is AuResult.Failure<*>) {
                        connection.close()
                        throw Error("Can't find Lock")
                    }
                }
                val load = CredentialsSynchronizer(connection)
                val entryCodeToDelete =
                    lock.entryCodes[Credential.State.LOADED]?.firstOrNull {
                        it.userId == userId
                    }
                // When the user has no loaded code, the promise still resolves with null.
                if (entryCodeToDelete !== null) {
                    load.delete(entryCodeToDelete).resolve()
                }
                promise.resolve(null)
            } catch (e: Throwable) {
                e.printStackTrace()
                promise.reject(e)
            }
        }

    @ReactMethod
    fun createCredentialForUser(lockId: String, userId: String, pin: String, promise: Promise) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val lock = dataRepo.lock(lockId).resolve<Lock>()
                if (!isConnectedToPeripheral()) {
                    connection = ConnectionFactory.createLockConnection(device = lock)
                    val openSuccess = connection.open()
                    if (openSuccess is AuResult.Failure<*>) {
                        connection.close()
                        throw Error("Can't find Lock")
                    }
                }
                val load = CredentialsSynchronizer(connection)

                val loadedEntries = lock.entryCodes[Credential.State.LOADED]
                // The clash check covers every loaded entry, including one that belongs to this
                // same user.
                if (loadedEntries?.find { it.pin == pin } !== null) {
                    throw Error("Pin Code Already Used")
                }

                val entryCodeToDelete = loadedEntries?.firstOrNull {
                    it.userId == userId
                }
                // The user's old code is deleted before the new one is loaded, so the new pin
                // replaces it rather than adding to it.
                if (entryCodeToDelete !== null) {
                    load.delete(entryCodeToDelete).resolve()
                }

                try {
                    val credential =
                        entryCodeRepo.generateCredential(
                            lockId,
                            userId,
                            Credential.Type.Pin
                        )
                            .resolve<Credential>()
                    // Update the pin
                    credential.pin = pin

                    // The result map from the load is searched by getLoadedEntryCode for this
                    // user's loaded code, which becomes the resolved value.
                    val loadedCredentials = load.load(credential).resolve<Map<Credential.State, List<Credential>>>()
                    promise.resolve(loadedCredentials.getLoadedEntryCode(userId).toMap())
                } catch (e: Throwable) {
                    println(e.localizedMessage)
                    // The inner catch closes the connection and then rethrows, so the outer catch
                    // still rejects the promise.
                    connection.close()
                    throw e
                }

            } catch (e: Throwable) {
                e.printStackTrace()
                promise.reject(e)
            }
        }

    @ReactMethod
    fun wipeLock(lockId: String, promise: Promise) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val lock = dataRepo.lock(lockId).resolve<Lock>()
                if (!isConnectedToPeripheral()) {
                    connection = ConnectionFactory.createLockConnection(device = lock)
                    val openSuccess = connection.open()
                    if (openSuccess is AuResult.Failure<*>) {
                        connection.close()
                        throw Error("Can't find Lock")
                    }
                }
                // A true result from syncLockData resolves with true, and false rejects with a
                // retry message.
                val status = syncLockData(connection)

                if (status){
                    promise.resolve(true)
                }else{
                    promise.reject(Error("Failed to sync lock. Please try again."))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                promise.reject(e)
            }
        }
}
