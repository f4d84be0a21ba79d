/*
 * Declares four suspending lock actions, each returning the resulting lock position or a failure,
 * so callers such as OperatorV1's users drive any implementation the same way.
 */
package com.tallevo.ble.operators

import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

interface Operator {
    suspend fun lock(): AuResult<LockPosition>
    suspend fun unlock(): AuResult<LockPosition>
    suspend fun check(): AuResult<LockPosition>
    suspend fun toggle(): AuResult<LockPosition>
}
