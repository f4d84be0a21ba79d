/*
 * Declares the suspend data-access contract that a concrete source must provide for users, houses,
 * locks and a house's events.
 */
package com.tallevo.data

import com.tallevo.model.Event
import com.tallevo.model.House
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.network.AuResult

/**
 * Repository object for user, house, lock and activity data.
 */
abstract class DataRepo {
    abstract suspend fun currentUser(): User?
    abstract suspend fun user(id: String): User?
    abstract suspend fun houses(): List<House>
    abstract suspend fun house(id: String): House?
    abstract suspend fun locks(): List<Lock>
    /**
     * Unlike the other single-item lookups, which return null for a missing item, this one wraps
     * its outcome in AuResult.
     */
    abstract suspend fun lock(id: String): AuResult<Lock>
    abstract suspend fun houseActivities(houseID: String) : List<Event>
}
