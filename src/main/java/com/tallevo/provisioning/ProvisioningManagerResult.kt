/*
 * Outcome of provisioning: lock info on success, otherwise a scanner error code naming the
 * failure.
 */
package com.tallevo.provisioning

import com.tallevo.model.data.LockInfoResponse

sealed class ProvisioningManagerResult {
    data class Success(val lockInfoResponse: LockInfoResponse) : ProvisioningManagerResult()
    data class Failure(val errorCode: ProvisionScannerErrorCode) : ProvisioningManagerResult()
}
