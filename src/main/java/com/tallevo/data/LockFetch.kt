/*
 * Loads one lock from the server and enriches it in sequence: rules are mapped onto its users
 * first, then credentials for the same id are fetched, stored as its entry codes and mapped onto
 * users. Either network failure is returned as is, and earlier work is dropped.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.network.AuResult

internal suspend fun RemoteDataRepo.fetchLock(id: String): AuResult<Lock> {
    Log.d(RemoteDataRepo.TAG, "Retrieving lock from server with ID: $id")
    return when (val lr = client.getLock(id)) {
        is AuResult.Success -> {
            val l = lr.value
            Log.d(RemoteDataRepo.TAG, "Successfully retrieved $l from server. Mapping rules to lock users.")
            val lockWithRules = PermissionsMutator(client).mapRulesToLockUsers(l)
            Log.d(RemoteDataRepo.TAG, "Successfully mapped rules to lock users for $lockWithRules. Mapping credentials to lock users.")
            val credsRepo = CredentialsRepo(client)
            when (val cr = credsRepo.getCredentials(id)) {
                is AuResult.Success -> {
                    // Set before the mapping call so that it receives the lock with these codes
                    // attached.
                    lockWithRules.entryCodes = cr.value
                    val lockWithCredsAndRules = credsRepo.mapCredentialsToLockUsers(lockWithRules)
                    Log.d(RemoteDataRepo.TAG, "Successfully mapped credentials to lock users.")
                    AuResult.Success(lockWithCredsAndRules)
                }
                is AuResult.Failure<*> -> {
                    // Returns the credentials failure; the fetched lock and its mapped rules are
                    // discarded.
                    cr
                }
            }
        }
        is AuResult.Failure<*> -> {
            Log.e(RemoteDataRepo.TAG, "Failed to retrieve lock from server with ID: $id.")
            lr
        }
    }
}
