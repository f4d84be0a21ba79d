package com.tallevo.data

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.StateCommandAction
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CredentialsRepo internal constructor(private val client: AugustRESTClient) {

    private companion object {
        private val TAG = CredentialsRepo::class.java.simpleName
    }

    /**
     * Get the Entry keypad codes associated with the given lock.
     */
    @Deprecated(
            "This will be removed in a future release.  Please use 'getCredentials(lockId, type)' instead.",
            ReplaceWith(expression = "getCredentials(lockId, type)", imports = ["com.tallevo.model.credentials.Credentials.Type"])
    )
    suspend fun getEntryCodes(lockId: String?): AuResult<Map<Credential.State, List<Credential>>> {
        // Same as getCredentials restricted to Pin credentials.
        return getCredentials(lockId, Credential.Type.Pin)
    }

    /**
     * Get a list of credentials and their associated status.
     *
     * When specifying the type of credentials to obtain you would use
     * `type` which is [Credential.Type].
     */
    suspend fun getCredentials(lockId: String?, type: Credential.Type? = null): AuResult<Map<Credential.State, List<Credential>>> {
        Log.d(TAG, "Getting credentials (lockId=$lockId, type=$type")
        // The blocking network call runs on the IO dispatcher, so callers may invoke this from the
        // main thread.
        return withContext(Dispatchers.IO) {
            return@withContext client.getCredentials(lockId, type)
        }
    }

    /**
     * Generate a credential of the given [type] for the given user on the given lock.
     */
    suspend fun generateCredential(lockId: String, userId: String, type: Credential.Type): AuResult<Credential> {
        Log.d(TAG, "Generating credential for lock with ID: $lockId.")
        return withContext(Dispatchers.IO) {
            client.generateCredentialForLock(lockId, userId, type)
        }
    }

    /**
     * Create an unverified [user] [Credential.Type.Pin]
     */
    suspend fun createUnverifiedUserPinTypeCredential(user: User, lock: Lock): AuResult<Credential> {
        Log.d(TAG, "Creating an unverified user ${user.fullName()} for $lock.")
        return withContext(Dispatchers.IO) {
            client.createUnverifiedUserPinTypeCredential(user, lock)
        }
    }

    /**
     * Attempts to update the remote server of the given [credential]'s [state]/[action] and returns the updated
     * credentials if the operation was successful.
     */
    private suspend fun setCredentialStateForLockToServer(
            lock: Lock,
            credential: Credential,
            state: StateCommand,
            action: StateCommandAction): AuResult<Map<Credential.State, List<Credential>>> {
        Log.d(TAG, "Setting $credential to $state|$action for $lock.")
        return withContext(Dispatchers.IO) {
            client.updateCredentialState(lock, credential, state, action)
        }
    }

    /**
     * Delete the given [credential] from the given [lock].
     */
    suspend fun deleteCredentialStateForLock(lock: Lock, credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return setCredentialStateForLock(lock, credential, StateCommand.DELETE)
    }

    /**
     * Load the given [credential] from the given [lock].
     */
    suspend fun loadCredentialStateForLock(lock: Lock, credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return setCredentialStateForLock(lock, credential, StateCommand.LOAD)
    }

    /**
     * Update the given [credential] from the given [lock].
     */
    suspend fun updateCredentialStateForLock(lock: Lock, credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return setCredentialStateForLock(lock, credential, StateCommand.UPDATE)
    }

    /**
     * Disable the given [credential] from the given [lock].
     */
    suspend fun disableCredentialStateForLock(lock: Lock, credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return setCredentialStateForLock(lock, credential, StateCommand.DISABLE)
    }

    /**
     * Enables the given [credential] from the given [lock].
     */
    suspend fun enableCredentialStateForLock(lock: Lock, credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return setCredentialStateForLock(lock, credential, StateCommand.ENABLE)
    }

    /**
     * Sets the credential state of the given [credential] for the given [lock] with the given [state].
     * This will attempt to load the credential with an intent command and then perform an immediate
     * commit on the credential, returning the updated list of credentials if the operation was successful.
     */
    internal suspend fun setCredentialStateForLock(lock: Lock, credential: Credential, state: StateCommand): AuResult<Map<Credential.State, List<Credential>>> {
        // Every state change is two server calls: an INTENT step, then a COMMIT step with the same
        // state. The commit is only sent if the intent did not fail.
        Log.d(TAG, "Sending ${state.value} intent for credential: $credential.")
        val intentResult = setCredentialStateForLockToServer(lock, credential, state, StateCommandAction.INTENT)
        if (intentResult is AuResult.Failure<*>) {
            Log.e(TAG, "Failed to send ${state.value} intent for credential: $credential.")
            // An intent failure is returned as it is, so the caller cannot tell whether the commit
            // was skipped or failed on its own.
            return intentResult
        } else {
            Log.d(TAG, "Successfully sent load intent for credential: $credential. Sending load commit.")
        }
        val commitResult = setCredentialStateForLockToServer(lock, credential, state, StateCommandAction.COMMIT)
        if (commitResult is AuResult.Failure<*>) {
            Log.e(TAG, "Failed to send ${state.value} commit for credential: $credential.")
        } else {
            Log.d(TAG, "Successfully sent ${state.value} commit for credential: $credential.")
        }
        // The commit result is returned whether it succeeded or failed. A failed commit after a
        // successful intent is only logged here and not undone.
        return commitResult
    }

    /**
     * Loads the credential using an intent command.
     */
    suspend fun loadIntentCredential(lock: Lock, credential: Credential, state: StateCommand): AuResult<Map<Credential.State, List<Credential>>> {
        Log.d(TAG, "Sending ${StateCommand.LOAD} intent for credential: $credential.")
        // Sends only the INTENT step for the given state. The caller must follow it with
        // loadCommitCredential using the same state to complete the change.
        return setCredentialStateForLockToServer(lock, credential, state, StateCommandAction.INTENT)
    }

    /**
     * Loads the credential using a commit command.
     */
    suspend fun loadCommitCredential(lock: Lock, credential: Credential, state: StateCommand): AuResult<Map<Credential.State, List<Credential>>> {
        Log.d(TAG, "Sending ${StateCommand.LOAD} Commit for credential: $credential.")
        // Sends only the COMMIT step. It expects an earlier INTENT for the same lock, credential
        // and state.
        return setCredentialStateForLockToServer(lock, credential, state, StateCommandAction.COMMIT)
    }

    /**
     * Get all house locks associated with the given house ID and specified user ID.
     */
    suspend fun getHouseLocksWithCredentialsForUser(houseID: String, userID: String): AuResult<List<Lock>> {
        Log.d(TAG, "Getting locks for house ID: $houseID with credentials for user ID: $userID")
        val result = ArrayList<Lock>()
        Log.d(TAG, "Getting house for house ID: $houseID from server.")
        // Only a failure to load the house fails the whole call. Credential failures for single
        // locks do not.
        when (val houseResult = August.remoteRepo.house(houseID)) {
            is AuResult.Failure<*> -> return houseResult
            is AuResult.Success -> {
                // Update the locks with credentials and associate them with their respective users.
                val user = houseResult.value.user(userID)
                Log.d(TAG, "Successfully retrieved house: ${houseResult.value} from server. Mapping credentials to lock user: $user")
                // If the house has no locks, the result is an empty successful list.
                houseResult.value.locks?.forEach { lock ->
                    Log.d(TAG, "Mapping ${lock.entryCodes.size} credentials to $user")
                    val updatedLock = mapCredentialsToLockUser(lock, userID)
                    result.add(updatedLock)
                }
            }
        }

        Log.d(TAG, "Successfully mapped")
        return AuResult.Success(result)
    }

    /**
     * Associates the given credentials with the specified [userID] on the given [lock] and returns
     * the modified lock object.  Note that this has a side effect of updating the [Lock.User.entryCode]
     * property with the associated credential.
     */
    private suspend fun mapCredentialsToLockUser(lock: Lock, userID: String): Lock {
        if (lock.id == null) {
            return lock
        }
        // A lock with no id or no users comes back unchanged, and no server call is made.
        val users = lock.users ?: return lock

        // Users are changed in place, so the returned lock is the same object that was passed in.
        // Credentials are fetched once for each user whose id matches.
        users.forEach searchUserEach@{ user ->
            if (user.id == userID) {
                Log.d(TAG, "Getting credentials for $lock to map to $user")
                // No type is given, so the default null type is passed on to the client.
                when (val result = getCredentials(lock.id)) {
                    is AuResult.Success -> {
                        Log.d(TAG, "Successfully retrieved credentials for $lock")
                        for (state in result.value.keys) {
                            val credentials = result.value[state]
                            Log.d(TAG, "Searching through ${credentials?.size ?: 0} ${state} credentials for $user")
                            credentials?.forEach credentialEach@{ credential ->
                                if (credential.userId == userID) {
                                    Log.d(TAG, "Found $credential associated with $user")
                                    // If several credentials match the user, the last one found
                                    // across all states wins.
                                    user.entryCode = credential
                                }
                            }
                        }
                    }
                    is AuResult.Failure<*> -> {
                        // A credential fetch failure is only logged. The user's entryCode keeps
                        // its earlier value, and the lock is still returned.
                        Log.e(TAG, "Failure retrieved credentials for $lock ${result.error}")
                    }
                }

            }
        }
        return lock
    }

    /**
     * Associates the credentials for the given [lock] with the corresponding
     * [Lock.User].
     *
     * One may do this by simply setting [User.entryCode] to the associated
     * credential, however, this function provides a convenience method that searches
     * through the [lock]'s [Credential] and maps them to the associated [Lock.User], assuming
     * that there is an [Credential.userId].
     *
     * @param [lock] The [Lock] to associate with the given [Credential]s, if necessary.
     * @return The modified [lock] with it's [Credential]s associated with its corresponding [Lock.User]s, if necessary, otherwise, the same [lock] will be returned.
     */
    fun mapCredentialsToLockUsers(lock: Lock): Lock {
        // Credentials are keyed by userId. When one user owns several credentials across states,
        // the last one iterated overwrites the others.
        val userIDToCredentialMap = HashMap<String?, Credential>()
        lock.entryCodes.values.forEach { credentials ->
            credentials.forEach { credential ->
                userIDToCredentialMap[credential.userId] = credential
            }
        }
        // Users with a null id are skipped. Any other user with no matching credential gets
        // entryCode set to null, which clears a value set earlier.
        lock.users?.forEach { user ->
            user.id?.let { userId ->
                user.entryCode = userIDToCredentialMap[userId]
            }
        }
        return lock
    }

}
