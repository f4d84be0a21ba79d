/*
 * Resolves several candidate error codes for one numeric code by taking the first candidate.
 */
package com.tallevo.error

object PickTheFirstConflictResolution: Function2<Int, List<AugustOperationException.OperationErrorCode>, AugustOperationException.OperationErrorCode> {
    override fun invoke(code: Int, list: List<AugustOperationException.OperationErrorCode>): AugustOperationException.OperationErrorCode {
        // The code argument is ignored, and an empty list throws IndexOutOfBoundsException.
        return list[0]
    }
}
