/*
 * Wraps an AugustRESTClient so callers get AuResult values, with most calls moved onto
 * Dispatchers.IO. Loading houses fans out. houses() fetches the list, then calls house(id) for
 * each one concurrently through pmap. Each house then refetches all of its locks concurrently and
 * merges the lock users over the house users by user ID. Lookups of single items that fail are
 * left out, so returned lists can be shorter than the server's lists. Capability lookups chain two
 * requests: first the lock, then a capabilities request keyed by its serial number or host lock
 * info. The two secure-connection methods block the calling thread with runBlocking.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.ble.connection.synchronizers.LockResetType
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.LockAction
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustInternalOperationException.InternalOperationErrorCode
import com.tallevo.model.House
import com.tallevo.model.Keypad
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.data.AccessTokenResponse
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.model.data.capabilities.DeviceCapabilitiesResponse
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import com.tallevo.network.model.AccessTokenParams
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.tallevo.util.Data
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Implements Remote on top of the REST client. The client is internal, so other code in the module
 * can reach it directly.
 */
class RemoteDataRepo(
    internal val client: AugustRESTClient
) : Remote {

    override suspend fun currentUser(): AuResult<User> {
        Log.d(TAG, "Getting current user.")
        // withContext(Dispatchers.IO) moves the network call off the caller's thread, and the
        // suspending caller waits for the result.
        return withContext(Dispatchers.IO) {
            return@withContext client.getCurrentUser()
        }
    }

    override suspend fun user(id: String): AuResult<User> {
        Log.d(TAG, "Getting user with ID: $id.")
        return withContext(Dispatchers.IO) {
            return@withContext client.getUser(id)
        }
    }

    override suspend fun houses(): AuResult<List<House>> {
        Log.d(TAG, "Getting houses for current user.")
        return withContext(Dispatchers.IO) {
            val result = client.getHouses()

            // A failed result is returned unchanged, so the caller sees the client's own error.
            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve houses from server.")
                return@withContext result
            }

            val houses = result
            val houseList = mutableListOf<House>()
            Log.d(
                TAG,
                "Successfully retrieved ${houses.value.size}" +
                        " houses from server. Gathering more information from server for each house."
            )
            // Runs house(id) for every house at the same time and waits for all of them. A house
            // whose detailed lookup fails is skipped rather than failing the whole call.
            houses.value.pmap {
                val result = house(it.id!!)
                if (result is AuResult.Success) {
                    // The async blocks run on Dispatchers.IO, which can use several threads, so
                    // adding to the shared list must be synchronized. The list order follows
                    // completion order, not server order.
                    synchronized(houseList) { houseList.add(result.value) }
                }
            }
            // Always succeeds once the house list arrives. For example, 3 houses with 1 failed
            // lookup give a Success holding 2 houses.
            return@withContext AuResult.Success(houseList)
        }
    }

    override suspend fun house(id: String): AuResult<House> {
        Log.d(TAG, "Getting house with ID: $id from server.")
        return withContext(Dispatchers.IO) {
            val result = client.getHouse(id)
            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve house with ID: $id from the server.")
                return@withContext result
            }

            val house = result.value
            Log.d(
                TAG,
                "Successfully retrieved $house" +
                        " from server. Gathering more information from server for each lock."
            )
            // mapLocksToHouse always returns Success here. The house's lock objects are therefore
            // replaced by freshly fetched ones, and locks with no ID or a failed fetch drop out of
            // the house.
            house.locks?.let {
                val result = mapLocksToHouse(it)
                if (result is AuResult.Success) {
                    Log.d(TAG, "Successfully gathered more information for each lock for $house.")
                    house.locks = result.value
                }
            }

            // This runs after the replacement above, so the users it merges come from the freshly
            // fetched lock data.
            house.locks?.let {
                Log.d(TAG, "Mapping lock user information to house users.")
                house.users = mapLockUsersToHouse(it, house.users)
            }

            return@withContext AuResult.Success(house)
        }
    }

    /**
     * Fetches each lock by ID concurrently. Locks with a null ID or a failed fetch are not
     * included, and the result is always Success.
     */
    private suspend fun mapLocksToHouse(locks: List<Lock>): AuResult<List<Lock>> =
        withContext(Dispatchers.IO) {
            val locksList = mutableListOf<Lock>()
            locks.pmap { houseLock ->
                houseLock.id?.let {
                    val result = lock(it)
                    if (result is AuResult.Success) {
                        // Several IO threads may add at once, hence the lock on the list.
                        synchronized(locksList) { locksList.add(result.value) }
                    }
                }
            }
            return@withContext AuResult.Success(locksList)
        }

    /**
     * Merges users by ID into one map, with house users first and lock users after. A lock user
     * therefore replaces a house user with the same ID, and a later lock replaces an earlier one.
     * Users with a null ID are dropped. For example, house users A and B plus lock users B' and C
     * give A, B' and C, in HashMap order, which is not stable.
     */
    private fun mapLockUsersToHouse(locks: List<Lock>, users: List<User>?): List<User> {
        Log.d(TAG, "Creating user map from house users.")
        val userMap = HashMap<String, User>()

        users?.forEach { houseUser ->
            houseUser.id?.let {
                userMap[it] = houseUser
            }
        }

        Log.d(TAG, "Replacing house users with lock users.")
        locks.forEach { lock ->
            lock.users?.forEach { lockUser ->
                lockUser.id?.let {
                    userMap[it] = lockUser
                }
            }
        }

        Log.d(TAG, "Successfully mapped lock users to house users.")
        return userMap.values.toList()
    }

    /**
     * Unlike houses(), this fetches each lock's details one after another, not concurrently.
     */
    override suspend fun locks(): AuResult<List<Lock>> {
        // Only one coroutine touches this list, so it needs no synchronization.
        val locks = mutableListOf<Lock>()
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Retrieving locks from server for current user.")
            val result = client.getLocks()

            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve locks from server for current user.")
                return@withContext result
            }

            val serverLocks = result.value
            Log.d(
                TAG, "Successfully retrieved ${serverLocks.size}" +
                        " locks from server for current user."
            )
            // Locks with no ID, or whose detailed fetch fails, are left out, and the call still
            // returns Success.
            serverLocks.forEach {
                it.id?.let {
                    val result = lock(it)
                    if (result is AuResult.Success) {
                        locks.add(result.value)
                    }

                }
            }
            return@withContext AuResult.Success(locks)
        }
    }

    override suspend fun lock(id: String): AuResult<Lock> {
        return withContext(Dispatchers.IO) {
            return@withContext client.getLock(id)
        }
    }

    override suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock> {
        return withContext(Dispatchers.IO) {
            return@withContext client.updateLock(id, body)
        }
    }

    /**
     * Returns at most one keypad, the one named by the lock's connectedKeypad, and it runs on the
     * caller's dispatcher. An empty list means either that the lock has no keypad ID or that the
     * fetch failed. Only the log message tells these two cases apart.
     */
    override suspend fun keypadsForLock(lock: Lock): List<Keypad> =
        lock.connectedKeypad?.id
            ?.let { client.getKeypad(it) }
            ?.let {
                when (it) {
                    is AuResult.Success -> {
                        Log.i(TAG, "keypad found for lock '${lock.id}'")
                        listOf(it.value)
                    }
                    is AuResult.Failure<*> -> {
                        Log.w(TAG, "Failed to get keypad for lock '${lock.id}'", it.error)
                        emptyList()
                    }
                }
            }
            ?: run {
                Log.w(TAG, "No keypad available for lock '${lock.id}'")
                emptyList()
            }

    /**
     * Calls the client directly, with no dispatcher switch.
     */
    override suspend fun capabilities(keypad: Keypad): AuResult<KeypadCapabilities> {
        return client.getKeypadCapabilities(keypad.id)
    }

    /**
     * Refetches the lock to get its hostLockInfo, then asks for "lock" capabilities using the
     * host's product ID and product type ID as strings. The result fails if the lock ID is null,
     * the lock fetch fails, hostLockInfo is null, the HTTP call fails or has no body, or the body
     * has no lock section.
     */
    override suspend fun updateCapabilitiesWithHostLockInfo(lock: Lock): AuResult<LockCapabilitiesResponse> {
        if (lock.id == null) return AuResult.Failure(
            AugustInternalOperationException(
                InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                "Lock Id is null"
            )
        )
        // The non-null check above cannot smart-cast the property, so !! is used here.
        val lockResult = lock(lock.id!!)
        val hostLockInfo = when (lockResult) {
            is AuResult.Success -> {
                lockResult.value.hostLockInfo
            }
            is AuResult.Failure<*> -> return AuResult.Failure(
                AugustInternalOperationException(
                    InternalOperationErrorCode.API_FAILURE,
                    "Unable to retrieve Lock due to ${lockResult.error}",
                    lockResult.error
                )
            )
        }
        // The whole let block returns from the function. The elvis branch is reached only when
        // hostLockInfo is null.
        hostLockInfo?.let {
            val lockCapabilitiesResponse: Response<DeviceCapabilitiesResponse> =
                client.getDeviceCapabilitiesForUnity(
                    "lock", lock.id!!,
                    productId = it.productId.toString(), productType = it.productTypeId.toString()
                )
            // Success needs an HTTP 2xx status and a non-null body. The error body is put into the
            // message of the failure.
            return if (lockCapabilitiesResponse.isSuccessful && lockCapabilitiesResponse.body() != null) {
                lockCapabilitiesResponse.body()!!.lock?.let { lockCapabilitiesResponse ->
                    AuResult.Success(lockCapabilitiesResponse)
                } ?: AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.API_FAILURE,
                        "lockCapabilitiesResponse is null for Lock " + lock.id,
                        Throwable("LockCapabilitiesResponse is null for Lock " + lock.id)
                    )
                )
            } else {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.API_FAILURE,
                        "Unable to retrieve capabilities due to " + lockCapabilitiesResponse.errorBody()
                    )
                )
            }
        } ?: return AuResult.Failure(
            AugustInternalOperationException(
                InternalOperationErrorCode.API_FAILURE,
                "Unable to retrieve capabilities lock hostLockInfo is false"
            )
        )
    }

    /**
     * Switches to IO and passes the client's result straight through.
     */
    override suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean> =
        withContext(Dispatchers.IO) {
            client.logLockOperation(lock, lockAction)
        }

    @Throws(InterruptedException::class)
    override fun beginSecureConnection(lockID: String, mRand1: Int, mRand2: Int, intent: String?): ByteArray =
        runBlocking(Dispatchers.IO) {
            Data.hexToBytes(client.beginSecureConnectionAndWait(lockID, mRand1, mRand2, intent).packet)
        }

    @Throws(InterruptedException::class)
    override fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray): IntArray =
        runBlocking {
            // The result is positional: index 0 is lRand1, index 1 is lRand2 and index 2 is slot,
            // each narrowed with toInt().
            client.finalizeSecureConnectionAndWait(lockID, bluetoothResponse).let { response ->
                intArrayOf(response.lRand1.toInt(), response.lRand2.toInt(), response.slot.toInt())
            }
        }

    suspend fun updateTimeZone(lockID: String, timeZoneID: String): AuResult<TimeZoneOffsets> =
        withContext(Dispatchers.IO) {
            client.updateTimeZone(lockID, timeZoneID).let {
                // Any non-2xx status or empty body gives a generic Error, and the server's details
                // are discarded.
                if (it.isSuccessful && it.body() != null) {
                    AuResult.Success(it.body()!!)
                } else {
                    AuResult.Failure(Error("Unable to update timezone"))
                }
            }
        }

    /**
     * The defaults are the literal string "null", not Kotlin null, and they are passed to the
     * client as text. For example, a lookup by serial number sends deviceID "null" and udID
     * "null".
     */
    suspend fun getDeviceCapabilities(
        deviceType: String,
        deviceID: String = "null",
        serialNumber: String = "null",
        udID: String = "null"
    ): AuResult<DeviceCapabilitiesResponse> =
        withContext(Dispatchers.IO) {
            val response = client.getDeviceCapabilities(deviceType, deviceID, serialNumber, udID)

            return@withContext if (response.isSuccessful && response.body() != null) {
                AuResult.Success(response.body()!!)
            } else {
                AuResult.Failure(Error("Unable to retrieve capabilities"))
            }
        }

    /**
     * Two network steps: the lock by ID, then its capabilities by serial number. A failed step
     * becomes API_FAILURE, and a missing serial number becomes SETTING_VALUE_IS_NULL. On success
     * the lock and its capabilities are returned together.
     */
    suspend fun getLockCapabilitiesFromLockId(lockID: String): AuResult<LockCapabilitiesModel> {
        val lock = when (val lockResponse = lock(lockID)) {
            is AuResult.Success -> lockResponse.value
            is AuResult.Failure<*> -> return AuResult.Failure(
                AugustInternalOperationException(
                    InternalOperationErrorCode.API_FAILURE,
                    lockResponse.error.toString(),
                    lockResponse.error
                )
            )
        }
        val lockSerialNumber = lock.serial ?: return AuResult.Failure(
            AugustInternalOperationException(
                InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                "Lock Serial number is null" + "for Lock " + lock.id
            )
        )
        return when (val response = getLockCapabilitiesForSerialNumber(lockSerialNumber)) {
            is AuResult.Success -> {
                AuResult.Success(
                    LockCapabilitiesModel(
                        lock = lock,
                        lockCapabilitiesResponse = response.value,
                    )
                )
            }
            is AuResult.Failure<*> -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.API_FAILURE,
                        response.error.toString() + "for Lock " + lock.id,
                        response.error
                    )
                )
            }
        }
    }

    /**
     * Keeps only the lock section of the device capabilities response. A response with no lock
     * section is turned into a Failure.
     */
    suspend fun getLockCapabilitiesForSerialNumber(lockSerialNumber: String): AuResult<LockCapabilitiesResponse> {
        return when (val response = getDeviceCapabilities("lock", serialNumber = lockSerialNumber)) {
            is AuResult.Success ->
                response.value.lock?.let {
                    AuResult.Success(it)
                } ?: AuResult.Failure(
                    Error(
                        "EmptyResponse for Device Capabilities"
                    )
                )
            is AuResult.Failure<*> -> AuResult.Failure(response.error)
        }
    }

    internal suspend fun putDidUpdateOfflineKeyAndWait(lockID: String, action:String, key: OfflineKey): AuResult<Boolean> =
        withContext(Dispatchers.IO) {
            client.putDidUpdateOfflineKeyAndWait(lockID, action, key)
        }

    internal suspend fun postLockEventData(id: String, payload: JsonObject): AuResult<Boolean> =
        withContext(Dispatchers.IO) {
            client.postLockEventData(id, payload)
        }

    /**
     * Gives Success(true) only when the message equals "success" exactly, case included. Any other
     * message gives Success(false). A failure loses the client's original error.
     */
    internal suspend fun factoryResetLock(lockID: String, resetType: LockResetType): AuResult<Boolean> {
        return when (val response = client.factoryReset(lockID, resetType)) {
            is AuResult.Success -> AuResult.Success(response.value.message.equals("success"))
            is AuResult.Failure<*> -> AuResult.Failure(Error("Error sending factory reset"))
        }
    }

    /**
     * This call and the ones below pass straight through to the client from the caller's context,
     * without switching dispatcher.
     */
    internal suspend fun exchangeAccessToken(serialNumber: String, authKey: String): AuResult<AccessTokenResponse> =
        client.exchangeAccessToken(AccessTokenParams(serialNumber, authKey))

    internal suspend fun advertisingLockIdsMatch(
        serialNumber: String,
        lockIds: List<String>
    ): AuResult<AdvertisingLockIdsMatchResponse> =
        client.advertisingLockIdsMatch(serialNumber, lockIds)

    internal suspend fun addLockToHouse(addLockToHouseParams: AddLockToHouseParams): AuResult<LockInfoResponse?> =
        client.addLockToHouse(addLockToHouseParams)

    suspend fun getKeypad(keypadId: String): AuResult<Keypad> {
        return client.getKeypad(keypadId)
    }

    suspend fun getKeypadCapabilities(keypadId: String): AuResult<KeypadCapabilities> {
        return client.getKeypadCapabilities(keypadId)
    }

    suspend fun checkForFirmwareUpdates(
        lockID: String,
        chipsetAndVersion: Map<String, String>
    ): AuResult<FirmwareUpdateInfoResponse> =
        client.getFirmwareUpdates(lockID, chipsetAndVersion)

    /**
     * TAG is the simple class name, used by every log call in this class.
     */
    internal companion object {
        val TAG: String = RemoteDataRepo::class.java.simpleName
    }

    // Applies f to every element concurrently and waits for all results.
    private suspend fun <A, B> Iterable<A>.pmap(f: suspend (A) -> B): List<B> =
        coroutineScope { map { async { f(it) } }.awaitAll() }
}
