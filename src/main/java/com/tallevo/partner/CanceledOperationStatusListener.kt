package com.tallevo.partner

/**
 * Provides callback for canceling unlock operation.
 */
interface CanceledOperationStatusListener {

    /**
     * Lets the caller know that the unlock operation was canceled, along with the cancellation status.
     */
    fun onOperationCanceled(cancellationStatus: CancellationStatus)
}
