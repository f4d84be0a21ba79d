package com.tallevo.partner

/**
 * Partner is an API for partners to unlock provisioned locks.
 */
interface Partner {

    /**
     * Attempt to unlock the lock with the given serial number using the provided auth key.
     *
     * [canceledOperationStatusListener] is notified if the unlock operation gets canceled.
     * @return [PartnerUnlockResult.Success] if the operation was successful, otherwise [PartnerUnlockResult.Failure].
     */
    suspend fun unlock(serialNumber: String, authKey: String, canceledOperationStatusListener: CanceledOperationStatusListener? = null): PartnerUnlockResult
}
