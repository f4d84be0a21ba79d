/*
 * Runs each house-management REST call on a worker dispatcher, so callers can suspend from any
 * coroutine context. Each method hands back the client's AuResult unchanged. The dispatcher
 * defaults to Dispatchers.IO, and the primary constructor lets a caller pass another one.
 */
package com.tallevo.data

import com.tallevo.model.CreateHouseResponse
import com.tallevo.model.data.RemoveUserResponse
import com.tallevo.model.manageduser.ManagedUserDevices
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import com.tallevo.network.model.AdditionalIconTypes
import com.tallevo.network.model.CreateHouseParams
import com.tallevo.network.model.HouseGuestList

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository object for managing house information.
 */
class HouseRepo(
    private val mApiClient: AugustRESTClient,
    private val mWorkerDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Names only the client, so the dispatcher falls back to the Dispatchers.IO default.
     */
    constructor(apiClient: AugustRESTClient) : this(mApiClient = apiClient)

    /**
     * additionalIconTypes defaults to null and is passed to the client as is. Whatever AuResult
     * the client returns, success or failure, comes back unchanged.
     */
    suspend fun guestList(houseId: String, additionalIconTypes: Array<AdditionalIconTypes>? = null): AuResult<HouseGuestList> {
        return withContext(mWorkerDispatcher) {
            mApiClient.getHouseGuestList(houseId, additionalIconTypes)
        }
    }

    @Suppress("unused")
    suspend fun managedUserDevices(houseId: String, userId: String): AuResult<ManagedUserDevices> {
        return withContext(mWorkerDispatcher) {
            mApiClient.getManagedUserDevices(houseId, userId)
        }
    }

    @Suppress("unused")
    suspend fun managedInvitedUserDevices(houseId: String, invitedUserIds: List<String>): AuResult<ManagedUserDevices> {
        // All of invitedUserIds goes to the client in one call, and an empty list is not checked
        // here.
        return withContext(mWorkerDispatcher) {
            mApiClient.getInvitedUserDevices(houseId, invitedUserIds)
        }
    }

    @Suppress("unused")
    suspend fun removeUserFromHouse(userId: String, houseId: String): AuResult<RemoveUserResponse> {
        return withContext(mWorkerDispatcher) {
            mApiClient.removeUserFromHouse(userId, houseId)
        }
    }

    @Suppress("unused")
    suspend fun createHouse(houseName: String): AuResult<CreateHouseResponse> {
        return withContext(mWorkerDispatcher) {
            // The bare name is wrapped in CreateHouseParams without validation, so an empty name
            // still reaches the client.
            mApiClient.createHouse(CreateHouseParams(houseName))
        }
    }
}
