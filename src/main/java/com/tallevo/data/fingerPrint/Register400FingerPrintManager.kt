/*
 * Drives fingerprint enrollment and removal on a lock by alternating calls to the credentials
 * repository with commands sent over the lock connection. Each step method takes a credential and
 * does one repository call or one lock command. On success it wraps the resulting credential in a
 * FingerPrintRegistrationState and hands it to registerFingerPrintStepsHandler or
 * deleteFingerPrintCredentialsHandler, returning whatever that handler returns; on failure it
 * returns an AuResult.Failure built by errorHandler, handleKeycodeCommitErrors, handleExceptions
 * or inline. Both handlers need a non-null lock id and run their step lambda on the injected
 * dispatcher. Lock, user id, connection and dispatcher are fixed at construction and shared by
 * every step, and repository results are filtered to credentials of this lock, this user and type
 * Fingerprint.
 */
package com.tallevo.data.fingerPrint

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.CredentialsRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustInternalOperationException.InternalOperationErrorCode
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.network.AuResult
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [Register400FingerPrintManager] registers and deletes fingerprint credentials for 400 Biometric locks.
 * All lock commands are sent through the single [LockConnection].
 */
class Register400FingerPrintManager(
    private val mLock: Lock,
    private val mCredentialsRepo: CredentialsRepo,
    private val mUserID: String,
    private val mLockConnection: LockConnection,
    private val mCoroutineDispatcher: CoroutineDispatcher
) : FingerPrintCredentialsCreator {

    var credential: Credential? = null

    companion object {
        private const val TAG = "Register400FingerprintManager"
        /**
         * Upper bound used by checkForMaxFingerprintsCreated, which reports true only when the
         * LOADED fingerprint list has exactly this many entries.
         */
        private const val MAX_PERMISSIBLE_FINGERPRINTS = 20
        /**
         * Value of the payload's error field that executeKeycodeCommit treats as success; any
         * other value goes to handleKeycodeCommitErrors.
         */
        private const val COMM_SUCCESS = "COMM_SUCCESS"
        /**
         * Key looked up inside the payload object of the commit response; when the key is absent
         * the commit is treated as successful.
         */
        private const val ERROR_IDENTIFIER = "error"
        /**
         * Top-level key of the commit response; a response without it makes executeKeycodeCommit
         * fail with SETTING_VALUE_IS_NULL.
         */
        private const val PAYLOAD_IDENTIFIER = "payload"

    }

    /**
     * Progress markers passed from step methods to the two handlers. Apart from
     * InitFingerPrintRegistration, each carries the credential that the step which just succeeded
     * produced or used, so the next step works on that copy rather than on the one the flow
     * started with.
     */
    sealed class FingerPrintRegistrationState {
        object InitFingerPrintRegistration : FingerPrintRegistrationState()
        data class GenerateCredentialSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Carries the first matching CREATED credential from the load-intent response, not the
         * generated credential that was passed in.
         */
        data class CredentialLoadIntentSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Built by executeKeycodeSetCommand once the lock accepts the set command; it carries the
         * input credential unchanged.
         */
        data class CmdKeycodeSetSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Built by executeKeycodeSetSchedule once the lock accepts the schedule command.
         */
        data class CmdKeycodeSetScheduleSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Carries the first matching credential found under LOADED in the load-commit response.
         */
        data class CredentialLoadCommitSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Carries the first matching DELETING credential from the delete-intent response.
         */
        data class DeleteLoadIntentSuccess(val credential: Credential) :
            FingerPrintRegistrationState()


        /**
         * Built when the commit response reports COMM_SUCCESS or carries no error field at all.
         */
        data class CmdKeycodeCommitSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Carries the credential that was passed to deleteCommitForFingerPrint, not one read from
         * the response.
         */
        data class DeleteLoadCommitSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Built by both executeKeycodeClear and executeKeycodeClearBeforeRegistration; which flow
         * continues depends on the handler it is sent to, deletion in the first case and
         * registration in the second.
         */
        data class CmdKeycodeClearSuccess(val credential: Credential) :
            FingerPrintRegistrationState()

        /**
         * Built by getCredentialsForLock from the LOADED credential chosen for deletion.
         */
        data class GetLoadedIntentForDeletionSuccess(val credential: Credential) :
            FingerPrintRegistrationState()
    }


    /**
     * Returns a Failure without touching the dispatcher when the lock id is null. Otherwise it
     * runs RegisterFingerPrintStepsHandlerLambda with the state, this manager and the lock id on
     * mCoroutineDispatcher, and returns that result unchanged. Step methods call this with their
     * success state and return its value, so the result of a whole chain comes back through every
     * earlier step.
     */
    suspend fun registerFingerPrintStepsHandler(state: FingerPrintRegistrationState): AuResult<Credential> {
        return mLock.id?.let { lockID ->
            withContext(mCoroutineDispatcher) {
                RegisterFingerPrintStepsHandlerLambda(
                    state,
                    this@Register400FingerPrintManager,
                    lockID
                ).invoke()
            }
        } ?: AuResult.Failure(
            IllegalStateException("Invalid State for Registration FingerPrint Lock Id is null for 400 Biometric")
        )
    }

    /**
     * Generates a Fingerprint credential through [CredentialsRepo.generateCredential].
     * If the request is successful, it passes the credential on by calling registerFingerPrintStepsHandler
     *
     * @param lockID - Represents LockID for which the credential is generated.
     */
    override suspend fun generateCredentialForLock(lockID: String): AuResult<Credential> {
        Log.d(TAG, "GenerateCredentialForLock API Started")
        // Asks the repository for a new Fingerprint credential for mUserID. The lockID argument
        // goes to the repository, while the failure message below uses mLock.id.
        val result = mCredentialsRepo.generateCredential(
            lockID,
            mUserID,
            Credential.Type.Fingerprint
        )
        return when (result) {
            is AuResult.Success -> {
                Log.d(TAG, "GenerateCredentialForLock API Success with result ${result.value}")
                // The pin is cleared on the returned credential object itself, so the credential
                // carried in GenerateCredentialSuccess, and anything later steps send on from it,
                // has a null pin.
                result.value.apply {
                    pin = null
                }
                val state = FingerPrintRegistrationState.GenerateCredentialSuccess(result.value)
                registerFingerPrintStepsHandler(state)
            }
            is AuResult.Failure<*> -> {
                Log.e(TAG, "GenerateCredentialForLock API Failed with result ${result.error}")
                // Repository failures are wrapped here directly with
                // GENERATE_CREDENTIALS_API_FAILED, with the original error attached, without going
                // through errorHandler.
                AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode.GENERATE_CREDENTIALS_API_FAILED,
                        msg = result.error.toString() + "for Lock ${mLock.id}",
                        result.error
                    )
                )
            }
        }
    }


    /**
     * Calls the Load Intent api for the credential with state LOAD and passes the created
     * fingerprint credential on to [registerFingerPrintStepsHandler].
     */
    override suspend fun loadIntentForFingerPrint(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "LoadIntentForFingerPrintStarted")
        // Registers a LOAD intent for the credential; the response is a map from credential state
        // to lists of credentials.
        val result = mCredentialsRepo.loadIntentCredential(mLock, credential, StateCommand.LOAD)
        return when (result) {
            is AuResult.Success -> {
                Log.d(TAG, "LoadIntentForFingerPrint Success with result ${result.value}")
                // Only CREATED entries for this lock, this user and the Fingerprint type count. If
                // the CREATED key is missing the list is null, and the check below treats null and
                // empty alike.
                val credentialList =
                    result.value[Credential.State.CREATED]?.filter { fingerPrintCredential ->
                        fingerPrintCredential.lockId == mLock.id &&
                                fingerPrintCredential.userId == mUserID && fingerPrintCredential.type == Credential.Type.Fingerprint
                    }
                if (credentialList?.isNotEmpty() == true) {
                    // When several entries match, the first one in the response order is used.
                    val loadedFingerPrintCredential = credentialList.first()
                    val state =
                        FingerPrintRegistrationState.CredentialLoadIntentSuccess(
                            loadedFingerPrintCredential
                        )
                    registerFingerPrintStepsHandler(state)
                } else {
                    Log.e(
                        TAG,
                        "LoadIntentForFingerPrint Success with Empty Credentials Hence Failed for result ${result.value}"
                    )
                    // A successful call with no matching CREATED credential still ends the flow,
                    // with SETTING_VALUE_IS_NULL.
                    AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "Credential Creation failed because Credential from response is null for lock ${mLock.id}"
                        )
                    )
                }
            }
            is AuResult.Failure<*> -> {
                Log.e(TAG, "LoadIntentForFingerPrint Failed with result ${result.error}")
                // errorHandler wraps this code with the original error attached and the lock id in
                // the message.
                errorHandler(
                    result.error,
                    InternalOperationErrorCode.CREDENTIAL_LOAD_INTENT_API_FAILED
                )
            }
        }
    }


    /**
     * [executeKeycodeSetCommand] takes loaded credential object and then sends the Keycode set command
     * for this credential to the lock.
     */
    internal suspend fun executeKeycodeSetCommand(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Keycode Set Command Started")
        return try {
            // The connection is checked before the command is built. When it is closed,
            // errorHandler returns a BLUETOOTH_STATE_CLOSED failure with a fixed message, and the
            // Throwable passed in is only logged.
            if (!mLockConnection.isConnected) {
                Log.e(
                    TAG,
                    "Execute Keycode Set Bluetooth Connection Failed for Lock ${mLock.id}"
                )
                return errorHandler(
                    Throwable("Bluetooth Connection is closed for Lock ${mLock.id}"),
                    InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED
                )
            }
            val keycodeSetCommand = Command.SetCredential(credential)
            // Only success or failure matters here; the returned value is logged and not
            // inspected, unlike in executeKeycodeCommit.
            val result = mLockConnection.executeRegister400BioFingerprintCommands(keycodeSetCommand)
            when (result) {
                is AuResult.Success -> {
                    Log.d(TAG, "Execute Keycode Set Command Success with result as ${result.value}")
                    // The input credential is passed on unchanged, since the lock command returns
                    // no credential.
                    val keycodeSetSuccess = FingerPrintRegistrationState.CmdKeycodeSetSuccess(credential)
                    registerFingerPrintStepsHandler(keycodeSetSuccess)
                }
                is AuResult.Failure<*> -> {
                    Log.e(
                        TAG,
                        "Execute Keycode Set Command Failed with result as ${result.error.localizedMessage}"
                    )
                    // For CMD_KEYCODE_SET_FAILED, errorHandler returns the connection's own error
                    // without wrapping it.
                    errorHandler(result.error, InternalOperationErrorCode.CMD_KEYCODE_SET_FAILED)
                }
            }
        } catch (e: Exception) {
            // Exceptions from the check or the command become failures here instead of
            // propagating: a BluetoothException becomes BLUETOOTH_STATE_CLOSED and anything else
            // LOCK_UNKNOWN_ERROR. Because the registerFingerPrintStepsHandler call sits inside the
            // try, exceptions from later steps run through it are caught here too.
            handleExceptions(e)
        }
    }

    /**
     * [executeKeycodeSetSchedule] takes loaded credential object and then sends the Keycode schedule
     * command for this credential to the lock.
     */
    internal suspend fun executeKeycodeSetSchedule(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Keycode Access Command Started")
        return try {
            // Same connection check as executeKeycodeSetCommand; the schedule command is sent only
            // while the connection reports connected.
            if (!mLockConnection.isConnected) {
                Log.e(
                    TAG,
                    "Execute Keycode Access Bluetooth Connection Failed for Lock ${mLock.id}"
                )
                return errorHandler(
                    Throwable("Bluetooth Connection is closed for Lock ${mLock.id}"),
                    InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED
                )
            }
            // The schedule command is built from the credential passed in, with no change to it.
            val scheduleAccessCommand = Command.SetCredentialSchedule(credential)
            when (val result =
                mLockConnection.executeRegister400BioFingerprintCommands(scheduleAccessCommand)) {
                is AuResult.Success -> {
                    Log.d(
                        TAG,
                        "Execute Keycode Access Command Success with result as ${result.value}"
                    )
                    val keycodeScheduleSuccess =
                        FingerPrintRegistrationState.CmdKeycodeSetScheduleSuccess(credential)
                    registerFingerPrintStepsHandler(keycodeScheduleSuccess)
                }
                is AuResult.Failure<*> -> {
                    Log.e(
                        TAG,
                        "Execute Keycode Access Command Failed with result as ${result.error.localizedMessage}"
                    )
                    // Returned unwrapped by errorHandler, like the set and commit command
                    // failures.
                    errorHandler(result.error, InternalOperationErrorCode.CMD_KEYCODE_SCHEDULE_FAILED)
                }
            }
        } catch (e: Exception) {
            // Same exception mapping as the other command steps, and it covers later steps run
            // from this call as well.
            handleExceptions(e)
        }
    }

    /**
     * [executeKeycodeCommit] takes loaded credential object and then sends the Keycode commit command
     * to the lock, checking the lock's response for error codes.
     */
    internal suspend fun executeKeycodeCommit(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Keycode Commit Command Started")
        return try {
            if (!mLockConnection.isConnected) {
                Log.e(
                    TAG,
                    "Execute Keycode Commit Bluetooth Connection Failed for Lock ${mLock.id}"
                )
                return errorHandler(
                    Throwable("Bluetooth Connection is closed for Lock ${mLock.id}"),
                    InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED
                )
            }

            val commitCommand = Command.CommitCredential(credential)

            val result =
                mLockConnection.executeRegister400BioFingerprintCommands(commitCommand)

            when (result) {
                is AuResult.Success -> {
                    Log.d(TAG, "Execute Keycode COmmit done at ${System.currentTimeMillis()}")
                    Log.d(
                        TAG,
                        "Execute Keycode Commit Command Success with result as ${result.value}"
                    )
                    // check the response payload for an error code from the lock
                    val commandResult = result.value as JsonObject

                    // The success value is cast to a Gson JsonObject on the line above. If it is
                    // another type the cast throws, and the catch below returns
                    // LOCK_UNKNOWN_ERROR.
                    if (commandResult.has(PAYLOAD_IDENTIFIER)) {
                        // If payload is not a JSON object, asJsonObject throws and the same catch
                        // applies.
                        val payloadJsonObject = commandResult.get(PAYLOAD_IDENTIFIER).asJsonObject

                        // There are three outcomes. If error equals COMM_SUCCESS or is absent, the
                        // commit advances; any other error string fails through
                        // handleKeycodeCommitErrors. For example, a payload whose error is
                        // KEYCODE_NOSPACE returns CMD_KEYCODE_COMMIT_FAILED_NO_SPACE.
                        if (payloadJsonObject.has(ERROR_IDENTIFIER)) {
                            when (val errorString =
                                payloadJsonObject.get(ERROR_IDENTIFIER).asString) {
                                COMM_SUCCESS -> {
                                    val keycodeCommitSuccess =
                                        FingerPrintRegistrationState.CmdKeycodeCommitSuccess(
                                            credential
                                        )
                                    registerFingerPrintStepsHandler(keycodeCommitSuccess)
                                }
                                else -> {
                                    handleKeycodeCommitErrors(errorString)
                                }
                            }
                        } else {
                            // A payload without an error key counts as a successful commit and
                            // advances with the input credential.
                            val keycodeCommitSuccess =
                                FingerPrintRegistrationState.CmdKeycodeCommitSuccess(
                                    credential
                                )
                            registerFingerPrintStepsHandler(keycodeCommitSuccess)
                        }
                    } else {
                        // A response without a payload key fails with SETTING_VALUE_IS_NULL and
                        // does not advance the flow.
                        AuResult.Failure(
                            AugustInternalOperationException(
                                InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                "Error: commandResult does not contain Header"
                            )
                        )
                    }
                }

                is AuResult.Failure<*> -> {
                    Log.e(
                        TAG,
                        "Execute Keycode Commit Command Failed with result as ${result.error}"
                    )
                    // A transport failure of the commit command is returned with the original
                    // error unwrapped.
                    errorHandler(result.error, InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED)
                }
            }
        } catch (e: Exception) {
            handleExceptions(e)
        }
    }


    /**
     * [loadCommitForFingerPrint] takes loaded credential object and then calls the Load Commit api
     * with state LOAD.
     * The fingerprint credential is then read from [Credential.State.LOADED] and
     * [registerFingerPrintStepsHandler] is called for next step which is CredentialLoadCommitSuccess
     */
    override suspend fun loadCommitForFingerPrint(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute loadCommitForFingerPrint Api call Started")
        // Commits the LOAD state for the given credential; the response is then read from its
        // LOADED entries.
        val result = mCredentialsRepo.loadCommitCredential(
            mLock, credential, StateCommand.LOAD
        )
        return when (result) {
            is AuResult.Success -> {
                Log.d(TAG, "Execute loadCommitForFingerPrint Api call Success due to ${result.value}")
                // Matching mirrors loadIntentForFingerPrint but reads LOADED instead of CREATED; a
                // missing LOADED key gives null and is treated as empty.
                val credentialList =
                    result.value[Credential.State.LOADED]?.filter {
                        it.lockId == mLock.id && it.type == Credential.Type.Fingerprint &&
                                it.userId == mUserID
                    }
                if ((credentialList?.isNotEmpty()) == true) {
                    // This local shadows the parameter, so the state carries the first matching
                    // LOADED credential from the response, not the one passed in.
                    val credential = credentialList.first()
                    val commitSuccess =
                        FingerPrintRegistrationState.CredentialLoadCommitSuccess(credential)
                    registerFingerPrintStepsHandler(commitSuccess)
                } else {
                    Log.e(
                        TAG,
                        "Execute loadCommitForFingerPrint Api call Failed due to empty credentialList ${result.value}"
                    )
                    // An empty or missing LOADED list fails with SETTING_VALUE_IS_NULL even though
                    // the API call succeeded.
                    AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "Credential Creation failed because Credential from response is null for lock $mLock"
                        )
                    )
                }
            }
            is AuResult.Failure<*> -> {
                Log.d(
                    TAG,
                    "Execute loadCommitForFingerPrint Api call Failed due to ${result.error}"
                )
                // Wrapped as CREDENTIAL_LOAD_COMMIT_FAILED with the original error attached.
                errorHandler(
                    result.error,
                    InternalOperationErrorCode.CREDENTIAL_LOAD_COMMIT_FAILED
                )
            }
        }
    }

    /**
     * Deletion counterpart of registerFingerPrintStepsHandler. It fails with IllegalStateException
     * when the lock id is null; otherwise it runs DeleteFingerPrintCredentialsHandlerLambda with
     * the state, this manager and the lock id on mCoroutineDispatcher and returns its result
     * unchanged.
     */
    suspend fun deleteFingerPrintCredentialsHandler(state: FingerPrintRegistrationState): AuResult<Credential> {
        return mLock.id?.let { lockID ->
            withContext(mCoroutineDispatcher) {
                DeleteFingerPrintCredentialsHandlerLambda(
                    state,
                    this@Register400FingerPrintManager,
                    lockID
                ).invoke()
            }
        } ?: AuResult.Failure(
            IllegalStateException("Invalid State for Deletion FingerPrint Lock Id is null for 400 Biometric")
        )
    }


    /**
     * Checks whether the maximum number of fingerprints is loaded for the lock.
     *
     * @return true if the count of loaded fingerprint credentials equals [MAX_PERMISSIBLE_FINGERPRINTS]
     */
    suspend fun checkForMaxFingerprintsCreated(): AuResult<Boolean> {
        Log.d(TAG, "Execute Get Credentials For Lock Api call Started")
        // With a null lock id no request is made and result is null, which the null branch below
        // turns into a failure.
        val result =
            mLock.id?.let { mCredentialsRepo.getCredentials(it, Credential.Type.Fingerprint) }

        return when (result) {
            is AuResult.Success -> {
                Log.d(
                    TAG,
                    "Execute Get Credentials For Lock Api call Success due to ${result.value}"
                )
                // Only LOADED credentials are counted; credentials in other states of the map do
                // not count toward the limit.
                val loadedCredentials = result.value[Credential.State.LOADED]
                // True only when the count equals MAX_PERMISSIBLE_FINGERPRINTS. For example, 20
                // loaded gives true and 19 gives false, and a missing LOADED key compares null
                // with 20 and gives false.
                val isExceeded =
                    loadedCredentials?.size == MAX_PERMISSIBLE_FINGERPRINTS
                AuResult.Success(isExceeded)
            }
            is AuResult.Failure<*> -> {
                Log.e(
                    TAG,
                    "Execute Get Credential For LockApi Call Failed Due to ${result.error}"
                )
                // The repository error is passed through unwrapped here, unlike in the step
                // methods.
                AuResult.Failure(result.error)
            }
            // Reached only when mLock.id is null.
            null -> AuResult.Failure(
                IllegalStateException("Illegal State for check Max Fingerprints")
            )
        }
    }

    /**
     * Gets Credentials for the Given lock by [lockID].
     * On success, the loaded fingerprint credential of this user is picked for the next step
     *
     * @param lockID
     *
     * [deleteFingerPrintCredentialsHandler] is then called on this Api call success
     */
    suspend fun getCredentialsForLock(lockID: String): AuResult<Credential> {
        Log.d(TAG, "Execute Get Credentials For Lock Api call Started")
        // Fetches the lock's Fingerprint credentials, grouped by state.
        val result = mCredentialsRepo.getCredentials(lockID, Credential.Type.Fingerprint)
        return when (result) {
            is AuResult.Success -> {
                Log.d(
                    TAG,
                    "Execute Get Credentials For Lock Api call Success due to ${result.value}"
                )

                // filter out loaded credentials for deleting the fingerprint
                val credentialListMap = result.value
                val loadedListCredentialList = credentialListMap[Credential.State.LOADED]
                // An empty or missing LOADED list fails here. A non-empty list with no match for
                // this lock, type and user fails just below with the same code.
                if (loadedListCredentialList?.isNotEmpty() == true) {
                    // If no LOADED credential matches this lock, user and type, deletion stops
                    // with SETTING_VALUE_IS_NULL.
                    val loadedDeleteFingerPrintCredential = loadedListCredentialList.firstOrNull {
                        // Only the first LOADED credential matching this lock id, type and mUserID
                        // is taken into deletion per call.
                        it.lockId == lockID && it.type == Credential.Type.Fingerprint && it.userId == mUserID
                    } ?: return AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "Credentials are null"
                        )
                    )

                    val loadedIntentForDeletionState =
                        FingerPrintRegistrationState.GetLoadedIntentForDeletionSuccess(
                            loadedDeleteFingerPrintCredential
                        )

                    // Deletion starts from the LOADED credential in the repository response, not
                    // from any credential held by the caller.
                    deleteFingerPrintCredentialsHandler(loadedIntentForDeletionState)
                } else {
                    Log.e(
                        TAG,
                        "Execute Get Credentials For Lock Api call Failed  due to empty result ${result.value}"
                    )
                    AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "Credentials are null"
                        )
                    )
                }
            }
            is AuResult.Failure<*> -> {

                Log.e(
                    TAG,
                    "Execute Get Credentials For Lock Api call Failed  due to  ${result.error}"
                )
                // Failures are wrapped with GENERATE_CREDENTIALS_API_FAILED, with the original
                // error attached and the lock id in the message.
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.GENERATE_CREDENTIALS_API_FAILED,
                        msg = result.error.toString() + "for Lock ${mLock.id}",
                        result.error
                    )
                )
            }
        }
    }

    /**
     * [deleteIntentForFingerPrint] Calls Load Intent api call with state as DELETE.
     *
     * @param credential Represents Credential which is to be deleted
     */
    override suspend fun deleteIntentForFingerPrint(
        credential: Credential
    ): AuResult<Credential> {
        Log.d(TAG, "Execute Delete Intent Credentials For Lock Api call Started")
        // Uses the load-intent API with StateCommand.DELETE; the credential is then looked for
        // under DELETING in the response.
        val result =
            mCredentialsRepo.loadIntentCredential(
                lock = mLock,
                credential = credential,
                state = StateCommand.DELETE
            )

        return when (result) {
            is AuResult.Success -> {
                Log.d(
                    TAG,
                    "Execute Delete Intent Credentials For Lock Api call Success due to ${result.value}"
                )
                // Same lock, type and user filter as the registration steps, applied to DELETING
                // entries; a missing DELETING key gives null and is treated as empty.
                val deletingCredentials =
                    result.value[Credential.State.DELETING]?.filter { fingerPrintCredential ->
                        fingerPrintCredential.lockId == mLock.id && fingerPrintCredential.type == Credential.Type.Fingerprint &&
                                fingerPrintCredential.userId == mUserID
                    }

                if ((deletingCredentials?.isNotEmpty()) == true) {
                    // The first match from the response, not the parameter, is carried into
                    // DeleteLoadIntentSuccess.
                    val deletingCredential = deletingCredentials.first()
                    val deletingLoadIntentCredentials =
                        FingerPrintRegistrationState.DeleteLoadIntentSuccess(deletingCredential)
                    deleteFingerPrintCredentialsHandler(deletingLoadIntentCredentials)
                } else {
                    Log.e(
                        TAG,
                        "Execute Delete Intent Credentials For Lock Api call Failed due to empty credential ${result.value}"
                    )
                    // A successful response without a matching DELETING credential ends deletion
                    // with SETTING_VALUE_IS_NULL.
                    AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "Credential Creation failed because Credential from response is null for lock $mLock"
                        )
                    )
                }
            }

            is AuResult.Failure<*> -> {
                Log.e(
                    TAG,
                    "Execute Delete Intent Credentials For Lock Api call Failed due to ${result.error}"
                )
                // errorHandler wraps this with DELETE_LOAD_INTENT_FAILED and keeps the original
                // error attached.
                errorHandler(
                    result.error,
                        InternalOperationErrorCode.DELETE_LOAD_INTENT_FAILED
                )
            }
        }
    }

    /**
     * [deleteCommitForFingerPrint] Calls Load Commit api call with state as DELETE.
     *
     * @param credential Represents the Credential which is to be deleted
     */
    override suspend fun deleteCommitForFingerPrint(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Delete Commit Credentials For Lock Api call Started")
        // Commits the DELETE state for the credential through the load-commit API.
        val result =
            mCredentialsRepo.loadCommitCredential(
                lock = mLock,
                credential = credential,
                state = StateCommand.DELETE
            )
        return when (result) {
            is AuResult.Success -> {
                Log.d(
                    TAG,
                    "Execute Delete Commit Credentials For Lock Api call Success due to ${result.value}"
                )
                val deletingCredentials =
                    result.value[Credential.State.DELETING]?.filter { fingerPrintCredential ->
                        fingerPrintCredential.lockId == mLock.id && fingerPrintCredential.type == Credential.Type.Fingerprint &&
                                fingerPrintCredential.userId == mUserID
                    }

                // The state carries the credential passed in, not one taken from the response.
                val deletingLoadCommitCredentials =
                    FingerPrintRegistrationState.DeleteLoadCommitSuccess(credential)
                deleteFingerPrintCredentialsHandler(deletingLoadCommitCredentials)
            }
            is AuResult.Failure<*> -> {
                Log.e(
                    TAG,
                    "Execute Delete Commit Credentials For Lock Api call Failed due to ${result.error}"
                )
                // Wrapped directly with DELETE_LOAD_COMMIT_FAILED and the original error attached,
                // without going through errorHandler.
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.DELETE_LOAD_COMMIT_FAILED,
                        msg = result.error.toString() + "for Lock ${mLock.id}",
                        result.error
                    )
                )
            }
        }
    }


    /**
     * [executeKeycodeClear] Used for deleting the fingerprint, meaning the fingerprint is cleared from the lock
     *
     * @param credential variable which holds the fingerprint that need to be cleared
     */
    internal suspend fun executeKeycodeClear(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Keycode Clear Started")
        return try {
            // Without a connection, no clear command is sent and deletion stops with
            // BLUETOOTH_STATE_CLOSED.
            if (!mLockConnection.isConnected) {
                Log.e(TAG, "Execute Keycode Clear Bluetooth Connection Lost")
                return errorHandler(
                    Throwable("Bluetooth Connection is closed for Lock ${mLock.id}"),
                    InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED
                )
            }
            // The same DeleteCredential command is also sent before registration; here, success
            // continues the deletion flow.
            val clearCommand = Command.DeleteCredential(credential)
            val result = mLockConnection.executeRegister400BioFingerprintCommands(clearCommand)


            when (result) {
                is AuResult.Success -> {
                    Log.d(TAG, "Execute Keycode Clear Success due to ${result.value}")
                    val deleteSuccess =
                        FingerPrintRegistrationState.CmdKeycodeClearSuccess(
                            credential
                        )
                    // Success goes to the deletion handler, so this step continues the deletion
                    // chain rather than registration.
                    deleteFingerPrintCredentialsHandler(deleteSuccess)
                }

                is AuResult.Failure<*> -> {
                    Log.e(TAG, "Execute Keycode Clear Failed due to ${result.error}")
                    // A failed clear stops deletion with CMD_KEYCODE_CLEAR_FAILED and the original
                    // error attached; the command is not retried.
                    AuResult.Failure(
                        AugustInternalOperationException(
                            InternalOperationErrorCode.CMD_KEYCODE_CLEAR_FAILED,
                            msg = result.error.toString() + "for Lock ${mLock.id}",
                            result.error
                        )
                    )
                }
            }

        } catch (e: Exception) {
            // This catch also takes exceptions from later deletion steps run through
            // deleteFingerPrintCredentialsHandler, since that call is inside the try.
            handleExceptions(e)
        }
    }


    /**
     * [executeKeycodeClearBeforeRegistration] A command is sent to the lock side to clear the keys before registration.
     * The registration continues even if the clear command fails.
     *
     * @param credential variable which is executed before the registration process started
     */
    internal suspend fun executeKeycodeClearBeforeRegistration(credential: Credential): AuResult<Credential> {
        Log.d(TAG, "Execute Keycode Clear Before Registration Started")
        return try {
            // A closed connection still stops registration, even though a failed clear command
            // does not. The failure is built inline, so only the message above is logged.
            if (!mLockConnection.isConnected) {
                Log.e(
                    TAG,
                    "Execute Keycode Clear Before Bluetooth Connection Closed for  ${mLock.id}"
                )
                return AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                        "Bluetooth Connection is closed for Lock ${mLock.id}"
                    )
                )
            }
            val clearCommand = Command.DeleteCredential(credential)
            val result = mLockConnection.executeRegister400BioFingerprintCommands(clearCommand)

            when (result) {
                is AuResult.Success -> {
                    Log.d(
                        TAG,
                        "Execute Keycode Clear Before Registration Success Due to ${result.value}"
                    )
                    val keycodeClearSuccess =
                        FingerPrintRegistrationState.CmdKeycodeClearSuccess(
                            credential
                        )
                    // Continues registration with the same credential that was cleared.
                    registerFingerPrintStepsHandler(keycodeClearSuccess)
                }
                is AuResult.Failure<*> -> {
                    Log.e(
                        TAG,
                        "Execute Keycode Clear Before Registration Failed Due to ${result.error}"
                    )
                    // A failed clear is logged and then treated as success, so registration goes
                    // on exactly as if the clear had worked.
                    val errorKeycodeClearSuccess =
                        FingerPrintRegistrationState.CmdKeycodeClearSuccess(
                            credential
                        )
                    registerFingerPrintStepsHandler(errorKeycodeClearSuccess)
                }
            }
        } catch (e: Exception) {
            // Exceptions, unlike a failed command result, do stop registration.
            handleExceptions(e)
        }
    }


    /**
     * Maps the commit error string from the lock to a failure. KEYCODE_TIMEOUT, KEYCODE_NOSPACE
     * and KEYCODE_SLOT_IN_USE each get their own CMD_KEYCODE_COMMIT_FAILED_ code through
     * errorHandler, which attaches the Throwable and adds the lock id to the message.
     */
    private fun handleKeycodeCommitErrors(errorResult: String): AuResult.Failure<Throwable> {
        return when (errorResult) {
            "KEYCODE_TIMEOUT" -> {
                errorHandler(
                    Throwable("Keycode No Space error response from lock for lockID ${mLock.id}"),
                    InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_TIMEOUT
                )
            }
            "KEYCODE_NOSPACE" -> {
                errorHandler(
                    Throwable("Keycode No Space error response from lock for lockID ${mLock.id}"),
                    InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_NO_SPACE
                )
            }
            "KEYCODE_SLOT_IN_USE" -> {
                errorHandler(
                    Throwable("Keycode No Space error response from lock for lockID ${mLock.id}"),
                    InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_SLOT_IN_USE
                )
            }
            else -> {
                // Any other string becomes UNSUPPORTED_COMMAND with the string in the message,
                // skipping errorHandler and its logging.
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.UNSUPPORTED_COMMAND,
                        "Invalid Error State for Result ${errorResult}"
                    )
                )
            }
        }
    }

    /**
     * Called from the catch of every lock-command step. A BluetoothException becomes
     * BLUETOOTH_STATE_CLOSED and anything else LOCK_UNKNOWN_ERROR; in both cases the exception
     * appears only in the message text and is not passed as a separate argument.
     */
    private fun handleExceptions(e: Exception): AuResult.Failure<Throwable> {
        return if (e is BluetoothException) {
            Log.e(
                TAG,
                "Bluetooth Connection Closed for  ${mLock.id} due to $e"
            )
            AuResult.Failure(
                AugustInternalOperationException(
                    InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                    "Bluetooth Connection is closed for Lock ${mLock.id} due to $e"
                )
            )
        } else {
            Log.e(
                TAG,
                "Exception in sending Command ${mLock.id} due to $e"
            )
            AuResult.Failure(
                AugustInternalOperationException(
                    InternalOperationErrorCode.LOCK_UNKNOWN_ERROR,
                    "Unknown Exception for for Lock ${mLock.id} due to $e"
                )
            )
        }
    }


    /**
     * Logs the error, then picks the shape of the failure from errorCode. Most codes wrap the
     * error in an internal operation exception with that code, the error attached and the lock id
     * in the message. The set, schedule and commit command codes return the error itself,
     * BLUETOOTH_STATE_CLOSED builds a fixed message, and codes without a branch map to
     * UNSUPPORTED_COMMAND.
     */
    private fun errorHandler(
        error: Throwable,
        errorCode: InternalOperationErrorCode
    ) : AuResult.Failure<Throwable> {

        Log.e(TAG, "$error")

        return when (errorCode) {
            InternalOperationErrorCode.CREDENTIAL_LOAD_INTENT_API_FAILED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        errorCode,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }
            // These three codes return the incoming error unwrapped, so callers see the
            // connection's own error rather than an internal operation exception.
            InternalOperationErrorCode.CMD_KEYCODE_SET_FAILED,
            InternalOperationErrorCode.CMD_KEYCODE_SCHEDULE_FAILED,
            InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED -> {
                AuResult.Failure(error)
            }
            InternalOperationErrorCode.CREDENTIAL_LOAD_COMMIT_FAILED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.CREDENTIAL_LOAD_COMMIT_FAILED,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }

            // The incoming error is only logged above; the returned failure carries a fixed
            // message and no cause.
            InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                        "Bluetooth Connection is closed for Lock ${mLock.id}"
                    )
                )
            }
            InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_NO_SPACE,
            InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_SLOT_IN_USE,
            InternalOperationErrorCode.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_TIMEOUT -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        errorCode,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }
            InternalOperationErrorCode.DELETE_LOAD_INTENT_FAILED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.DELETE_LOAD_INTENT_FAILED,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }
            InternalOperationErrorCode.CMD_KEYCODE_CLEAR_FAILED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.CMD_KEYCODE_CLEAR_FAILED,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }
            InternalOperationErrorCode.GENERATE_CREDENTIALS_API_FAILED -> {
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.GENERATE_CREDENTIALS_API_FAILED,
                        msg = error.toString() + "for Lock ${mLock.id}",
                        error
                    )
                )
            }
            else -> {
                // Reached for any code without a branch above; the incoming error then survives
                // only in the log.
                AuResult.Failure(
                    AugustInternalOperationException(
                        InternalOperationErrorCode.UNSUPPORTED_COMMAND,
                        "Unknown Command or API sent to the Error Handler in FingerprintRegistration"
                    )
                )
            }
        }

    }

}
