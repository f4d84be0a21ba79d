/*
 * Indexes every operation error code by its internal code in a sparse array whose initial capacity
 * is the number of codes.
 */
package com.tallevo.error

import androidx.collection.SparseArrayCompat

object InternalCodeMap: Function0<SparseArrayCompat<AugustOperationException.OperationErrorCode>> {
    override fun invoke(): SparseArrayCompat<AugustOperationException.OperationErrorCode> {
        val codes = AugustOperationException.OperationErrorCode.values()
        val sparseArray = SparseArrayCompat<AugustOperationException.OperationErrorCode>(codes.size)
        for (code in codes) {
            // A repeated internal code replaces the earlier entry, so the later-declared code
            // wins.
            sparseArray.put(code.internalCode, code)
        }
        return sparseArray
    }
}
