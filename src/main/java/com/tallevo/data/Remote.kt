/*
 * Declares the remote calls the data layer uses to read users, locks, houses and keypads, update a
 * lock, log lock actions and run a secure-connection exchange. Most calls suspend and wrap their
 * outcome in AuResult.
 */
package com.tallevo.data

import com.tallevo.ble2.LockAction
import com.tallevo.model.House
import com.tallevo.model.Keypad
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.google.gson.JsonObject

/**
 * Remote service for updating locks and users.
 */
interface Remote {
    suspend fun user(id: String): AuResult<User>
    suspend fun currentUser(): AuResult<User>

    suspend fun lock(id: String): AuResult<Lock>
    suspend fun locks(): AuResult<List<Lock>>
    suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock>
    suspend fun capabilities(keypad: Keypad): AuResult<KeypadCapabilities>
    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean>
    suspend fun updateCapabilitiesWithHostLockInfo(lock: Lock): AuResult<LockCapabilitiesResponse>
    /**
     * Unlike its neighbours this returns a plain list, so callers get no AuResult failure to
     * check.
     */
    suspend fun keypadsForLock(lock: Lock): List<Keypad>

    suspend fun houses(): AuResult<List<House>>
    suspend fun house(id: String): AuResult<House>

    /**
     * These two do not suspend, so they block the calling thread, and either may return null.
     */
    @Throws(InterruptedException::class)
    fun beginSecureConnection(lockID: String, mRand1: Int, mRand2: Int, intent: String?): ByteArray?

    @Throws(InterruptedException::class)
    fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray): IntArray?
}
