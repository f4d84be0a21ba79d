/*
 * Groups every operation error code by its HTTP code into a sparse array, so one HTTP status can
 * lead to several candidate codes.
 */
package com.tallevo.error

import androidx.collection.SparseArrayCompat

object HttpCodeMap: Function0<SparseArrayCompat<List<AugustOperationException.OperationErrorCode>>> {
    override fun invoke(): SparseArrayCompat<List<AugustOperationException.OperationErrorCode>> {
        // values() and groupBy keep declaration order, so index 0 of each list is the
        // earliest-declared code.
        val map = AugustOperationException.OperationErrorCode.values().groupBy {
            it.httpCode
        }
        val sparseArray = SparseArrayCompat<List<AugustOperationException.OperationErrorCode>>(map.size)
        for ((httpCode, codes) in map) {
            sparseArray.put(httpCode, codes.toList())
        }
        return sparseArray
    }

}
