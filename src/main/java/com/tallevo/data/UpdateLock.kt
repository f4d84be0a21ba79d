/*
 * Sends an update for one lock to the server, then enriches the returned lock by mapping rules and
 * then credentials onto its users before wrapping it in a success. A failed update is logged and
 * returned unchanged.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.google.gson.JsonObject

suspend fun RemoteDataRepo.updateLock(id: String, body: JsonObject): AuResult<Lock> {
    Log.d(RemoteDataRepo.TAG, "Updating lock on server with ID: $id and body: $body.")
    return when (val lr = client.updateLock(id, body)) {
        is AuResult.Success -> {
            val l = lr.value
            Log.d(RemoteDataRepo.TAG, "Successfully retrieved $l from server. Mapping rules to lock users.")
            val lockWithRules = PermissionsMutator(client).mapRulesToLockUsers(l)
            Log.d(RemoteDataRepo.TAG, "Successfully mapped rules to lock users for $lockWithRules. Mapping entry codes to lock users.")
            val credsRepo = CredentialsRepo(client)
            // Unlike fetchLock, no entry codes are fetched or set before this mapping; it runs on
            // the lock as the server returned it.
            val lockWithCredsAndRules = credsRepo.mapCredentialsToLockUsers(lockWithRules)
            Log.d(RemoteDataRepo.TAG, "Successfully mapped entry codes to lock users.")
            AuResult.Success(lockWithCredsAndRules)
        }
        is AuResult.Failure<*> -> {
            Log.e(RemoteDataRepo.TAG, "Failed to update lock on server with ID: $id and body: $body.")
            lr
        }
    }
}
