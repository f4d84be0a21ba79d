/*
 * Keeps a lock's credentials in step between the server-side credentials repository and the lock
 * reached through the connection. `create` has the server make a credential, or an unverified user
 * with a credential when the user has no ID, and then loads it. `load`, `update`, `delete`,
 * `disable` and `enable` all go through `updateCredentialState`, which sends lock commands first
 * and reports the new state to the server only if they succeed. `sync` fetches the server's
 * credentials grouped by state, pushes or deletes each one on the lock according to that state,
 * and fails if any of them could not be synced.
 */
package com.tallevo.ble.connection.synchronizers

import android.os.Build
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.CredentialsRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.Credential.State
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.network.AuResult
import com.tallevo.util.deepIsEmpty

internal class CredentialsSynchronizer(
    private val mLockConnection: Connection
) {
    companion object {
        private val TAG = CredentialsSynchronizer::class.java.simpleName
    }

    /**
     * Taken from August once, when the synchronizer is built; every server read and write in this
     * class goes through it.
     */
    private val mCredentialsRepo: CredentialsRepo = August.credentialsRepo

    /**
     * Generates a credential for the user on the server (creating an unverified user when the user
     * has no ID) and loads it to the Lock
     */
    suspend fun create(user: User): AuResult<Map<State, List<Credential>>> {
        // The lock ID is checked before any server call, even on the unverified-user path, which
        // does not use it.
        val lockId = mLockConnection.lock.id
            ?: return AuResult.Failure(Error("Lock ID required to create entry code"))

        Log.d(TAG, "Generating entry code for lock")

        val userId = user.id
        if (userId == null) {
            // With no user ID the repo receives the whole user and lock; on success the new
            // credential is loaded, so the caller gets load's result.
            return when (val read = mCredentialsRepo.createUnverifiedUserPinTypeCredential(user, mLockConnection.lock)) {
                is AuResult.Success -> {
                    Log.d(TAG, "Successfully created unverified user for credential")
                    load(read.value)
                }
                else -> {
                    Log.e(TAG, "Unable to create unverified user for credential")
                    // Any non-Success result is passed back to the caller unchanged as a Failure.
                    read as AuResult.Failure<*>
                }
            }
        }

        // Users that have an ID get a Pin-type credential. A successful server result is then
        // loaded to the lock, which also updates its server state.
        return when (val read = mCredentialsRepo.generateCredential(lockId, userId, Credential.Type.Pin)) {
            is AuResult.Success -> {
                Log.d(TAG, "Successfully generated entry code")
                load(read.value)
            }
            else -> {
                Log.e(TAG, "Unable to generate credential")
                read as AuResult.Failure<*>
            }
        }
    }

    /**
     * Loads an Entry Code to the Lock
     */
    private suspend fun pushCredentialToLock(credential: Credential): AuResult<*> {
        // Sends SetCredential, then SetCredentialSchedule if needed, then CommitCredential; a
        // failed step returns at once, so nothing later is sent and the credential is never
        // committed.
        Log.d(TAG, "Setting credential: $credential")

        mLockConnection.send(Command.SetCredential(credential)).also {
            when (it) {
                is AuResult.Success -> Log.d(TAG, "Successfully set credential: $credential. Setting credential schedule.")
                is AuResult.Failure<*> -> {
                    Log.e(TAG, "Unable to set credential: $credential")
                    return it
                }
            }
        }

        // An Unknown schedule type skips the schedule command, so such a credential goes through
        // only SetCredential and CommitCredential.
        when (credential.accessSchedule.type) {
            ScheduleType.Unknown -> Log.d(TAG, "Schedule not set for credential")
            else -> mLockConnection.send(Command.SetCredentialSchedule(credential)).also {
                when (it) {
                    is AuResult.Success -> Log.d(TAG, "Successfully set credential schedule: ${credential.accessSchedule}. Committing credential.")
                    is AuResult.Failure<*> -> {
                        Log.e(TAG, "Unable to set entry code schedule: ${credential.accessSchedule}")
                        return it
                    }
                }
            }
        }

        // The commit result is the method's result, so success here means all earlier steps
        // succeeded too.
        return mLockConnection.send(Command.CommitCredential(credential)).also {
            when (it) {
                is AuResult.Success -> Log.d(TAG, "Successfully committed entry code to lock")
                is AuResult.Failure<*> -> Log.e(TAG, "Unable to commit credential: $credential")
            }
        }
    }

    /**
     * LOAD, UPDATE and ENABLE push the full credential to the lock. DELETE and DISABLE remove it
     * from the lock.
     */
    suspend fun load(credential: Credential) = updateCredentialState(credential, StateCommand.LOAD)

    suspend fun update(credential: Credential): AuResult<Map<State, List<Credential>>> =
        updateCredentialState(credential, StateCommand.UPDATE)

    suspend fun delete(credential: Credential): AuResult<Map<State, List<Credential>>> =
        updateCredentialState(credential, StateCommand.DELETE)

    suspend fun disable(credential: Credential): AuResult<Map<State, List<Credential>>> =
        updateCredentialState(credential, StateCommand.DISABLE)

    suspend fun enable(entryCode: Credential): AuResult<Map<State, List<Credential>>> =
        updateCredentialState(entryCode, StateCommand.ENABLE)

    private suspend fun updateCredentialState(
        credential: Credential,
        stateCommand: StateCommand
    ): AuResult<Map<State, List<Credential>>> {
        Log.d(TAG, "Updating Credential State [state=$stateCommand, credential=$credential]")
        // syncResult holds the error from the lock step, or null on success; an unsupported
        // command yields an IllegalArgumentException that is handled the same way as a lock
        // failure, so the server is not told.
        val syncResult = when (stateCommand) {
            StateCommand.LOAD,
            StateCommand.UPDATE,
            StateCommand.ENABLE -> {
                when (val result = pushCredentialToLock(credential)) {
                    is AuResult.Success -> null
                    is AuResult.Failure<*> -> {
                        Log.e(TAG, "Failed to load credential to lock")
                        result.error
                    }
                }
            }
            StateCommand.DELETE,
            StateCommand.DISABLE -> {
                // DELETE and DISABLE send the same lock command; the difference is carried only by
                // the stateCommand passed to the server afterwards.
                when (val result = mLockConnection.send(Command.DeleteCredential(credential))) {
                    is AuResult.Success -> null
                    is AuResult.Failure<*> -> {
                        Log.e(TAG, "Unable to delete credential from lock")
                        result.error
                    }
                }
            }
            else                 -> IllegalArgumentException("State Command $stateCommand is not a supported option here.")
        }

        // A lock error becomes the Failure returned; only a null syncResult lets the server update
        // run, with the log call serving just as the receiver for run.
        return syncResult?.let { AuResult.Failure(it) }
            ?: Log.d(TAG, "Updating Credential State on Server [state=$stateCommand, credential=$credential]").run {
                // The server's reply, a map of state to credentials, is what callers of load,
                // update, delete, disable and enable get back.
                mCredentialsRepo.setCredentialStateForLock(mLockConnection.lock, credential, stateCommand).also {
                    if (it is AuResult.Success)
                        Log.i(TAG, "Successfully updated the credential on the server [state=$stateCommand, credential=$credential]")
                    else if (it is AuResult.Failure<*>)
                        Log.i(TAG, "Failed to updated the credential on the server [state=$stateCommand, credential=$credential]", it.error)
                }
            }
    }

    /**
     * Sync credentials from the server with the lock
     */
    suspend fun sync(): AuResult<Map<State, List<Credential>>> {
        // A lock without an ID fails with CREDENTIAL_SYNC_LOCK_ID_UNKNOWN before anything is
        // fetched or sent.
        val lockId = mLockConnection.lock.id ?: return AuResult.Failure(
            AugustInternalOperationException(
                AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_LOCK_ID_UNKNOWN,
                "Lock ID required to sync credentials"
            ).also { Log.e(TAG, "Lock ID required to sync credentials") }
        )

        // If the fetch fails, the server error is kept as the cause of the returned exception and
        // no lock commands are sent.
        val credentialsResult = when (val result = mCredentialsRepo.getCredentials(lockId)) {
            is AuResult.Success  -> result.value
            is AuResult.Failure<*> -> {
                val message = "Unable to retrieve credentials from server for lock $lockId"
                Log.e(TAG, message, result.error)
                return AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED,
                        message,
                        result.error
                    )
                )
            }
        }

        // `updated` holds credentials that were handled, keyed by their resulting state;
        // `notSynced` holds failures, keyed by their original state.
        val (updated, notSynced) = syncCredentialsInternal(credentialsResult)

        // Logging only; both SDK branches log the same lines, and empty not-synced lists are left
        // out.
        if(Log.getEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                updated.forEach { Log.i(TAG, "Updated: ${it.key}=${it.value}") }
            } else {
                for (entry in updated.entries) {
                    Log.i(TAG, "Updated: ${entry.key}=${entry.value}")
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notSynced.filter { it.value.isNotEmpty() }.forEach { Log.e(TAG, "Not Synced: ${it.key}=${it.value}") }
            } else {
                for (entry in notSynced.entries) {
                    if(entry.value.isNotEmpty()) { Log.e(TAG, "Not Synced: ${entry.key}=${entry.value}") }
                }
            }
        }

        // notSynced holds a key for every State even when nothing failed, so the check has to look
        // at the lists rather than at whether the map itself is empty.
        return if(notSynced.deepIsEmpty()) {
            Log.i(TAG, "Credentials Sync Successful")
            AuResult.Success(updated)
        } else {
            Log.e(TAG, "Failed to sync credentials")
            // The failure carries no list of failed credentials, and the `updated` map is dropped.
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_FAILED,
                    "Failed to sync credentials"
                )
            )
        }
    }

    private suspend fun syncCredentialsInternal(
        // Credentials from server
        credentialsResult: Map<State, List<Credential>>,
    ): Pair<Map<State, List<Credential>>, Map<State, List<Credential>>> {
        // Result values
        val syncedCredentials = mutableMapOf<State, MutableList<Credential>>()
            .apply { State.values().forEach { put(it, mutableListOf()) } }

        // Both maps are seeded with an empty list for every State, so the `!!` lookups below
        // cannot find a missing key.
        val notSynced = mutableMapOf<State, MutableList<Credential>>()
            .apply { State.values().forEach { put(it, mutableListOf()) } }

        // Process the credentials for the operation to perform.
        credentialsResult.forEach { (state, credentialList) ->
            when (state) {
                // In the following cases, the credential is attempted to be pushed to the lock
                State.CREATED, State.UPDATING, State.ENABLING -> {
                    // CREATED, UPDATING and ENABLING all go through load, not update or enable. A
                    // success is filed under LOADED whatever its source state; a failure stays
                    // under that state. For example, a CREATED credential that loads ends up in
                    // LOADED, and one that fails ends up in notSynced[CREATED].
                    for(credential in credentialList) {
                        Log.d(TAG, "Loading credential: $credential")
                        // Credentials are handled one at a time; each load sends the lock commands
                        // and then, on success, the server state update.
                        val result = load(credential)
                        if (result is AuResult.Success) {
                            Log.v(TAG, "Loaded: state=$state, credential=$credential")
                            syncedCredentials[State.LOADED]!!.add(credential)
                        } else if (result is AuResult.Failure<*>) {
                            Log.e(TAG, "Load Failed: state=$state, credential=$credential", result.error)
                            notSynced[state]!!.add(credential)
                        }
                    }
                }
                // In the following cases, the credential is attempted to be deleted from the lock
                State.DELETING -> {
                    // A successful delete is filed under DELETING rather than moved to another
                    // state.
                    for(credential in credentialList) {
                        Log.d(TAG, "Deleting credential: $credential")
                        val result = delete(credential)
                        if (result is AuResult.Success) {
                            Log.v(TAG, "Deleted: state=$state, credential=$credential")
                            syncedCredentials[state]!!.add(credential)
                        } else if (result is AuResult.Failure<*>) {
                            Log.e(TAG, "Delete Failed: state=$state, credential=$credential", result.error)
                            notSynced[state]!!.add(credential)
                        }
                    }
                }
                // In the following cases, nothing is done with the credential
                else -> {
                    // Credentials in any other state are counted as synced without contacting the
                    // lock or the server.
                    for(credential in credentialList) {
                        Log.v(TAG, "Skipped: state=$state, credential=$credential")
                        syncedCredentials[state]!!.add(credential)
                    }
                }
            }
        }

        // The first map holds synced credentials and the second holds failures; sync only reports
        // success if every list in the second is empty.
        return Pair(syncedCredentials, notSynced)
    }
}
