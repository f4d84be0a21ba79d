/*
 * Fetches the full lock by its id and appends it to retLocks; a null id or any non-success result
 * adds nothing.
 */
package com.tallevo.data

import com.tallevo.model.Lock
import com.tallevo.network.AuResult

internal suspend fun RemoteDataRepo.addLockDetails(item: Lock, retLocks: MutableList<Lock>) {
    item.id?.let {
        when (val lockResp = lock(it)) {
            is AuResult.Success -> {
                retLocks.add(lockResp.value)
            }
            else -> {}
        }
    }
}
