package com.tallevo.model.data.bridge

import org.joda.time.DateTime

/**
 * Data class representing state of an August Bridge
 *
 * @property currentState The current state of the bridge
 * @property updatedAt The time state was updated
 * @property lastOnlineAt The time the bridge was last online
 * @property lastOfflineAt The time the bridge was last offline
 */
data class BridgeStatus(val currentState: String?,
                        val updatedAt: DateTime?,
                        val lastOnlineAt: DateTime?,
                        val lastOfflineAt: DateTime?)
