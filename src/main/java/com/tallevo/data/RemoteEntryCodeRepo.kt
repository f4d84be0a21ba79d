package com.tallevo.data

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.model.EntryCode
import com.tallevo.model.House
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.supporting.entryCode.EntryCodeState
import com.tallevo.model.supporting.entryCode.StateCommand
import com.tallevo.model.supporting.entryCode.StateCommandAction
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteEntryCodeRepo(
    private val client: AugustRESTClient
) {
    private companion object {
        @Deprecated("")
        private val TAG = RemoteEntryCodeRepo::class.java.simpleName
    }

    /**
     * Loads all entry codes for the lock with the given ID.
     */
    suspend fun getEntryCodes(lockId: String): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        Log.d(TAG, "Getting entry codes for lock with ID: $lockId.")
        // Network calls run on the IO dispatcher, so these suspend functions can be called from
        // any dispatcher.
        return withContext(Dispatchers.IO) {
            client.getEntryCodes(lockId)
        }
    }

    /**
     * Creates a new [EntryCode] on the server for a given [Lock].
     */
    suspend fun generateEntryCodeForLock(lockId: String): AuResult<EntryCode> {
        Log.d(TAG, "Generating entry code for lock with ID: $lockId.")
        return withContext(Dispatchers.IO) {
            client.generatePinForLock(lockId)
        }
    }

    /**
     * Creates a new [EntryCode] and [User] pair on the server for a given [Lock].
     */
    suspend fun createUnverifiedUserForEntryCode(user: User, lock: Lock): AuResult<EntryCode> {
        Log.d(TAG, "Creating an unverified user ${user.fullName()} for $lock.")
        return withContext(Dispatchers.IO) {
            client.createUnverifiedUserForEntryCode(user, lock)
        }
    }

    /**
     * Sends a [StateCommand] action to the server for a specific [EntryCode].
     *
     * @param stateCommand - Action to set on the server
     * @param stateCommandAction - Intent or Commit
     */
    private suspend fun setEntryCodeStateForLockToServer(
        lock: Lock,
        entryCode: EntryCode,
        stateCommand: StateCommand,
        stateCommandAction: StateCommandAction
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        Log.d(TAG, "Setting $entryCode to $stateCommand|$stateCommandAction for $lock.")
        return withContext(Dispatchers.IO) {
            client.setEntryCodeStateForLockUser(
                lock = lock,
                entryCode = entryCode,
                stateCommand = stateCommand,
                stateCommandAction = stateCommandAction
            )
        }
    }

    /**
     * Deletes an [EntryCode] from a lock.
     */
    suspend fun deleteEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return setEntryCodeStateForLock(lock, entryCode, StateCommand.DELETE)
    }

    /**
     * Loads an [EntryCode] onto a lock.
     */
    suspend fun loadEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return setEntryCodeStateForLock(lock, entryCode, StateCommand.LOAD)
    }

    /**
     * Updates an [EntryCode] on a lock.
     */
    suspend fun updateEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return setEntryCodeStateForLock(lock, entryCode, StateCommand.UPDATE)
    }

    /**
     * Disables an [EntryCode] on a lock.
     */
    suspend fun disableEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return setEntryCodeStateForLock(lock, entryCode, StateCommand.DISABLE)
    }

    /**
     * Enables an [EntryCode] on a lock.
     */
    suspend fun enableEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return setEntryCodeStateForLock(lock, entryCode, StateCommand.ENABLE)
    }

    /**
     * Sets an [EntryCode] to a given [StateCommand] by sending an intent followed by a commit.
     */
    internal suspend fun setEntryCodeStateForLock(
        lock: Lock,
        entryCode: EntryCode,
        stateCommand: StateCommand,
    ): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        Log.d(TAG, "Sending ${stateCommand.value} intent for entry code: $entryCode.")
        val result = setEntryCodeStateForLockToServer(
            lock = lock,
            entryCode = entryCode,
            stateCommand = stateCommand,
            stateCommandAction = StateCommandAction.INTENT
        )

        // A failed intent is returned as-is and the commit is never sent, so the server only sees
        // a commit after an accepted intent.
        when (result) {
            is AuResult.Failure<*> -> {
                Log.e(TAG, "Failed to send ${stateCommand.value} intent for entry code: $entryCode.")
                return result
            }

            is AuResult.Success -> {
                Log.d(
                    TAG,
                    "Successfully sent load intent for entry code: $entryCode." +
                            " Sending load commit.",
                )
            }
        }

        // The intent's success value is discarded; callers get the commit's result, whether it
        // succeeded or failed.
        val commitResult = setEntryCodeStateForLockToServer(
            lock = lock,
            entryCode = entryCode,
            stateCommand = stateCommand,
            stateCommandAction = StateCommandAction.COMMIT
        )

        when (commitResult) {
            is AuResult.Failure<*> -> Log.e(
                TAG,
                "Failed to send ${stateCommand.value} commit for entry code: $entryCode."
            )

            is AuResult.Success -> Log.d(
                TAG,
                "Successfully sent ${stateCommand.value} commit for entry code: $entryCode."
            )
        }

        return commitResult
    }

    /**
     * Get all locks of a house with the entry codes for a specific user mapped onto that user.
     */
    suspend fun getHouseLocksWithEntryCodesForUser(
        houseID: String,
        userID: String
    ): AuResult<List<Lock>> {
        Log.d(TAG,
            "Getting locks for house ID: $houseID with entry codes for user ID: $userID")
        val locksWithEntryCodes = mutableListOf<Lock>()

        Log.d(TAG, "Getting house for house ID: $houseID from server.")
        // A house failure is returned unchanged, so callers cannot tell it apart from a failure
        // raised further down.
        val house = when (val houseResponse = August.remoteRepo.house(houseID)) {
            is AuResult.Success -> houseResponse.value
            is AuResult.Failure<*> -> return houseResponse
        }

        // Used only in log messages; a missing user does not stop the mapping.
        val user = house.user(userID)

        Log.d(TAG,
            "Successfully retrieved house: $house from server. " +
                "Mapping entry codes to lock user: $user")

        // A house with no locks yields an empty successful list, not a failure.
        house.locks?.forEach { lock ->
            Log.d(TAG,
                "Mapping ${lock.entryCodes?.count() ?: 0} entry codes to $user")
            // Failures while loading a lock's entry codes are not reported; that lock is still
            // added, without a code attached.
            val lockWithEntryCode = mapEntryCodeToLockUser(lock, userID)
            locksWithEntryCodes.add(lockWithEntryCode)
        }

        Log.d(TAG, "Successfully mapped")
        return AuResult.Success(value = locksWithEntryCodes)
    }

    /**
     * Private function for mapping from ids to the entry code for a user in a lock
     *
     * @param lock A lock
     */
    private suspend fun mapEntryCodeToLockUser(lock: Lock, userID: String): Lock {
        // A lock with no ID or no users is returned unmodified, with no network call.
        val lockID = lock.id ?: return lock
        val lockUsers = lock.users ?: return lock

        // Entry codes are fetched once per lock user whose ID matches, so duplicate matching users
        // cause repeated fetches.
        for (lockUser in lockUsers) {
            if (lockUser.id != userID) continue

            Log.d(TAG, "Getting entry codes for $lock to map to $lockUser")
            when (val entryCodesResult = getEntryCodes(lockID)) {
                is AuResult.Failure<*> -> { /* no opt, don't attach an entry code */
                }
                is AuResult.Success -> {
                    val entryCodes = entryCodesResult.value
                    Log.d(TAG, "Successfully retrieved entry codes for $lock")

                    for (key in entryCodes.keys) {
                        val codeArray = entryCodes[key]
                        Log.d(
                            TAG,
                            "Searching through ${codeArray?.count() ?: 0} $key entry codes for " +
                                "$lockUser"
                        )
                        // Every matching code overwrites the previous one, so when a user has
                        // codes in several states the last one iterated wins.
                        codeArray?.forEach {
                            if (it.user?.id != userID) return@forEach
                            Log.d(TAG, "Found $it associated with $lockUser")
                            // Mutates the user object inside the lock; the returned lock is the
                            // same instance that was passed in.
                            lockUser.entryCode = it
                        }
                    }
                }
            }
        }

        return lock
    }

    /**
     * Maps each user of a lock to the entry code assigned to that user in the lock's entry codes.
     *
     * @param lock A lock
     */
    fun mapEntryCodesToLockUsers(lock: Lock): Lock {
        // Works only from codes already on the lock, with no network call; a later code for the
        // same user ID replaces an earlier one.
        val entryCodeMap = hashMapOf<String, EntryCode>()
        lock.entryCodes?.values?.flatten()?.forEach {
            // Codes with no user or user ID cannot be matched and are skipped.
            val userID = it.user?.id ?: return@forEach
            entryCodeMap[userID] = it
        }

        lock.users?.forEach {
            val id = it.id ?: return@forEach
            // Users with no matching code get null, so any previously set entryCode is cleared;
            // users without an ID keep their current value.
            it.entryCode = entryCodeMap[id]
        }

        return lock
    }
}
