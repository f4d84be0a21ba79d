package com.tallevo.data.fingerPrint

import com.tallevo.model.credentials.Credential
import com.tallevo.network.AuResult

/**
 * This class is used to handle the steps required to fully register complete a finger print
 * scan.
 *
 * The state is only used in the context of this class, so it is not exposed as a field.
 */
internal class RegisterFingerPrintStepsHandlerLambda(
    private val state: Register400FingerPrintManager.FingerPrintRegistrationState,
    private val manager: Register400FingerPrintManager,
    private val lockId: String
) {

    /**
     * Runs the registration step that matches the current state.
     *
     * @return a Credential for use with the finger print lock.
     */
    suspend fun invoke(): AuResult<Credential> {
        // Each call runs exactly one step, chosen by the given state. The branches follow the
        // registration order: generate, load intent, clear, set, schedule, commit, load commit.
        return when (state) {
            is Register400FingerPrintManager.FingerPrintRegistrationState.InitFingerPrintRegistration -> {
                // First, we generate a credential that can be used to register a finger.
                manager.generateCredentialForLock(lockId)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.GenerateCredentialSuccess -> {
                // Next, we issue an intent to load finger print credentials.
                manager.loadIntentForFingerPrint(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CredentialLoadIntentSuccess -> {
                // Then, we clear the keycode before registration.
                manager.executeKeycodeClearBeforeRegistration(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CmdKeycodeClearSuccess -> {
                // Then, we set the keycode on the lock.
                manager.executeKeycodeSetCommand(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CmdKeycodeSetSuccess -> {
                // Then, we set the keycode schedule on the lock.
                manager.executeKeycodeSetSchedule(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CmdKeycodeSetScheduleSuccess -> {
                // Then, we commit the keycode on the lock.
                manager.executeKeycodeCommit(state.credential)
            }
            is Register400FingerPrintManager.FingerPrintRegistrationState.CmdKeycodeCommitSuccess -> {
                // Now we load the credential that has the newly commited finger print.
                manager.credential = state.credential
                // The credential is stored before loading the commit so the fallback branch can
                // return it.
                manager.loadCommitForFingerPrint(state.credential)
            }
            else -> {
                // Throws if manager.credential is still null. In this class it is set only once
                // the keycode commit succeeds.
                AuResult.Success(manager.credential!!)
            }
        }
    }
}
