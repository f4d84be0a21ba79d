/*
 * Scanner outcome: available lock ids on success, otherwise an error code.
 */
package com.tallevo.provisioning

sealed class ProvisioningScannerResult {
    data class Success(val availableLockIds: List<String>) : ProvisioningScannerResult()
    data class Failure(val errorCode: ProvisionScannerErrorCode) : ProvisioningScannerResult()
}
