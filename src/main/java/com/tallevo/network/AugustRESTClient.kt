/*
 * Wraps each endpoint of the injected `AugustRESTApi` in a suspend function. Most methods share
 * one pattern: call the endpoint, turn any non-cancellation exception into an `ApiResponse`, then
 * map the success, empty or error branch to `AuResult.Success` or `AuResult.Failure` with a
 * message naming the operation. The client's only state is the `_api` instance and the constants
 * in its companion, so methods can be called in any order. A few methods are composite.
 * `generateCredentialForLock` delegates to the private `getOrGenerateCredentialForLock`,
 * `getKeypadCapabilities` reuses `getDeviceCapabilities`, and `getInvitedUserDevices` loops over
 * invitation ids and merges their results. The secure-connection, time-zone and device-capability
 * calls return the raw API result without this wrapping, so their exceptions reach the caller.
 */
package com.tallevo.network

import com.tallevo.Log
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.ble.connection.synchronizers.LockResetType
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.LockAction
import com.tallevo.error.AugustError
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustOperationException
import com.tallevo.model.CreateHouseResponse
import com.tallevo.model.House
import com.tallevo.model.Keypad
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.asCapabilities
import com.tallevo.model.asCredentialMapModel
import com.tallevo.model.asKeypad
import com.tallevo.model.asLock
import com.tallevo.model.toCredential
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.GeneratedCredential
import com.tallevo.model.credentials.mutate
import com.tallevo.model.data.AccessTokenResponse
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.model.data.RemoveUserResponse
import com.tallevo.model.data.capabilities.DeviceCapabilitiesResponse
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.credentials.CreateUnverifiedUserPinTypeCredentialRequestBody
import com.tallevo.model.data.credentials.UpdateCredentialRequestBody
import com.tallevo.model.manageduser.ManagedUserDevices
import com.tallevo.model.manageduser.UserAccessibleAlarm
import com.tallevo.model.manageduser.UserAccessibleDoorbell
import com.tallevo.model.manageduser.UserAccessibleLock
import com.tallevo.model.manageduser.UserAccessibleWASystem
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.StateCommandAction
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.network.model.AccessTokenParams
import com.tallevo.network.model.AdditionalIconTypes
import com.tallevo.network.model.BeginSecureConnectionResponse
import com.tallevo.network.model.CreateHouseParams
import com.tallevo.network.model.EventsWrapper
import com.tallevo.network.model.EventsWrapperTypeAdapterFactory
import com.tallevo.network.model.FactoryResetResponse
import com.tallevo.network.model.FinalizeSecureConnectionResponse
import com.tallevo.network.model.HouseGuestList
import com.tallevo.network.model.HouseUser
import com.tallevo.network.model.credential.GetOrGenerateCredentialAndSlotForUserResponse
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchParams
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.tallevo.util.Data
import com.tallevo.util.orDefault
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.util.Locale
import java.util.concurrent.CancellationException

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import retrofit2.Response

/**
 * Network client that calls the REST endpoints of [AugustRESTApi].
 */
class AugustRESTClient
/**
 * Every request goes through `_api`, and the client keeps no mutable fields of its own, so one
 * instance can be shared by many callers without ordering between calls.
 */
constructor(
    private val _api: AugustRESTApi
) {

    // Only a response with a body yields a `User`, built through `User.fromData`. Both an empty
    // reply and an error become a `Failure` carrying the server response.
    suspend fun getCurrentUser(): AuResult<User> {
        val response = try {
            // Any exception thrown by the endpoint call, such as a network or conversion failure,
            // is handed to `ApiResponse.create` so it is classified like a server reply. The
            // caller then receives a `Failure` instead of a throw.
            ApiResponse.create(_api.getCurrentUser())
        } catch (ex: Exception) {
            // Coroutine cancellation is signalled by `CancellationException`, so it is rethrown.
            // Without this, a cancelled caller would receive an ordinary failure result and
            // cancellation would stop propagating up the coroutine.
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        // The `when` is used as an expression over the three response kinds. If a branch were
        // removed, the exhaustiveness check would stop compilation.
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Empty Response from Server for getting User"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Unable to fetch Current User"))
            is ApiSuccessResponse -> AuResult.Success(User.fromData(response.body))
        }
    }

    // Same flow as `getCurrentUser`, but it fetches the user with the given id and logs the error
    // body before returning the failure.
    suspend fun getUser(userId: String): AuResult<User> {
        val response = try {
            ApiResponse.create(_api.getUserData(userId))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Empty Response from Server for getting User"))
            is ApiErrorResponse -> {
                // Kotlin's `toString()` on a null receiver gives the text "null", so this log line
                // is written even when the server sent no error body.
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Unable to fetch Current User")
                )
            }
            is ApiSuccessResponse -> AuResult.Success(User.fromData(response.body))
        }
    }

    // An empty reply is treated as a failure here, unlike the guest-list call, which maps an empty
    // reply to an empty success.
    suspend fun getHouses(): AuResult<List<House>> {
        val response = try {
            ApiResponse.create(_api.getHousesData())
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(
                    AugustError.fromApiResponse(response, "Error : Houses List is empty for the User"))
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(response,
                        "Unable to fetch houses")
                )
            }
            is ApiSuccessResponse -> {
                // Each raw house entry is converted with `House.fromData` in the order the server
                // returned them. A body with zero entries gives an empty list wrapped in
                // `Success`.
                val houses = ArrayList<House>()
                val body = response.body
                for (houseData in body) {
                    houses.add(House.fromData(houseData))
                }
                AuResult.Success(houses)
            }
        }
    }

    // Fetches a single house by id. The id is included in both failure messages so logs show which
    // house was requested.
    suspend fun getHouse(houseID: String): AuResult<House> {
        val response = try {
            ApiResponse.create(_api.getHouseData(houseID))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Empty response for houses for the id $houseID"))
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Unable to fetch house Data for the id $houseID")
                )
            }
            is ApiSuccessResponse -> AuResult.Success(House.fromData(response.body))
        }
    }

    // Requests a page of house activities, always sending `HOUSE_ACTIVITIES_VERSION` as the first
    // argument together with the house id and the `end` value the caller supplies.
    suspend fun getHouseActivities(houseID: String, end: String): AuResult<EventsWrapper> {
        val response = try {
            ApiResponse.create(_api.getHouseActivities(HOUSE_ACTIVITIES_VERSION, houseID, end))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,
                        "Empty response for @GET /houses/{houseID}/activities for houseId $houseID"))
            }
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Unable to fetch house activities")
                )
            }
            is ApiSuccessResponse -> {
                // A fresh Gson with `EventsWrapperTypeAdapterFactory` registered is built on every
                // successful call. `EventsWrapper` is then deserialized through that factory, not
                // through whatever converter the API layer used.
                val gson = GsonBuilder().registerTypeAdapterFactory(EventsWrapperTypeAdapterFactory()).create()
                AuResult.Success(gson.fromJson(response.body, EventsWrapper::class.java))
            }
        }
    }

    // The guest list comes back as a map of group keys to user lists. Each list element is
    // converted to `HouseUser`.
    suspend fun getHouseGuestList(houseID: String, additionalIconTypes: Array<AdditionalIconTypes>? = null): AuResult<HouseGuestList> {

        // With a null or empty `additionalIconTypes` array the map stays empty and no icon
        // parameters are sent. For two constants, the first constant's lowercased name goes under
        // `additionalIconTypes[0]` and the second's under `additionalIconTypes[1]`.
        val mapParams = mutableMapOf<String, String>()
        // The icon types are sent as indexed keys (`additionalIconTypes[0]`, ...),
        // so the map params are built manually.
        additionalIconTypes?.forEachIndexed { index, types ->
            mapParams["additionalIconTypes[${index}]"] = types.name.lowercase()
        }

        val response = try {
            ApiResponse.create(_api.getHouseGuestListMap(houseID, mapParams))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiSuccessResponse -> {
                // Keys from the body are kept as they are. Only the values are mapped element by
                // element through `HouseUser.from` before being wrapped in `HouseGuestList`.
                response.body.mapValues { entry ->
                    entry.value.map {
                        HouseUser.from(it)
                    }
                }.run {
                    AuResult.Success(HouseGuestList(this))
                }
            }
            is ApiEmptyResponse -> {
                // A bodiless reply is reported as success with an empty map, so callers see "no
                // guests" instead of an error.
                Log.w(TAG, "Guest list call succeeded but returned no body")
                AuResult.Success(HouseGuestList(emptyMap()))
            }
            is ApiErrorResponse -> {
                (response.getErrorBody()?.toString() ?: "No error message").also {
                    Log.e(TAG, it)
                }
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Unable to fetch house activities"
                ))
            }
        }
    }

    // The `userId` is passed both to the endpoint and to the `ManagedUserDevices` constructor
    // together with the raw body, so the result is tied to that user.
    suspend fun getManagedUserDevices(houseId: String, userId: String): AuResult<ManagedUserDevices> {
        val response = try {
            ApiResponse.create(_api.getUserAccessibleDevices(houseId, userId))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiSuccessResponse -> {
                Log.i(TAG, "Found user accessible devices")
                AuResult.Success(
                        ManagedUserDevices(
                                response.body,
                                userId
                        )
                )
            }
            is ApiEmptyResponse -> {
                // An empty reply still counts as success. It yields three empty device lists and
                // an alarm built with a null first argument and an empty second argument.
                Log.w(TAG, "Managed user devices call succeeded but returned no body")
                AuResult.Success(
                        ManagedUserDevices(
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                UserAccessibleAlarm(null, "")
                        )
                )
            }
            is ApiErrorResponse -> {
                (response.getErrorBody()?.toString() ?: "No error message").also {
                    Log.e(TAG, it)
                }
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Could not retrieve user accessible devices"
                )
                )
            }
        }
    }

    // Note the argument order: user id first, then house id, matching the order passed to the API.
    suspend fun removeUserFromHouse(userID: String, houseID: String): AuResult<RemoveUserResponse> {
        val response = try {
            ApiResponse.create(_api.removeUserFromHouse(userID, houseID))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                // A bodiless reply is taken as a successful removal. The result has all three
                // fields null, so callers cannot use any returned value to follow the operation.
                Log.w(TAG, "Empty response body. No pubnub to look for the operation was successful.")
                AuResult.Success(RemoveUserResponse(null, null, null))
            }
            is ApiSuccessResponse -> {
                // Even a success branch may carry a null body, so the same all-null response is
                // substituted to keep the result non-null.
                AuResult.Success(response.body ?: RemoveUserResponse(null, null, null))
            }
            is ApiErrorResponse -> {
                (response.getErrorBody()?.toString() ?: "No error message").also {
                    Log.e(TAG, it)
                }
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Call to remove user from house failed"
                ))
            }
        }
    }

    // Fetches the accessible devices for every invitation id, one request after another, and
    // merges them into one `ManagedUserDevices`. A failing id does not stop the loop; it only
    // increments a counter.
    suspend fun getInvitedUserDevices(houseId: String, invitationIds: List<String>): AuResult<ManagedUserDevices> {

        // These accumulators collect locks, doorbells and wa-systems across all successful
        // responses. Duplicates returned by different invitations are kept.
        val mDoorbells = mutableListOf<UserAccessibleDoorbell>()
        val mLocks = mutableListOf<UserAccessibleLock>()
        val mWaSystems = mutableListOf<UserAccessibleWASystem>()
        var mAlarm = UserAccessibleAlarm(null, "")
        var emptyResponseCount = 0;
        var errorResponseCount = 0;

        invitationIds.forEach { id ->

            val response = try {
                ApiResponse.create(_api.getUserAccessibleDevices(houseId, id))
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
                ApiResponse.create(ex)
            }
            when (response) {
                is ApiSuccessResponse -> {
                    // Each successful body is wrapped with its own invitation id, then its lists
                    // are appended to the accumulators.
                    val responseManagedUserDevices = ManagedUserDevices(
                            response.body,
                            id
                    )
                    mLocks.addAll(responseManagedUserDevices.locks)
                    mDoorbells.addAll(responseManagedUserDevices.doorbells)
                    mWaSystems.addAll(responseManagedUserDevices.waSystems)
                    mAlarm = responseManagedUserDevices.alarm
                }
                is ApiEmptyResponse -> {
                    // Empty replies are counted so that a result where every id came back empty
                    // can be told apart from a mixed result.
                    ++emptyResponseCount
                    Log.w(TAG,
                            "Guest list call succeeded but returned no body for Invitation Id :- " +
                                    id + " with empty response count :- " + emptyResponseCount)
                }
                is ApiErrorResponse -> {
                    (response.getErrorBody()?.toString() ?: "No error message").also {
                        // The error counter is incremented inside the `also` block, so every error
                        // reply is counted whether or not it had an error body.
                        ++errorResponseCount
                        Log.e(TAG, it + "Failed for Invitation Id:- " + id +
                                " with failure count :- " + errorResponseCount)
                    }
                }
            }
        }

        // With three ids, three errors give a `Failure` wrapping a plain `Error`, and three empty
        // replies give an all-empty success. One error and two empty replies fall through to the
        // final branch, which returns the empty accumulators and the default alarm. An empty id
        // list skips the first check and matches the second, because 0 equals 0, so it returns the
        // all-empty success.
        return if (invitationIds.isNotEmpty() && errorResponseCount == invitationIds.size) {
            AuResult.Failure(Error("Could not retrieve user accessible devices for Invitation id:- $invitationIds"))
        } else if (emptyResponseCount == invitationIds.size) {
            AuResult.Success(ManagedUserDevices(
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    UserAccessibleAlarm(null, "")
            ))
        } else {
            AuResult.Success(
                    ManagedUserDevices(
                            mLocks,
                            mDoorbells,
                            mWaSystems,
                            mAlarm // The last alarm object from the loop overwrites the previous ones.
                    )
            )

        }
    }

    // The locks body is a JSON object whose keys are lock ids and whose values are lock records.
    suspend fun getLocks(): AuResult<List<Lock>> {
        val locks = ArrayList<Lock>()

        val response = try {
            ApiResponse.create(_api.getLocksData())
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "Unable to retrieve locks"))
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(
                        response,
                        "Unable to retrieve locks")
                )
            }
            is ApiSuccessResponse -> {
                val responseObj = response.body
                // Iteration follows the object's entry order. An empty object yields an empty list
                // inside `Success`.
                for (kvp in responseObj.entrySet()) {
                    val lock = Lock.fromJson(kvp.value.asJsonObject)
                    // The lock id is taken from the entry key and assigned after parsing, so every
                    // returned lock carries the key it was listed under.
                    lock.id = kvp.key
                    locks.add(lock)
                }
                AuResult.Success(locks)
            }
        }
    }

    // On error, the error body text is read and appended to the failure message. When there is no
    // error body an empty string is appended.
    suspend fun getLock(lockID: String): AuResult<Lock> {
        val response =
            try {
                ApiResponse.create(_api.getLockData(lockID))
            } catch (ex: Exception) {
                if (ex is CancellationException) {
                    throw ex
                }
                ApiResponse.create(ex)
            }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "Empty response from lock(id=$lockID)"))
            is ApiErrorResponse -> {
                val errorContent: String =
                    response.getErrorBody()?.string() ?: ""
                // The error is logged with itself as the throwable before being wrapped, so the
                // log includes its stack trace as well as the message.
                AugustError.fromApiResponse(
                    response,
                    "Could not get lock(id=$lockID)\n $errorContent"
                ).also {
                    Log.e(TAG, it.message!!, it)
                }.run {
                    AuResult.Failure(this)
                }
            }
            is ApiSuccessResponse -> AuResult.Success(response.body.asLock())
        }
    }

    // Sends the caller's JSON object unchanged as the update body. The server's reply is parsed
    // back into a `Lock`, so callers get the stored state, not their input.
    suspend fun updateLock(lockID: String, body: JsonObject): AuResult<Lock> {
        val response = try {
            ApiResponse.create(_api.updateLockData(lockID, body))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "No response for updating lock"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Unable to update lock"))
            is ApiSuccessResponse -> AuResult.Success(response.body.asLock())
        }

    }

    // The user's full name is required: `fullName()!!` throws before any request is made, and
    // because it sits outside the `try`, that exception reaches the caller instead of becoming a
    // `Failure`.
    suspend fun addUserToLock(user: User, lock: Lock): AuResult<Boolean> {
        val body = HashMap<String, String>()
        body["Name"] = user.fullName()!!
        val response = try {
            // The user is identified by `getBestIdentifier()`, not by `id`, and the user type's
            // value is sent as is, which may be null when the user has no type.
            ApiResponse.create(_api.addUserToLock(user.getBestIdentifier(), lock.id, user.userType?.value, body))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "No response for adding user to lock"))
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(response,
                        "Unable to add user to lock"))
            }
            is ApiSuccessResponse -> AuResult.Success(true)
        }
    }

    // Removal is reported as `true` for any successful reply; the body is not inspected.
    suspend fun removeUserFromLock(user: User, lock: Lock): AuResult<Boolean> {
        val response = try {
            ApiResponse.create(_api.removeUserFromLock(user.id, lock.id))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "No response for removing user from lock"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "Unable to remove user from lock"))
            is ApiSuccessResponse -> AuResult.Success(true)
        }
    }

    // A null `lockId` and a null `credentialType` are both passed straight to the API. The body is
    // regrouped by `asCredentialMapModel` into lists keyed by credential state.
    suspend fun getCredentials(lockId: String?,
                                  credentialType: Credential.Type? = null): AuResult<Map<Credential.State, List<Credential>>> {
        val response = try {
            ApiResponse.create(_api.getCredentials(lockId, credentialType))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "No response for retrieving credentials (lockId=$lockId, credentialType=$credentialType)"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response, "Failed to retrieve credentials (lockId=$lockId, credentialType=$credentialType)"))
            is ApiSuccessResponse -> {
                val credentials = response.body.asCredentialMapModel()
                AuResult.Success(credentials)
            }
        }
    }


    // Returns the raw get-or-generate response holding the pin and slot. In the shown code its
    // only caller is `generateCredentialForLock`.
    private suspend fun getOrGenerateCredentialForLock(lockId: String, userId: String, type: Credential.Type): AuResult<GetOrGenerateCredentialAndSlotForUserResponse> {
        val response = try {
            ApiResponse.create(_api.getOrGenerateCredentialForUser(lockId, userId, type))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Empty response when retrieving/generating credential for lock"))
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(response, "Unable to generate credential for lock"))
            }
            is ApiSuccessResponse -> {
                // Success is logged with the requested credential type so generated and fetched
                // credentials can be traced per type.
                Log.i(TAG, "successfully generated and/or received credential (type=$type)")
                AuResult.Success(response.body)
            }
        }
    }


    /**
     * Gets or generates a credential with a slot on a lock for a user.
     * @param lockId The ID for the specific lock.
     * @param userId The ID for the specific user.
     * @param type Credential type.
     */
    @Deprecated("deprecated")
    suspend fun generateCredentialForLock(lockId: String, userId: String, type: Credential.Type): AuResult<Credential> {
        // Failures from the helper are returned unchanged. The star-projected check lets the same
        // `Failure` instance stand for `AuResult<Credential>`.
        val result = getOrGenerateCredentialForLock(lockId, userId, type)

        if (result is AuResult.Failure<*>) {
            return result
        }
        // After the failure check the result can only be a success, so the cast narrows it and
        // gives access to the pin and slot in `value`.
        result as AuResult.Success
        // The credential is assembled locally from the server's pin and slot plus the caller's
        // type, user id and lock id.
        return AuResult.Success(GeneratedCredential(result.value.pin, result.value.slot, type, userId, lockId))
    }

    /**
     * Creates an entry code for a user that may or may not be present in the house.
     * @param user The user. First name, last name and phone are mandatory fields.
     * @param lock the lock.
     */
    suspend fun createUnverifiedUserPinTypeCredential(user: User, lock: Lock): AuResult<Credential> {

        // The four required fields are checked in order: lock id, first name, last name, phone.
        // The first missing one returns a `Failure` with `UNVERIFIED_USER_CREATION_FAILURE` before
        // any request is sent, so only that field is reported.
        val lockId = lock.id ?: return AuResult.Failure(
            AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.UNVERIFIED_USER_CREATION_FAILURE,
                "Lock id cannot be null")
        )
        val firstName = user.firstName ?: return AuResult.Failure(
            AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.UNVERIFIED_USER_CREATION_FAILURE,
                "User first name cannot be null")
        )
        val lastName = user.lastName ?: return AuResult.Failure(
            AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.UNVERIFIED_USER_CREATION_FAILURE,
                "User last name cannot be null")
        )
        val phone = user.phone ?: return AuResult.Failure(
            AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.UNVERIFIED_USER_CREATION_FAILURE,
                "User phone number cannot be null")
        )

        val body =  CreateUnverifiedUserPinTypeCredentialRequestBody(lockId, firstName, lastName, phone)

        val response = try {
            ApiResponse.create(_api.createUnverifiedPinTypeCredential(body))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                "Empty response for creating an unverified user for entry code"))
            is ApiErrorResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response, "Unable to create unverified user for entry code"))
            }
            is ApiSuccessResponse -> {
                // The server's reply is converted to a credential, then an editable copy is forced
                // to type `Pin` and given the lock id the request used.
                val credential = response.body.toCredential()
                credential.mutate().let { editable ->
                    editable.type = Credential.Type.Pin
                    editable.lockId = lockId
                    AuResult.Success(editable)
                }
            }
        }
    }

    /**
     * Sets an entry code to be active, deleted, or inactive.
     * @param lock The lock with the entry code.
     * @param credential The entry code to modify.
     * @param stateCommand The new entry code state.
     * @param stateCommandAction The action that triggers the state change (Scheduled action, onRequest by user...).
     */
    suspend fun updateCredentialState(lock: Lock,
                                 credential: Credential,
                                 stateCommand: StateCommand,
                                 stateCommandAction: StateCommandAction): AuResult<Map<Credential.State, List<Credential>>> {

        // A null lock id or a blank user id returns a plain `Error` failure without contacting the
        // server.
        if (lock.id == null || credential.userId.isBlank()) {
            return AuResult.Failure(Error("Unable to update credential state for lock user because lock or user id is not provided"))

        }

        var accessTimeString:String? = null
        var rfc5545String:String? = null
        // Recurring schedules send an RFC 5545 rule rendered in the device's default time zone.
        // Temporary schedules send an access time string. Any other schedule type leaves both
        // null, so only the schedule type value is sent.
        if (credential.accessSchedule.type == ScheduleType.Recurring) {
            val accessSchedule = credential.accessSchedule
            rfc5545String = accessSchedule.getRFC5545String(DateTimeZone.getDefault())
        } else if (credential.accessSchedule.type == ScheduleType.Temporary) {
            val accessSchedule = credential.accessSchedule
            accessTimeString  = accessSchedule.getAccessTimeString()
        }

        // An empty pin is sent as null instead of an empty string, and the slot number is sent as
        // its decimal text.
        val body =  UpdateCredentialRequestBody(
            credential.pin?.takeIf { it.isNotEmpty() },
            credential.slot.toString(),
            credential.type,
            stateCommandAction,
            stateCommand,
            credential.accessSchedule.type.value,
            rfc5545String,
            accessTimeString
        )

        val response = try {
            // `lock.id!!` relies on the guard at the start of the method, which already returned
            // when the id was null.
            ApiResponse.create(_api.updateCredential(lock.id!!, credential.userId, body))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                Log.e(TAG, "Lock ID: ${lock.id} and entry code user ID ${credential.userId} needed to set entry code state.")
                AuResult.Failure(AugustError.fromApiResponse(response, "Unable to set entry code due to missing information."))
            }
            is ApiErrorResponse -> {
                Log.e(TAG, response.getErrorBody().toString())
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to set entry code state for lock user"))
            }
            is ApiSuccessResponse -> {
                // The server replies with the lock's credentials, which are regrouped by state
                // just as `getCredentials` does.
                AuResult.Success(response.body.asCredentialMapModel())
            }
        }
    }

    /**
     * Creates a rule for a user for a specific lock.
     * @param lock The lock to create a rule for the user.
     * @param user The user that will have access to the lock.
     * @param ruleBody The request body object.
     */
    suspend fun createRuleForLockUser(lock: Lock, user: User, ruleBody: JsonObject): AuResult<String> {

        // Both ids must be present. Otherwise a plain `Error` failure is returned and no request
        // is made.
        if (lock.id == null || user.id == null) {
            return AuResult.Failure(Error("Unable to create rule for lock user because lock id or user id is null"))
        }

        val response = try {
            ApiResponse.create(_api.createRuleForLockUser(lock.id!!, user.id!!, ruleBody))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to create rule for lock user because lock id or user id is null"))
            }
            is ApiErrorResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to create rule for lock user"))
            }
            is ApiSuccessResponse -> {
                // Success at the HTTP level is not enough. The body must contain a `RuleID` field,
                // and a missing body or field turns the result into a `Failure`.
                val ruleId = response.body?.get("RuleID")?.asString
                ruleId?.run {
                    AuResult.Success(ruleId)
                } ?: AuResult.Failure(AugustError.fromApiResponse(response, "Unable to create rule for lock user"))
            }
        }

    }

    /**
     * Detaches a user from a rule.
     * @param rule The rule to remove the user.
     * @param user The user to detach from the rule.
     */
    suspend fun removeUserFromRule(rule: Rule, user: User): AuResult<Boolean> {

        val response = try {
            // The `!!` on `rule.id` and `user.id` sits inside the `try`. A null id throws
            // `NullPointerException`, which the catch turns into an `ApiResponse` and then a
            // `Failure`, not a crash.
            ApiResponse.create(_api.removeUserFromRule(rule.id!!, user.id!!))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to remove user from rule because rule id or user id is null"))
            }
            is ApiErrorResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to remove user from rule"))
            }
            is ApiSuccessResponse -> {
                AuResult.Success(true)
            }
        }

    }

    /**
     * Changes the access type of a user for a lock.
     * @param lock The lock
     * @param user The user to change the access type
     * @param type The new user access type
     */
    suspend fun changeUserAccessTypeForLock(lock: Lock, user: User, type: User.UserType): AuResult<Boolean> {

        val response = try {
            // The `!!` checks are inside the `try`, so a null lock or user id becomes a failure
            // result. The new access type travels as its `value`, with an empty JSON object as the
            // body.
            ApiResponse.create(_api.changeUserAccessTypeForLock(lock.id!!, user.id!!, type.value, JsonObject()))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to change user permissions for lock because lock id or other user id is null"))
            }
            is ApiErrorResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to change user permissions for lock"))
            }
            is ApiSuccessResponse -> {
                AuResult.Success(true)
            }
        }
    }

    /**
     * Logs a lock operation action into the logging system.
     * @param lock The Lock
     * @param lockAction The lock action
     */
    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean> {
        // The query always reports mechanical and crypto as "success". The action is the lock
        // action's text lowercased with the default locale, and `dateTime` is the current moment
        // in UTC as Joda's ISO-8601 text.
        val queryMap = HashMap<String, String>(4)
        queryMap["mechanical"] = "success"
        queryMap["crypto"] = "success"
        queryMap["action"] = lockAction.toString().lowercase(Locale.getDefault())
        queryMap["dateTime"] = DateTime.now(DateTimeZone.UTC).toString()

        // The lock id is checked only after the query map is built. A null id returns a plain
        // `Error` failure and sends nothing.
        if (lock.id == null) {
            return AuResult.Failure(Error("Unable to log lock operation because lock id is null"))
        }
        val response = try {
            ApiResponse.create(_api.logLockOperation(lock.id!!, queryMap))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to log lock operation because lock id is null"))
            }
            is ApiErrorResponse -> {
                AuResult.Failure(AugustError.fromApiResponse(response,"Unable to log lock operation"))
            }
            is ApiSuccessResponse -> {
                AuResult.Success(true)
            }
        }

    }



    // Unlike most methods here there is no `try` and no `AuResult`. Whatever the API call throws
    // propagates to the caller, and its response object is returned directly.
    suspend fun beginSecureConnectionAndWait(lockID: String, mRand1: Int, mRand2: Int, intent: String?): BeginSecureConnectionResponse {
        val bodyParams = java.util.HashMap<String, String>(2)
        // Both random values are sent as their decimal string form under the keys `mRand1` and
        // `mRand2`.
        bodyParams["mRand1"] = mRand1.toString()
        bodyParams["mRand2"] = mRand2.toString()
        return _api.beginSecureConnectionAndWait(lockID, intent, bodyParams)
    }

    suspend fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray): FinalizeSecureConnectionResponse {
        // The lock's Bluetooth reply is converted to hex text with `Data.bytesToHex` and posted
        // under `LockResponse` to finish the secure connection.
        val hexLH = Data.bytesToHex(bluetoothResponse)
        val paramsMap: MutableMap<String, String> = mutableMapOf()
        paramsMap["LockResponse"] = hexLH
        return _api.finalizeSecureConnectionAndWait(lockID, paramsMap)
    }

    // Returns the raw retrofit `Response`, so the caller must check its status and body. The time
    // zone id is sent as the `zone` property of a JSON body.
    suspend fun updateTimeZone(lockID: String, timeZoneID: String): Response<TimeZoneOffsets> {
        val body = JsonObject()
        body.addProperty("zone", timeZoneID)
        return _api.updateLockTimeZone(lockID, body)
    }

    // Any argument left at, or equal to, `STRING_VALUE_UNDEFINED` is left out of the query.
    // Exceptions from the API call reach the caller, because this method has no `try`.
    suspend fun getDeviceCapabilities(deviceType: String, deviceID: String = STRING_VALUE_UNDEFINED, serialNumber: String = STRING_VALUE_UNDEFINED, udID: String = STRING_VALUE_UNDEFINED): Response<DeviceCapabilitiesResponse> {
        val paramsMap: MutableMap<String, String> = mutableMapOf()
        // `deviceID` takes precedence: given both a device id and a serial number, only `deviceID`
        // is sent. The serial number is sent only when no device id was supplied.
        when {
            !(deviceID == STRING_VALUE_UNDEFINED) -> {
                paramsMap[DEVICE_ID_KEY] = deviceID
            }
            !(serialNumber == STRING_VALUE_UNDEFINED) -> {
                paramsMap[DEVICE_SERIAL_NUMBER_KEY] = serialNumber
            }
        }

        // The udID is added independently of the branch above, so it can accompany either
        // identifier or appear alone.
        if (udID != STRING_VALUE_UNDEFINED) {
            paramsMap[DEVICE_UDID_KEY] = udID
        }
        return _api.getDeviceCapabilities(deviceType, paramsMap)
    }

    /**
     * A variant of [AugustRESTClient.getDeviceCapabilities] for Unity. Besides the device id
     * and serial number it sends [hostHardwareId], [productId] and [productType], marks the
     * request as top level host, and does not send a udID.
     */
    suspend fun getDeviceCapabilitiesForUnity(
        deviceType: String,
        deviceID: String = STRING_VALUE_UNDEFINED,
        hostHardwareId: String = STRING_VALUE_UNDEFINED,
        serialNumber: String = STRING_VALUE_UNDEFINED,
        productId: String = STRING_VALUE_UNDEFINED,
        productType: String = STRING_VALUE_UNDEFINED): Response<DeviceCapabilitiesResponse> {
        // Unlike `getDeviceCapabilities`, each identifier here is added independently, so a device
        // id and a serial number can both be sent in one request.
        val paramsMap: MutableMap<String, String> = mutableMapOf()
        if (deviceID != STRING_VALUE_UNDEFINED) {
            paramsMap[DEVICE_ID_KEY] = deviceID
        }
        if (serialNumber != STRING_VALUE_UNDEFINED) {
            paramsMap[DEVICE_SERIAL_NUMBER_KEY] = serialNumber
        }
        if (hostHardwareId != STRING_VALUE_UNDEFINED) {
            paramsMap[HHID_KEY] = hostHardwareId
        }
        if (productId != STRING_VALUE_UNDEFINED) {
            paramsMap[PRODUCT_ID_KEY] = productId
        }

        if (productType != STRING_VALUE_UNDEFINED) {
            paramsMap[PRODUCT_TYPE_ID_KEY] = productType
        }
        // `topLevelHost` is set to "true" on every request from this method, whatever the other
        // arguments are.
        paramsMap[TOP_LEVEL_HOST_KEY] = "true"

        return _api.getDeviceCapabilities(deviceType, paramsMap)
    }

    suspend fun factoryReset(lockID: String, resetType: LockResetType): AuResult<FactoryResetResponse> {
        val response = try {
            // Only `LockResetType.SoftReset` selects the soft endpoint. Every other reset type
            // goes to the hard reset endpoint.
            if (resetType == LockResetType.SoftReset) {
                ApiResponse.create(_api.softFactoryReset(lockID))
            } else {
                ApiResponse.create(_api.hardFactoryReset(lockID))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Empty response to reset the lock"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Unable to factory reset the lock"))
            is ApiSuccessResponse -> {
                // The success body must actually be a `FactoryResetResponse`. Any other body,
                // including null, produces a `Failure`.
                if(response.body is FactoryResetResponse) {
                    AuResult.Success(response.body)
                }
                else {
                    AuResult.Failure(AugustError.fromApiResponse(response,"Unable to factory reset the lock"))
                }
            }
        }
    }

    // Reports the offline-key update for the given action. The result is `true` only when the
    // success reply carries a non-null body.
    suspend fun putDidUpdateOfflineKeyAndWait(lockID: String, action: String, key: OfflineKey): AuResult<Boolean> {
        val response = try {
            ApiResponse.create(_api.putDidUpdateOfflineKeyAndWait(lockID, action, key))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Empty response to factory reset the lock"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Unable to factory reset the lock"))
            is ApiSuccessResponse -> {
                if(response.body != null) {
                    AuResult.Success(true)
                }
                else {
                    AuResult.Failure(AugustError.fromApiResponse(response,"Unable to factory reset the lock"))
                }
            }
        }
    }

    // Posts the event payload unchanged. Any successful reply yields `true` without inspecting the
    // body.
    suspend fun postLockEventData(lockID: String, payload: JsonObject): AuResult<Boolean> {
        val response = try {
            ApiResponse.create(_api.postLockEventDataAndWait(lockID, payload))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Empty response to factory reset the lock"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"Unable to factory reset the lock"))
            is ApiSuccessResponse -> AuResult.Success(true)
        }
    }

    // The error branch passes the response's own `error` through `orDefault` with a fallback
    // message instead of building an `AugustError`. An empty reply still goes through
    // `AugustError.fromApiResponse`.
    internal suspend fun exchangeAccessToken(accessTokenParams: AccessTokenParams): AuResult<AccessTokenResponse> {
        val response = try {
            ApiResponse.create(_api.exchangeAccessToken(accessTokenParams))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,"exchange access token response empty"))
            is ApiErrorResponse -> AuResult.Failure(
                response.error.orDefault("Unable to exchange access token")
            )
            is ApiSuccessResponse -> AuResult.Success(response.body)
        }
    }

    // An empty reply becomes a plain `Error`, while an error reply uses `response.error` with
    // `orDefault`. The parameters are sent to the API unchanged.
    internal suspend fun createHouse(createHouseParams: CreateHouseParams): AuResult<CreateHouseResponse> {
        val response = try {
            ApiResponse.create(_api.createHouse(createHouseParams))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(Error("create house response empty"))
            is ApiErrorResponse -> AuResult.Failure(
                    response.error.orDefault("Unable to create house")
            )
            is ApiSuccessResponse -> AuResult.Success(response.body)
        }
    }

    internal suspend fun advertisingLockIdsMatch(serialNumber: String, lockIds: List<String>): AuResult<AdvertisingLockIdsMatchResponse> {
        // The serial number and the candidate lock ids are combined into one request body, and the
        // server's match result is returned as is.
        val body = AdvertisingLockIdsMatchParams(serialNumber, lockIds)
        val response = try {
            ApiResponse.create(_api.advertisingLockIdsMatch(body))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(Error("get advertising lockIds match response empty"))
            is ApiErrorResponse -> AuResult.Failure(
                response.error.orDefault("Unable to advertising lockIds match")
            )
            is ApiSuccessResponse -> AuResult.Success(response.body)
        }
    }

    // Follows the same mapping as `createHouse`: a plain `Error` for an empty reply,
    // `response.error` with a fallback message for an error reply.
    internal suspend fun addLockToHouse(addLockToHouseParams: AddLockToHouseParams): AuResult<LockInfoResponse> {
        val response = try {
            ApiResponse.create(_api.addLockToHouse(addLockToHouseParams))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }
        return when (response) {
            is ApiEmptyResponse -> AuResult.Failure(Error("add lock to house response empty"))
            is ApiErrorResponse -> AuResult.Failure(
                response.error.orDefault("Unable to add lock to house")
            )
            is ApiSuccessResponse -> AuResult.Success(response.body)
        }
    }

    // Expression-bodied form of the common pattern: the `try` is evaluated inline as the `when`
    // subject. The keypad body is converted with `asKeypad`.
    internal suspend fun getKeypad(keypadId: String): AuResult<Keypad> = when (val response = try {
        ApiResponse.create(_api.getKeypadInfo(keypadId))
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        ApiResponse.create(ex)
    }) {
        is ApiEmptyResponse -> AuResult.Failure(
                AugustError.fromApiResponse(response, "Unexpectedly empty response for keypad id '$keypadId'"))
        is ApiErrorResponse ->  AuResult.Failure(
                AugustError.fromApiResponse(response, "Failed to find a keypad for id '$keypadId'"))
        is ApiSuccessResponse -> AuResult.Success(response.body.asKeypad())
    }

    /**
     * Gets the capabilities for the Keypad with the given [keypadId].
     */
    internal suspend fun getKeypadCapabilities(keypadId: String): AuResult<KeypadCapabilities> =
        when (val response = try {
            // Reuses `getDeviceCapabilities` with device type "keypad" and the keypad id as
            // `deviceID`. That method throws instead of returning failures, so its exceptions are
            // caught here. A success without a keypad section becomes an
            // `AugustOperationException` with code -1, "NOT_A_KEYPAD" and the raw body in its
            // message.
            ApiResponse.create(getDeviceCapabilities("keypad", keypadId))
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }) {
            is ApiSuccessResponse -> response.body.keypad?.let { keypadCapabilitiesResponse ->
                AuResult.Success(keypadCapabilitiesResponse.asCapabilities())
            } ?: AuResult.Failure(
                    AugustOperationException(
                            -1,
                            "NOT_A_KEYPAD",
                            "Failed to retrieve any keypad capabilities for id `$keypadId`."
                                    + "  Are you sure you provided a keypad id?\n${response.body}",
                            null))
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Unexpectedly empty response for keypad id '$keypadId'"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Failed to find keypad capabilities for id '$keypadId'"))
        }

    // The chipset-to-version map is passed to the API unchanged, and the update information is
    // returned as the server sent it.
    internal suspend fun getFirmwareUpdates(
        lockID: String,
        chipsetAndVersion: Map<String, String>
    ): AuResult<FirmwareUpdateInfoResponse> =
        when (val response = try {
            ApiResponse.create(_api.getFirmwareUpdateInfo(lockID, chipsetAndVersion))
        } catch (ex: Exception) {
            if(ex is CancellationException) throw ex
            ApiResponse.create(ex)
        }) {
            is ApiSuccessResponse -> AuResult.Success(response.body)
            is ApiEmptyResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Unexpectedly empty response for lock id '$lockID'"))
            is ApiErrorResponse -> AuResult.Failure(AugustError.fromApiResponse(response,
                    "Failed to find a lock for id '$lockID'"))
        }


    // Shared constants: the activities version, the "undefined" sentinels used as default
    // arguments, and the query keys used by the capability methods.
    companion object {
        private val TAG = AugustRESTClient::class.java.simpleName
        /**
         * Sent as the first argument of every house-activities request.
         */
        const val HOUSE_ACTIVITIES_VERSION = "4.0.0"

        /**
         * The capability methods compare their arguments to this string by value. Any argument
         * equal to it is treated as not supplied and left out of the query.
         */
        const val STRING_VALUE_UNDEFINED = "null"
        const val INT_VALUE_UNDEFINED = -1
        /**
         * These key names become query parameter names in `getDeviceCapabilities` and
         * `getDeviceCapabilitiesForUnity`.
         */
        const val DEVICE_ID_KEY = "deviceID"
        const val DEVICE_SERIAL_NUMBER_KEY = "serialNumber"
        const val DEVICE_UDID_KEY = "udID"
        const val HHID_KEY = "hhID"
        const val PRODUCT_ID_KEY = "productID"
        const val PRODUCT_TYPE_ID_KEY = "productTypeID"
        const val DEVICE_TYPE_KEY = "deviceType"
        const val HOST_ID_KEY = "hID"
        const val TOP_LEVEL_HOST_KEY = "topLevelHost"
    }
}
