/*
 * Pairs a lock with its capabilities response, which is null when no response is present.
 */
package com.tallevo.model.data.lock

import com.tallevo.model.Lock
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse

data class LockCapabilitiesModel(
    val lock: Lock,
    val lockCapabilitiesResponse: LockCapabilitiesResponse?,
)
