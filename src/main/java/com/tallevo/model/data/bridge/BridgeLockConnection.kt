package com.tallevo.model.data.bridge

/**
 * Data class representing an August Bridge's connection with an August Lock
 *
 * @property connectionId The id of the connection between Bridge and Lock
 * @property lockId August Lock id
 * @property lockMacAddress The August Lock mac address
 */
data class BridgeLockConnection(
        val connectionId: String?,
        val lockId: String?,
        val lockMacAddress: String?)
