package com.tallevo.data.fingerPrint

import com.tallevo.model.credentials.Credential
import com.tallevo.network.AuResult

/**
 * Steps of the finger print credential flow. Each step takes or yields a Credential that the next
 * step works on.
 */
interface FingerPrintCredentialsCreator {

    /** Obtains a Credential for use with a finger print
     *
     * @param lockID the lock ID
     * @return a Credential for use with a finger print
     */
    suspend fun generateCredentialForLock(lockID: String): AuResult<Credential>

    /** Loads a Credential for use with a finger print
     *
     * @param credential the Credential from generateCredentialForLock
     * @return a Credential for use with a finger print
     */
    suspend fun loadIntentForFingerPrint(credential: Credential): AuResult<Credential>

    /** Issues an intent to delete a finger print
     *
     * @param credential the Credential of the finger print to delete
     * @return a Credential for use with a deleting a finger print
     */
    suspend fun deleteIntentForFingerPrint(credential: Credential): AuResult<Credential>

    /**
     * Called as the last step of registration, after the keycode commit.
     */
    suspend fun loadCommitForFingerPrint(credential: Credential): AuResult<Credential>
    /**
     * Called as the last step of deletion, after the keycode clear.
     */
    suspend fun deleteCommitForFingerPrint(credential: Credential): AuResult<Credential>

}
