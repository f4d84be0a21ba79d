package com.tallevo.network.model

/**
 * @property serialNumber The unique ID for the lock
 * @property authKey String representation of the ASCII string used for authenticating the lock model.
 */
data class AccessTokenParams(val serialNumber: String, val authKey: String)
