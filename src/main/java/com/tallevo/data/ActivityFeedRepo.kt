package com.tallevo.data

import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import com.tallevo.network.model.EventsWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository object for loading house activity feeds.
 */
class ActivityFeedRepo(private val client: AugustRESTClient) {

    /**
     * @param houseID house id
     * @param end is the time to load logs up to.
     */
    suspend fun houseActivities(
        houseID: String,
        end: String
    ): AuResult<EventsWrapper> = withContext(Dispatchers.IO) {
        // Runs the client call on the IO dispatcher so the caller's thread is not blocked; the
        // result is returned unchanged.
        return@withContext client.getHouseActivities(houseID, end)
    }

}
