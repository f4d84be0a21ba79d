package com.tallevo.data.fingerPrint

import com.tallevo.model.credentials.Credential
import com.tallevo.network.AuResult

/**
 * This class is used to handle the steps required to fully delete credentials from the August finger print
 * lock.
 *
 * The state is only used in the context of this class, so it is not exposed as a field.
 */
internal class DeleteFingerPrintCredentialsHandlerLambda(
    private val state: Register400FingerPrintManager.FingerPrintRegistrationState,
    private val manager: Register400FingerPrintManager,
    private val lockId: String,
) {

    /**
     * Runs the deletion step that matches the current state.
     *
     * @return a Credential for use with the finger print lock.
     */
    suspend fun invoke(): AuResult<Credential> {
        // Each call runs exactly one step, chosen by the given state.
        return when (state) {
            is Register400FingerPrintManager.FingerPrintRegistrationState.InitFingerPrintRegistration -> {
                // Deletion starts by getting the credentials the lock already has rather than
                // generating new ones.
                manager.getCredentialsForLock(lockId)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.GetLoadedIntentForDeletionSuccess -> {
                // Store the credential and then move on to deleting the intent
                manager.credential = state.credential
                // The credential is stored before this call so the fallback branch can return it
                // later.
                manager.deleteIntentForFingerPrint(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.DeleteLoadIntentSuccess -> {
                // This uses the plain keycode clear, not the before-registration variant used when
                // registering.
                manager.executeKeycodeClear(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CmdKeycodeClearSuccess -> {
                // Finally, delete the commit for the finger print
                manager.deleteCommitForFingerPrint(state.credential)
            }
            else -> {
                // Throws if manager.credential is still null. In this class it is set only when
                // the loaded intent for deletion succeeds.
                AuResult.Success(manager.credential!!)
            }
        }
    }
}
