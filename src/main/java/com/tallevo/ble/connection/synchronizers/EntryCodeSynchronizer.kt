package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteEntryCodeRepo
import com.tallevo.model.EntryCode
import com.tallevo.model.User
import com.tallevo.model.supporting.entryCode.EntryCodeState
import com.tallevo.model.supporting.entryCode.StateCommand
import com.tallevo.network.AuResult
import kotlin.ReplaceWith

class EntryCodeSynchronizer(private val lockConnection: Connection) {

    private val remoteEntryCodeRepo: RemoteEntryCodeRepo = August.remoteEntryCodeRepo

    /**
     * Create an entry code and save the entry code to the server via the user.  If the user is not
     * a verified user, create an un-verified user for the entry code via the lock and server. If
     * the user is verified, generate an entry code for the lock via the server.
     *
     *
     * Once an entry code is created, load to the lock via `load(EntryCode)` method.
     *
     * @param user the user for which entry code is created
     * @return AuResult
     */
    suspend fun create(user: User): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        // The lock id is required on both branches, even though only the verified-user branch
        // passes it on. Without it, nothing is sent to the server or the lock.
        val lockId = lockConnection.lock.id ?: return AuResult.Failure(Error("Lock ID required to create entry code"))
        Log.d(TAG, "Generating entry code for lock")
        // A user without an id takes the unverified path, where the repo returns an entry code
        // that goes straight to load(). A user with an id has its code generated per lock and
        // attached to this user before loading.
        return if (user.id == null) {
            val result = remoteEntryCodeRepo.createUnverifiedUserForEntryCode(user, lockConnection.lock)
            when (result) {
                is AuResult.Success -> {
                    Log.d(TAG, "Successfully created unverified user for entry code")
                    load(result.value)
                }
                is AuResult.Failure<*> -> {
                    Log.e(TAG, "Unable to create unverified user for entry code")
                    result
                }
            }
        } else {
            val result = remoteEntryCodeRepo.generateEntryCodeForLock(lockId)
            when (result) {
                is AuResult.Success -> {
                    Log.d(TAG, "Successfully generated entry code")
                    val entryCode = result.value
                    // The user is set here, before load(), so the lock commands and the server
                    // state update both use this user.
                    entryCode.user = user
                    load(entryCode)
                }
                is AuResult.Failure<*> -> {
                    Log.e(TAG, "Unable to generate entry code")
                    result
                }
            }
        }
    }

    @Deprecated(
        "This will be removed from subsequent releases.  Please use the `load(EntryCode) method instead",
        ReplaceWith("load", "com.tallevo.model.EntryCode")
    )
    /**
     * The lock commands run in a fixed order: set, then the optional schedule, then commit. If the
     * schedule fails, the method returns before commit. The caller then gets the schedule failure,
     * and the code stays uncommitted on the lock.
     */
    private suspend fun loadToLock(entryCode: EntryCode): AuResult<*> {
        Log.d(TAG, "Setting entry code: $entryCode")
        val result = lockConnection.send(Command.SetEntryCode(entryCode))
        when (result) {
            is AuResult.Success -> {
                Log.d(TAG, "Successfully set entry code: " + entryCode + ". Setting entry code schedule.")
                if (entryCode.schedule == null) {
                    Log.d(TAG, "Schedule not set for entry code")
                } else {
                    val scheduleResult = lockConnection.send(Command.SetEntryCodeSchedule(entryCode))
                    when (scheduleResult) {
                        is AuResult.Success -> {
                            Log.d(TAG, "Successfully set entry code schedule: " + entryCode.schedule + ". Committing entry code.")
                        }
                        is AuResult.Failure<*> -> {
                            Log.e(TAG, "Unable to set entry code schedule: " + entryCode.schedule)
                            return scheduleResult
                        }
                    }
                }
                val commitResult = lockConnection.send(Command.CommitEntryCode(entryCode))
                when (commitResult) {
                    is AuResult.Success -> Log.d(TAG, "Successfully committed entry code to lock")
                    is AuResult.Failure<*> -> Log.e(TAG, "Unable to commit entry code: $entryCode")
                }
                // This returns the commit result, not the set result, so success means the whole
                // sequence was accepted.
                return commitResult
            }
            is AuResult.Failure<*> -> {
                Log.e(TAG, "Unable to set entry code: $entryCode")
                return result
            }
        }
    }

    /**
     * Load an entry code to the lock and mark it as loaded on the server.
     *
     * @param entryCode to be loaded to the lock.
     *
     * @return result of the server update; a failure to load the entry code to the lock
     * is returned without updating the server.
     */
    suspend fun load(entryCode: EntryCode): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return updateEntryCodeState(entryCode, StateCommand.LOAD)
    }

    /**
     * Load an updated entry code to the lock and mark it as updated on the server.
     *
     * @param entryCode to update
     * @return result of the server update
     */
    suspend fun update(entryCode: EntryCode): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return updateEntryCodeState(entryCode, StateCommand.UPDATE)
    }

    /**
     * Delete an entry code from the lock and server.
     *
     * @param entryCode to be deleted on the lock and server.
     * @return result of the delete call to server.
     * A failure to delete the entry code from lock will stop the tasks intended to update or remove the entry code from the server leaving the server unchanged.
     */
    suspend fun delete(entryCode: EntryCode): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return updateEntryCodeState(entryCode, StateCommand.DELETE)
    }

    /**
     * Disables the entry code on the lock.
     * @param entryCode to be disabled on the lock.
     * @return result of the disable request
     */
    suspend fun disable(entryCode: EntryCode): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return updateEntryCodeState(entryCode, StateCommand.DISABLE)
    }

    /**
     * Enable entry code on the lock.
     * @param entryCode to be re-enabled on the lock.
     * @return result of the enable request
     */
    suspend fun enable(entryCode: EntryCode): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        return updateEntryCodeState(entryCode, StateCommand.ENABLE)
    }

    private suspend fun updateEntryCodeState(entryCode: EntryCode, stateCommand: StateCommand): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        Log.d(TAG, "Updating Entry Code State [state=$stateCommand, entryCode=$entryCode]")
        // The lock is changed first. The server is told about the new state only when the lock
        // step succeeds, so a lock failure leaves the server unchanged. ENABLE sends no command of
        // its own here. It repeats the full set, schedule and commit sequence with the entry code
        // as given, and DISABLE removes the code from the lock as DELETE does.
        val bleError = when (stateCommand) {
            StateCommand.LOAD, StateCommand.UPDATE, StateCommand.ENABLE -> {
               when (val loadResult = loadToLock(entryCode)) {
                    is AuResult.Success -> {
                        null
                    }
                    is AuResult.Failure<*> -> {
                        Log.e(TAG, "Failed to load entry code to lock")
                        loadResult.error
                    }
                }
            }
            StateCommand.DELETE, StateCommand.DISABLE -> {
                when (val deleteResult = lockConnection.send(Command.DeleteEntryCode(entryCode))) {
                    is AuResult.Success -> {
                        null
                    }
                    is AuResult.Failure<*> -> {
                        Log.e(TAG, "Unable to delete entry code from lock")
                        deleteResult.error
                    }
                }
            }
            else -> {
                // An unsupported command is returned as the error rather than thrown. The caller
                // gets a Failure, and the server is not called.
                IllegalArgumentException("State Command $stateCommand is not a supported option here.")
            }
        }
        if (bleError != null) return AuResult.Failure(bleError)
        Log.d(TAG, "Updating Entry Code State on Server [state=$stateCommand, entryCode=$entryCode]")

        // A server failure after a successful lock change is returned as is. The lock keeps the
        // change.
        val result = remoteEntryCodeRepo.setEntryCodeStateForLock(lockConnection.lock, entryCode, stateCommand)

        when (result) {
            is AuResult.Success -> {
                Log.i(TAG, "Successfully updated the entry code on the server [state=$stateCommand, entryCode=$entryCode]")
            }
            is AuResult.Failure<*> -> {
                Log.i(TAG, "Failed to updated the entry code on the server [state=$stateCommand, entryCode=$entryCode]", result.error)
            }
        }
        return result
    }

    /**
     * Sync with the server. Retrieve all entry codes of the lock from the server and delete each
     * of them from the lock and server. If the deletion succeeded and the entry code was created,
     * loaded, updating or enabling on the server, load it to the lock and mark it loaded on the
     * server again.
     *
     * @return the entry codes retrieved from the server, grouped by state.
     */
    suspend fun sync(): AuResult<Map<EntryCodeState, List<EntryCode>>> {
        val lockId = lockConnection.lock.id ?: return AuResult.Failure(Error("Lock ID required to sync entry codes"))
        return when (val result = remoteEntryCodeRepo.getEntryCodes(lockId)) {
            is AuResult.Success -> {
                val entryCodeList = result.value
                // Each code goes through delete(), which removes it from the lock and records
                // DELETE on the server. Codes in CREATED, LOADED, UPDATING or ENABLING are then
                // written back through load(), which records LOAD on the server again.
                for ((state, codes) in entryCodeList) {
                    for (code in codes) {
                        // Failures for a single code are only logged, and the loop goes on with
                        // the next code.
                        when (val deleteResult = delete(code)) {
                            is AuResult.Success -> {
                                if (state == EntryCodeState.CREATED || state == EntryCodeState.LOADED || state == EntryCodeState.UPDATING || state == EntryCodeState.ENABLING) {
                                    Log.d(TAG, "Loading entry code: $code")
                                    val loadResult = load(code)
                                    when (loadResult) {
                                        is AuResult.Success -> {
                                            Log.d(TAG, "Successfully loaded entry code: $code")
                                        }
                                        is AuResult.Failure<*> -> {
                                            Log.e(TAG, "Unable to load entry code: $code")
                                        }
                                    }
                                }
                            }
                            is AuResult.Failure<*> -> {
                                Log.e(TAG, "Unable to delete entry code: $code")
                            }
                        }
                    }
                }
                // This returns the list fetched before the loop. It does not reflect any per-code
                // delete or reload result, so Success here does not mean every code synced.
                result
            }
            is AuResult.Failure<*> -> {
                Log.e(TAG, "Unable to retrieve entry codes from server")
                result
            }
        }
    }

    private companion object {
        @Deprecated("")
        private val TAG = EntryCodeSynchronizer::class.java.simpleName
    }
}
