/*
 * Builds a read-only lookup from each operation error code's error string to that code.
 */
package com.tallevo.error

import okhttp3.internal.toImmutableMap

object ErrorStringMap : Function0<Map<String,
        AugustOperationException.OperationErrorCode>> {

    override fun invoke(): Map<String, AugustOperationException.OperationErrorCode> {
        // If two codes share a string, associateBy keeps the later-declared one.
        return AugustOperationException.OperationErrorCode.values().associateBy { it.errorString }.toImmutableMap()
    }
}
