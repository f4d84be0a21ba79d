package com.tallevo.partner

/**
 * PartnerUnlockResult contains the result of the Partner.unlock call.
 *
 * - It can be of two types: Success and Failure
 * - In case of FAILURE, it will contain an error code signaling the type of failure and an optional throwable for debugging purposes
 */
sealed class PartnerUnlockResult {
    /**
     * error may be null, so callers should branch on errorCode rather than on the throwable.
     */
    data class Failure(val errorCode: UnlockErrorCode, val error: Throwable? = null) : PartnerUnlockResult()
    object Success : PartnerUnlockResult()
}
